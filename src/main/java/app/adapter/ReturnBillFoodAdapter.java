/*
 * Lists the items of a bill as single-choice rows, each showing the food name with size and
 * quantity beside a radio icon. The caller sets the items and the selected index, then refreshes
 * the RecyclerView itself, since neither setter notifies it. A tap passes the row's bound index to
 * the listener, which decides what becomes selected.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.saas.R;

import java.util.List;

import model.BillItem;
import app.spannable.FoodSpanBuilder;

public class ReturnBillFoodAdapter extends RecyclerView.Adapter<ReturnBillFoodAdapter.ReturnBillFoodViewHolder> {

    private Context context;

    private List<BillItem> items;

    /**
     * Defaults to 0, so the first row shows as checked until updateSelectedIndex is called; -1 or
     * any index past the list leaves every row unchecked.
     */
    private int selectedIndex;

    private OnReturnBillFoodSelectedListener listener;

    public ReturnBillFoodAdapter(Context context, OnReturnBillFoodSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public void updateDataSource(List<BillItem> items) {
        // Stored as given; a null list yields a count of 0.
        this.items = items;
    }

    public void updateSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onBindViewHolder(ReturnBillFoodViewHolder holder, int position) {
        int index = holder.getAbsoluteAdapterPosition();
        BillItem billItem= this.items.get(index);
        holder.adapterPosition = index;
        holder.nameView.setText(FoodSpanBuilder.billFoodNameWithSizeAndQtySpan(this.context, billItem));
        // Only the row whose index equals selectedIndex gets radio_check, and every other bound
        // row is reset to radio_uncheck, which clears an icon left on a recycled view.
        if ((selectedIndex == index)) {
            holder.iconView.setBackground(this.context.getResources().getDrawable(R.drawable.radio_check));
        } else {
            holder.iconView.setBackground(this.context.getResources().getDrawable(R.drawable.radio_uncheck));
        }
    }

    @Override
    public ReturnBillFoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellView = LayoutInflater.from(this.context).inflate(R.layout.return_food_cell, parent, false);
        return new ReturnBillFoodViewHolder(cellView, this.listener);
    }

    public interface OnReturnBillFoodSelectedListener {
        /**
         * 触发item点击事件
         *
         * @param index
         */
        void onItemSelected(int index);
    }

    static class ReturnBillFoodViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rowLayout;

        TextView nameView;

        ImageView iconView;

        /**
         * Set on each bind and read when the row is tapped, so the listener gets the index of the
         * item currently shown.
         */
        int adapterPosition;

        public ReturnBillFoodViewHolder(View itemView, final OnReturnBillFoodSelectedListener listener) {
            super(itemView);

            this.rowLayout = (RelativeLayout)itemView.findViewById(R.id.returnFoodCell);

            this.nameView = (TextView)itemView.findViewById(R.id.itemName);
            this.iconView = (ImageView)itemView.findViewById(R.id.itemIcon);

            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemSelected(adapterPosition);
                }
            });

        }
    }
}
