/*
 * Shows one of several option lists, whether reasons, categories or bill items, as single-choice
 * radio rows. The list is untyped. itemType, which updateSelectedIndex sets together with the
 * selection, decides how each element is cast and which text it shows. Callers must pass a type
 * that matches the list they hand to updateDataSource, and they must refresh the RecyclerView
 * after both calls.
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

import java.util.List;

import model.BillItem;
import app.spannable.FoodSpanBuilder;

public class ReturnOptionAdapter extends RecyclerView.Adapter<ReturnOptionAdapter.ReturnOptionViewHolder> {

    /**
     * 0=>CommonInfo，1、2=>FoodCate，3=>BillItem
     * */
    private int itemType;

    private Context context;

    /**
     * Raw list whose element class must match itemType; a mismatch throws ClassCastException when
     * a row binds.
     */
    private List items;

    /**
     * Defaults to 0 until updateSelectedIndex sets it.
     */
    private int selectedIndex;

    private OnOptionSelectedListener listener;

    public ReturnOptionAdapter(Context context, OnOptionSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public void updateDataSource(List<Object> items) {
        this.items = items;
    }

    /**
     * Type and selection change together; for example (1, 2) makes rows bind as FoodCate names
     * with the third one checked.
     */
    public void updateSelectedIndex(int type, int selectedIndex) {
        this.itemType  = type;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onBindViewHolder(ReturnOptionViewHolder holder, int position) {
        int index = holder.getAbsoluteAdapterPosition();

        holder.adapterPosition = index;
        // Types 1 and 2 render the same way; a value outside 0 to 3 sets no text, so the row keeps
        // whatever name it had from an earlier bind.
        if(this.itemType == 0){
            CommonInfo reason = (CommonInfo)this.items.get(index);
            holder.nameView.setText(reason.getName());
        }else if(this.itemType == 1){
            FoodCate cate = (FoodCate)this.items.get(index);
            holder.nameView.setText(cate.getName());
        }else if(this.itemType == 2){
            FoodCate cate = (FoodCate)this.items.get(index);
            holder.nameView.setText(cate.getName());
        }else if(this.itemType == 3){
            BillItem billItem = (BillItem)this.items.get(index);
            // Bill items show the name with size only, with no quantity.
            holder.nameView.setText(FoodSpanBuilder.billFoodNameWithSizeSpan(this.context, billItem));
        }

        // The icon is set on every bind regardless of type, so selection display works the same
        // for all four list kinds.
        if ((selectedIndex == index)) {
            holder.iconView.setBackground(this.context.getResources().getDrawable(R.drawable.radio_check));
        } else {
            holder.iconView.setBackground(this.context.getResources().getDrawable(R.drawable.radio_uncheck));
        }
    }

    @Override
    public ReturnOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellView = LayoutInflater.from(this.context).inflate(R.layout.return_food_reason_cell, parent, false);
        return new ReturnOptionViewHolder(cellView, this.listener);
    }

    public interface OnOptionSelectedListener {
        /**
         * 触发item点击事件
         *
         * @param index
         */
        void onItemSelected(int index);
    }

    static class ReturnOptionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rowLayout;

        TextView nameView;

        ImageView iconView;

        /**
         * Updated on every bind; the row click sends this index to the listener.
         */
        int adapterPosition;

        public ReturnOptionViewHolder(View itemView, final OnOptionSelectedListener listener) {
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
