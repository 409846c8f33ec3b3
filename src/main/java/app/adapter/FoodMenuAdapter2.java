/*
 * Renders the foods of one category, picked by selectedCateIndex from a list of categories. Each
 * cell shows a sold-out marker, the minimum sale quantity, the name, price, image and the quantity
 * already ordered. The ordered quantity is read from the application's order manager at bind time,
 * keyed by food number, so rebinding shows current order totals. Each holder remembers its bound
 * position and forwards image, add, quantity and remove taps to FoodActionListener as that index
 * within the selected category. Neither update method notifies RecyclerView, so the caller must
 * request a refresh.
 */
package app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import app.spannable.FoodSpanBuilder;
import util.NumberFormatUtil;
import util.StringUtils;

public class FoodMenuAdapter2 extends RecyclerView.Adapter<FoodMenuAdapter2.FoodCellHolder> {
    private final Context context;
    private final AppConfig config;
    private final FoodActionListener listener;
    private final FWYZLApplication app;
    /**
     * Categories, each with its own food list; only the entry at selectedCateIndex is displayed.
     */
    private List<CateWithFood> foods;
    /**
     * Defaults to 0, the first category.
     */
    private int selectedCateIndex;
    private final boolean preferSmallPic;

    public FoodMenuAdapter2(Context context, AppConfig config, boolean preferSmallPic, FWYZLApplication application, FoodActionListener listener) {
        this.context = context;
        this.config = config;
        this.preferSmallPic = preferSmallPic;
        this.app = application;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (foods == null) return 0;
        // Each guard yields an empty list: no data, an index past the end (for example index 3
        // with only 3 categories), or a category whose food list is null.
        if (foods.size() <= selectedCateIndex) return 0;
        if (foods.get(selectedCateIndex).FoodList == null) return 0;
        return foods.get(selectedCateIndex).FoodList.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void onBindViewHolder(@NonNull FoodCellHolder holder, int position) {
        // The holder's absolute position, not the position parameter, indexes the selected
        // category's food list.
        int pos = holder.getAbsoluteAdapterPosition();
        FoodInfo food = foods.get(selectedCateIndex).FoodList.get(pos);
        // Stored so that later taps report this food's index within the current category.
        holder.setPosition(pos);
        holder.getSoldOutText().setVisibility(food.IsSellout ? View.VISIBLE : View.INVISIBLE);
        // Holders are recycled and may carry the previous row's state, so these views are reset
        // before the checks below decide their final visibility.
        holder.getSaleStartQtyText().setVisibility(View.VISIBLE);
        holder.getRemoveButton().setVisibility(View.VISIBLE);
        holder.getNameText().setText(FoodSpanBuilder.foodNameWithSizeForMenu(context, food));

        // Only a positive minimum gets a label. For example, 2 shows the sale_start_qty string
        // followed by the quantity formatted by NumberFormatUtil.
        if (food.SaleStartQty > 0) {
            holder.getSaleStartQtyText().setText(String.format("%s%s", context.getString(R.string.sale_start_qty), NumberFormatUtil.formatNum(food.SaleStartQty, 2, true) ));
            holder.getSaleStartQtyText().setVisibility(View.VISIBLE);
        }
        else {
            holder.getSaleStartQtyText().setVisibility(View.INVISIBLE);
        }

        holder.getPriceText().setText(FoodSpanBuilder.foodPriceWithUnitSpanForMenu(context, food));

        if (config.shouldDownFoodPic()) {
            if (StringUtils.isNullOrTrimEmpty(food.getSmallFoodPictureUrl(preferSmallPic))) {
                holder.getFoodImage().setImageURI(Uri.parse("res://" + context.getPackageName() + "/" + R.drawable.nodish120));
            }
            else {
                FoodSpanBuilder.loadGifImage(food.getSmallFoodPictureUrl(preferSmallPic), holder.getFoodImage());
            }
        }
        else {
            holder.getFoodImage().setImageURI(Uri.parse("res://" + context.getPackageName() + "/" + R.drawable.nodish120));
        }

        // Looked up by FoodNo, so foods that share a number show the same total.
        String totalCount = this.app.getOrderManager().getFoodTotalSaleQtyDesc(food.FoodNo);
        holder.getCountText().setText(totalCount);

        // A blank value or "0" means nothing is ordered: the remove button is hidden and the count
        // is greyed. Any other text shows the remove button and a black count.
        if (totalCount.equals("0") || StringUtils.isNullOrTrimEmpty(totalCount)) {
            holder.getRemoveButton().setVisibility(View.INVISIBLE);
            holder.getCountText().setTextColor(context.getResources().getColor(R.color.light_gray));
        }
        else {
            holder.getRemoveButton().setVisibility(View.VISIBLE);
            holder.getCountText().setTextColor(context.getResources().getColor(R.color.txt_black));
        }
    }

    @NonNull
    @Override
    public FoodCellHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view is inflated against the parent but not attached. The listener is passed into
        // each holder, so clicks need no reference back to the adapter.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_food_cell, viewGroup, false);

        return new FoodCellHolder(view, listener);
    }

    /**
     * Holds a cell's views and the position it was last bound to; all four click handlers report
     * that position.
     */
    static class FoodCellHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView foodImage;
        private TextView nameText;
        private TextView priceText;
        private TextView countText;
        private Button addButton;
        private Button removeButton;
        private TextView soldOutText;

        /**
         * 在列表中的索引位置
         */
        private int position;

        /**
         * Views are looked up once here. The handlers read this.position when tapped, so they
         * report whichever row the holder was last bound to.
         */
        public FoodCellHolder(@NonNull View itemView, FoodActionListener listener) {
            super(itemView);

            soldOutText = itemView.findViewById(R.id.tvSellout);
            foodImage = itemView.findViewById(R.id.imgFood);
            nameText = itemView.findViewById(R.id.tvName);
            saleStartQtyText = itemView.findViewById(R.id.tvSaleStartQty);
            priceText = itemView.findViewById(R.id.tvPrice);
            countText = itemView.findViewById(R.id.tvCount);
            addButton = itemView.findViewById(R.id.btnAdd);
            removeButton = itemView.findViewById(R.id.btnRemove);

            foodImage.setOnClickListener((view)-> {
                this.onImageClick(listener, view);
            });

            addButton.setOnClickListener((view)-> {
                this.onAddClick(listener, view);
            });

            countText.setOnClickListener((view)-> {
                this.onQtyClick(listener, view);
            });

            removeButton.setOnClickListener((view)-> {
               this.onRemoveClick(listener, view);
            });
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

        TextView getSaleStartQtyText() {
            return saleStartQtyText;
        }

        TextView getSoldOutText() {
            return soldOutText;
        }

        void setPosition(int position) {
            this.position = position;
        }

        private TextView saleStartQtyText;


        private void onImageClick(FoodActionListener listener, View v) {
            listener.onItemImageClick(this.position);
        }

        private void onAddClick(FoodActionListener listener, View v) {
            listener.onItemAdd(this.position);
        }

        private void onQtyClick(FoodActionListener listener, View v) {
            listener.onItemQtyChange(this.position);
        }

        private void onRemoveClick(FoodActionListener listener, View v) {
            listener.onItemRemove(this.position);
        }
    }

    /**
     * Each callback receives an index into the selected category's food list, not into the
     * category list.
     */
    public interface FoodActionListener {
        void onItemImageClick(int position);
        void onItemAdd(int position);
        void onItemRemove(int position);
        void onItemQtyChange(int position);

    }

    /**
     * A null source is replaced by an empty list, so getItemCount returns 0. A non-null list is
     * kept by reference.
     */
    public void updateDataSource(List<CateWithFood> src) {
        this.foods = src == null ? new ArrayList<>() : src;

    }

    /**
     * There is no bounds check here; an index past the category count makes getItemCount return 0.
     */
    public void updateSelectedCateIndex(int cateIndex) {
        this.selectedCateIndex = cateIndex;
    }

}
