/*
 * Shows AppRefund records in a RecyclerView, each with creation time, total fee and trace number.
 * One adapter-wide editMode flag decides which button every row shows: refund in normal mode,
 * cancel in edit mode. Button taps report the row position to RefundListener. Data and mode
 * changes are only stored, so the caller must request redraws.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.AppRefund;
import com.telvebex.fwyzl.saas.R;

import java.util.List;
import java.util.Locale;

public class RefundAdapter extends RecyclerView.Adapter<RefundAdapter.RefundHolder> {
    private Context context;
    private RefundListener listener;
    private List refunds;
    /**
     * Shared by all rows; a change takes effect only on rows bound after it.
     */
    private boolean editMode;

    public RefundAdapter(Context context, RefundListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RefundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.refund_cell, parent, false);
        RefundHolder holder = new RefundHolder(v, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RefundHolder holder, int position) {
        int index = holder.getAbsoluteAdapterPosition();
        AppRefund refund = (AppRefund) refunds.get(index);
        // Applied on every bind because a recycled holder may still show the other mode's button.
        holder.applyEditMode(editMode);
        holder.position = index;
        holder.title.setText(refund.CreateTimeString);
        // Each value is prefixed by its label string resource, and the fee text comes from the
        // record's own description method.
        holder.totalFee.setText(String.format(Locale.CHINA, "%s%s", context.getString(R.string.refund_totalFee), refund.getTotalFeeStringDesc()));
        holder.sysTraceNo.setText(String.format(Locale.CHINA, "%s%s", context.getString(R.string.refund_sysTraceNo), refund.SysTraceNo));
    }

    @Override
    public int getItemCount() {
        return refunds == null ? 0 : refunds.size();
    }

    public void updateDataSource(List<AppRefund> objs) {
        // Stores the reference without notifying the adapter.
        refunds = objs;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    static class RefundHolder extends RecyclerView.ViewHolder {
        /**
         * Set on bind and read by both button listeners at click time.
         */
        int position;
        LinearLayout container;
        TextView title;
        TextView totalFee;
        TextView sysTraceNo;
        Button refundButton;
        Button cancelButton;

        public RefundHolder(View v, final RefundListener listener) {
            super(v);
            this.container = (LinearLayout) v.findViewById(R.id.refundCell);
            this.title = (TextView) v.findViewById(R.id.tvTitle);
            this.totalFee = (TextView) v.findViewById(R.id.tvTotalFee);
            this.sysTraceNo = (TextView) v.findViewById(R.id.tvSysTraceNo);
            this.refundButton = (Button) v.findViewById(R.id.btnRefund);
            this.cancelButton = (Button) v.findViewById(R.id.btnRefundCancel);
            this.refundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRefund(position);
                }
            });
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRefundCancel(position);
                }
            });
        }

        /**
         * GONE removes the hidden button's space, so exactly one of the two buttons is visible and
         * laid out.
         */
        void applyEditMode(boolean editMode) {
            if (editMode) {
                refundButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                refundButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * onRefund fires from the refund button in normal mode, and onRefundCancel from the cancel
     * button in edit mode.
     */
    public static interface RefundListener {
        void onRefund(int position);

        void onRefundCancel(int position);
    }
}
