/*
 * Fills a list of content rows of three kinds, chosen per item by parsing its type string: 0 is a
 * row with title, singer, length and file marker, 1 is a row with title and length, and 2 is a
 * title-only row. Rows 0 and 1 show a premium badge. When tapped, they either open ContentActivity
 * with the item's fields as string extras or, if the item is locked, show a yes/no dialog leading
 * to PremiumActivity or AccountActivity. Row 2 hands its id and file value to the hosting
 * LivemicActivity. The list and the premium flag are fixed at construction and read on every bind.
 */
package ir.prinorel.rozekhoon.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.activities.AccountActivity;
import ir.prinorel.rozekhoon.activities.ContentActivity;
import ir.prinorel.rozekhoon.activities.LivemicActivity;
import ir.prinorel.rozekhoon.activities.PremiumActivity;
import ir.prinorel.rozekhoon.models.ContentModel;

import java.util.List;

public class ContentRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list, read by position in every callback. The adapter keeps the caller's list
     * reference, so changes to it reach the screen only after the adapter is notified.
     */
    List<ContentModel> contentModelList;
    /**
     * Used to inflate rows and dialogs and to start activities. Row 0 dialog buttons cast it to
     * Activity and row 2 taps cast it to LivemicActivity, so it must be that kind of activity
     * wherever those rows appear.
     */
    Context context;
    /**
     * When true, items whose isfree is "0" are not locked: no badge is shown and a tap opens them
     * directly. The click listeners read this same field, so it keeps the value given at
     * construction.
     */
    Boolean isPremium;

    public ContentRecyclerAdapter(Context context, List<ContentModel> contentModelList, Boolean isPremium) {
        this.context = context;
        this.contentModelList = contentModelList;
        this.isPremium = isPremium;

    }

    @Override
    public int getItemViewType(int position) {
        // The item's type string must parse as an integer; "1" yields 1 and selects the book row
        // layout, while a non-numeric value throws NumberFormatException. The same number is later
        // sent on as the "type" extra.
        return Integer.parseInt(contentModelList.get(position).getType());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps the parsed type to a layout and holder class. onBindViewHolder casts the holder
        // using the same numbers, so the two methods must stay in step.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (viewType == 0) {
            View view = layoutInflater.inflate(R.layout.row_madahi, parent, false);
            return new MadahiViewHolder(view);
        } else if (viewType == 1) {
            View view = layoutInflater.inflate(R.layout.row_booksection, parent, false);
            return new BookViewHolder(view);
        } else if (viewType == 2) {
            View view = layoutInflater.inflate(R.layout.row_liveeffects, parent, false);
            return new LiveEffectsViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Captured by the click listeners created below. Each bind replaces the row's listener, so
        // a reused holder never acts on the item it showed before.
        final ContentModel contentModel = contentModelList.get(position);
        if (getItemViewType(position) == 0) {
            MadahiViewHolder madahiViewHolder = (MadahiViewHolder) holder;
            madahiViewHolder.txtTitle.setText(contentModel.getTitle());
            madahiViewHolder.txtsinger.setText(contentModel.getSinger());
            madahiViewHolder.txtlength.setText(contentModel.getLength());
            // A null hasfile hides the file marker and any other value shows it. INVISIBLE, unlike
            // GONE, still reserves the marker's space in the row. Both branches set visibility
            // because a reused holder may carry the previous item's state.
            if (contentModel.getHasfile() == null) {
                madahiViewHolder.txthasfile.setVisibility(View.INVISIBLE);
            } else {
                madahiViewHolder.txthasfile.setVisibility(View.VISIBLE);
            }
            // An item is locked when isfree equals "0" and the user is not premium; any other
            // isfree value counts as free. Both branches set visibility so a reused holder does
            // not keep a stale badge.
            if (contentModel.getIsfree().equals("0") && !isPremium)
                madahiViewHolder.txtIsprem.setVisibility(View.VISIBLE);
            else
                madahiViewHolder.txtIsprem.setVisibility(View.INVISIBLE);

            //Fix top margin of first element
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) madahiViewHolder.relativelayout.getLayoutParams();

            // Extra top space for the first row only. density times 10 gives 10dp, so at density
            // 2.0 this is 20 px. A reused holder gets the row layout's 4dp back.
            if (position == 0)
                params.topMargin = Math.round(context.getResources().getDisplayMetrics().density * 10.0F);
            else
                params.topMargin = Math.round(context.getResources().getDisplayMetrics().density * 4.0F);


            madahiViewHolder.relativelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same lock test as the badge, so the dialog appears exactly on rows that show
                    // the badge.
                    if (contentModel.getIsfree().equals("0") && !isPremium) {
                        // show a dialog contain go to premium activity or go to account activity
                        View popupView = LayoutInflater.from(context).inflate(R.layout.dialog_yesno, null);
                        // The dialog wraps the custom yes/no layout. Its choices are plain
                        // TextViews wired below, not built-in dialog buttons.
                        AlertDialog dialog = new AlertDialog.Builder(context).setView(popupView).create();
                        TextView txtMessage = popupView.findViewById(R.id.txt_dialogyesno_message);
                        TextView txtYes = popupView.findViewById(R.id.txt_dialogyesno_yes);
                        TextView txtNo = popupView.findViewById(R.id.txt_dialogyesno_no);
                        txtMessage.setText(R.string.premiumdesc);
                        txtYes.setText(R.string.getpremium);
                        txtNo.setText(R.string.gotbefore);
                        txtYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Yes opens PremiumActivity and finishes the host activity, so
                                // pressing back does not return to this list.
                                Intent intent = new Intent(context, PremiumActivity.class);
                                context.startActivity(intent);
                                ((Activity) context).finish();
                            }
                        });
                        txtNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // No opens AccountActivity and also finishes the host activity.
                                Intent intent = new Intent(context, AccountActivity.class);
                                context.startActivity(intent);
                                ((Activity) context).finish();
                            }
                        });
                        dialog.show();

                    } else {
                        // Unlocked rows pass their fields as string extras, which ContentActivity
                        // reads by these keys. A null hasfile is stored as null, the category goes
                        // under "cattitle", and "type" is the view type as text, "0" in this
                        // branch.
                        Bundle bundle = new Bundle();
                        bundle.putString("id", contentModel.getId());
                        bundle.putString("singer", contentModel.getSinger());
                        bundle.putString("length", contentModel.getLength());
                        bundle.putString("hasfile", contentModel.getHasfile());
                        bundle.putString("title", contentModel.getTitle());
                        bundle.putString("cattitle", contentModel.getCat());
                        bundle.putString("isfree", contentModel.getIsfree());
                        bundle.putString("type", "" + getItemViewType(position));
                        Intent intent = new Intent(context, ContentActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }
            });
        } else if (getItemViewType(position) == 1) {
            // Book rows show no singer or file marker, but the same lock rule drives both the
            // badge and the click.
            BookViewHolder bookViewHolder = (BookViewHolder) holder;
            bookViewHolder.txtTitle.setText(contentModel.getTitle());
            bookViewHolder.txtlength.setText(contentModel.getLength());
            if (contentModel.getIsfree().equals("0") && !isPremium)
                bookViewHolder.txtIsprem.setVisibility(View.VISIBLE);
            else
                bookViewHolder.txtIsprem.setVisibility(View.INVISIBLE);

            //set onclick on rows
            bookViewHolder.relativelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same lock test as the badge just above.
                    if (contentModel.getIsfree().equals("0") && !isPremium) {
                        // show a dialog contain go to premium activity or go to account activity
                        View popupView = LayoutInflater.from(context).inflate(R.layout.dialog_yesno, null);
                        AlertDialog dialog = new AlertDialog.Builder(context).setView(popupView).create();
                        TextView txtMessage = popupView.findViewById(R.id.txt_dialogyesno_message);
                        TextView txtYes = popupView.findViewById(R.id.txt_dialogyesno_yes);
                        TextView txtNo = popupView.findViewById(R.id.txt_dialogyesno_no);
                        txtMessage.setText(R.string.premiumdesc);
                        txtYes.setText(R.string.getpremium);
                        txtNo.setText(R.string.gotbefore);
                        txtYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unlike the row 0 dialog, these buttons start the next activity
                                // without finishing the current one, so pressing back returns
                                // here.
                                Intent intent = new Intent(context, PremiumActivity.class);
                                context.startActivity(intent);
                            }
                        });
                        txtNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, AccountActivity.class);
                                context.startActivity(intent);
                            }
                        });
                        dialog.show();
                    } else {
                        // Sends the same extras as row 0, including singer and hasfile, which this
                        // row does not display; "type" is "1" here.
                        Bundle bundle = new Bundle();
                        bundle.putString("id", contentModel.getId());
                        bundle.putString("singer", contentModel.getSinger());
                        bundle.putString("length", contentModel.getLength());
                        bundle.putString("hasfile", contentModel.getHasfile());
                        bundle.putString("title", contentModel.getTitle());
                        bundle.putString("cattitle", contentModel.getCat());
                        bundle.putString("isfree", contentModel.getIsfree());
                        bundle.putString("type", "" + getItemViewType(position));
                        Intent intent = new Intent(context, ContentActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }
            });
        } else if (getItemViewType(position) == 2) {
            // Live effect rows have no lock check and no badge.
            LiveEffectsViewHolder liveEffectsViewHolder = (LiveEffectsViewHolder) holder;
            liveEffectsViewHolder.txtTitle.setText(contentModel.getTitle());

            //add listener
            liveEffectsViewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                // A tap passes the item's id and hasfile to playfromadapter on the host, which
                // requires the context to be a LivemicActivity.
                @Override
                public void onClick(View v) {
                    ((LivemicActivity) context).playfromadapter(contentModel.getId(), contentModel.getHasfile());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row per list entry; an empty list shows no rows.
        return contentModelList.size();
    }

    /**
     * Holds row_madahi views, looked up once per inflated row. The RelativeLayout is the tap
     * target, and its top margin is also set during binding.
     */
    public class MadahiViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtsinger;
        TextView txtlength;
        TextView txthasfile;
        TextView txtIsprem;
        RelativeLayout relativelayout;

        public MadahiViewHolder(View itemView) {
            super(itemView);
            relativelayout = itemView.findViewById(R.id.rl_madahirow_linear);
            txtTitle = itemView.findViewById(R.id.txt_madahirow_title);
            txtsinger = itemView.findViewById(R.id.txt_madahirow_singer);
            txthasfile = itemView.findViewById(R.id.txt_madahirow_hasfile);
            txtlength = itemView.findViewById(R.id.txt_madahirow_length);
            txtIsprem = itemView.findViewById(R.id.txt_madahirow_isprem);

        }
    }

    /**
     * Holds row_booksection views. This layout has no singer or file marker.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtlength;
        TextView txtIsprem;
        RelativeLayout relativelayout;

        public BookViewHolder(View itemView) {
            super(itemView);
            relativelayout = itemView.findViewById(R.id.rl_rowbook_linear);
            txtTitle = itemView.findViewById(R.id.txt_rowbook_title);
            txtlength = itemView.findViewById(R.id.txt_rowbook_length);
            txtIsprem = itemView.findViewById(R.id.txt_rowbook_isprem);

        }
    }

    /**
     * Holds the row_liveeffects title and the LinearLayout that receives taps.
     */
    public class LiveEffectsViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        LinearLayout linearLayout;

        public LiveEffectsViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txt_rowliveeffect_title);
            linearLayout = itemView.findViewById(R.id.ll_rowliveeffect_linear);

        }
    }
}
