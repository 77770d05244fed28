/*
 * Fills the horizontal tile strip of one home section. The type given at construction fixes the
 * layout for every tile: 0 gives an image-and-title category tile about a 3.5th of the screen
 * wide, and 1 gives a wide book tile with title and description. Images load through Glide with
 * placeholder and error drawables chosen by type. A tap on either kind of tile opens ListActivity
 * with the category's id, hassub, type and title. The per-row viewType is ignored, so only the
 * stored type decides layout and binding.
 */
package ir.prinorel.rozekhoon.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.activities.ListActivity;
import ir.prinorel.rozekhoon.models.CatModel;

import java.util.List;

public class MainSubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<CatModel> catModelList;
    /**
     * Section type from MainRecyclerAdapter, unboxed in both callbacks. Values other than 0 or 1
     * match neither branch.
     */
    Integer type;

    public MainSubRecyclerAdapter(Context context, List<CatModel> catModelList, int type) {
        this.context = context;
        this.catModelList = catModelList;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every tile in this strip takes the same branch, because type is fixed for the adapter's
        // lifetime.
        if (type == 0) {
            //madah
            View view = inflater.inflate(R.layout.row_maincatsub, parent, false);
            return new MadahiCatViewHolder(view);
        } else if (type == 1) {
            //book
            View view = inflater.inflate(R.layout.row_mainbook, parent, false);
            return new BookViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CatModel catModel = catModelList.get(position);
        if (type == 0) {
            //madah
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            float columns = 3.5F;
            // Dividing by 3.5 fits three and a half tiles across the screen. For example, 1080 px
            // gives 1080 / 3.5 = 308.57, which the cast truncates to 308 px.
            width = (int) (width / columns);
            MadahiCatViewHolder madahiCatViewHolder = (MadahiCatViewHolder) holder;
            ViewGroup.LayoutParams layoutParams = madahiCatViewHolder.itemView.getLayoutParams();
            layoutParams.width = width;
            // Writing the params back makes the new width apply to this row, reused holders
            // included.
            madahiCatViewHolder.itemView.setLayoutParams(layoutParams);
            //Show title and Glide
            madahiCatViewHolder.txtTitle.setText(catModel.getTitle());
            // Shows the loading drawable while fetching and connectionerror if the load fails.
            // Results are kept in both the disk cache and the memory cache.
            Glide.with(context)
                    .load(catModel.getImgurl())
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.connectionerror)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .into(madahiCatViewHolder.imageView);
            //add listener
            madahiCatViewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same four extras as ListRecyclerAdapter, so ListActivity opens the same way
                    // from either screen.
                    Bundle bundle = new Bundle();
                    bundle.putString("id", catModel.getId());
                    bundle.putString("hassub", catModel.getHassub());
                    bundle.putString("type", catModel.getType());
                    bundle.putString("title", catModel.getTitle());
                    Intent intent = new Intent(context, ListActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        } else if (type == 1) {
            //book
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            // A divisor of 1.11 makes one book tile nearly fill the screen. For example, 1080 /
            // 1.11 = 972.97, truncated to 972 px, leaving 108 px of the width for the next tile.
            float columns = 1.11F;
            width = (int) (width / columns);
            BookViewHolder bookViewHolder = (BookViewHolder) holder;
            //set width of itemview according to screen size and no items
            ViewGroup.LayoutParams layoutParams = bookViewHolder.itemView.getLayoutParams();
            layoutParams.width = width;
            // As in the category branch, this writes the width back so a reused holder takes it.
            bookViewHolder.itemView.setLayoutParams(layoutParams);
            //Show title and Desc and Glide
            bookViewHolder.txtTitle.setText(catModel.getTitle());
            bookViewHolder.txtDesc.setText(catModel.getDesc());
            // Book tiles use their own loadingbook and connectionerrorbook drawables in place of
            // the category ones.
            Glide.with(context)
                    .load(catModel.getImgurl())
                    .placeholder(R.drawable.loadingbook)
                    .error(R.drawable.connectionerrorbook)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .into(bookViewHolder.imageView);
            //add listener
            bookViewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same extras as the category tile click; only the layout differs between the
                    // two branches.
                    Bundle bundle = new Bundle();
                    bundle.putString("id", catModel.getId());
                    bundle.putString("hassub", catModel.getHassub());
                    bundle.putString("type", catModel.getType());
                    bundle.putString("title", catModel.getTitle());
                    Intent intent = new Intent(context, ListActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One tile per category; an empty list leaves the strip blank while the section title
        // still shows.
        return catModelList.size();
    }


    /**
     * Views of row_maincatsub. The LinearLayout is the tap target, and itemView is the one resized
     * at bind time.
     */
    public class MadahiCatViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        ImageView imageView;
        LinearLayout linearLayout;

        public MadahiCatViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txt_rowmaincatsub_title);
            imageView = itemView.findViewById(R.id.img_rowmaincatsub_image);
            linearLayout = itemView.findViewById(R.id.ll_rowmaincatsub_linear);
        }
    }

    /**
     * Views of row_mainbook. The LinearLayout receives taps, and itemView is the one resized to
     * the wide book width.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayout;
        ImageView imageView;
        TextView txtTitle, txtDesc;


        public BookViewHolder(View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.ll_rowmainbook_linear);
            imageView = itemView.findViewById(R.id.img_rowmainbook_image);
            txtTitle = itemView.findViewById(R.id.txt_rowmainbook_title);
            txtDesc = itemView.findViewById(R.id.txt_rowmainbook_desc);
        }
    }
}
