/*
 * Lists the taste options of one selected category in a RecyclerView. The data is a list of
 * TasteCateAndInfo categories plus an index chosen with updateSelectedCateIndex. Each row shows
 * either a checkbox icon or plus, minus and count controls, depending on whether the taste allows
 * quantities. Click handlers in TasteViewHolder read the categories and selected index again at
 * click time and pass the taste, its position and the category's whole taste list to the
 * TasteListener. The setters raise no change notification, so the list redraws only when the
 * caller notifies the adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.TasteCateAndInfo;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class TasteAdapter extends RecyclerView.Adapter<TasteAdapter.TasteViewHolder> {

    private List categories;

    /**
     * Index into categories; it defaults to 0, so the first category shows until another is
     * chosen.
     */
    private int selectedCateIndex;

    /**
     * When true, rows show the bare taste name instead of the name with price.
     */
    private boolean orderPack;

    private Context context;

    private TasteListener listener;

    public TasteAdapter(Context context, TasteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Static accessors used by the inner holder's click handlers to read the adapter's current
     * state.
     */
    static List getCategories(TasteAdapter adapter) {
        return adapter.categories;
    }

    static int getSelectedCateIndex(TasteAdapter adapter) {
        return adapter.selectedCateIndex;
    }

    @Override
    public int getItemCount() {
        if (this.categories == null) {
            return 0;
        } else {
            // Returns 0 when the selected index is past the end or the category has no taste list;
            // with 2 categories and index 2, for example, the list is simply empty.
            if (this.categories.size() > this.selectedCateIndex) {
                List<TasteInfo> tastes = ((TasteCateAndInfo) this.categories.get(selectedCateIndex)).TasteList;
                if (tastes == null) {
                    return 0;
                }
                return tastes.size();
            }
            return 0;
        }
    }

    public void setOrderPackTaste(boolean orderPack) {
        this.orderPack = orderPack;
    }

    public void updateDatasource(List<TasteCateAndInfo> tastes) {
        this.categories = tastes;
    }

    public void updateSelectedCateIndex(int cateIndex) {
        this.selectedCateIndex = cateIndex;
    }

    @Override
    public void onBindViewHolder(@NonNull TasteViewHolder holder, int position) {

        int absoluteAdapterPosition = holder.getAbsoluteAdapterPosition();
        // No range checks here, because RecyclerView only binds positions below getItemCount,
        // which already guards the index and the null list.
        TasteCateAndInfo cateInfo = (TasteCateAndInfo) this.categories.get(this.selectedCateIndex);
        TasteInfo taste = cateInfo.TasteList.get(absoluteAdapterPosition);

        // The click handlers use the stored position to look up the taste.
        holder.position = absoluteAdapterPosition;
        if (this.orderPack) {
            holder.nameView.setText(taste.TasteName);
        } else {
            holder.nameView.setText(taste.nameWithPrice(this.context.getString(R.string.currency_symbol)));
        }

        // The icon background shows whether the taste is selected; the icon is visible only when
        // quantities are disabled.
        if (taste.IsSelected) {
            holder.addIcon.setBackground(context.getResources().getDrawable(R.drawable.cb_checked));
        } else {
            holder.addIcon.setBackground(context.getResources().getDrawable(R.drawable.cb_uncheck));
        }

        if (taste.QuantityEnable) {
            // setQtyEnable(true) shows the minus button, so the SelectedQty check must run after
            // it. With 0 selected the minus button turns INVISIBLE and still keeps its space.
            holder.setQtyEnable(true);
            holder.qtyView.setText(String.valueOf(taste.SelectedQty));

            if (taste.SelectedQty > 0) {
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                holder.removeButton.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.setQtyEnable(false);
        }
    }

    @NonNull
    @Override
    public TasteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cellLayout = inflater.inflate(R.layout.taste_info_cell, parent, false);
        return new TasteViewHolder(cellLayout, listener);
    }

    /**
     * Non-static inner class, so its handlers can reach TasteAdapter.this. The icon handler uses
     * the constructor's listener argument, while addQty and removeQty read the adapter's listener
     * field; onCreateViewHolder passes that same field.
     */
    class TasteViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rowLayout;

        ImageView addIcon;

        TextView nameView;

        TextView qtyView;

        Button removeButton;

        Button addButton;

        int position;

        public TasteViewHolder(View view, TasteListener listener) {
            super(view);

            this.rowLayout = view.findViewById(R.id.tasteInfoCell);

            this.nameView = view.findViewById(R.id.tvName);

            this.addIcon = view.findViewById(R.id.imgAdd);

            this.qtyView = view.findViewById(R.id.tvCount);

            this.removeButton = view.findViewById(R.id.btnRemove);

            this.addButton = view.findViewById(R.id.btnAdd);

            // A tap on the checkbox icon only reports the taste to the listener; IsSelected is not
            // changed here.
            this.addIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<TasteCateAndInfo> taseCateAndInfos = TasteAdapter.getCategories(TasteAdapter.this);
                    List<TasteInfo> tasteInfos = taseCateAndInfos.get(TasteAdapter.getSelectedCateIndex(TasteAdapter.this)).TasteList;
                    TasteInfo taste = tasteInfos.get(position);
                    listener.onTasteSelected(position, taste, tasteInfos);
                }
            });

            this.addButton.setOnClickListener(this::addQty);

            this.removeButton.setOnClickListener(this::removeQty);
        }

        private void addQty(View view) {
            List<TasteCateAndInfo> taseCateAndInfos = TasteAdapter.getCategories(TasteAdapter.this);
            List<TasteInfo> tasteInfos = taseCateAndInfos.get(TasteAdapter.getSelectedCateIndex(TasteAdapter.this)).TasteList;
            TasteInfo taste = tasteInfos.get(position);
            listener.onTasteQytAdd(position, taste, tasteInfos);
        }

        private void removeQty(View view) {
            List<TasteCateAndInfo> taseCateAndInfos = TasteAdapter.getCategories(TasteAdapter.this);
            List<TasteInfo> tasteInfos = taseCateAndInfos.get(TasteAdapter.getSelectedCateIndex(TasteAdapter.this)).TasteList;
            TasteInfo taste = tasteInfos.get(position);
            listener.onTasteQytRemove(position, taste, tasteInfos);
        }

        /**
         * Quantity controls and the checkbox icon are mutually exclusive: one set is GONE while
         * the other shows.
         */
        public void setQtyEnable(boolean enable) {
            if (enable) {
                this.addButton.setVisibility(View.VISIBLE);
                this.removeButton.setVisibility(View.VISIBLE);
                this.qtyView.setVisibility(View.VISIBLE);
                this.addIcon.setVisibility(View.GONE);
            } else {
                this.addButton.setVisibility(View.GONE);
                this.removeButton.setVisibility(View.GONE);
                this.qtyView.setVisibility(View.GONE);
                this.addIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each callback gets the row position, the taste at that position and the full taste list of
     * the selected category.
     */
    public interface TasteListener {

        void onTasteQytAdd(int position, TasteInfo taste, List<TasteInfo> tastes);

        void onTasteQytRemove(int position, TasteInfo taste, List<TasteInfo> tastes);

        void onTasteSelected(int position, TasteInfo taste, List<TasteInfo> tastes);
    }

}
