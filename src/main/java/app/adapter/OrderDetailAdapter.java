/*
 * Builds the RecyclerView list for an order detail screen from a flat list of typed rows. The
 * caller clears the rows, then appends title, three-cell grid, dish, set-group title, group-detail
 * and taste rows in display order, each tagged with a view type from 0 to 6. onCreateViewHolder
 * inflates a layout for each type, and onBindViewHolder fills it from that row's data, so each add
 * method's type must match the holder class made for it. Taps become calls on the two listener
 * interfaces, carrying the adapter position, the row's OrgPosition and its FoodInfo. Set-group
 * title rows (type 3) mark where each group's detail rows begin.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.spannable.FoodSpanBuilder;
import tag.TagCallback;
import tag.TagConstraintHelper;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.model.AdapterGridItemData;
import com.telvebex.fwyzl.model.AdapterItemData;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusTagTextView;

import java.util.ArrayList;
import java.util.List;

import me.next.tagview.TagCloudView;

import util.NumberFormatUtil;
import util.StringUtils;
import w1.BaseListAdapter;

public class OrderDetailAdapter extends BaseListAdapter {
    /**
     * Holds one AdapterItemData per displayed row, and an index here equals the adapter position,
     * which is why the click handlers index it with getAdapterPosition(). The add methods append
     * to it without notifying the RecyclerView, so the caller must refresh after building or
     * changing rows.
     */
    private ArrayList items = new ArrayList();
    /**
     * Used for resources, drawables and span building during binding. It is also handed to the
     * detail holders for tag text and print-state buttons.
     */
    private Context context;

    /**
     * Every click handler checks this for null before calling it, so taps made before a listener
     * is set are ignored.
     */
    private DetailItemListener detailItemListener;
    private GridItemClickListener gridItemClickListener;

    /**
     * Each callback gets the adapter position, the row's OrgPosition and its FoodInfo.
     * onDetailChange comes only from type 2 rows, onDetailCheck only from the type 4 check image,
     * and onDetailAdd and onDetailRemove only from type 5 rows. Taste-choose and print-state taps
     * come from types 2, 4 and 5.
     */
    public interface DetailItemListener {
        void onDetailCheck(int adapterPos, int orgPos, FoodInfo fi);
        void onDetailChange(int adapterPos, int orgPos, FoodInfo fi);
        void onDetailTasteChoose(int adapterPos, int orgPos, FoodInfo fi);
        void onDetailStateChanged(int adapterPos, int orgPos, FoodInfo fi);

        void onDetailAdd(int adapterPos, int orgPos, FoodInfo fi);
        void onDetailRemove(int adapterPos, int orgPos, FoodInfo fi);

        /**
         * Called instead of an in-place toggle when the tapped tag's TasteInfo has QuantityEnable
         * set, so the listener handles the quantity change.
         */
        void onTasteQtyChanged(CusTagTextView ctv, TasteInfo tasteInfo, List<CusTagTextView> ctvs, List<TasteInfo> tasteInfoList);
    }
    public void setFoodDetailListItemListener(DetailItemListener detailItemListener) {
        this.detailItemListener = detailItemListener;
    }

    public interface GridItemClickListener {
        /**
         * checked is the cell's value after the toggle, and type is the Type passed to
         * addItemGridRowData for the whole row.
         */
        void onGridItemClick(int adapterPos, int orgPos, boolean checked, int type, AdapterGridItemData item);
    }
    public void setGridItemClickListener(GridItemClickListener gridItemClickListener) {
        this.gridItemClickListener = gridItemClickListener;
    }

    public OrderDetailAdapter(Context context) {
        this.context = context;
    }

    /**
     * Removes every row without notifying the RecyclerView. Callers rebuild the rows with the add
     * methods and then refresh.
     */
    public void clearAllData() {
        items.clear();
    }

    /**
     * Adds a type 0 row whose Data is the title string, shown unchanged when bound.
     */
    public void addTitleRowData(String titleName) {
        AdapterItemData itemData = new AdapterItemData();
        itemData.ViewType = 0;
        itemData.Data = titleName;
        items.add(itemData);
    }

    /**
     * The three arrays are read at the same index, so orgPosArray and checkedArray must be at
     * least as long as valueArray or an ArrayIndexOutOfBoundsException is thrown. Entries with a
     * null value are dropped, which shifts later entries left: values {"A", null, "C"} give a row
     * whose first cell is A and second cell is C. Binding shows at most the first three entries
     * that are kept.
     */
    public void addItemGridRowData(String[] valueArray, int[] orgPosArray, boolean[] checkedArray, int type) {
        ArrayList<AdapterGridItemData> gridDataList = new ArrayList<>();
        for (int i=0 ; i<valueArray.length ; i++) {
            AdapterGridItemData item = new AdapterGridItemData();
            item.Title = valueArray[i];
            item.OrgPosition = orgPosArray[i];
            item.Checked = checkedArray[i];
            item.Type = type;
            if (item.Title != null) {
                gridDataList.add(item);
            }
        }
        AdapterItemData rowData = new AdapterItemData();
        rowData.ViewType = 1;
        rowData.Data = gridDataList;
        items.add(rowData);
    }

    /**
     * Sets Checked on every grid cell of the given Type in every grid row, and skips rows that
     * hold no grid list. Only the data changes, so visible cells keep their old background until
     * they are rebound.
     */
    public void updateItemGridData(int type, boolean checked) {
        for (AdapterItemData rowData : (ArrayList<AdapterItemData>)items) {
            ArrayList<AdapterGridItemData> gridDataList = rowData.getViewTypeGridArrayVal();
            if (gridDataList == null) { continue; }
            for (AdapterGridItemData gridItem : gridDataList) {
                if (gridItem.Type == type) {
                    gridItem.Checked = checked;
                }
            }
        }
    }

    /**
     * Type 3 rows are also the boundaries used by findDetailGroup and findDetailQtyCanSubtractOne.
     * A group's title row must therefore be added before the detail rows that belong to it.
     */
    public void addSuitGroupTitleRowData(FoodInfo fi, int orgPos) {
        AdapterItemData itemData = new AdapterItemData();
        itemData.ViewType = 3;
        itemData.OrgPosition = orgPos;
        itemData.Data = fi;
        items.add(itemData);
    }

    /**
     * Adds a type 2 row for a dish. OrgPosition is stored so the click handlers can pass it back
     * to the listener.
     */
    public void addSuitRowData(FoodInfo fi, int orgPos) {
        AdapterItemData itemData = new AdapterItemData();
        itemData.ViewType = 2;
        itemData.OrgPosition = orgPos;
        itemData.Data = fi;
        items.add(itemData);
    }

    /**
     * Picks the layout from the FoodInfo. Items that allow multiple choice get the add/remove row
     * with a count (type 5), and the others get the single-check row (type 4).
     */
    public void addSuitGroupDetailRowData(FoodInfo fi, int orgPos) {
        AdapterItemData itemData = new AdapterItemData();
        if (fi.multipleChoose()) {
            itemData.ViewType = 5;
        } else {
            itemData.ViewType = 4;
        }
        itemData.OrgPosition = orgPos;
        itemData.Data = fi;
        items.add(itemData);
    }

    /**
     * The list reference itself is stored, so changes made later to those TasteInfo objects appear
     * the next time the row is bound.
     */
    public void addTasteData(List<TasteInfo> tasteInfoList) {
        AdapterItemData itemData = new AdapterItemData();
        itemData.ViewType = 6;
        itemData.Data = tasteInfoList;
        items.add(itemData);
    }

    /**
     * Walks upward from the row just above findBeginPos and returns the FoodInfo of the nearest
     * type 3 row whose isGroup() is true. Type 3 rows that are not groups are passed over, and the
     * search keeps going up. Returns null when no such row exists above, including when
     * findBeginPos is 0.
     */
    public FoodInfo findDetailGroup(FoodInfo curSuitDetailFi, int findBeginPos) {
        FoodInfo foundFi = null;
        for (int i=findBeginPos-1 ; i>=0 ; i--) {
            AdapterItemData itemData = (AdapterItemData)items.get(i);
            if (itemData.ViewType == 3) {
                if (itemData.getViewTypeSuitVal().isGroup()) {
                    foundFi = itemData.getViewTypeSuitVal();
                    break;
                }
            }
        }
        return foundFi;
    }

    /**
     * Returns the single other detail in the same group whose quantity can be lowered by one, or
     * null when there is none or more than one. The group runs from the nearest type 3 row above
     * findBeginPos to the row before the next type 3 row at or after findBeginPos, or to the end
     * of the list.
     */
    public FoodInfo findDetailQtyCanSubtractOne(FoodInfo curSuitDetailFi, int findBeginPos) {
        int beginPos = -1;
        int endPos = -1;

        // Compute begin pos
        for (int i=findBeginPos-1 ; i>=0 ; i--) {
            AdapterItemData itemData = (AdapterItemData)items.get(i);
            if (itemData.ViewType == 3) {
                beginPos = i;
                break;
            }
        }
        // With no group title above findBeginPos there is no group to search.
        if (beginPos == -1) { return null; }

        // Compute end pos
        for (int i=findBeginPos ; i<items.size() ; i++) {
            AdapterItemData itemData = (AdapterItemData)items.get(i);
            if (itemData.ViewType == 3) {
                endPos = i - 1;
                break;
            }
        }
        // With no later group title, the group runs to the last row. Example: with titles at 3 and
        // 7, findBeginPos 5 gives beginPos 3 and endPos 6. With no title after 3 in a 10-row list,
        // endPos is 9.
        if (endPos == -1) {
            endPos = items.size() - 1;
        }
        if (endPos == -1) { return null; }

        // Find qtyCanSubtractOne
        List<FoodInfo> qtyCanSubtractOneFilList = new ArrayList<>();
        // The range starts at the title row itself, and the isGroup check skips it when its
        // FoodInfo is a group. A required multiple-choice detail is kept only above quantity 1. A
        // required single-choice detail is never kept. Every kept detail must have a quantity
        // above 0 and must not be curSuitDetailFi.
        for (int i=beginPos ; i<=endPos ; i++) {
            AdapterItemData itemData = (AdapterItemData)items.get(i);
            FoodInfo fi = itemData.getViewTypeSuitVal();
            if (fi.isGroup()) { continue; }
            if (fi.multipleChoose()) {
                if (fi.requiredChoose()) {
                    if (fi.SuitGroupSaleQty <= 1) {
                        continue;
                    }
                }
            } else {
                if (fi.requiredChoose()) {
                    continue;
                }
            }
            if (fi.SuitGroupSaleQty > 0) {
                if (fi != curSuitDetailFi) {
                    qtyCanSubtractOneFilList.add(fi);
                }
            }
        }
        // Only an unambiguous answer is returned. For example, two lowerable details with
        // quantities 1 and 2 in an optional group give null rather than one of them being picked.
        if (qtyCanSubtractOneFilList.size() != 1) { return null; }

        FoodInfo foundFi = qtyCanSubtractOneFilList.get(0);
        return foundFi;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the stored row, so RecyclerView reuses holders only among rows of
        // the same type.
        return ((AdapterItemData)items.get(position)).ViewType;
    }

    // View types: 0 title, 1 grid, 2 suit, 3 suit group title, 4 group detail check,
    // 5 group detail add/remove, 6 taste
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 2, 4, 5 and 6 get holders built on BaseDetailViewHolder, so all of them carry a
        // taste tag cloud. A type outside 0 to 6 leaves holder null.
        BaseViewHolder holder = null;
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order_detail_title, parent, false);
            holder = new TitleViewHolder(v, this);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_grid_item_text, parent, false);
            holder = new GridViewHolder(v, this);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order_detail, parent, false);
            holder = new DetailViewHolder(v, context, this);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order_detail_group_title, parent, false);
            holder = new GroupTitleViewHolder(v, this);
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order_detail_group_check, parent, false);
            holder = new GroupCheckViewHolder(v, context, this);
        } else if (viewType == 5) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order_detail_group_add_remove, parent, false);
            holder = new GroupAddRemoveViewHolder(v, context, this);
        } else if (viewType == 6) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order_taste, parent, false);
            // Taste rows use the base detail holder directly, because binding them only fills its
            // tag cloud.
            holder = new BaseDetailViewHolder(v, context, this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vholder, int position) {
        // Bridges the RecyclerView signature to the typed overload below. The cast holds because
        // onCreateViewHolder creates only BaseViewHolder subclasses.
        BaseViewHolder holder = (BaseViewHolder)vholder;
        onBindViewHolder(holder, position);
    }

    /**
     * Each branch casts the holder to the class onCreateViewHolder made for that type. A row's
     * ViewType and Data must therefore match the add method that produced the row, or the cast
     * throws ClassCastException.
     */
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        AdapterItemData itemData = (AdapterItemData)items.get(position);
        if (itemData.ViewType == 0) {
            TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
            titleViewHolder.titleView.setText(itemData.getViewTypeTitleVal());
        } else if (itemData.ViewType == 1) {
            GridViewHolder gridViewHolder = (GridViewHolder)holder;
            // All three cells are hidden first because holders are reused, so a row with two
            // entries does not keep a third cell from the row bound before it. bindGridItemText
            // makes each filled cell visible again.
            gridViewHolder.firstTextView.setVisibility(View.INVISIBLE);
            gridViewHolder.secondTextView.setVisibility(View.INVISIBLE);
            gridViewHolder.thirdTextView.setVisibility(View.INVISIBLE);
            // Only the first three entries get a cell. Any further entries stay in the data but
            // are not shown.
            ArrayList<AdapterGridItemData> gridDataList = itemData.getViewTypeGridArrayVal();
            if (gridDataList.size() > 0) {
                AdapterGridItemData gridData = gridDataList.get(0);
                bindGridItemText(gridViewHolder.firstTextView, gridData);
            }
            if (gridDataList.size() > 1) {
                AdapterGridItemData gridData = gridDataList.get(1);
                bindGridItemText(gridViewHolder.secondTextView, gridData);
            }
            if (gridDataList.size() > 2) {
                AdapterGridItemData gridData = gridDataList.get(2);
                bindGridItemText(gridViewHolder.thirdTextView, gridData);
            }
        } else if (itemData.ViewType == 2) {
            DetailViewHolder detailViewHolder = (DetailViewHolder)holder;
            FoodInfo suitFi = itemData.getViewTypeSuitVal();
            // CanChangeFoodDetail decides whether the change button shows. INVISIBLE keeps the
            // button's space, so the layout does not shift.
            if (suitFi.CanChangeFoodDetail) {
                detailViewHolder.changeButton.setVisibility(View.VISIBLE);
            } else {
                detailViewHolder.changeButton.setVisibility(View.INVISIBLE);
            }
            // The name text is built by FoodSpanBuilder, the same way as for the group detail rows
            // below.
            detailViewHolder.nameView.setText(FoodSpanBuilder.detailNameSpanForMenu(context, suitFi));
            detailViewHolder.setupTagView(suitFi.TasteList);
            detailViewHolder.setupPrintState(context, detailViewHolder.printStateButton, suitFi);
        } else if (itemData.ViewType == 3) {
            GroupTitleViewHolder groupTitleViewHolder = (GroupTitleViewHolder)holder;
            FoodInfo suitGroupFi = itemData.getViewTypeSuitVal();
            groupTitleViewHolder.titleView.setText(FoodSpanBuilder.groupTitleForMenu(context, suitGroupFi));
            groupTitleViewHolder.remarkView.setText(FoodSpanBuilder.groupRemarkForMenu(context, suitGroupFi));
            // The title is highlighted once the chosen quantity equals the group's GroupChooseQty,
            // for example 2 and 2. Any other value, whether lower or higher, uses the normal
            // background.
            if (suitGroupFi.SuitGroupSaleQty == suitGroupFi.GroupChooseQty) {
                groupTitleViewHolder.suitCellLayout.setBackground(context.getResources().getDrawable(R.color.bg_suit_group_hl));
            } else {
                groupTitleViewHolder.suitCellLayout.setBackground(context.getResources().getDrawable(R.color.bg_suit_group));
            }
        } else if (itemData.ViewType == 4) {
            GroupCheckViewHolder groupCheckViewHolder = (GroupCheckViewHolder)holder;
            FoodInfo groupFi = itemData.getViewTypeSuitVal();
            // Any positive quantity shows the item as checked, and zero or below shows it
            // unchecked.
            if (groupFi.SuitGroupSaleQty > 0) {
                groupCheckViewHolder.checkImage.setBackground(context.getResources().getDrawable(R.drawable.cb_checked_circle_blue));
            } else {
                groupCheckViewHolder.checkImage.setBackground(context.getResources().getDrawable(R.drawable.cb_uncheck_circle_gray));
            }
            groupCheckViewHolder.nameView.setText(FoodSpanBuilder.detailNameSpanForMenu(context, groupFi));
            groupCheckViewHolder.setupTagView(groupFi.TasteList);
            groupCheckViewHolder.setupPrintState(context, groupCheckViewHolder.printStateButton, groupFi);
        } else if (itemData.ViewType == 5) {
            GroupAddRemoveViewHolder groupAddRemoveViewHolder = (GroupAddRemoveViewHolder)holder;
            FoodInfo groupFi = itemData.getViewTypeSuitVal();
            // A required multiple-choice item hides its remove button at quantity 1 or below, so
            // it cannot be taken under one. An optional item hides the button only when its
            // quantity is below 0.0001, which is effectively zero.
            if (groupFi.requiredChoose()) {
                if (groupFi.SuitGroupSaleQty <= 1) {
                    groupAddRemoveViewHolder.removeButton.setVisibility(View.INVISIBLE);
                } else {
                    groupAddRemoveViewHolder.removeButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (groupFi.SuitGroupSaleQty < 0.0001) {
                    groupAddRemoveViewHolder.removeButton.setVisibility(View.INVISIBLE);
                } else {
                    groupAddRemoveViewHolder.removeButton.setVisibility(View.VISIBLE);
                }
            }
            groupAddRemoveViewHolder.nameView.setText(FoodSpanBuilder.detailNameSpanForMenu(context, groupFi));
            // Formats the quantity through NumberFormatUtil with 2 as the digits argument, and
            // passes "0" to StringUtils.notNullString as the fallback text.
            groupAddRemoveViewHolder.countView.setText(StringUtils.notNullString(NumberFormatUtil.formatNum(groupFi.SuitGroupSaleQty, 2, true), "0"));
            groupAddRemoveViewHolder.setupTagView(groupFi.TasteList);
            groupAddRemoveViewHolder.setupPrintState(context, groupAddRemoveViewHolder.printStateButton, groupFi);
        } else if (itemData.ViewType == 6) {
            BaseDetailViewHolder baseDetailViewHolder = (BaseDetailViewHolder)holder;
            // Taste rows bind only the tag cloud, using the stored TasteInfo list.
            baseDetailViewHolder.setupTagView(itemData.getTasteArrayVal());
        }
    }

    /**
     * Makes the cell visible and fills it. When both TitleSpan and Title are set, Title is applied
     * last and wins. The Checked flag picks the highlighted or normal background, so a toggle
     * shows only after the row is rebound.
     */
    private void bindGridItemText(TextView tv, AdapterGridItemData gridData) {
        tv.setVisibility(View.VISIBLE);
        if (gridData.TitleSpan != null) {
            tv.setText(gridData.TitleSpan);
        }
        if (gridData.Title != null) {
            tv.setText(gridData.Title);
        }
        if (gridData.Checked) {
            tv.setBackground(context.getResources().getDrawable(R.drawable.bg_list_item_hl));
        } else {
            tv.setBackground(context.getResources().getDrawable(R.drawable.bg_list_item_nor));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty and gives a count of 0.
        return items == null ? 0 : items.size();
    }

    /**
     * Common holder type returned by onCreateViewHolder. It keeps the adapter so the static holder
     * classes can reach items and the listeners.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {
        protected OrderDetailAdapter adapter;

        public BaseViewHolder(View itemView, OrderDetailAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
        }
    }

    static class TitleViewHolder extends BaseViewHolder {
        TextView titleView;

        public TitleViewHolder(View itemView, OrderDetailAdapter adapter) {
            super(itemView, adapter);
            titleView = itemView.findViewById(R.id.tvTitle);
        }
    }

    static class GridViewHolder extends BaseViewHolder {
        TextView firstTextView;
        TextView secondTextView;
        TextView thirdTextView;

        public GridViewHolder(View itemView, OrderDetailAdapter adapter) {
            super(itemView, adapter);
            firstTextView = itemView.findViewById(R.id.tv1);
            secondTextView = itemView.findViewById(R.id.tv2);
            thirdTextView = itemView.findViewById(R.id.tv3);

            // Each cell passes its fixed index 0, 1 or 2, which matches the position of its entry
            // in the row's grid list as bound in onBindViewHolder.
            firstTextView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() returns NO_POSITION when the holder has no current row,
                    // and without this check items.get(-1) would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                    AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                    handleGridClick(GridViewHolder.this, itemData, 0, getAdapterPosition());
                }
            });
            secondTextView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                    AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                    handleGridClick(GridViewHolder.this, itemData, 1, getAdapterPosition());
                }
            });
            thirdTextView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                    AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                    handleGridClick(GridViewHolder.this, itemData, 2, getAdapterPosition());
                }
            });
        }

        /**
         * Static entry point that forwards to the holder instance passed as this_.
         */
        static private void handleGridClick(GridViewHolder this_, AdapterItemData itemData, int itemIndex, int curPos) {
            this_.toggleGridItem(itemData, itemIndex, curPos);
        }

        /**
         * Flips Checked in the stored data and then reports the new value to the listener. The
         * cell's background is not redrawn here, so it changes only when the row is rebound. The
         * size check ignores taps on a cell index that has no entry in the row.
         */
        private void toggleGridItem(AdapterItemData itemData, int itemIndex, int curPos) {
            ArrayList<AdapterGridItemData> gridDataList = itemData.getViewTypeGridArrayVal();
            if (gridDataList == null || gridDataList.size() <= itemIndex) { return; }
            AdapterGridItemData gridItem = gridDataList.get(itemIndex);
            gridItem.Checked = !gridItem.Checked;
            if (adapter.gridItemClickListener != null) {
                adapter.gridItemClickListener.onGridItemClick(curPos, gridItem.OrgPosition, gridItem.Checked, gridItem.Type, gridItem);
            }
        }
    }

    static class DetailViewHolder extends BaseDetailViewHolder {
        TextView nameView;
        Button changeButton;
        Button tasteButton;
        Button printStateButton;

        public DetailViewHolder(View itemView, Context context, OrderDetailAdapter adapter) {
            super(itemView, context, adapter);
            nameView = itemView.findViewById(R.id.tvName);
            changeButton = itemView.findViewById(R.id.btnChange);
            tasteButton = itemView.findViewById(R.id.btnTaste);
            printStateButton = itemView.findViewById(R.id.btnPrintState);

            // Each handler looks up the row by its adapter position at tap time, not at bind time.
            // The FoodInfo and OrgPosition passed on therefore match whatever currently sits at
            // that index in items.
            changeButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailChange(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
            tasteButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailTasteChoose(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
            printStateButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailStateChanged(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
        }
    }

    static class GroupTitleViewHolder extends BaseViewHolder {
        LinearLayout suitCellLayout;
        TextView titleView;
        TextView remarkView;

        public GroupTitleViewHolder(View itemView, OrderDetailAdapter adapter) {
            super(itemView, adapter);
            suitCellLayout = itemView.findViewById(R.id.foodSuitCell);
            titleView = itemView.findViewById(R.id.tvName);
            remarkView = itemView.findViewById(R.id.tvRemark);
        }
    }

    static class GroupCheckViewHolder extends BaseDetailViewHolder {
        ImageView checkImage;
        TextView nameView;
        Button tasteButton;
        Button printStateButton;

        public GroupCheckViewHolder(View itemView, Context context, OrderDetailAdapter adapter) {
            super(itemView, context, adapter);

            nameView = itemView.findViewById(R.id.tvName);
            checkImage = itemView.findViewById(R.id.imgCheck);
            tasteButton = itemView.findViewById(R.id.btnTaste);
            printStateButton = itemView.findViewById(R.id.btnPrintState);

            // Tapping the check image does not change the check state here. The listener decides,
            // and the row shows the result once it is rebound.
            checkImage.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailCheck(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
            tasteButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailTasteChoose(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
            printStateButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailStateChanged(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
        }
    }

    static class GroupAddRemoveViewHolder extends BaseDetailViewHolder {
        TextView nameView;
        TextView countView;
        Button addButton;
        Button removeButton;
        Button tasteButton;
        Button printStateButton;

        public GroupAddRemoveViewHolder(View itemView, Context context, OrderDetailAdapter adapter) {
            super(itemView, context, adapter);

            nameView = itemView.findViewById(R.id.tvName);
            countView = itemView.findViewById(R.id.tvCount);

            addButton = itemView.findViewById(R.id.btnAdd);
            removeButton = itemView.findViewById(R.id.btnRemove);
            tasteButton = itemView.findViewById(R.id.btnTaste);
            printStateButton = itemView.findViewById(R.id.btnPrintState);

            // Add and remove only report the tap. The count and the remove button's visibility
            // update when the row is rebound.
            addButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailAdd(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
            removeButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailRemove(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
            tasteButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailTasteChoose(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
            printStateButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.detailItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData itemData = (AdapterItemData)adapter.items.get(getAdapterPosition());
                        adapter.detailItemListener.onDetailStateChanged(getAdapterPosition(), itemData.OrgPosition, itemData.getViewTypeSuitVal());
                    }
                }
            });
        }
    }

    /**
     * Shared by dish and group-detail holders and used on its own for taste rows. Each holder owns
     * a tag cloud and its own TagConstraintHelper, both of which setupTagView rebuilds on every
     * bind.
     */
    static class BaseDetailViewHolder extends BaseViewHolder {
        TagCloudView tagCloud;

        Context context;
        TagConstraintHelper tagConstraintManager;

        public BaseDetailViewHolder(View itemView, Context context, OrderDetailAdapter adapter) {
            super(itemView, adapter);
            this.context = context;
            this.tagConstraintManager = new TagConstraintHelper();
            this.tagCloud = itemView.findViewById(R.id.tcvTaste);
        }

        /**
         * Shows one of three print states on the button, checked in the order JiQi, DengJiao,
         * BuChu, so the first match wins. When none of the three holds, the button's background
         * and text are left as they were.
         */
        public void setupPrintState(Context context, Button stateBtn, FoodInfo fi) {
            if (fi.isPrintStateJiQi()) {
                stateBtn.setBackground(context.getDrawable(R.drawable.bg_button_jiqi_hl_round));
                stateBtn.setText(context.getString(R.string.ji_qi));
            } else if (fi.isPrintStateDengJiao()) {
                stateBtn.setBackground(context.getDrawable(R.drawable.bg_button_dengjiao_hl_round));
                stateBtn.setText(context.getString(R.string.deng_jiao));
            } else if (fi.isPrintStateBuChu()) {
                stateBtn.setBackground(context.getDrawable(R.drawable.bg_button_buchu_hl_round));
                stateBtn.setText(context.getString(R.string.bu_chu));
            }
        }

        /**
         * Clears the helper and the cloud first so that a reused holder drops the previous row's
         * tags and constraints, and a null or empty list leaves the cloud empty. Tag text comes
         * from each TasteInfo and the currency symbol string. Each CusTagTextView created is then
         * given the choose, required and manual flags of its TasteInfo and linked to it in the
         * helper.
         */
        public void setupTagView(List<TasteInfo> tasteInfoList) {
            this.tagConstraintManager.clearAll();
            this.tagCloud.removeAllViews();
            if (tasteInfoList == null || tasteInfoList.isEmpty()) { return; }
            List<String> tagTextList = new ArrayList<>();
            for (int i=0 ; i<tasteInfoList.size() ; i++) {
                TasteInfo tasteInfo = tasteInfoList.get(i);
                String tagText = tasteInfo.nameWithPriceAndQty(context.getString(R.string.currency_symbol));
                tagTextList.add(tagText);
            }
            this.tagCloud.setTags(tagTextList);
            int i = 0;
            for (TasteInfo tasteInfo : tasteInfoList) {
                // The child index only advances for tags that were set up
                CusTagTextView ctv = (CusTagTextView) tagCloud.getChildAt(i);
                if (ctv == null) { continue; }
                if (ctv.isAddMoreTag()) { continue; }
                ctv.setChoose(tasteInfo.IsSelected);
                ctv.setRequired(tasteInfo.IsRequired);
                ctv.setManual(tasteInfo.IsManual);
                this.tagConstraintManager.addConstraintBetween(ctv, tasteInfo);

                // On a tap, the view at pos is passed to tagConstraintManager.notifyChanged
                // together with a callback that does the actual work.
                tagCloud.setOnTagClickListener(new TagCloudView.OnTagClickListener()
                {
                    @Override
                    public void onTagClick(int pos)
                    {
                        CusTagTextView tagTextView = (CusTagTextView) tagCloud.getChildAt(pos);
                        tagConstraintManager.notifyChanged(0, tagTextView, new TagCallback.TagCallbackAdapter() {
                            @Override
                            public void callback(TagCallback self, Object ctv, Object tasteInfo, int pos,
                                                 List ctvList, List tasteInfoList, Object otherCtv, Object otherTasteInfo)
                            {
                                // Untyped entry point from TagCallback. It casts the arguments and
                                // forwards them to the typed overload below.
                                callback(self, (CusTagTextView) ctv, (TasteInfo) tasteInfo, pos, ctvList, tasteInfoList,
                                        (CusTagTextView) otherCtv, (TasteInfo) otherTasteInfo);
                            }

                            public void callback(TagCallback self, CusTagTextView ctv, TasteInfo tasteInfo, int pos,
                                                 List<CusTagTextView> ctvList, List<TasteInfo> tasteInfoList, CusTagTextView otherCtv, TasteInfo otherTasteInfo)
                            {
                                // Quantity-enabled tastes are handed to the listener, and all
                                // other tastes toggle in place.
                                if (tasteInfo.QuantityEnable) {
                                    if (adapter.detailItemListener != null) {
                                        adapter.detailItemListener.onTasteQtyChanged(ctv, tasteInfo, ctvList, tasteInfoList);
                                    }
                                } else {
                                    // Toggles the view and its TasteInfo together. When the taste
                                    // has just become selected and MultiCheck is off, every view
                                    // in ctvList is set unchosen and every TasteInfo in
                                    // tasteInfoList is set unselected.
                                    ctv.setChoose(!ctv.isChoose());
                                    tasteInfo.setTasteChoosedAndQty(!tasteInfo.IsSelected);
                                    if (tasteInfo.IsSelected && !tasteInfo.MultiCheck) {
                                        for (CusTagTextView otherCtvTemp : ctvList) {
                                            otherCtvTemp.setChoose(false);
                                        }
                                        for (TasteInfo otherTasteInfoTemp : tasteInfoList) {
                                            otherTasteInfoTemp.setTasteChoosedAndQty(false);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
                i++;
            }
        }

    }

}
