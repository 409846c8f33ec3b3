/*
 * Shows one GuaDanOrder as a header row followed by one row per ordered food. Row 0 joins the
 * table number and the total price into a single line. Each later row renders a food name and its
 * quantity as styled text built by FoodSpanBuilder. The order is set with updateDataSource, which
 * does not notify the RecyclerView, so the owner refreshes the list after calling it.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.spannable.FoodSpanBuilder;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.model.GuaDanOrder;
import com.telvebex.fwyzl.saas.R;

import util.NumberFormatUtil;
import util.StringUtils;

public class GuaDanDetailAdapter extends RecyclerView.Adapter<GuaDanDetailAdapter.GuaDanDetailViewHolder> {
    private Context context;

    private GuaDanOrder order;

    public GuaDanDetailAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A missing order or a missing food list yields no rows at all, so the header never
        // appears alone. Otherwise the count is one more than the number of foods: 3 foods give 4
        // rows.
        if (order == null) {
            return 0;
        }
        if (order.getOrderList()==null){
            return 0;
        }
        return 1 + order.getOrderList().size();
    }

    public void updateDataSource(GuaDanOrder order) {
        this.order = order;
    }

    @Override
    public void onBindViewHolder(@NonNull GuaDanDetailViewHolder holder, int position) {

        final int pos = holder.getAbsoluteAdapterPosition();

        if (pos == 0) {
            String title = StringUtils.emptyString();
            // Each part is added only when it is non-blank. The four-space gap is inserted only
            // when the table part already exists, so an order without a table number shows just
            // the total, with no leading spaces.
            if (!StringUtils.isNullOrTrimEmpty(this.order.getTableNo())) {
                title = title + context.getString(R.string.bill_desk_no2) + ":" + this.order.getTableNo();
            }
            if (!StringUtils.isNullOrTrimEmpty(this.order.getComputeOrderListTotalPrice())) {
                if (!StringUtils.isNullOrTrimEmpty(title)) {
                    title = title + "    ";
                }
                title = title + context.getString(R.string.total_price) + ":" + NumberFormatUtil.formatNum(this.order.getComputeOrderListTotalPrice(), 2, true);
            }
            holder.titleView.setText(title);
        } else {
            // Row pos maps to food pos - 1 because row 0 is the header, so row 1 shows the first
            // food and row 3 the third.
            FoodInfo item = this.order.getOrderList().get(pos - 1);
            holder.position = pos;
            // Each array has one entry per text piece: the name in txt_black at size 14, then " x
            // " and the quantity, both in red_dark at size 13.
            holder.titleView.setText(FoodSpanBuilder.convertTxtToSpannableStrings(context,
                    new String[]{item.FoodName, " x ", NumberFormatUtil.formatNum(item.SaleQty, 2, true)},
                    new int[]{14, 13, 13},
                    new int[]{R.color.txt_black, R.color.red_dark, R.color.red_dark}
            ));

        }
    }

    @NonNull
    @Override
    public GuaDanDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guadan_detail_cell, parent, false);
        return new GuaDanDetailViewHolder(view);
    }


    static class GuaDanDetailViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout cellLayout;
        TextView titleView;

        int position;

        public GuaDanDetailViewHolder(View itemView) {
            super(itemView);
            this.cellLayout = (RelativeLayout) itemView.findViewById(R.id.guaDanCell);
            this.titleView = (TextView) itemView.findViewById(R.id.tvTitle);
        }
    }
}
