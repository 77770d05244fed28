/*
 * Shows premium offers in a RecyclerView, one row per PremiunModel, and opens BuyActivity for the
 * tapped offer. RecyclerView calls onCreateViewHolder to inflate row_premium and cache its title,
 * price and clickable layout in a ProductsViewHolder. It then calls onBindViewHolder to fill that
 * holder from the list entry at the given position and attach the click handler.
 */
package ir.prinorel.rozekhoon.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.activities.BuyActivity;
import ir.prinorel.rozekhoon.models.PremiunModel;

import java.util.List;

public class PrimiumRecyclerAdapter extends RecyclerView.Adapter<PrimiumRecyclerAdapter.ProductsViewHolder>
{
    /**
     * Context used only to start BuyActivity on a row tap; it comes from the constructor, not from
     * the row's parent view.
     */
    Context context;
    /**
     * Stored by reference, not copied, so the caller's later changes reach getItemCount and
     * binding once the RecyclerView is notified of them.
     */
    List<PremiunModel> premiunModelList;

    public PrimiumRecyclerAdapter(Context context, List<PremiunModel> premiunModelList) {
        this.context = context;
        this.premiunModelList = premiunModelList;
    }

    @NonNull
    @Override
    public ProductsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_premium, parent, false);
        return new ProductsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductsViewHolder holder, int position) {
        PremiunModel premiunModel = premiunModelList.get(position);
        holder.txtTitle.setText(premiunModel.getTitle());
        holder.txtPrice.setText(premiunModel.getPrice());
        // A new listener is set on every bind and captures this position's model, so a recycled
        // holder always buys the item it was last bound to.
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(context, BuyActivity.class);
                // BuyActivity receives the offer's id under the key "id".
                intent.putExtra("id",premiunModel.getId());
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return premiunModelList.size();
    }

    public class ProductsViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle, txtPrice;
        LinearLayout linearLayout;

        public ProductsViewHolder(@NonNull View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txt_premiumrow_title);
            txtPrice = itemView.findViewById(R.id.txt_premiumrow_price);
            linearLayout=itemView.findViewById(R.id.ll_premiummrow_linear);

        }
    }
}
