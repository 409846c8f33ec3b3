/*
 * Drives a RecyclerView menu of foods that is filled only by search. updateDataSource stores the
 * full list, and updateSearchContent copies matching foods into filteredItems, which is what
 * getItemCount and onBindViewHolder read. Each bound row shows the name, minimum sale quantity,
 * price and picture, plus the quantity already ordered, read from the application's order manager.
 * Clicks on a row's picture, add, count or remove controls are routed by FoodViewHolder to the
 * FoodItemListener, along with the food and index stored at the last bind.
 */
package app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.spannable.FoodSpanBuilder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import util.NumberFormatUtil;
import util.StringUtils;

public class FoodMenuAdapter extends RecyclerView.Adapter<FoodMenuAdapter.FoodViewHolder> {

    private Context context;

    private final FWYZLApplication application;
    private final AppConfig appConfig;

    /**
     * Passed to getSmallFoodPictureUrl to pick the picture URL for the current mode.
     */
    private final boolean retailMode;
    /**
     * Full list searched by updateSearchContent; it is never shown directly.
     */
    private List<FoodInfo> dataSource;
    /**
     * Rows currently displayed; empty until a non-blank search runs.
     */
    private List<FoodInfo> filteredItems;

    private final FoodItemListener itemListener;

    public FoodMenuAdapter(Context context, AppConfig appConfig, boolean isRetailMode,
                           final FWYZLApplication application, FoodItemListener listener) {
        this.context = context;
        this.appConfig = appConfig;
        this.retailMode = isRetailMode;
        this.application = application;
        this.itemListener = listener;
        this.dataSource = new ArrayList<>();
        this.filteredItems = new ArrayList<>();
    }

    @Override
    public long getItemId(int index) {
        // Ids are positions in filteredItems, so they change whenever the filter does.
        return index;
    }

    @Override
    public int getItemCount() {
        if (filteredItems == null) {
            return 0;
        }
        return filteredItems.size();
    }

    public void updateDataSource(List<FoodInfo> dataSource) {
        // A null list is replaced with an empty one so the search loop can iterate without a
        // check. The filter is not rerun here, so the shown rows keep the old matches until the
        // next updateSearchContent.
        this.dataSource = dataSource != null ? dataSource : new ArrayList<FoodInfo>();
    }

    public void updateSearchContent(String search) {
        // A blank search shows nothing rather than the whole menu.
        if (StringUtils.isNullOrTrimEmpty(search)) {
            filteredItems.clear();
            notifyDataSetChanged();
            return;
        }
        // Drop a trailing newline
        int size = search.length();
        // Only one trailing newline is removed. "ab\n" becomes "ab", while "ab\n\n" keeps one
        // newline and then matches only text that contains it.
        if (search.charAt(size - 1) == '\n') {
            search = search.substring(0, size - 1);
        }

        // Match the food number, name or spell name, ignoring case
        String searchText = search.toLowerCase();
        filteredItems.clear();
        // Each field goes through notNullString before lowercasing. The else-if chain adds a food
        // at most once, even when several fields match. Example: the search "Ri" becomes "ri",
        // which matches a food whose FoodName is "Fried Rice" even if its number and spell name do
        // not.
        for (FoodInfo item : dataSource) {
            if (StringUtils.notNullString(item.FoodNo).toLowerCase().contains(searchText)) {
                filteredItems.add(item);
            } else if (StringUtils.notNullString(item.FoodName).toLowerCase().contains(searchText)) {
                filteredItems.add(item);
            } else if (StringUtils.notNullString(item.SpellName).toLowerCase().contains(searchText)) {
                filteredItems.add(item);
            }
        }
        // Redraws from the rebuilt filteredItems, which is cleared and refilled in place.
        notifyDataSetChanged();
    }

    @Override
    public FoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_food_cell, parent, false);
        FoodViewHolder holder = new FoodViewHolder(view, itemListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(final FoodViewHolder holder, int position) {
        // The index comes from the holder's absolute adapter position rather than the position
        // argument. It is saved together with the food so the click handlers report the same pair.
        int index = holder.getAbsoluteAdapterPosition();
        FoodInfo item = filteredItems.get(index);
        holder.setFood(item);
        holder.setPosition(index);

        holder.getSoldOutText().setVisibility(item.IsSellout ? View.VISIBLE : View.INVISIBLE);
        // Rows are recycled, so every view is made visible again here before the checks below hide
        // the ones that do not apply.
        holder.getNameText().setVisibility(View.VISIBLE);
        holder.getSaleStartText().setVisibility(View.VISIBLE);
        holder.getPriceText().setVisibility(View.VISIBLE);
        holder.getFoodImage().setVisibility(View.VISIBLE);
        holder.getCountText().setVisibility(View.VISIBLE);
        holder.getAddButton().setVisibility(View.VISIBLE);
        holder.getRemoveButton().setVisibility(View.VISIBLE);

        holder.getNameText().setText(FoodSpanBuilder.foodNameWithSizeForMenu(context, item));
        // Only a positive minimum sale quantity is shown, prefixed by the sale_start_qty string.
        // Zero or a negative value hides the line but keeps its space (INVISIBLE).
        if (item.SaleStartQty > 0) {
            String text = String.format("%s%s", context.getString(R.string.sale_start_qty),
                    NumberFormatUtil.formatNum(item.SaleStartQty, 2, true));
            holder.getSaleStartText().setText(text);
            holder.getSaleStartText().setVisibility(View.VISIBLE);
        } else {
            holder.getSaleStartText().setVisibility(View.INVISIBLE);
        }
        holder.getPriceText().setText(FoodSpanBuilder.foodPriceWithUnitSpanForMenu(context, item));

        // The resource image in this app's package is shown in two cases: when picture download is
        // off in AppConfig, and when the food has no small picture URL for the current mode.
        // Otherwise the URL is loaded through FoodSpanBuilder.loadGifImage.
        if (appConfig.shouldDownFoodPic()) {
            if (StringUtils.isNullOrTrimEmpty(item.getSmallFoodPictureUrl(retailMode))) {
                String uri = "res://" + context.getPackageName() + "/2131231028";
                holder.getFoodImage().setImageURI(Uri.parse(uri));
            } else {
                FoodSpanBuilder.loadGifImage(item.getSmallFoodPictureUrl(retailMode), holder.getFoodImage());
            }
        } else {
            String uri = "res://" + context.getPackageName() + "/2131231028";
            holder.getFoodImage().setImageURI(Uri.parse(uri));
        }

        // The ordered quantity is looked up by FoodNo in the order manager, so foods that share a
        // number show the same count.
        String countDesc = application.getOrderManager().getFoodTotalSaleQtyDesc(item.FoodNo);
        holder.getCountText().setText(countDesc);
        // With nothing ordered ("0" or blank), the remove button is hidden and the count is greyed
        // out. Any other text shows the button and a black count.
        if (countDesc.equals("0") || StringUtils.isNullOrTrimEmpty(countDesc)) {
            holder.getRemoveButton().setVisibility(View.INVISIBLE);
            holder.getCountText().setTextColor(context.getResources().getColor(R.color.light_gray));
        } else {
            holder.getRemoveButton().setVisibility(View.VISIBLE);
            holder.getCountText().setTextColor(context.getResources().getColor(R.color.txt_black));
        }
    }

    /**
     * Each callback gets the food and its index in filteredItems as stored at the last bind.
     */
    public static interface FoodItemListener {
        public void onItemAdd(FoodInfo food, int position);
        public void onItemRemove(FoodInfo food, int position);
        public void onItemQtyChange(FoodInfo food, int position);
        public void onItemImageClick(FoodInfo food, int position);
    }

    /**
     * Holds one row's views plus the food and index it currently shows. The click listeners set up
     * once in the constructor read these fields at click time, so they follow each rebind.
     */
    static class FoodViewHolder extends RecyclerView.ViewHolder {

        private TextView soldOutText;

        private SimpleDraweeView foodImage;

        private TextView nameText;

        private TextView priceText;

        private TextView saleStartText;

        private TextView countText;

        private Button addButton;

        private Button removeButton;

        /**
         * Index in filteredItems, set by onBindViewHolder rather than read from the adapter when a
         * click happens.
         */
        private int position;

        private FoodInfo food;

        public FoodViewHolder(View itemView, final FoodItemListener listener) {
            super(itemView);
            this.soldOutText = (TextView) itemView.findViewById(R.id.tvSellout);

            this.foodImage = (SimpleDraweeView) itemView.findViewById(R.id.imgFood);
            this.nameText = (TextView) itemView.findViewById(R.id.tvName);
            this.saleStartText = (TextView) itemView.findViewById(R.id.tvSaleStartQty);
            this.priceText = (TextView) itemView.findViewById(R.id.tvPrice);

            this.countText = (TextView) itemView.findViewById(R.id.tvCount);
            this.addButton = (Button) itemView.findViewById(R.id.btnAdd);
            this.removeButton = (Button) itemView.findViewById(R.id.btnRemove);

            // The picture, add button, count text and remove button map to onItemImageClick,
            // onItemAdd, onItemQtyChange and onItemRemove respectively.
            foodImage.setOnClickListener(view -> this.onImageClick(listener, view));
            addButton.setOnClickListener(view -> this.onAddClick(listener, view));
            countText.setOnClickListener(view -> this.onQtyClick(listener, view));
            removeButton.setOnClickListener(view -> this.onRemoveClick(listener, view));
        }

        Button getAddButton() {
            return addButton;
        }

        Button getRemoveButton() {
            return removeButton;
        }

        SimpleDraweeView getFoodImage() {
            return foodImage;
        }

        TextView getCountText() {
            return countText;
        }

        TextView getNameText() {
            return nameText;
        }

        TextView getPriceText() {
            return priceText;
        }

        TextView getSaleStartText() {
            return saleStartText;
        }

        TextView getSoldOutText() {
            return soldOutText;
        }

        void setFood(FoodInfo food) {
            this.food = food;
        }

        void setPosition(int position) {
            this.position = position;
        }

        private void onImageClick(final FoodItemListener listener, final View view) {
            listener.onItemImageClick(food, position);
        }

        private void onAddClick(final FoodItemListener listener, final View view) {
            listener.onItemAdd(food, position);
        }

        private void onQtyClick(final FoodItemListener listener, final View view) {
            listener.onItemQtyChange(food, position);
        }

        private void onRemoveClick(final FoodItemListener listener, final View view) {
            listener.onItemRemove(food, position);
        }
    }

}
