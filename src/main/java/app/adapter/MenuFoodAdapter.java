/*
 * Feeds a sectioned food menu list in which each row shows one food and the HeaderProvider methods
 * supply a category header for each run of rows. Data arrives through updateDataSource as a food
 * list plus a map from category number to category, and getView and both header methods read the
 * two together. A food row shows sellout state, name, an optional minimum sale quantity, price,
 * and the ordered quantity taken from the app's order manager. The add, remove and count controls
 * report the row's position to MenuFoodListener. Holders live in view tags, and each bind rewrites
 * their position field so that recycled click handlers report the row currently shown.
 */
package app.adapter;

import android.content.Context;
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
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.saas.R;

import java.util.HashMap;
import java.util.List;

import util.NumberFormatUtil;
import util.StringUtils;

public class MenuFoodAdapter extends BaseAdapter implements HeaderProvider {
	
    /**
     * Every callback receives the row position, not the food itself; the receiver resolves the
     * food, for example through getItem.
     */
    public interface MenuFoodListener {
		public abstract void onAdd(int index);
		public abstract void onRemove(int index);
		public abstract void onChange(int index);
	}
	
	private List foods;
	private final Context context;
	private final FWYZLApplication app;
	private final MenuFoodListener listener;
	/**
	 * Maps CurrCateNo to a CateWithFood. It is set together with foods, and the header methods
	 * read it without a null check.
	 */
	private HashMap cateMap;

	public MenuFoodAdapter(Context context, FWYZLApplication app, MenuFoodListener listener) {
		super();
		this.context = context;
		this.app = app;
		this.listener = listener;
	}
	
	static class MenuCateCellHolder {
	    int position;
	    RelativeLayout cellLayout;
	    TextView titleView;
	    TextView countView;
	    private Context context;
	    
	    public MenuCateCellHolder(View view, Context context) {
	        this.context = context;
            cellLayout = (RelativeLayout) view.findViewById(R.id.menuSimpleCateCell);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            countView = (TextView) view.findViewById(R.id.tvCateFoodCount);
        }
	    
	    /**
	     * When selected is true, the cell gets the category background and both labels show. When
	     * false, the background is white and the labels become INVISIBLE, so they keep their
	     * space.
	     */
	    public void setVisibility(boolean selected) {
	        cellLayout.setBackgroundColor(context.getResources().getColor(
	                selected ? R.color.list_item_cate_bg : R.color.white));
	        titleView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	        countView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	    }
	}
    
    static class MenuFoodCellHolder {
        int position;
        RelativeLayout cellLayout;
        TextView nameView;
        TextView priceView;
        TextView countView;
        TextView saleQtyView;
        private TextView sellOutView;
        Button addButton;
        Button removeButton;

        /**
         * The handlers read the position field when clicked, not when created. They therefore
         * follow whatever row the holder was last bound to.
         */
        public MenuFoodCellHolder(View view, final MenuFoodListener listener) {
            sellOutView = view.findViewById(R.id.tvSellout);
            cellLayout = (RelativeLayout) view.findViewById(R.id.menuFoodCell);
            nameView = (TextView) view.findViewById(R.id.tvName);
            saleQtyView = (TextView) view.findViewById(R.id.tvSaleStartQty);
            priceView = (TextView) view.findViewById(R.id.tvPrice);
            countView = (TextView) view.findViewById(R.id.tvCount);
            addButton = (Button) view.findViewById(R.id.btnAdd);
            removeButton = (Button) view.findViewById(R.id.btnRemove);
            
            addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onAdd(position);
				}
			});
            
            countView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onChange(position);
				}
			});
            
            removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onRemove(position);
				}
			});
        }

		static TextView getSelloutView(
				MenuFoodCellHolder menuFoodCellHolder) {
			return menuFoodCellHolder.sellOutView;
		}

		public void setVisibility(boolean selected) {
			// INVISIBLE hides the whole cell while keeping its height in the layout.
			cellLayout.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
    public int getCount() {
        if (foods == null)
            return 0;
        return foods.size();
    }
	
	@Override
    public Object getItem(int position) {
        return foods.get(position);
    }
	
	@Override
    public long getItemId(int position) {
        return position;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		MenuFoodCellHolder holder = null;
        FoodInfo curr = (FoodInfo) foods.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.menu_simple_food_cell, parent, false);
            holder = new MenuFoodCellHolder(convertView, listener);
            convertView.setTag(holder);
        } else {
            holder = (MenuFoodCellHolder) convertView.getTag();
        }
        // Must be updated on every bind, because the holder's buttons were wired once and may now
        // serve a different row.
        holder.position = position;
		MenuFoodCellHolder.getSelloutView(holder)
				.setVisibility(curr.IsSellout ? View.VISIBLE : View.INVISIBLE);
        holder.nameView.setText(FoodSpanBuilder.foodNameWithSpellAndNoForMenu(context, curr));
		// A positive minimum sale quantity is shown after its label, formatted by
		// NumberFormatUtil.formatNum with 2 and true. At zero or below the view is GONE and takes
		// no space.
		if (curr.SaleStartQty > 0) {
			holder.saleQtyView
					.setText(String
							.format("%s%s",
									context.getString(R.string.sale_start_qty),
									NumberFormatUtil.formatNum(curr.SaleStartQty,
											2, true)));
			holder.saleQtyView.setVisibility(View.VISIBLE);
		} else {
			holder.saleQtyView.setVisibility(View.GONE);
		}
        holder.priceView.setText(FoodSpanBuilder.foodPriceWithUnitSpanForMenu(context, curr));
        // The count comes back as display text, not a number, and is shown as returned.
        String count = app.getOrderManager().getFoodTotalSaleQtyDesc(curr.FoodNo);
        holder.countView.setText(count);
        // A count of "0" or blank text hides the remove button and grays the count. Any other text
        // shows the remove button and draws the count in black.
        if (count.equals("0") || StringUtils.isNullOrTrimEmpty(count)) {
            holder.removeButton.setVisibility(View.INVISIBLE);
            holder.countView.setTextColor(context.getResources().getColor(R.color.light_gray));
        } else {
        	holder.removeButton.setVisibility(View.VISIBLE);
            holder.countView.setTextColor(context.getResources().getColor(R.color.txt_black));
        }
        return convertView;
    }

    public void updateDataSource(List<FoodInfo> foods, HashMap<String, CateWithFood> cateMap) {
        this.foods = foods;
        this.cateMap = cateMap;
    }
    
    /**
     * Returns the position of the first row in the run of adjacent rows that share this row's
     * category. Adjacent rows whose category is missing from cateMap share one run.
     */
    @Override
    public long getHeaderId(int position) {
        FoodInfo curr = (FoodInfo) foods.get(position);
        CateWithFood cateWithFood = (CateWithFood) cateMap.get(curr.CurrCateNo);
        // Walks backward while the previous row's category is the same map value, compared by
        // reference. Example: rows 0–1 are category A and rows 2–4 are category B. For position 4,
        // first moves 4→3→2 and stops because row 1 maps to A, so the header id is 2. Each call
        // costs time linear in the run length.
        int first = position;
        while (first > 0 && cateMap.get(((FoodInfo) foods.get(first - 1)).CurrCateNo) == cateWithFood)
            first--;
        return first;
    }
    
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        MenuCateCellHolder holder = null;
        FoodInfo curr = (FoodInfo) foods.get(position);
        // May be null when the food's category number has no entry in cateMap. The else branch
        // below then blanks the header.
        CateWithFood cateWithFood = (CateWithFood) cateMap.get(curr.CurrCateNo);
        
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.menu_simple_cate_cell, parent, false);
            holder = new MenuCateCellHolder(convertView, context);
            convertView.setTag(holder);
        } else {
            holder = (MenuCateCellHolder) convertView.getTag();
        }
        holder.position = position;
        if (cateWithFood != null) {
            holder.titleView.setText(cateWithFood.Name);
            // Shows the size of the category's own FoodList, which may differ from the number of
            // rows in this run. A null FoodList shows 0.
            holder.countView.setText((cateWithFood.FoodList != null ? cateWithFood.FoodList.size() : 0) + "");
        } else {
            holder.titleView.setText(StringUtils.emptyString());
            holder.countView.setText(StringUtils.emptyString());
        }
        return convertView;
    }
	
}
