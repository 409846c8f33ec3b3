/*
 * Shows the foods of one chosen category as gift rows in a RecyclerView, each with picture, name,
 * price, sold-out mark, gift quantity and a check button. The caller hands in the whole category
 * list through updateDataSource and picks the category through updateSelectedCateIndex. Neither
 * call notifies the RecyclerView, so a refresh must follow. Binding reads each row's checked state
 * from the application's order manager instead of storing it. The view holder keeps the bound
 * index and checked flag so its click lambdas can report them to the listener.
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

public class GiftFoodAdapter extends RecyclerView.Adapter<GiftFoodAdapter.GiftFoodViewHolder> {

    /**
     * Holds every category, but only the one at selectedCateIndex is displayed; it stays null
     * until updateDataSource is first called.
     */
    private List<CateWithFood> categories;

    private final boolean useSmallPicture;
    private final FWYZLApplication app;
    /**
     * Index into categories; Java's default of 0 shows the first category until a caller changes
     * it.
     */
    private int selectedCateIndex;

    private final Context context;
    private final AppConfig config;
    private final OnGiftFoodActionListener listener;

    public GiftFoodAdapter(Context context, AppConfig config, boolean useSmallPicture, FWYZLApplication app, OnGiftFoodActionListener listener) {
        this.context = context;
        this.config = config;
        this.useSmallPicture = useSmallPicture;
        this.app = app;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count is 0 when no data has been set, when the selected index is past the end (index
        // 3 with 3 categories, say), or when the chosen category's FoodList is null.
        if(categories == null){
            return 0;
        }else if(categories != null && categories.size() > selectedCateIndex){
            return categories.get(selectedCateIndex).FoodList==null ? 0 : categories.get(selectedCateIndex).FoodList.size();
        }else{
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal the row position, so the same id points at a different food once the selected
        // category changes.
        return position;
    }

    public void updateDataSource(List<CateWithFood> categories) {
        // A null list is stored as an empty one, so getItemCount returns 0 rather than leaving
        // categories null.
        this.categories = categories!=null ? categories : new ArrayList<>();
    }

    public void updateSelectedCateIndex(int selectedCateIndex) {
        this.selectedCateIndex = selectedCateIndex;
    }

    @Override
    public GiftFoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_gift_food_cell, parent, false);
        return new GiftFoodViewHolder(cellView, this.listener);
    }

    @Override
    public void onBindViewHolder(GiftFoodViewHolder holder, int position) {
        // The holder's current absolute position serves as the food index and is saved on the
        // holder for the click handlers.
        int index = holder.getAbsoluteAdapterPosition();

        final FoodInfo food = this.categories.get(selectedCateIndex).FoodList.get(index);
        holder.position = index;
        holder.selloutView.setVisibility(food.IsSellout ? View.VISIBLE : View.INVISIBLE);
        holder.nameView.setText(FoodSpanBuilder.foodNameWithSizeForMenu(this.context, food));
        holder.priceView.setText(FoodSpanBuilder.foodPriceWithUnitSpanForMenu(this.context, food));

        if(config.shouldDownFoodPic()) {
            if (StringUtils.isNullOrTrimEmpty(food.getSmallFoodPictureUrl(useSmallPicture))) {
                Uri uri = Uri.parse("res://" + context.getPackageName() + "/2131231028");
                holder.foodImage.setImageURI(uri);
            } else {
                FoodSpanBuilder.loadGifImage(food.getSmallFoodPictureUrl(useSmallPicture), holder.foodImage);
            }
        }else{
            Uri uri = Uri.parse("res://" + context.getPackageName() + "/2131231028");
            holder.foodImage.setImageURI(uri);
        }

        // Checked means the food is already in the order manager's temporary gift order list; it
        // is recomputed on every bind, so a recycled holder never keeps another row's state.
        holder.checked = this.app.getOrderManager().isTmpGiftOrderListContainsOrder(food);
        if(holder.checked){
            holder.checkButton.setBackground(context.getResources().getDrawable(R.drawable.cb_checked_circle_blue));
        }else{
            holder.checkButton.setBackground(context.getResources().getDrawable(R.drawable.cb_uncheck_circle_gray));
        }

        holder.countView.setText(NumberFormatUtil.formatNum(food.GiftQty, 2, true));
    }


    public interface OnGiftFoodActionListener {
        /**
         * 触发item点击事件
         *
         * @param index
         */
        void onItemImageClick(int index);

        /**
         * 触发勾选点击事件
         *
         * @param index
         */
        void onItemCheck(int index, boolean checked);

    }

    static class GiftFoodViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView foodImage;

        private TextView nameView;

        private TextView priceView;

        private TextView selloutView;

        private TextView countView;

        private Button checkButton;

        /**
         * Last bound index; the click lambdas read it when tapped, not when created, so it follows
         * rebinding.
         */
        private int position;

        /**
         * Checked state from the last bind; onItemCheck receives this value as it was before the
         * tap.
         */
        private boolean checked;

        public GiftFoodViewHolder(View itemView, final OnGiftFoodActionListener listener) {
            super(itemView);

            this.selloutView = (TextView)itemView.findViewById(R.id.tvSellout);
            this.foodImage = (SimpleDraweeView) itemView.findViewById(R.id.imgFood);
            this.nameView = (TextView)itemView.findViewById(R.id.tvName);
            this.priceView = (TextView)itemView.findViewById(R.id.tvPrice);
            this.countView = (TextView)itemView.findViewById(R.id.tvCount);
            this.checkButton = (Button)itemView.findViewById(R.id.btnCheck);

            foodImage.setOnClickListener(view -> listener.onItemImageClick(position));
            checkButton.setOnClickListener(view -> listener.onItemCheck(position, checked));
        }
    }
}
