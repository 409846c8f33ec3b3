/*
 * Binds a list of FoodInfo cart entries to rows of the bottom_shoppingcart_cell layout in a
 * RecyclerView, showing name, price, picture and quantity on each row. Callers supply the data
 * through updateDataSource. onBindViewHolder fills each recycled CartViewHolder and stores the
 * bound food and position on it. The holder wires its add, remove and quantity views to the shared
 * CartItemListener once, at creation. Each click therefore reports whatever food and position the
 * last bind stored. Coupon and gift entries lose some of the add and remove controls.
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
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;

import app.spannable.FoodSpanBuilder;
import util.NumberFormatUtil;
import util.StringUtils;

public class BottomCartAdapter extends RecyclerView.Adapter<BottomCartAdapter.CartViewHolder> {

    private final Context context;
    private final AppConfig config;
    private final boolean smallPicture;
    private CartItemListener listener;
    /**
     * Raw list filled by updateDataSource; it is null until the first update, and while null
     * getItemCount reports 0.
     */
    private ArrayList items;

    public BottomCartAdapter(Context context, AppConfig config, boolean smallPicture, CartItemListener listener) {
        this.context = context;
        this.config = config;
        this.smallPicture = smallPicture;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * The id is just the index, so row 3 gets id 3 whatever food sits there.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the list reference without copying it and raises no change notification, so rows
     * redraw only when the caller notifies the adapter. A null argument becomes an empty list,
     * which gives a count of 0.
     */
    public void updateDataSource(ArrayList<FoodInfo> foods) {
        items = (foods == null ? new ArrayList<>() : foods);
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {

        int absoluteAdapterPosition = holder.getAbsoluteAdapterPosition();
        FoodInfo foodInfo = (FoodInfo) items.get(absoluteAdapterPosition);

        // Storing food and position on the holder lets the click listeners, created once per
        // holder, report the item this holder shows now rather than the one it showed when first
        // inflated.
        CartViewHolder.setPosition(holder, absoluteAdapterPosition);
        CartViewHolder.setFood(holder, foodInfo);
        // Every view is made visible first because holders are reused; a row that last showed a
        // gift entry would otherwise keep its hidden buttons.
        CartViewHolder.getNameView(holder).setVisibility(View.VISIBLE);
        CartViewHolder.getPriceView(holder).setVisibility(View.VISIBLE);
        CartViewHolder.getImageView(holder).setVisibility(View.VISIBLE);
        CartViewHolder.getQtyView(holder).setVisibility(View.VISIBLE);
        CartViewHolder.getAddButton(holder).setVisibility(View.VISIBLE);
        CartViewHolder.getRemoveButton(holder).setVisibility(View.VISIBLE);

        // Coupon entries can still be reduced or have their quantity tapped, but not increased.
        if (foodInfo.IsCouponFood) {
            CartViewHolder.getAddButton(holder).setVisibility(View.INVISIBLE);
        }

        // Gift entries hide both buttons and clear the quantity background (resource 0 removes
        // it), leaving the count as plain text; every other entry gets the quantity background set
        // again.
        if (foodInfo.IsGiftFoodInfo) {
            CartViewHolder.getAddButton(holder).setVisibility(View.INVISIBLE);
            CartViewHolder.getRemoveButton(holder).setVisibility(View.INVISIBLE);
            CartViewHolder.getQtyView(holder).setBackgroundResource(0);
        } else {
            CartViewHolder.getQtyView(holder).setBackgroundResource(R.drawable.bg_button_qty_ele);
        }

        CartViewHolder.getNameView(holder).setText(FoodSpanBuilder.foodNameWithSizeForBottomList(context, foodInfo));
        CartViewHolder.getPriceView(holder).setText(FoodSpanBuilder.foodPriceForBottomList(context, foodInfo));


        boolean bDownLoadFoodPic = config.shouldDownFoodPic();
        if (bDownLoadFoodPic) {
            if (StringUtils.isNullOrTrimEmpty(foodInfo.getSmallFoodPictureUrl(smallPicture))) {
                CartViewHolder.getImageView(holder).setImageURI(Uri.parse("res://" + context.getPackageName() + "/2131231028"));
            } else {
                FoodSpanBuilder.loadGifImage(foodInfo.getSmallFoodPictureUrl(smallPicture), CartViewHolder.getImageView(holder));
            }

        } else {
            CartViewHolder.getImageView(holder).setImageURI(Uri.parse("res://" + context.getPackageName() + "/2131231028"));
        }

        CartViewHolder.getQtyView(holder).setText(NumberFormatUtil.formatNum(foodInfo.SaleQty, 2, true));

    }

    @NonNull
    @Override
    public BottomCartAdapter.CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cellLayout = inflater.inflate(R.layout.bottom_shoppingcart_cell, parent, false);
        // Each holder gets the adapter's listener at creation and its click handlers keep that
        // reference for the holder's lifetime.
        return new BottomCartAdapter.CartViewHolder(cellLayout, listener);
    }

    /**
     * Holds the views of one cart row plus the food and position from its latest bind; the static
     * accessors are how the adapter reads and writes these private fields.
     */
    static class CartViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView imageView;

        private TextView nameView;

        private TextView priceView;

        private TextView qtyView;

        private Button addButton;

        private Button removeButton;

        private FoodInfo food;

        private int position;

        public CartViewHolder(View view, final CartItemListener listener) {
            super(view);

            imageView = view.findViewById(R.id.imgFood);

            nameView = view.findViewById(R.id.tvName);

            priceView = view.findViewById(R.id.tvPrice);

            qtyView = view.findViewById(R.id.tvCount);

            addButton = view.findViewById(R.id.btnAdd);

            removeButton = view.findViewById(R.id.btnRemove);

            // The three handlers differ only in which callback they call; each passes the stored
            // food and position, which are null and 0 until the holder is first bound.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAdd(getFood(CartViewHolder.this), getPosition(CartViewHolder.this));
                }
            });

            qtyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemQtyChange(getFood(CartViewHolder.this), getPosition(CartViewHolder.this));
                }
            });

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemRemove(getFood(CartViewHolder.this), getPosition(CartViewHolder.this));
                }
            });

        }

        static SimpleDraweeView getImageView(CartViewHolder holder) {
            return holder.imageView;
        }

        static TextView getNameView(CartViewHolder holder) {
            return holder.nameView;
        }

        static TextView getPriceView(CartViewHolder holder) {
            return holder.priceView;
        }

        static TextView getQtyView(CartViewHolder holder) {
            return holder.qtyView;
        }

        static Button getAddButton(CartViewHolder holder) {
            return holder.addButton;
        }

        static Button getRemoveButton(CartViewHolder holder) {
            return holder.removeButton;
        }

        static FoodInfo getFood(CartViewHolder holder) {
            return holder.food;
        }

        static void setFood(CartViewHolder holder, FoodInfo food) {
            holder.food = food;
        }

        static int getPosition(CartViewHolder holder) {
            return holder.position;
        }

        static void setPosition(CartViewHolder holder, int position) {
            holder.position = position;
        }
    }



    /**
     * Receives the three row actions; the position argument is the adapter position recorded at
     * bind time, not one looked up at click time.
     */
    public interface CartItemListener {

        void onItemQtyChange(FoodInfo foodInfo, int position);

        void onItemAdd(FoodInfo foodInfo, int position);

        void onItemRemove(FoodInfo foodInfo, int position);
    }
}
