/*
 * Lists AppRefund records with the same refund_cell layout, bindings and button logic as
 * RefundAdapter, but with its own holder and listener types. A single editMode flag switches every
 * row between showing the refund button and showing the cancel button. Taps report the bound row
 * position to RefundListener. Setting data or mode stores values only, and the caller must trigger
 * the refresh.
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

public class RefundListAdapter extends RecyclerView.Adapter<RefundListAdapter.RefundListHolder> {
    private Context context;
    private RefundListener listener;
    private List refunds;
    /**
     * Applies to all rows at once and is read only during binding, so changing it needs a redraw.
     */
    private boolean editMode;

    public RefundListAdapter(Context context, RefundListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RefundListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.refund_cell, parent, false);
        RefundListHolder holder = new RefundListHolder(v, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RefundListHolder holder, int position) {
        int index = holder.getAbsoluteAdapterPosition();
        AppRefund refund = (AppRefund) refunds.get(index);
        // Reapplied on each bind so a reused holder never keeps the previous mode's buttons.
        holder.applyEditMode(editMode);
        holder.position = index;
        holder.title.setText(refund.CreateTimeString);
        // The label resource comes first, followed by the fee description supplied by AppRefund.
        holder.totalFee.setText(String.format(Locale.CHINA, "%s%s", context.getString(R.string.refund_totalFee), refund.getTotalFeeStringDesc()));
        holder.sysTraceNo.setText(String.format(Locale.CHINA, "%s%s", context.getString(R.string.refund_sysTraceNo), refund.SysTraceNo));
    }

    @Override
    public int getItemCount() {
        return refunds == null ? 0 : refunds.size();
    }

    public void updateDataSource(List<AppRefund> objs) {
        // Keeps the given list reference and does not notify observers.
        refunds = objs;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    static class RefundListHolder extends RecyclerView.ViewHolder {
        /**
         * Refreshed on each bind so clicks on recycled cells report the current row.
         */
        int position;
        LinearLayout container;
        TextView title;
        TextView totalFee;
        TextView sysTraceNo;
        Button refundButton;
        Button cancelButton;

        public RefundListHolder(View v, final RefundListener listener) {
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
         * Exactly one button is visible; the other is GONE and takes no layout space.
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
     * Callbacks receive the adapter index stored at bind time, not a record identifier.
     */
    public static interface RefundListener {
        void onRefund(int position);

        void onRefundCancel(int position);
    }
}
