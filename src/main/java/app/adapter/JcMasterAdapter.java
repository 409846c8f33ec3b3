/*
 * Lists PosPluJcMaster records in a RecyclerView, followed by one extra load-more row at the index
 * equal to the record count. Records are set or appended, looked up by index through getOneMaster,
 * and removed with deleteDataSourceAndRefreshList, which also sends the matching notifications. A
 * separate CjWareInfo list, set through updateWareDataSource, supplies display names for location
 * numbers when rows are bound. Holder taps report the bound row index to the Listener for delete,
 * detail or load more.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.spannable.FoodSpanBuilder;

import com.telvebex.core.domain.cj.CjWareInfo;
import com.telvebex.core.domain.cj.PosPluJcMaster;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import util.DateUtils;
import w1.BaseListAdapter;

public class JcMasterAdapter extends BaseListAdapter {
    public interface Listener {
        void onItemSelected(int position);

        void onItemDelete(int position);

        void onLoadMore();
    }

    /**
     * Rows of the list; a null or empty list shows no rows at all, not even the load-more row.
     */
    private List masters;
    /**
     * Lookup table for location names; it stays null until updateWareDataSource is called, and
     * until then names fall back to the raw number.
     */
    private List wareList;
    private Context context;
    private Listener listener;
    private static final int textSizes[] = {14, 18};
    private static final int textColors[] = {R.color.txt_dark_gray3, R.color.txt_black};

    public JcMasterAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Creates the list on first use. Otherwise it adds into the list already held, which may be
     * the caller's own list from updateDataSource. No notification is sent.
     */
    public void appendDataSource(List<PosPluJcMaster> list) {
        if (masters == null) {
            masters = new ArrayList();
        }
        this.masters.addAll(list);
    }

    public void deleteDataSourceAndRefreshList(int position) {
        // Positions at or past the end are ignored, and that includes the load-more row's index.
        if (masters != null && masters.size() > position) {
            masters.remove(position);
            // The last record takes the "load more" row with it: two rows go at once.
            if (masters.isEmpty()) {
                notifyDataSetChanged();
                return;
            }

            // With 5 records, removing position 1 leaves 4. Row 1 is dropped, and rows 1 to 4, the
            // load-more row included, are rebound so each holder stores its new index for the
            // click callbacks.
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, masters.size());
        }
    }

    @Override
    public int getItemCount() {
        if (masters == null || masters.isEmpty())
            return 0;
        return masters.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // the row after the last item is the "load more" row
        if (position == masters.size()) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns null for an empty list or for an index at or past the end, so the load-more position
     * yields null rather than an exception.
     */
    public PosPluJcMaster getOneMaster(int selectPositon) {
        if (masters == null || masters.isEmpty()) {
            return null;
        }
        if (selectPositon >= masters.size()) {
            return null;
        }
        return (PosPluJcMaster) masters.get(selectPositon);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((BaseHolder) holder, position);
    }

    /**
     * Keeps the list by reference without notifying.
     */
    public void updateDataSource(List<PosPluJcMaster> masters) {
        this.masters = masters;
    }

    /**
     * Only affects rows bound after this call; visible rows keep their old location text until
     * they are rebound.
     */
    public void updateWareDataSource(List<CjWareInfo> wareList) {
        this.wareList = wareList;
    }

    /**
     * Only state 1 gets the jc_state_qc text; every other value maps to jc_state_wq.
     */
    private String getStateText(int state) {
        if (state == 1) {
            return context.getString(R.string.jc_state_qc);
        } else {
            return context.getString(R.string.jc_state_wq);
        }
    }

    /**
     * Linear search by No that returns the matching Name. It returns locNo unchanged when the
     * table is null or has no match, and skips entries whose No is null.
     */
    private String resolveLocName(String locNo) {
        if (wareList == null) {
            return locNo;
        }
        for (CjWareInfo wareInfo : (List<CjWareInfo>) wareList) {
            if (wareInfo.No != null && wareInfo.No.equals(locNo)) {
                return wareInfo.Name;
            }
        }
        return locNo;
    }

    public void onBindViewHolder(BaseHolder holder, int position) {
        // Takes the current adapter position rather than the argument and stores it on the holder
        // for the delete and detail callbacks.
        int pos = holder.getAbsoluteAdapterPosition();
        int type = getItemViewType(pos);
        if (type == 1) {
            LoadMoreHolder holder1 = (LoadMoreHolder) holder;
            holder1.loadMoreText.setText(context.getText(R.string.load_more));
        } else {
            MasterHolder holder1 = (MasterHolder) holder;
            holder1.position = pos;
            PosPluJcMaster master = (PosPluJcMaster) masters.get(pos);
            FoodSpanBuilder.setText(context, holder1.flowNo, new String[]{context.getString(R.string.jc_flow_no), master.JcFlowNo}, textSizes, textColors);

            // The state value is green for 1 and red otherwise, in step with the two texts from
            // getStateText.
            if (master.JcState == 1) {
                FoodSpanBuilder.setText(context, holder1.state, new String[]{context.getString(R.string.jc_state), getStateText(master.JcState)}, textSizes, new int[]{R.color.txt_dark_gray3, R.color.green_nor});
            } else {
                FoodSpanBuilder.setText(context, holder1.state, new String[]{context.getString(R.string.jc_state), getStateText(master.JcState)}, textSizes, new int[]{R.color.txt_dark_gray3, R.color.ele_red});
            }

            // Binding writes the resolved name back into the record, so a record's JcLocName
            // reflects the ware list as it stood at its row's last bind.
            master.JcLocName = resolveLocName(master.JcLocNo);

            FoodSpanBuilder.setText(context, holder1.locNo, new String[]{context.getString(R.string.jc_loc_no), master.JcLocName}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.custName, new String[]{context.getString(R.string.jc_cus_name), master.CustName}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.custTel, new String[]{context.getString(R.string.jc_cus_phone), master.CustTel}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.custManId, new String[]{context.getString(R.string.jc_cus_id), master.CustManId}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.custAddr, new String[]{context.getString(R.string.jc_cus_addr), master.CustAddr}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.mbNo, new String[]{context.getString(R.string.jc_cus_mb_no), master.MbNo}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.operId, new String[]{context.getString(R.string.jc_op_id), master.OperId}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.operDate, new String[]{context.getString(R.string.jc_op_date), DateUtils.getDateFormatString(master.OperDate, "yyyy-MM-dd HH:mm:ss")}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.remark, new String[]{context.getString(R.string.jc_remark), master.Remark}, textSizes, textColors);
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 comes from getItemViewType at index masters.size().
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_more, parent, false);
            return new LoadMoreHolder(view, listener);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ji_cun_master, parent, false);
            return new MasterHolder(view, listener);
        }
    }

    static class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    static class MasterHolder extends BaseHolder {
        TextView flowNo;
        TextView state;
        TextView locNo;
        TextView custName;
        TextView custTel;
        TextView custManId;
        TextView custAddr;
        TextView mbNo;
        TextView operId;
        TextView operDate;
        TextView remark;

        TextView deleteButton;
        TextView detailButton;

        /**
         * Index from the last bind; both buttons read it at click time.
         */
        int position;

        public MasterHolder(View itemView, Listener listener) {
            super(itemView);
            flowNo = itemView.findViewById(R.id.tvFlowNo);
            state = itemView.findViewById(R.id.tvState);
            locNo = itemView.findViewById(R.id.tvLocNo);
            custName = itemView.findViewById(R.id.tvCustName);
            custTel = itemView.findViewById(R.id.tvCustTel);
            custManId = itemView.findViewById(R.id.tvCustManId);
            custAddr = itemView.findViewById(R.id.tvCustAddr);
            mbNo = itemView.findViewById(R.id.tvMbNo);
            operId = itemView.findViewById(R.id.tvOperId);
            operDate = itemView.findViewById(R.id.tvOperDate);
            remark = itemView.findViewById(R.id.tvRemark);

            deleteButton = itemView.findViewById(R.id.tvDelete);
            detailButton = itemView.findViewById(R.id.tvDetail);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener the buttons do nothing.
                    if (listener != null) {
                        listener.onItemDelete(position);
                    }
                }
            });
            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                }
            });

        }
    }

    static class LoadMoreHolder extends BaseHolder {
        TextView loadMoreText;

        public LoadMoreHolder(View itemView, Listener listener) {
            super(itemView);
            loadMoreText = itemView.findViewById(R.id.tvTitle);

            // Only the title text, not the whole row, triggers onLoadMore.
            loadMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLoadMore();
                    }
                }
            });
        }
    }
}
