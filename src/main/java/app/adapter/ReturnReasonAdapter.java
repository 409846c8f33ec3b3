/*
 * Lists return reasons as single-choice rows showing each ReasonInfo's ReasonName with a radio
 * icon. Data and selection are pushed in by the caller through two setters that only store values,
 * so a notify call must follow. Taps are forwarded to the listener as the row index recorded at
 * the last bind.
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

import com.telvebex.core.domain.ReasonInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class ReturnReasonAdapter extends RecyclerView.Adapter<ReturnReasonAdapter.ReturnReasonViewHolder> {

    private Context context;

    private List<ReasonInfo> items;

    /**
     * Java's default of 0 marks the first reason as checked until a caller sets the selection.
     */
    private int selectedIndex;

    private OnReturnReasonSelectedListener listener;

    public ReturnReasonAdapter(Context context, OnReturnReasonSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Zero rows while items is null.
        return this.items == null ? 0 : this.items.size();
    }

    public void updateDataSource(List<ReasonInfo> items) {
        this.items = items;
    }

    public void updateSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onBindViewHolder(ReturnReasonViewHolder holder, int position) {
        // The index comes from the holder's current absolute position and is stored for the click
        // handler.
        int index = holder.getAbsoluteAdapterPosition();

        ReasonInfo table = this.items.get(index);

        holder.adapterPosition = index;
        holder.nameView.setText(table.ReasonName);
        // Every bind sets the icon one way or the other, so a recycled row never keeps the checked
        // drawable of another reason.
        if ((selectedIndex == index)) {
            holder.iconView.setBackground(this.context.getResources().getDrawable(R.drawable.radio_check));
        } else {
            holder.iconView.setBackground(this.context.getResources().getDrawable(R.drawable.radio_uncheck));
        }
    }

    @Override
    public ReturnReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the reason-cell layout whose row id, returnFoodReasonCell, is the view the
        // holder attaches its click listener to.
        View cellView = LayoutInflater.from(this.context).inflate(R.layout.return_food_reason_cell, parent, false);
        return new ReturnReasonViewHolder(cellView, this.listener);
    }

    public interface OnReturnReasonSelectedListener {
        /**
         * 触发item点击事件
         *
         * @param index
         */
        void onItemSelected(int index);
    }

    static class ReturnReasonViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rowLayout;

        TextView nameView;

        ImageView iconView;

        /**
         * Read when the row is tapped, so it reflects the reason currently bound.
         */
        int adapterPosition;

        public ReturnReasonViewHolder(View itemView, final OnReturnReasonSelectedListener listener) {
            super(itemView);

            this.rowLayout = (RelativeLayout)itemView.findViewById(R.id.returnFoodReasonCell);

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
