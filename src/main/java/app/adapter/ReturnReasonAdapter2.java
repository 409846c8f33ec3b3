/*
 * Shows a list of selectable rows, each with a name and a radio-style icon, in a RecyclerView. The
 * caller picks how the untyped list is read with a type code, and supplies the list and the
 * checked index through the two update methods. Neither update method redraws the list. Tapping a
 * row only passes the row's bound index to the listener, which decides what to do with it.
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

import com.telvebex.core.domain.CommonInfo;
import com.telvebex.core.domain.FoodCate;
import com.telvebex.fwyzl.saas.R;

import app.spannable.FoodSpanBuilder;
import model.BillItem;

import java.util.List;

public class ReturnReasonAdapter2 extends RecyclerView.Adapter<ReturnReasonAdapter2.ReasonViewHolder> {

    private Context context;
    /**
     * Elements must be of the class that dataType expects, or the cast in onBindViewHolder throws
     * ClassCastException.
     */
    private List dataSource;
    private int selectedPosition; // 选中值索引
    /**
     * 0 reads CommonInfo, 1 and 2 read FoodCate, 3 reads BillItem; any other value leaves the name
     * text untouched.
     */
    private int dataType;
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public ReturnReasonAdapter2(Context context, ReturnReasonAdapter2.OnItemSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A list that was never set shows as empty rather than failing.
        if (dataSource == null) {
            return 0;
        }

        return dataSource.size();
    }

    /**
     * 更新数据源
     */
    public void updateDataSource(List<Object> dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Stores both values only; for example updateSelectedIndex(3, 2) makes the next bind read
     * BillItem rows and check the third one.
     */
    public void updateSelectedIndex(int type, int index) {
        this.dataType = type;
        this.selectedPosition = index;
    }

    @Override
    public void onBindViewHolder(ReasonViewHolder holder, int position) {
        // Caching the index here lets the row's click handler report which row was tapped.
        holder.position = holder.getAbsoluteAdapterPosition();
        if (dataType == 0) {
            CommonInfo reason = (CommonInfo) dataSource.get(holder.position);
            holder.nameView.setText(reason.getName());
        } else if (dataType == 1) {
            FoodCate reason = (FoodCate) dataSource.get(holder.position);
            holder.nameView.setText(reason.getName());
        } else if (dataType == 2) {
            FoodCate reason = (FoodCate) dataSource.get(holder.position);
            holder.nameView.setText(reason.getName());
        } else if (dataType == 3) {
            BillItem reason = (BillItem) dataSource.get(holder.position);
            holder.nameView.setText(FoodSpanBuilder.billFoodNameWithSizeSpan(context, reason));
        }


        // Only the row whose index equals selectedPosition gets the checked drawable, so an index
        // such as -1 leaves every row unchecked.
        if (selectedPosition == holder.position) {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.radio_check));
        } else {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.radio_uncheck));
        }

    }

    @Override
    public ReturnReasonAdapter2.ReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(context).inflate(com.telvebex.fwyzl.saas.R.layout.return_food_reason_cell, parent, false);
        return new ReturnReasonAdapter2.ReasonViewHolder(view, listener);
    }

    static class ReasonViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rowLayout;
        TextView nameView;
        ImageView iconView;
        /**
         * Holds the index from the latest bind and stays 0 until the holder is first bound.
         */
        int position;

        public ReasonViewHolder(View itemView, final ReturnReasonAdapter2.OnItemSelectedListener listener) {
            super(itemView);

            rowLayout = (RelativeLayout) itemView.findViewById(R.id.returnFoodReasonCell);
            nameView = (TextView) itemView.findViewById(R.id.itemName);
            iconView = (ImageView) itemView.findViewById(R.id.itemIcon);
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener passed to the adapter must not be null; the selection is not
                    // changed here.
                    listener.onItemSelected(position);
                }
            });
        }
    }
}
