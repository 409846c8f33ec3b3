/*
 * Shows a flat list of FoodInfo rows in a BaseAdapter-backed list and supplies category header
 * cells through HeaderProvider. A caller passes the rows and a category lookup together through
 * updateDataSource. getCount treats a missing list as empty, but the other lookups expect both the
 * list and the map to be set. Adjacent rows that resolve to the same CateWithFood object form one
 * header run. Each food cell's add button reports its row position back through SelectListener.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.spannable.FoodSpanBuilder;

import header.HeaderProvider;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.HashMap;
import java.util.List;

import util.NumberFormatUtil;
import util.StringUtils;

public class FoodSearchAdapter extends BaseAdapter implements HeaderProvider {
    /**
     * Receives the row index last bound to the cell whose add button was tapped.
     */
    public static interface SelectListener {
        void onSelectOne(int position);
    }

    /**
     * Null until updateDataSource runs, so any index-based method called before then throws.
     */
    private List foods; // element: FoodInfo

    /**
     * Rows are grouped by looking up their CurrCateNo here; a code with no entry resolves to null.
     */
    private HashMap cateMap; // key: CurrCateNo, value: CateWithFood

    private final SelectListener listener;

    private final Context context;

    public FoodSearchAdapter(Context context, SelectListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    public int getCount() {
        return foods == null ? 0 : foods.size();
    }

    /**
     * The header id is the position of the first row in the run of adjacent rows that share this
     * row's category. Adjacent rows whose category is missing from cateMap share one run.
     */
    public long getHeaderId(int i) {
        FoodInfo food = (FoodInfo) foods.get(i);
        CateWithFood cate = (CateWithFood) cateMap.get(food.CurrCateNo);
        int first = i;
        // Compares CateWithFood by reference, so two distinct objects with equal content start
        // separate runs. Example: rows 0..3 with categories A, A, B, B give getHeaderId(3), which
        // walks back to 2 and returns 2, and getHeaderId(1), which returns 0. Each call costs one
        // step per earlier row in the run.
        while (first > 0 && cateMap.get(((FoodInfo) foods.get(first - 1)).CurrCateNo) == cate) {
            first--;
        }
        return first;
    }

    public View getHeaderView(int index, View view, ViewGroup parent) {
        FoodInfo food = (FoodInfo) foods.get(index);
        // cate is null when the row's category code is missing from the map, and then the header
        // is blanked.
        CateWithFood cate = (CateWithFood) cateMap.get(food.CurrCateNo);
        CateHeaderHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.menu_simple_cate_cell, parent, false);
            holder = new CateHeaderHolder(view, context);
            view.setTag(holder);
        } else {
            holder = (CateHeaderHolder) view.getTag();
        }

        holder.position = index;
        if (cate != null) {
            holder.title.setText(cate.Name);
            // Shows the size of the category's own FoodList, not the number of rows in this run; a
            // null FoodList shows 0.
            holder.count.setText("" + (cate.FoodList == null ? 0 : cate.FoodList.size()));
        } else {
            holder.title.setText(StringUtils.emptyString());
            holder.count.setText(StringUtils.emptyString());
        }
        return view;
    }

    public Object getItem(int index) {
        return foods.get(index);
    }

    public long getItemId(int index) {
        return index;
    }

    public View getView(int index, View view, ViewGroup parent) {
        FoodInfo food = (FoodInfo) foods.get(index);
        FoodCellHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.pop_food_search_food_cell, parent, false);
            holder = new FoodCellHolder(view, listener);
            view.setTag(holder);
        } else {
            holder = (FoodCellHolder) view.getTag();
        }

        final FoodCellHolder h = holder;
        h.position = index;
        // INVISIBLE keeps the badge's space, so cells with and without it stay aligned.
        h.getSellout().setVisibility(food.IsSellout ? View.VISIBLE : View.INVISIBLE);// 显示售罄
        h.name.setText(FoodSpanBuilder.foodNameWithSpellAndNoForMenu(context, food));

        // The minimum-quantity line is shown only for a positive value, as the label string
        // followed by the formatted number. GONE removes its space for all other values.
        if (food.SaleStartQty > 0) {
            h.saleStartQty.setText(String.format("%s%s", context.getString(R.string.sale_start_qty), NumberFormatUtil.formatNum(food.SaleStartQty, 2, true)));
            h.saleStartQty.setVisibility(View.VISIBLE);
        } else {
            h.saleStartQty.setVisibility(View.GONE);
        }
        h.price.setText(FoodSpanBuilder.foodPriceWithUnitSpanForMenu(context, food));
        return view;
    }

    /**
     * Only stores the references and does not notify the list, so the caller must request a
     * refresh afterwards.
     */
    public void updateDataSource(List<FoodInfo> list, HashMap<String, CateWithFood> cates) {
        this.foods = list;
        this.cateMap = cates;
    }

    /**
     * Caches the views of one header cell so a recycled header view can be rebound without new
     * lookups.
     */
    static class CateHeaderHolder {
        RelativeLayout cell;

        TextView title;

        TextView count;

        int position;

        private Context context;

        public CateHeaderHolder(View view, Context context) {
            super();
            this.context = context;
            cell = (RelativeLayout) view.findViewById(R.id.menuSimpleCateCell);
            title = (TextView) view.findViewById(R.id.tvTitle);
            count = (TextView) view.findViewById(R.id.tvCateFoodCount);
        }

        /**
         * A selected header gets the category background colour and visible text; an unselected
         * one gets white with the title and count hidden but still taking space.
         */
        public void setVisibility(boolean selected) {
            Resources res = context.getResources();

            cell.setBackgroundColor(res.getColor(selected ? R.color.list_item_cate_bg : R.color.white));
            title.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            count.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    static class FoodCellHolder {
        /**
         * Rewritten on every getView, so the click listener of a recycled cell reports the row it
         * currently shows.
         */
        int position;

        // 售罄角标
        private TextView sellout;

        private TextView getSellout() {
            return sellout;
        }

        RelativeLayout cell;

        TextView name;

        TextView saleStartQty;

        TextView price;

        Button addButton;

        public FoodCellHolder(View view, final SelectListener listener) {
            super();
            sellout = (TextView) view.findViewById(R.id.tvSellout);
            cell = (RelativeLayout) view.findViewById(R.id.menuFoodCell);
            name = (TextView) view.findViewById(R.id.tvName);
            saleStartQty = (TextView) view.findViewById(R.id.tvSaleStartQty);
            price = (TextView) view.findViewById(R.id.tvPrice);
            addButton = (Button) view.findViewById(R.id.btnAdd);
            // Made once per cell; it reads position when clicked, not when created.
            addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onSelectOne(position);
                }
            });
        }

        public void setVisibility(boolean selected) {
            // Uses INVISIBLE, so a hidden cell still takes up its row height.
            cell.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
