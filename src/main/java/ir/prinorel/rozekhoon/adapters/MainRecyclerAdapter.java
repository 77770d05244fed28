/*
 * Builds the home screen as a vertical list of sections, each chosen by parsing its item's type
 * string. Types 0 and 1 show a title above a horizontal inner list backed by
 * MainSubRecyclerAdapter, which receives the same type to choose its tile layout. Type 2 shows one
 * image loaded with Glide that opens its link with ACTION_VIEW when tapped. Any other type throws
 * in onCreateViewHolder.
 */
package ir.prinorel.rozekhoon.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.models.MainModel;

import java.util.List;

public class MainRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<MainModel> mainModelList;

    public MainRecyclerAdapter(Context context, List<MainModel> mainModelList) {
        this.context = context;
        this.mainModelList = mainModelList;
    }

    @Override
    public int getItemViewType(int position) {
        // Parses on every call, and onBindViewHolder calls this several times per row. A
        // non-numeric type throws NumberFormatException.
        return Integer.parseInt(mainModelList.get(position).getType());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Types 0 and 1 share one section layout and differ only in the inner adapter's tiles.
        if (viewType == 0 || viewType == 1) {
            View view = inflater.inflate(R.layout.row_mainrecycler, parent, false);
            return new RecyclerViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.row_mainsingleimage, parent, false);
            return new SingleImageViewHolder(view);
        } else {
            // Unknown types stop here with an exception naming the value, e.g. "Invalid view type:
            // 3".
            throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MainModel mainModel = mainModelList.get(position);
        if (getItemViewType(position) == 0 || getItemViewType(position) == 1) {
            //madah, book
            RecyclerViewHolder recyclerViewHolder = (RecyclerViewHolder) holder;
            recyclerViewHolder.txtTitle.setText(mainModel.getTitle());
            // reverseLayout true starts the inner items from the opposite side to the default for
            // the layout direction. A new manager and adapter are made on every bind, so a reused
            // holder keeps neither the previous section's items nor its scroll position.
            recyclerViewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
            // The section's view type is passed as the inner adapter's type, so 0 gives category
            // tiles and 1 gives book tiles.
            recyclerViewHolder.recyclerView.setAdapter(new MainSubRecyclerAdapter(context, mainModel.getCatList(), getItemViewType(position)));
        } else if (getItemViewType(position) == 2) {
            //single image
            SingleImageViewHolder singleImageViewHolder = (SingleImageViewHolder) holder;
            // setImageURI runs first. Glide then loads the same URL into the view, replaces that
            // image when the load completes, and keeps results in both disk and memory caches.
            singleImageViewHolder.imageView.setImageURI(Uri.parse(mainModel.getSingleImageUrl()));
            Glide.with(context)
                    .load(mainModel.getSingleImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .into(singleImageViewHolder.imageView);
            singleImageViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap parses the image's link into an ACTION_VIEW intent and leaves the
                    // choice of app to the system.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainModel.getSingleImageLink()));
                    context.startActivity(browserIntent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mainModelList.size();
    }

    /**
     * Static holders need no adapter instance, so they hold only the looked-up views.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        RecyclerView recyclerView;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txt_rowmainrecycler_title);
            recyclerView = itemView.findViewById(R.id.rv_rowmainrecycler_recyclerview);
        }
    }

    public static class SingleImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public SingleImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img_rowmainsingleimage_image);
        }
    }
}
