/*
 * Supplies a BaseAdapter-backed list with FoodInfo rows from the food_suit_change_cell layout,
 * each showing a name built by FoodSpanBuilder.detailNameSpanForMenu. Rows are recycled through
 * the view tag, so each inflated row keeps one FoodSuitViewHolder for its whole life.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import app.spannable.FoodSpanBuilder;

/**
 * Displays FoodSuit Item list.
 */
public class FoodSuitAdapter extends BaseAdapter {

    /**
     * Set only by updateDataSource; while it is null, getCount returns 0.
     */
    private List items;

    private final Context context;

    public FoodSuitAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        if (this.items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup viewParent) {

        FoodInfo foodInfo = (FoodInfo) this.items.get(position);

        FoodSuitViewHolder suitViewHolder;
        if (row == null) {
            // No recycled row view, inflate it with food_suit_change_cell template.
            LayoutInflater inflater = LayoutInflater.from(this.context);
            row = inflater.inflate(R.layout.food_suit_change_cell, viewParent, false);

            suitViewHolder = new FoodSuitViewHolder(row);

            // The holder is stored as the tag so that a recycled row can skip the findViewById
            // lookups.
            row.setTag(suitViewHolder);
        } else {
            // Row view has been created before, we can reuse it directly.
            suitViewHolder = (FoodSuitViewHolder) row.getTag();
        }

        suitViewHolder.nameView.setText(FoodSpanBuilder.detailNameSpanForMenu(this.context, foodInfo));

        return row;
    }

    /**
     * Null becomes an empty list. The list is kept by reference, and no notifyDataSetChanged call
     * is made here, so the list redraws only when the caller triggers it.
     */
    public void updateDataSource(List<FoodInfo> foods) {
        this.items = (foods == null ? new ArrayList<>() : foods);
    }

    static class FoodSuitViewHolder {

        LinearLayout cellLayout;

        TextView nameView;

        public FoodSuitViewHolder(View rowView) {
            this.cellLayout = rowView.findViewById(R.id.foodSuitChangeCell);
            this.nameView = rowView.findViewById(R.id.tvName);
        }

    }
}
