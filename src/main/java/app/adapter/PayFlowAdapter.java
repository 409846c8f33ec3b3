/*
 * Shows a list of order payment records in a RecyclerView, one list_order_pay_flow_cell row per
 * OrderPayFlow. Each record is wrapped in an OrderPayFlowWrapper that carries an Expanded flag.
 * Tapping a row flips that flag and rebinds the row, showing or hiding its detail block.
 * onBindViewHolder fills name, time and amounts, then builds a multi-line remark from the parsed
 * pay content according to the payway. addItems appends wrappers and announces the inserted range,
 * while clearItems empties the list and redraws everything.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.OrderPayFlowContent;
import com.telvebex.fwyzl.model.OrderPayFlowWrapper;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import app.spannable.FoodSpanBuilder;
import util.NumberFormatUtil;
import util.StringUtils;

public class PayFlowAdapter extends RecyclerView.Adapter<PayFlowAdapter.PayFlowViewHolder> {

    /**
     * Two sizes and two colour resources, the same count as the two text parts passed with them to
     * FoodSpanBuilder.setText for the pay name.
     */
    private static final int[] TEXT_SIZES = {14, 12};

    private static final int[] TEXT_COLORS = {R.color.txt_black, R.color.ele_red};
    /**
     * Holds OrderPayFlowWrapper objects, not the raw OrderPayFlow values passed in.
     */
    private List items;
    private Context context;
    /**
     * payFlows must not be null, because its size is read first to presize the list.
     */
    public PayFlowAdapter(Context context, List<OrderPayFlow> payFlows) {
        this.items = new ArrayList(payFlows.size());
        wrapFlows(payFlows);
        this.context = context;
    }

    /**
     * Appends one new wrapper per flow in input order; expansion state lives on the wrapper, so it
     * is not shared with any earlier wrapper of the same flow.
     */
    private void wrapFlows(List<OrderPayFlow> payFlows) {
        for (OrderPayFlow flow : payFlows) {
            this.items.add(new OrderPayFlowWrapper(flow));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Blank or null text hides the view with GONE so it takes no space; otherwise the view is
     * shown again, which undoes a hide left by a previously bound record.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (StringUtils.isNullOrTrimEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Only the content decides visibility, and the prefix is joined without a separator: a prefix
     * "Bill:" and content "A12" give "Bill:A12".
     */
    private void setFormattedTextOrHide(TextView textView, String prefix, String content) {
        if (StringUtils.isNullOrTrimEmpty(content)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.format("%s%s", prefix, content));
        }
    }

    public void addItems(List<OrderPayFlow> payFlows) {
        // The start index is read before appending, so with 3 rows and 2 new flows the range
        // reported is positions 3 and 4.
        int offset = this.items.size();
        wrapFlows(payFlows);
        this.notifyItemRangeInserted(offset, payFlows.size());
    }

    /**
     * A full data-set change is sent because every row goes at once.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull PayFlowViewHolder holder, int position) {
        int absoluteAdapterPosition = holder.getAbsoluteAdapterPosition();
        OrderPayFlowWrapper payWrapper = (OrderPayFlowWrapper) this.items.get(absoluteAdapterPosition);
        OrderPayFlow payFlow = payWrapper.PayFlow;
        Context context = this.context;

        // The pay name and its status description in parentheses are passed as two parts so that
        // each can take its own size and colour from the arrays.
        FoodSpanBuilder.setText(context, holder.payName, new String[]{payFlow.PayName, String.format(" (%s)", payFlow.getStatusDesc(context))}, TEXT_SIZES, TEXT_COLORS);
        holder.payTime.setText(payFlow.PayTime);
        FoodSpanBuilder.setAmountText(context, holder.payAmt, payFlow.PayAmt, 16, 12, R.color.ele_red);

        // The change and discount lines appear only when their amount string is non-blank after
        // notNullString.
        setFormattedTextOrHide(holder.changeAmt, context.getString(R.string.cash_change), StringUtils.notNullString(payFlow.ChangeAmt));
        setFormattedTextOrHide(holder.discountAmt, context.getString(R.string.dist_pay_s), StringUtils.notNullString(payFlow.DiscountAmt));

        OrderPayFlowContent payContent = payFlow.parsePayContent();
        // The remark is hidden before any branch runs, so a recycled row does not keep the
        // previous record's remark. It reappears only when a branch below builds text, and it
        // stays hidden when parsePayContent returns null.
        holder.remark.setVisibility(View.GONE);
        if (payContent != null) {
            StringBuilder remarkBuilder = new StringBuilder();

            Payway payway = payContent.Payway_2;

            /**
             * Meituan Coupon Pay
             */
            if (payway == Payway.MeituanCoupon) {
                // Coupon text: coupon number, then market price with the currency symbol, plus the
                // added food and its short-formatted quantity when IsAddFoodCoupon is set.
                remarkBuilder.append(context.getString(R.string.coupon_nos))
                        .append(payContent.CouponNo)
                        .append("\n")
                        .append(context.getString(R.string.market_price))
                        .append(":")
                        .append(context.getString(R.string.currency_symbol))
                        .append(payContent.BuyAmt);
                if (payContent.IsAddFoodCoupon) {
                    remarkBuilder.append("\n")
                            .append(context.getString(R.string.coupon_add_food_no))
                            .append(payContent.CouponFood)
                            .append(" x ")
                            .append(NumberFormatUtil.getShortString(payContent.CouponFoodQty));
                }
                setTextOrHide(holder.remark, remarkBuilder.toString());
                /**
                 * Douyin Coupon Pay
                 */
            } else if (payway == Payway.DouyinCoupon) {
                // Built line for line like the Meituan coupon text.
                remarkBuilder.append(context.getString(R.string.coupon_nos))
                        .append(payContent.CouponNo)
                        .append("\n")
                        .append(context.getString(R.string.market_price))
                        .append(":")
                        .append(context.getString(R.string.currency_symbol))
                        .append(payContent.BuyAmt);
                if (payContent.IsAddFoodCoupon) {
                    remarkBuilder.append("\n")
                            .append(context.getString(R.string.coupon_add_food_no))
                            .append(payContent.CouponFood)
                            .append(" x ")
                            .append(NumberFormatUtil.getShortString(payContent.CouponFoodQty));
                }
                setTextOrHide(holder.remark, remarkBuilder.toString());
                /**
                 * Saas Coupon Pay
                 */
            } else if (payway == Payway.SaasCoupon) {
                remarkBuilder.append(context.getString(R.string.coupon_nos))
                        .append(payContent.CouponNo);
                // The food number line is added only when SaaSCouponFoodNo is non-blank.
                if (!StringUtils.isNullOrTrimEmpty(payContent.SaaSCouponFoodNo)) {
                    remarkBuilder.append("\n")
                            .append(context.getString(R.string.coupon_food_di_kou))
                            .append(payContent.SaaSCouponFoodNo);
                }
                setTextOrHide(holder.remark, remarkBuilder.toString());
                /**
                 * Member Card Pay
                 */
            } else if (payway == Payway.YccyCSWxCard
                    || payway == Payway.YcIcCard
                    || payway == Payway.YccySaaSCard) {
                // All three card payways list member name, card number, remaining amount and
                // remaining score on four lines.
                remarkBuilder.append(context.getString(R.string.card_mb_name)).append(payContent.MbName)
                        .append("\n")
                        .append(context.getString(R.string.card_yccy_s)).append(payContent.MbCardNo)
                        .append("\n")
                        .append(context.getString(R.string.card_left_amt)).append(payContent.MbLeftAmt)
                        .append("\n")
                        .append(context.getString(R.string.print_card_score)).append(payContent.MbLeftScore);
                setTextOrHide(holder.remark, remarkBuilder.toString());
                /**
                 * Other payways: show details only for online pay
                 */
            } else {
                // For every other payway, offline payments show no remark.
                if (payContent.IsOnlinePay) {
                    remarkBuilder.append(context.getString(R.string.setting_pay_type))
                            .append(":")
                            .append(payContent.ThirdPayWay)
                            .append("\n")
                            .append(context.getString(R.string.pay_out_trade_no))
                            .append(":")
                            .append(payContent.OutTradeNo);
                    setTextOrHide(holder.remark, remarkBuilder.toString());
                } else {
                    holder.remark.setVisibility(View.GONE);
                }
            }
        }

        // The bill label gets a colon before the flow number, and the line is hidden when
        // PayFlowNo is blank.
        setFormattedTextOrHide(holder.payFlowNo, String.format("%s:", context.getString(R.string.bill)), payFlow.PayFlowNo);


        // Expanded lives on the wrapper rather than on the holder, so the state stays with the
        // record when the holder is reused.
        if (payWrapper.Expanded) {
            holder.detailContent.setVisibility(View.VISIBLE);
        } else {
            holder.detailContent.setVisibility(View.GONE);
        }

        // A new listener is set on each bind. A click flips Expanded and asks RecyclerView to
        // rebind the position captured during this bind, which runs this method again and applies
        // the new visibility.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWrapper.Expanded = !payWrapper.Expanded;
                PayFlowAdapter.this.notifyItemChanged(absoluteAdapterPosition);
            }
        });
    }

    @NonNull
    @Override
    public PayFlowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cellLayout = inflater.inflate(R.layout.list_order_pay_flow_cell, parent, false);
        return new PayFlowViewHolder(cellLayout);
    }


    /**
     * Looks up the views of one payment row; detailContent is the block shown or hidden by the
     * Expanded flag.
     */
    static class PayFlowViewHolder extends RecyclerView.ViewHolder {

        TextView payName;

        TextView payTime;

        TextView payAmt;

        TextView changeAmt;

        TextView discountAmt;

        TextView payFlowNo;

        TextView remark;

        LinearLayout detailContent;

        public PayFlowViewHolder(View itemView) {
            super(itemView);

            payName = itemView.findViewById(R.id.tvPayName);

            payTime = itemView.findViewById(R.id.tvPayTime);

            payAmt = itemView.findViewById(R.id.tvPayAmt);

            changeAmt = itemView.findViewById(R.id.tvChangeAmt);

            discountAmt = itemView.findViewById(R.id.tvDiscountAmt);

            payFlowNo = itemView.findViewById(R.id.tvPayFlowNo);

            remark = itemView.findViewById(R.id.tvRemark);

            detailContent = itemView.findViewById(R.id.llDetailContent);

        }
    }
}
