/*
 * Shows one category title per row. Tapping the title opens ListActivity with the category's id,
 * hassub, type and title as string extras. Every row uses the row_cat layout, so there is a single
 * holder type, and the list given to the constructor is read directly by position.
 */
package ir.prinorel.rozekhoon.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.activities.ListActivity;
import ir.prinorel.rozekhoon.models.CatModel;

import java.util.List;

public class ListRecyclerAdapter extends RecyclerView.Adapter<ListRecyclerAdapter.ProductsViewHolder> {
    Context context;
    List<CatModel> catModelList;

    public ListRecyclerAdapter(Context context, List<CatModel> catModelList) {
        this.context = context;
        this.catModelList = catModelList;
    }


    @Override
    public ProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored one. attachToRoot false lets
        // RecyclerView attach the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cat, parent, false);
        return new ProductsViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ProductsViewHolder holder, int position) {
        final CatModel catModel = catModelList.get(position);
        holder.txtTitle.setText(catModel.getTitle());
        // The listener sits on the title TextView, so only taps on the text open the list. Each
        // bind replaces it with one capturing the current item.
        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These four keys match what MainSubRecyclerAdapter sends to the same activity.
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

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return catModelList.size();
    }

    public class ProductsViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        LinearLayout linearLayout;

        public ProductsViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txt_rowcat_text);
            linearLayout = itemView.findViewById(R.id.ll_rowcat_linear);
        }
    }
}
