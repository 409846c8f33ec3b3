/*
 * Builds the RecyclerView rows for a food item's detail screen. Callers append rows in display
 * order: titles, three-cell grids, suit rows, suit group titles, single-check or add/remove group
 * entries, and taste tag rows. The adapter turns each row's ViewType into a layout in
 * onCreateViewHolder and fills it in onBindViewHolder. Clicks in the holders read the row back
 * from the shared items list by adapter position and pass it, with the caller's OrgPosition, to
 * the two listener interfaces. The two find methods scan the rows around an index to find a
 * group's bounds, so they rely on rows having been added group by group.
 */
package app.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.spannable.FoodSpanBuilder;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.model.AdapterGridItemData;
import com.telvebex.fwyzl.model.AdapterItemData;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusTagTextView;

import tag.TagCallback;
import tag.TagConstraintHelper;

import java.util.ArrayList;
import java.util.List;

import me.next.tagview.TagCloudView;

import util.NumberFormatUtil;
import util.StringUtils;
import w1.BaseListAdapter;

/**
 * Every entry in items is an AdapterItemData, and its ViewType picks both the holder class and the
 * bind branch. None of the add, update or clear methods notify the RecyclerView, so the caller
 * must trigger a refresh after changing the data.
 */
public class FoodDetailAdapter extends BaseListAdapter<FoodDetailAdapter.BaseViewHolder> {
    /**
     * Receives grid cell toggles. position is the grid row's adapter position, orgPosition and
     * type are the values given to addItemGridRowData, and checked is the state after the toggle.
     */
    public interface GridItemClickListener {
        void onGridItemClick(int position, int orgPosition, boolean checked, int type, AdapterGridItemData item);
    }

    /**
     * Receives actions from suit and group rows. position is the adapter row and orgPosition is
     * the value the row was added with, handed back unchanged.
     */
    public interface FoodDetailListener {
        void onDetailChange(int position, int orgPosition, FoodInfo item);

        void onDetailTasteChoose(int position, int orgPosition, FoodInfo item);

        void onDetailAdd(int position, int orgPosition, FoodInfo item);

        void onDetailRemove(int position, int orgPosition, FoodInfo item);

        void onDetailCheck(int position, int orgPosition, FoodInfo item);

        /**
         * Called instead of a local toggle when the tapped taste has QuantityEnable set. The tag
         * views and tastes passed in come from the tag helper's callback.
         */
        void onTasteQtyChanged(CusTagTextView tagView, TasteInfo item, List<CusTagTextView> tags, List<TasteInfo> tastes);    }

    // View types: 0 title, 1 grid, 2 suit, 3 suit group title, 4 suit group check,
    // 5 suit group add/remove, 6 taste
    private ArrayList items = new ArrayList();
    /**
     * Used to resolve drawables and strings while binding, and handed to the holders that build
     * taste tags.
     */
    private Context context;
    /**
     * May be null; every holder click checks it before calling, so actions are dropped while it is
     * unset.
     */
    private FoodDetailListener detailListener;
    /**
     * May be null; handleGridClick still flips the cell's Checked flag when no listener is set.
     */
    private GridItemClickListener gridItemClickListener;

    public FoodDetailAdapter(Context context) {
        this.context = context;
    }

    public void setFoodDetailListItemListener(FoodDetailListener listener) { detailListener = listener; }

    /**
     * The title string is stored as the row data and read back in the type 0 bind branch.
     */
    public void addTitleRowData(String title) {
        AdapterItemData itemData = new AdapterItemData();
        itemData.ViewType = 0;
        itemData.Data = title;
        items.add(itemData);
    }

    /**
     * orgPosition is stored only so click handlers can return it to the listener.
     */
    public void addSuitRowData(FoodInfo suitInfo, int orgPosition) {
        AdapterItemData itemData = new AdapterItemData();
        itemData.ViewType = 2;
        itemData.OrgPosition = orgPosition;
        itemData.Data = suitInfo;
        items.add(itemData);
    }

    /**
     * Group title rows (type 3) mark where a group starts. findDetailQtyCanSubtractOne and
     * findDetailGroup scan for this type to find a row's group.
     */
    public void addSuitGroupTitleRowData(FoodInfo suitInfo, int orgPosition) {
        AdapterItemData itemData = new AdapterItemData();
        itemData.ViewType = 3;
        itemData.OrgPosition = orgPosition;
        itemData.Data = suitInfo;
        items.add(itemData);
    }

    /**
     * A multiple-choice entry gets the add/remove row (type 5) with a quantity counter. Any other
     * entry gets the single check row (type 4).
     */
    public void addSuitGroupDetailRowData(FoodInfo suitInfo, int orgPosition) {
        AdapterItemData itemData = new AdapterItemData();
        if (suitInfo.multipleChoose()) {
            itemData.ViewType = 5;
        } else {
            itemData.ViewType = 4;
        }
        itemData.OrgPosition = orgPosition;
        itemData.Data = suitInfo;
        items.add(itemData);
    }

    /**
     * The three arrays are read in parallel by index, so orgPositions and checks must be at least
     * as long as texts. Null titles are dropped after their data is built, so later entries shift
     * forward. For example, texts {"A", null, "C"} gives cells A and C, and the third cell stays
     * hidden when bound. Only the first three kept entries are ever displayed.
     */
    public void addItemGridRowData(String[] texts, int[] orgPositions, boolean[] checks, int itemType) {
        ArrayList<AdapterGridItemData> gridItems = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            AdapterGridItemData gridItemData = new AdapterGridItemData();
            gridItemData.Title = texts[i];
            gridItemData.OrgPosition = orgPositions[i];
            gridItemData.Checked = checks[i];
            gridItemData.Type = itemType;
            if (texts[i] != null) gridItems.add(gridItemData);
        }
        AdapterItemData itemData = new AdapterItemData();
        itemData.ViewType = 1;
        itemData.Data = gridItems;
        items.add(itemData);
    }

    public void setGridItemClickListener(GridItemClickListener gridItemClickListener) {
        this.gridItemClickListener = gridItemClickListener;
    }

    /**
     * Sets Checked on every grid cell whose Type equals the given value, across all grid rows. The
     * viewType argument is compared with the grid item Type, not with row view types. Non-grid
     * rows are skipped because their grid value is null.
     */
    public void updateItemGridData(int viewType, boolean newCheckdStatus) {
        for (AdapterItemData item : (ArrayList<AdapterItemData>) items) {
            if (item.getViewTypeGridArrayVal() != null) {
                for (AdapterGridItemData gridItemData : item.getViewTypeGridArrayVal()) {
                    if (gridItemData.Type == viewType) {
                        gridItemData.Checked = newCheckdStatus;
                    }
                }
            }
        }
    }

    /**
     * The taste list is stored as given, so taste tag clicks change these TasteInfo objects
     * directly.
     */
    public void addTasteData(List<TasteInfo> tasteItems) {
        AdapterItemData itemData = new AdapterItemData();
        itemData.ViewType = 6;
        itemData.Data = tasteItems;
        items.add(itemData);
    }

    /**
     * Returns the one other entry in the current row's group whose quantity could drop by one, or
     * null if there is none or more than one.
     */
    public FoodInfo findDetailQtyCanSubtractOne(FoodInfo currentItem, int currentIndex) {
        // The start bound is the nearest group title above currentIndex, and that title row itself
        // is inside the scanned range.
        int currentGroupStartIndex = -1;
        int currentGroupEndIndex = -1;
        for (int i = currentIndex - 1; i >= 0; i--) {
            AdapterItemData switchItem = (AdapterItemData) items.get(i);
            if (switchItem.ViewType == 3) {
                currentGroupStartIndex = i;
                break;
            }
        }
        if (currentGroupStartIndex == -1) return null;
        // The scan starts at currentIndex itself. The group ends just before the next group title,
        // or at the last row if no title follows.
        for (int i = currentIndex; i < items.size(); i++) {
            AdapterItemData switchItem = (AdapterItemData) items.get(i);
            if (switchItem.ViewType == 3) {
                currentGroupEndIndex = i - 1;
                break;
            }
        }
        if (currentGroupEndIndex == -1) currentGroupEndIndex = items.size() - 1;
        if (currentGroupEndIndex == -1) return null;
        List<FoodInfo> additionalItems = new ArrayList<>();
        // Rows whose FoodInfo reports isGroup are ignored. A required single-choice entry is
        // always skipped. A required multiple-choice entry is skipped while its quantity is 1 or
        // less. Example: with optional A at quantity 1, current B, and required multi C at
        // quantity 1, C is skipped, A is the only candidate, and A is returned. If optional D also
        // had quantity 2, there would be two candidates and the result would be null.
        for (int i = currentGroupStartIndex; i <= currentGroupEndIndex; i++) {
            AdapterItemData switchItem = (AdapterItemData) items.get(i);
            FoodInfo tmpItem = switchItem.getViewTypeSuitVal();
            if (!tmpItem.isGroup()) {
                if (tmpItem.multipleChoose()) {
                    if (tmpItem.requiredChoose())
                        if (tmpItem.SuitGroupSaleQty <= 1) continue;
                } else if (tmpItem.requiredChoose()) continue;
                if (tmpItem.SuitGroupSaleQty > 0 && tmpItem != currentItem) {
                    additionalItems.add(tmpItem);
                }
            }
        }
        if (additionalItems.size() != 1) return null;
        else return additionalItems.get(0);
    }

    /**
     * Walks upward from the row above currentIndex and returns the first group title whose
     * FoodInfo reports isGroup. Title rows that are not groups are passed over and the search goes
     * on further up. currentItem is not used in the search.
     */
    public FoodInfo findDetailGroup(FoodInfo currentItem, int currentIndex) {
        for (int i = currentIndex - 1; i >= 0; i--) {
            AdapterItemData switchItem = (AdapterItemData) items.get(i);
            if (switchItem.ViewType == 3) {
                FoodInfo info = switchItem.getViewTypeSuitVal();
                if (info.isGroup()) return info;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // items is created at construction and never reassigned here, so the null check only
        // guards a zero count.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored ViewType is returned as is, so onCreateViewHolder receives the same 0 to 6
        // codes that the add methods set.
        return ((AdapterItemData) items.get(position)).ViewType;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        AdapterItemData currItem = (AdapterItemData) items.get(position);
        if (currItem.ViewType == 0) {
            ((TitleViewHolder) holder).titleView.setText(currItem.getViewTypeTitleVal());
        } else if (currItem.ViewType == 1) {
            GridViewHolder vh = (GridViewHolder) holder;
            vh.text1View.setVisibility(View.INVISIBLE);
            vh.text2View.setVisibility(View.INVISIBLE);
            vh.text3View.setVisibility(View.INVISIBLE);
            ArrayList<AdapterGridItemData> data = currItem.getViewTypeGridArrayVal();
            if (data.size() > 0) bindGridText(vh.text1View, data.get(0));
            if (data.size() > 1) bindGridText(vh.text2View, data.get(1));
            if (data.size() > 2) bindGridText(vh.text3View, data.get(2));
        } else if (currItem.ViewType == 2) {
            SuitViewHolder vh = (SuitViewHolder) holder;
            FoodInfo item = currItem.getViewTypeSuitVal();
            // INVISIBLE rather than GONE keeps the button's space, so the name layout does not
            // shift between rows.
            if (item.CanChangeFoodDetail) vh.changeButton.setVisibility(View.VISIBLE);
            else vh.changeButton.setVisibility(View.INVISIBLE);
            vh.nameView.setText(FoodSpanBuilder.detailNameSpanForMenu(context, item));
            vh.setupTagView(item.TasteList);
        } else if (currItem.ViewType == 3) {
            GroupTitleViewHolder vh = (GroupTitleViewHolder) holder;
            FoodInfo item = currItem.getViewTypeSuitVal();
            vh.nameView.setText(FoodSpanBuilder.groupTitleForMenu(context, item));
            vh.remarkView.setText(FoodSpanBuilder.groupRemarkForMenu(context, item));
            // The group title is highlighted once the group's sold quantity equals its required
            // choose count, for example 2 of 2. It is unhighlighted at 1 of 2.
            if (item.SuitGroupSaleQty == item.GroupChooseQty)
                vh.cellLayout.setBackground(context.getResources().getDrawable(R.color.bg_suit_group_hl));
            else
                vh.cellLayout.setBackground(context.getResources().getDrawable(R.color.bg_suit_group));
        } else if (currItem.ViewType == 4) {
            GroupCheckViewHolder vh = (GroupCheckViewHolder) holder;
            FoodInfo item = currItem.getViewTypeSuitVal();
            // A single-choice entry shows as checked whenever any quantity is set, whatever the
            // exact amount.
            if (item.SuitGroupSaleQty > 0)
                vh.checkView.setBackground(context.getResources().getDrawable(R.drawable.cb_checked_circle_blue));
            else
                vh.checkView.setBackground(context.getResources().getDrawable(R.drawable.cb_uncheck_circle_gray));
            vh.nameView.setText(FoodSpanBuilder.detailNameSpanForMenu(context, item));
            vh.setupTagView(item.TasteList);
        } else if (currItem.ViewType == 5) {
            GroupAddRemoveViewHolder vh = (GroupAddRemoveViewHolder) holder;
            FoodInfo item = currItem.getViewTypeSuitVal();
            // For a required entry, remove is hidden at quantity 1 or less, so the user cannot
            // take it below one. For an optional entry, remove is hidden only when the quantity is
            // below 0.0001, which treats tiny fractional leftovers as zero.
            if (item.requiredChoose()) {
                if (item.SuitGroupSaleQty <= 1)
                    vh.removeButton.setVisibility(View.INVISIBLE);
                else
                    vh.removeButton.setVisibility(View.VISIBLE);
            } else {
                if (item.SuitGroupSaleQty < 0.0001)
                    vh.removeButton.setVisibility(View.INVISIBLE);
                else
                    vh.removeButton.setVisibility(View.VISIBLE);
            }
            vh.nameView.setText(FoodSpanBuilder.detailNameSpanForMenu(context, item));
            // The quantity is formatted with up to 2 decimals, and "0" is the fallback text.
            vh.countView.setText(StringUtils.notNullString(NumberFormatUtil.formatNum(item.SuitGroupSaleQty, 2, true), "0"));
            vh.setupTagView(item.TasteList);
        } else if (currItem.ViewType == 6) {
            TasteViewHolder vh = (TasteViewHolder) holder;
            // Taste rows reuse TasteViewHolder.setupTagView with the row's own list instead of a
            // FoodInfo's TasteList.
            vh.setupTagView(currItem.getTasteArrayVal());
        }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false, as RecyclerView requires, and the holder
        // takes the adapter so its click handlers can reach items and the listeners.
        if (viewType == 0) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_food_detail_title, parent, false);
            TitleViewHolder vh = new TitleViewHolder(cellView, this);
            return vh;
        } else if (viewType == 1) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_grid_item_text, parent, false);
            GridViewHolder vh = new GridViewHolder(cellView, this);
            return vh;
        } else if (viewType == 2) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_food_detail, parent, false);
            // Holders for types 2, 4, 5 and 6 extend TasteViewHolder, so their layouts must
            // include the tcvTaste tag cloud that its constructor looks up.
            SuitViewHolder vh = new SuitViewHolder(cellView, context, this);
            return vh;
        } else if (viewType == 3) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_food_detail_group_title, parent, false);
            GroupTitleViewHolder vh = new GroupTitleViewHolder(cellView, this);
            return vh;
        } else if (viewType == 4) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_food_detail_group_check, parent, false);
            GroupCheckViewHolder vh = new GroupCheckViewHolder(cellView, context, this);
            return vh;
        } else if (viewType == 5) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_food_detail_group_add_remove, parent, false);
            GroupAddRemoveViewHolder vh = new GroupAddRemoveViewHolder(cellView, context, this);
            return vh;
        } else if (viewType == 6) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_food_taste, parent, false);
            TasteViewHolder vh = new TasteViewHolder(cellView, context, this);
            return vh;
        } else
            return null;
    }

    /**
     * When both texts are set, Title is applied after TitleSpan and replaces it. The background
     * always shows the current Checked state.
     */
    private void bindGridText(TextView textView, AdapterGridItemData data) {
        textView.setVisibility(View.VISIBLE);
        if (data.TitleSpan != null) textView.setText(data.TitleSpan);
        if (data.Title != null) textView.setText(data.Title);
        if (data.Checked)
            textView.setBackground(context.getResources().getDrawable(R.drawable.bg_list_item_hl));
        else
            textView.setBackground(context.getResources().getDrawable(R.drawable.bg_list_item_nor));
    }

    static class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * Lets the static holder subclasses reach the adapter's items and listeners without being
         * inner classes.
         */
        protected FoodDetailAdapter adapter;

        public BaseViewHolder(@NonNull View itemView, FoodDetailAdapter adt) {
            super(itemView);
            adapter = adt;
        }
    }

    static class TitleViewHolder extends BaseViewHolder {
        TextView titleView;

        public TitleViewHolder(@NonNull View itemView, FoodDetailAdapter adt) {
            super(itemView, adt);
            titleView = itemView.findViewById(R.id.tvTitle);
        }
    }

    static class GroupTitleViewHolder extends BaseViewHolder {
        TextView nameView;
        TextView remarkView;
        LinearLayout cellLayout;

        public GroupTitleViewHolder(@NonNull View itemView, FoodDetailAdapter adt) {
            super(itemView, adt);
            cellLayout = itemView.findViewById(R.id.foodSuitCell);
            nameView = itemView.findViewById(R.id.tvName);
            remarkView = itemView.findViewById(R.id.tvRemark);
        }
    }

    static class GridViewHolder extends BaseViewHolder {
        TextView text1View;
        TextView text2View;
        TextView text3View;

        public GridViewHolder(@NonNull View itemView, FoodDetailAdapter adt) {
            super(itemView, adt);
            text1View = itemView.findViewById(R.id.tv1);
            text2View = itemView.findViewById(R.id.tv2);
            text3View = itemView.findViewById(R.id.tv3);
            // The three cell listeners differ only in the cell index they pass. Each re-reads its
            // row at click time, since the holder may since have been rebound to another position.
            text1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the holder's row was removed or is waiting for layout, so
                    // there is no row to read.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                    handleGridClick(currItem, 0, getAdapterPosition());
                }
            });
            text2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                    handleGridClick(currItem, 1, getAdapterPosition());
                }
            });
            text3View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                    handleGridClick(currItem, 2, getAdapterPosition());
                }
            });
        }

        /**
         * position is the cell index within the row's kept grid entries, so a tap on a cell with
         * no entry does nothing. Checked is flipped before the listener runs, and nothing rebinds
         * here, so the cell background keeps its old look until the row is bound again.
         */
        private void handleGridClick(AdapterItemData currItem, int position, int adapterPosition) {
            ArrayList<AdapterGridItemData> gridItems = currItem.getViewTypeGridArrayVal();
            if (gridItems != null) {
                if (gridItems.size() > position) {
                    AdapterGridItemData currItemData = gridItems.get(position);
                    currItemData.Checked = !currItemData.Checked;
                    if (adapter.gridItemClickListener != null)
                        adapter.gridItemClickListener.onGridItemClick(adapterPosition, currItemData.OrgPosition, currItemData.Checked, currItemData.Type, currItemData);
                }
            }
        }
    }

    /**
     * Base for every holder that shows taste tags. It keeps one tag helper per holder so tag
     * constraints are rebuilt on each bind.
     */
    static class TasteViewHolder extends BaseViewHolder {
        Context context;
        TagCloudView tagCloudView;
        TagConstraintHelper tagHelper;

        public TasteViewHolder(@NonNull View itemView, Context context, FoodDetailAdapter adt) {
            super(itemView, adt);
            this.context = context;
            tagHelper = new TagConstraintHelper();
            tagCloudView = itemView.findViewById(R.id.tcvTaste);
        }

        /**
         * The helper and tag views are cleared first because recycled holders keep state from
         * their previous row. A null or empty list therefore leaves an empty tag cloud.
         */
        public void setupTagView(List<TasteInfo> tasteList) {
            tagHelper.clearAll();
            tagCloudView.removeAllViews();
            if (tasteList == null) return;
            if (tasteList.isEmpty()) return;
            // index pairs each TasteInfo with the child view that setTags created for it, in list
            // order.
            int index = 0;
            List<String> tastes = new ArrayList<>();
            for (int i = 0; i < tasteList.size(); i++)
                tastes.add(tasteList.get(i).nameWithPriceAndQty(context.getString(R.string.currency_symbol)));
            tagCloudView.setTags(tastes);
            for (TasteInfo item : tasteList) {
                // A missing child or an add-more tag is skipped without advancing index.
                final CusTagTextView tagView = (CusTagTextView) tagCloudView.getChildAt(index);
                if (tagView == null) continue;
                if (tagView.isAddMoreTag()) continue;
                tagView.setChoose(item.IsSelected);
                tagView.setRequired(item.IsRequired);
                tagView.setManual(item.IsManual);
                tagHelper.addConstraintBetween(tagView, item);
                // The click listener is set again on each loop pass, and every pass installs the
                // same behaviour. It finds the tapped tag by its position in the cloud.
                tagCloudView.setOnTagClickListener(new TagCloudView.OnTagClickListener() {
                    @Override
                    public void onTagClick(int position) {
                        CusTagTextView tagView = (CusTagTextView) tagCloudView.getChildAt(position);
                        tagHelper.notifyChanged(0, tagView, new TagCallback.TagCallbackAdapter<CusTagTextView, TasteInfo>() {
                            @Override
                            public void callback(TagCallback cb, CusTagTextView tagView, TasteInfo taste, int index, List<CusTagTextView> tagViews, List<TasteInfo> tasteInfos, CusTagTextView adjTagView, TasteInfo adjInfo) {
                                // Tastes with a quantity are passed to the listener to handle.
                                // Others toggle both the tag view and the TasteInfo selection.
                                // When the result is selected and the taste is not MultiCheck, the
                                // choice is then cleared on every tag view and taste the helper
                                // passed in.
                                if (taste.QuantityEnable) {
                                    if (adapter.detailListener != null) {
                                        adapter.detailListener.onTasteQtyChanged(tagView, taste, tagViews, tasteInfos);
                                    }
                                } else {
                                    tagView.setChoose(!tagView.isChoose());
                                    taste.setTasteChoosedAndQty(!taste.IsSelected);
                                    if (taste.IsSelected) {
                                        if (!taste.MultiCheck) {
                                            for (CusTagTextView ctv : tagViews)
                                                ctv.setChoose(false);
                                            for (TasteInfo info : tasteInfos) {
                                                info.setTasteChoosedAndQty(false);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
                index++;
            }
        }
    }

    /**
     * Row for a fixed suit entry (type 2). Its change and taste buttons forward the row's FoodInfo
     * and OrgPosition to the detail listener.
     */
    static class SuitViewHolder extends TasteViewHolder {
        TextView nameView;
        Button changeButton;
        Button tasteButton;

        public SuitViewHolder(@NonNull View itemView, Context context, FoodDetailAdapter adt) {
            super(itemView, context, adt);
            nameView = itemView.findViewById(R.id.tvName);
            changeButton = itemView.findViewById(R.id.btnChange);
            tasteButton = itemView.findViewById(R.id.btnTaste);
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener and position are both checked at click time, because the
                    // listener may be set after the holder is created and the row may have been
                    // removed.
                    if (adt.detailListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                        adt.detailListener.onDetailChange(getAdapterPosition(), currItem.OrgPosition, currItem.getViewTypeSuitVal());
                    }
                }
            });
            tasteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adt.detailListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                        adt.detailListener.onDetailTasteChoose(getAdapterPosition(), currItem.OrgPosition, currItem.getViewTypeSuitVal());
                    }
                }
            });
        }
    }

    /**
     * Row for a single-choice group entry (type 4). Tapping the circle only reports onDetailCheck;
     * the checked image changes only after the caller updates the quantity and rebinds.
     */
    static class GroupCheckViewHolder extends TasteViewHolder {
        TextView nameView;
        ImageView checkView;
        Button tasteButton;

        public GroupCheckViewHolder(@NonNull View itemView, Context context, FoodDetailAdapter adt) {
            super(itemView, context, adt);
            nameView = itemView.findViewById(R.id.tvName);
            checkView = itemView.findViewById(R.id.imgCheck);
            tasteButton = itemView.findViewById(R.id.btnTaste);
            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adt.detailListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                        adt.detailListener.onDetailCheck(getAdapterPosition(), currItem.OrgPosition, currItem.getViewTypeSuitVal());
                    }
                }
            });
            tasteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adt.detailListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                        adt.detailListener.onDetailTasteChoose(getAdapterPosition(), currItem.OrgPosition, currItem.getViewTypeSuitVal());
                    }
                }
            });
        }
    }

    /**
     * Row for a multiple-choice group entry (type 5). Add and remove only report the tap; the
     * quantity and count text are not changed here, so the caller must update SuitGroupSaleQty and
     * rebind.
     */
    static class GroupAddRemoveViewHolder extends TasteViewHolder {
        TextView nameView;
        TextView countView;
        Button addButton;
        Button removeButton;
        Button tasteButton;

        public GroupAddRemoveViewHolder(@NonNull View itemView, Context context, FoodDetailAdapter adt) {
            super(itemView, context, adt);
            nameView = itemView.findViewById(R.id.tvName);
            countView = itemView.findViewById(R.id.tvCount);
            addButton = itemView.findViewById(R.id.btnAdd);
            removeButton = itemView.findViewById(R.id.btnRemove);
            tasteButton = itemView.findViewById(R.id.btnTaste);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adt.detailListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                        adt.detailListener.onDetailAdd(getAdapterPosition(), currItem.OrgPosition, currItem.getViewTypeSuitVal());
                    }
                }
            });
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adt.detailListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                        adt.detailListener.onDetailRemove(getAdapterPosition(), currItem.OrgPosition, currItem.getViewTypeSuitVal());
                    }
                }
            });
            tasteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adt.detailListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AdapterItemData currItem = (AdapterItemData) adt.items.get(getAdapterPosition());
                        adt.detailListener.onDetailTasteChoose(getAdapterPosition(), currItem.OrgPosition, currItem.getViewTypeSuitVal());
                    }
                }
            });
        }
    }

    /**
     * Empties the row list without notifying the RecyclerView. Callers usually append new rows and
     * then refresh.
     */
    public void clearAllData() {
        items.clear();
    }
}
