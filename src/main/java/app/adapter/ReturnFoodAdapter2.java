/*
 * Single-selection RecyclerView list of bill items. Each row shows the item's name with its size
 * and quantity, and a radio drawable that is checked only for the row at selectedIndex. Tapping a
 * row reports its bound position to ItemSelectListener. The adapter does not move the selection
 * itself: the listener's owner must call updateSelectedIndex and refresh the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.saas.R;

import java.util.List;

import model.BillItem;
import app.spannable.FoodSpanBuilder;

public class ReturnFoodAdapter2 extends RecyclerView.Adapter<ReturnFoodAdapter2.ReturnFoodHolder> {
    private Context context;
    private ItemSelectListener listener;
    private List<BillItem> items;
    /**
     * Defaults to 0, so the first row shows as checked until another index is set. An index
     * outside the list checks no row.
     */
    private int selectedIndex;

    public interface ItemSelectListener {
        void onItemSelected(int i);
    }

    static class ReturnFoodHolder extends RecyclerView.ViewHolder {
        RelativeLayout cellLayout;
        TextView nameText;
        ImageView iconView;
        /**
         * Set on every bind and read when the row is tapped.
         */
        int position;

        public ReturnFoodHolder(@NonNull View itemView, ItemSelectListener listener) {
            super(itemView);
            this.cellLayout = itemView.findViewById(R.id.returnFoodCell);
            this.nameText = itemView.findViewById(R.id.itemName);
            this.iconView = itemView.findViewById(R.id.itemIcon);

            // The click handler reads the position field at tap time rather than at construction,
            // so it follows rebinds of a recycled holder.
            this.cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemSelected(position);
                }
            });
        }
    }

    public ReturnFoodAdapter2(Context context, ItemSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ReturnFoodHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.return_food_cell, parent, false);
        ReturnFoodHolder holder = new ReturnFoodHolder(view, listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ReturnFoodHolder holder, int i) {
        // The binding position, not the parameter, indexes items and is saved for the click
        // handler.
        int pos = holder.getBindingAdapterPosition();
        BillItem item = items.get(pos);
        holder.position = pos;
        holder.nameText.setText(FoodSpanBuilder.billFoodNameWithSizeAndQtySpan(context, item));
        if (selectedIndex == pos) {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.radio_check));
        }
        else {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.radio_uncheck));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    public void updateDataSource(List<BillItem> src) {
        this.items = src;
    }

    /**
     * Only stores the index; the caller must refresh the list for the check to move.
     */
    public void updateSelectedIndex(int i) {
        this.selectedIndex = i;
    }
}
