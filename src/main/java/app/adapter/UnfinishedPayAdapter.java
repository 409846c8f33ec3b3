/*
 * Shows a list of order payment flows in a RecyclerView, one row per flow, with name and status,
 * amount with a currency symbol, payment time, and a check button. Rows are built in
 * onCreateViewHolder and filled in onBindViewHolder. A tap on the button passes the row position
 * to the listener given to the constructor. refreshData swaps in a new list and redraws every row,
 * and a null list shows no rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.saas.R;

import java.util.List;
import java.util.Locale;

public class UnfinishedPayAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Stored untyped, so each element is cast to OrderPayFlow when bound.
     */
    private List payFlows;
    /**
     * May be null, in which case button taps are ignored.
     */
    private OnCheckClickListener listener;

    public UnfinishedPayAdapter(Context context, List<OrderPayFlow>payFlows, OnCheckClickListener listener) {
        this.context = context;
        this.payFlows = payFlows;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (this.payFlows == null) {
            return 0;
        }
        return this.payFlows.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The click handler below captures this value as it stands at bind time.
        int pos = holder.getAbsoluteAdapterPosition();
        if (holder instanceof PayFlowViewHolder) {
            OrderPayFlow payFlow = (OrderPayFlow) this.payFlows.get(pos);
            // Runs on every bind, before any field of the flow is read.
            payFlow.parsePayContent();
            PayFlowViewHolder payFlowHolder = (PayFlowViewHolder) holder;
            // A flow named Card with status Paid shows as "Card(Paid)".
            payFlowHolder.nameView.setText(String.format(Locale.getDefault(), "%s(%s)", payFlow.PayName, payFlow.getStatusDesc(context)));
            // The currency symbol resource, a space, then the amount.
            payFlowHolder.amountView.setText(String.format(Locale.getDefault(), "%s %s", context.getString(R.string.currency_symbol), payFlow.PayAmt));
            payFlowHolder.timeView.setText(payFlow.PayTime);
            // Setting a new listener on each bind means a recycled view reports the position of
            // the row it now shows.
            payFlowHolder.checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCheckClick(pos);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // layout params.
        View view = LayoutInflater.from(this.context).inflate(R.layout.unfinished_payflow_list_item, parent, false);
        return new PayFlowViewHolder(view);
    }

    public void refreshData(List<OrderPayFlow> payFlows){
        this.payFlows = payFlows;
        // The list is not copied, and every visible row is rebound.
        notifyDataSetChanged();
    }

    public interface OnCheckClickListener {
        void onCheckClick(int position);
    }

    /**
     * Looks up the four row views once when the row is created, so binding does not search the
     * view tree again.
     */
    public static class PayFlowViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        TextView amountView;
        TextView timeView;
        Button checkButton;
        public PayFlowViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvName);
            amountView = itemView.findViewById(R.id.tvAmount);
            timeView = itemView.findViewById(R.id.tvTime);
            checkButton = itemView.findViewById(R.id.btnCheck);
        }
    }
}
