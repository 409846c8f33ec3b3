/*
 * Lists PosPluJcFlow records in a RecyclerView, followed by one extra row that asks for more data.
 * Records come in through updateDataSource, which replaces the list, or appendDataSource, which
 * adds to it. getItemCount and getItemViewType both key off the list size to place the extra row,
 * and onCreateViewHolder picks the layout from that view type. Binding writes each record's fields
 * as label/value spans and switches buttons and cost fields on JcFlag. Taps reach the Listener
 * with the row index the holder was last bound to.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.spannable.FoodSpanBuilder;

import com.telvebex.core.domain.cj.PosPluJcFlow;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.DateUtils;
import util.NumberFormatUtil;
import util.StringUtils;
import w1.BaseListAdapter;

public class JcFlowAdapter extends BaseListAdapter {
    /**
     * Callbacks for the detail button, the qu button and the load-more text; the first two receive
     * the row index stored on the holder at bind time.
     */
    public interface Listener {
        void onItemSelected(int position);

        void onItemQuChu(int position);

        void onLoadMore();
    }

    private List dataSource;
    private Context context;
    private Listener listener;
    /**
     * Two entries each, matching the two strings (label, value) that every FoodSpanBuilder.setText
     * call in this class passes.
     */
    private static final int textSizes[] = {14, 18};
    /**
     * These are color resource ids, not color values; the two quantity rows pass their own pair
     * instead so the value is blue or red.
     */
    private static final int textColors[] = {R.color.txt_dark_gray3, R.color.txt_black};

    public JcFlowAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Creates the list on first use. Otherwise it adds into the list already held, which may be
     * the same object given to updateDataSource, so that caller's list grows too. Nothing is
     * notified here.
     */
    public void appendDataSource(List<PosPluJcFlow> list) {
        if (dataSource == null) {
            dataSource = new ArrayList();
        }
        this.dataSource.addAll(list);
    }

    @Override
    public int getItemCount() {
        if (dataSource == null || dataSource.isEmpty())
            return 0;
        // The +1 is the load-more row: with 3 records the count is 4 and position 3 is that row.
        // An empty list shows neither records nor the load-more row.
        return dataSource.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // the row after the last item is the "load more" row
        if (position == dataSource.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((BaseHolder) holder, position);
    }

    /**
     * Keeps the given list by reference and sends no change notification.
     */
    public void updateDataSource(List<PosPluJcFlow> dataSource) {
        this.dataSource = dataSource;
    }

    public void onBindViewHolder(BaseHolder holder, int position) {
        // Uses the holder's current adapter position rather than the position argument, and stores
        // it so the click listeners report the row this holder shows now.
        int pos = holder.getAbsoluteAdapterPosition();
        int type = getItemViewType(pos);
        if (type == 1) {
            LoadMoreHolder holder1 = (LoadMoreHolder) holder;
            holder1.loadMoreText.setText(context.getText(R.string.load_more));
        } else {
            FlowHolder holder1 = (FlowHolder) holder;
            holder1.position = pos;
            PosPluJcFlow flow = (PosPluJcFlow) dataSource.get(pos);
            // Every field follows the same pattern: a localized label plus the value, styled by
            // textSizes and textColors.
            FoodSpanBuilder.setText(context, holder1.pluNo, new String[]{context.getString(R.string.jc_plu_no), flow.PluNo}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.pluName, new String[]{context.getString(R.string.jc_plu_name), flow.PluName}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.salePrice, new String[]{context.getString(R.string.jc_plu_price), NumberFormatUtil.formatNum(flow.SalePrice, 2, false)}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.unit, new String[]{context.getString(R.string.jc_plu_unit), flow.UnitName}, textSizes, textColors);
            // Quantities pass true as the last formatNum argument, while prices and amounts pass
            // false; the value is colored blue here and red on the next line.
            FoodSpanBuilder.setText(context, holder1.jcQty, new String[]{context.getString(R.string.jc_cj_qty), NumberFormatUtil.formatNum(flow.JcQty, 2, true)}, textSizes, new int[]{R.color.txt_dark_gray3, R.color.ele_blue});
            FoodSpanBuilder.setText(context, holder1.jcTkQty, new String[]{context.getString(R.string.jc_qc_qty), NumberFormatUtil.formatNum(flow.JcTkQty, 2, true)}, textSizes, new int[]{R.color.txt_dark_gray3, R.color.ele_red});
            FoodSpanBuilder.setText(context, holder1.saleAmt, new String[]{context.getString(R.string.jc_sale_amt), NumberFormatUtil.formatNum(flow.SaleAmt, 2, false)}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.jcCost, new String[]{context.getString(R.string.jc_cost_amt), NumberFormatUtil.formatNum(flow.JcCost, 2, false)}, textSizes, textColors);
            // A JcFlag of -1 shows both action buttons, the quantity and the cost, and hides the
            // real-cost field, whose text is still set to a formatted 0. Any other flag hides the
            // buttons and those fields and shows the real cost instead.
            if (flow.JcFlag == -1) {
                FoodSpanBuilder.setText(context, holder1.jcCostReal, new String[]{context.getString(R.string.jc_real_cost_amt), NumberFormatUtil.formatNum(0.0f, 2, false)}, textSizes, textColors);
                //显示cun按钮
                holder1.detailButton.setVisibility(View.VISIBLE);
                holder1.quButton.setVisibility(View.VISIBLE);

                holder1.jcQty.setVisibility(View.VISIBLE);
                holder1.jcCost.setVisibility(View.VISIBLE);
                holder1.jcCostReal.setVisibility(View.GONE);

                holder1.detailButton.setText(context.getString(R.string.jc_qc_flow));
                holder1.flagIcon.setImageResource(R.drawable.jc_cun);

            } else {
                FoodSpanBuilder.setText(context, holder1.jcCostReal, new String[]{context.getString(R.string.jc_real_cost_amt), NumberFormatUtil.formatNum(flow.JcCostReal, 2, false)}, textSizes, textColors);
                // Both branches set the visibility of every toggled view and the flag icon,
                // because a recycled holder may still carry the other branch's state.
                holder1.detailButton.setVisibility(View.GONE);
                holder1.quButton.setVisibility(View.GONE);

                holder1.jcQty.setVisibility(View.GONE);
                holder1.jcCost.setVisibility(View.GONE);
                holder1.jcCostReal.setVisibility(View.VISIBLE);

                holder1.flagIcon.setImageResource(R.drawable.jc_qu);
            }
            FoodSpanBuilder.setText(context, holder1.validDay, new String[]{context.getString(R.string.jc_valid_day), NumberFormatUtil.formatNum(flow.JcValidDay, 0, true)}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.mark, new String[]{context.getString(R.string.jc_remark), flow.JcMark}, textSizes, textColors);
            // Without a member number only the name is shown; with MbName "A" and MbNo "1002" the
            // value becomes "A(1002)".
            if (StringUtils.isNullOrTrimEmpty(flow.MbNo)) {
                FoodSpanBuilder.setText(context, holder1.mbInfo, new String[]{context.getString(R.string.jc_cus_mb_info), flow.MbName}, textSizes, textColors);
            } else {
                FoodSpanBuilder.setText(context, holder1.mbInfo, new String[]{context.getString(R.string.jc_cus_mb_info), String.format(Locale.CHINA, "%s(%s)", flow.MbName, flow.MbNo)}, textSizes, textColors);
            }
            FoodSpanBuilder.setText(context, holder1.operId, new String[]{context.getString(R.string.jc_op_id), flow.OperId}, textSizes, textColors);
            FoodSpanBuilder.setText(context, holder1.operDate, new String[]{context.getString(R.string.jc_op_date), DateUtils.getDateFormatString(flow.OperDate, "yyyy-MM-dd HH:mm:ss")}, textSizes, textColors);
            // Disables the qu button once JcTkQty is at least JcQty. JcQty 5 with JcTkQty 5 gives
            // a gray, disabled button, and JcTkQty 3 gives an enabled blue one. Both branches set
            // the enabled state and the color so recycled rows are reset.
            if (flow.JcQty <= flow.JcTkQty) {
                holder1.quButton.setEnabled(false);
                holder1.quButton.setTextColor(context.getResources().getColor(R.color.gray));
            } else {
                holder1.quButton.setEnabled(true);
                holder1.quButton.setTextColor(context.getResources().getColor(R.color.ele_blue));
            }
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is the load-more row from getItemViewType; any other type gets the record
        // layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_more, parent, false);
            return new LoadMoreHolder(view, listener);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ji_cun_detail, parent, false);
            return new FlowHolder(view, listener);
        }
    }

    /**
     * Common base so onCreateViewHolder can return either row type and binding can accept both.
     */
    static class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    static class FlowHolder extends BaseHolder {
        TextView pluNo;
        TextView pluName;
        TextView unit;

        TextView salePrice;
        TextView jcQty;
        TextView jcTkQty;
        TextView saleAmt;
        TextView jcCost;
        TextView jcCostReal;
        TextView validDay;
        TextView mark;

        TextView mbInfo;
        TextView operId;
        TextView operDate;

        TextView detailButton;
        TextView quButton;

        ImageView flagIcon;

        /**
         * Row index written on each bind; the click handlers read it at click time, not at
         * construction.
         */
        int position;

        public FlowHolder(View itemView, Listener listener) {
            super(itemView);

            pluNo = itemView.findViewById(R.id.tvPluNo);
            pluName = itemView.findViewById(R.id.tvPluName);
            salePrice = itemView.findViewById(R.id.tvSalePrice);
            unit = itemView.findViewById(R.id.tvUnit);

            jcQty = itemView.findViewById(R.id.tvJcQty);
            jcTkQty = itemView.findViewById(R.id.tvJcTkQty);
            saleAmt = itemView.findViewById(R.id.tvSaleAmt);

            jcCost = itemView.findViewById(R.id.tvJcCost);
            jcCostReal = itemView.findViewById(R.id.tvJcCostReal);

            validDay = itemView.findViewById(R.id.tvJcValidDay);
            mark = itemView.findViewById(R.id.tvJcMark);

            mbInfo = itemView.findViewById(R.id.tvMbInfo);
            operId = itemView.findViewById(R.id.tvOperId);
            operDate = itemView.findViewById(R.id.tvOperDate);

            detailButton = itemView.findViewById(R.id.tvDetail);
            quButton = itemView.findViewById(R.id.tvQu);

            flagIcon = itemView.findViewById(R.id.imgFlag);

            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener the tap does nothing.
                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                }
            });
            quButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemQuChu(position);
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

            // Only the load-more text, not the whole row, requests more data.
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
