/*
 * Lists the payment flows of an order. Each row shows pay name, amount and time, plus cancel and
 * delete buttons whose clicks go to a PayflowActionListener as a row index. When the list is null
 * or empty, the adapter shows a single placeholder row from a separate layout instead. That is why
 * it works on the raw RecyclerView.ViewHolder type and switches on view type. Data arrives through
 * the constructor or refreshData, and only refreshData notifies the RecyclerView. The delete
 * button is visible only when DebugConfig.PayflowDeleteEnable is set, and cancel is enabled only
 * for flows whose parsed pay content supports refund.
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

import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.OrderPayFlowContent;
import com.telvebex.fwyzl.saas.R;

import java.util.List;
import java.util.Locale;

public class PayflowAdapter extends RecyclerView.Adapter {
    /**
     * Raw list holding OrderPayFlow entries, which are cast on bind.
     */
    private List items;
    private Context context;
    private PayflowActionListener listener;

    public PayflowAdapter(Context context, List<OrderPayFlow> items, PayflowActionListener listener) {
        this.context=context;
        this.items=items;
        this.listener=listener;
    }

    @Override
    public int getItemCount() {
        int length = 0;
        // An empty or null list still reports one row so the placeholder shows: 0 flows give 1
        // row, while 4 flows give 4 rows.
        if (this.items!=null && !this.items.isEmpty()){
            length = this.items.size();
        }else {
            length = 1;
        }
        return length;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same emptiness test as getItemCount, so the lone placeholder row is type 1 and
        // every real row is type 0. onCreateViewHolder relies on this pairing.
        if (this.items!=null && !this.items.isEmpty()){
            return 0;
        }else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final int pos = holder.getAbsoluteAdapterPosition();
        // The placeholder holder has nothing to bind, so only real payment rows are filled in.
        if (holder instanceof PayflowViewHolder){
            OrderPayFlow item = (OrderPayFlow) this.items.get(pos);
            OrderPayFlowContent payFlowContent = item.parsePayContent();
            PayflowViewHolder viewHolder = (PayflowViewHolder) holder;
            viewHolder.nameView.setText(item.PayName);
            // The currency symbol from resources, a space, then PayAmt, formatted with the
            // device's default locale.
            viewHolder.amountView.setText(String.format(Locale.getDefault(),"%s %s",this.context.getString(R.string.currency_symbol),item.PayAmt));
            viewHolder.timeView.setText(item.PayTime);
            // Visibility is set in both branches because a recycled holder keeps whatever its
            // previous row left.
            if (DebugConfig.PayflowDeleteEnable){
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            }else {
                viewHolder.deleteButton.setVisibility(View.GONE);
            }

            // Both listeners are replaced on every bind and capture pos, so a recycled holder
            // reports its current row. The listener is looked up at click time, and a null
            // listener makes the tap do nothing.
            viewHolder.cancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (getListener()!=null){
                        getListener().onCancelClick(pos);
                    }
                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener()!=null){
                        getListener().onDeleteClick(pos);
                    }
                }
            });


            // Set both ways for the same recycling reason. Whether cancel is enabled depends on
            // the content parsed from this flow.
            if (payFlowContent.supportRefund()){
                viewHolder.cancelButton.setEnabled(true);
            }else {
                viewHolder.cancelButton.setEnabled(false);
            }


        }
    }

    private PayflowActionListener getListener() {
        return  this.listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is the empty-list placeholder; any other type gets a payment row.
        if (viewType==1){
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = inflater.inflate(R.layout.payflow_list_empty,parent,false);
            return new EmptyViewHolder(view);
        }else{
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = inflater.inflate(R.layout.payflow_list_item,parent,false);
            return new PayflowViewHolder(view);
        }
    }

    public void refreshData(List<OrderPayFlow> items){
        // Replacing the list and notifying together makes the switch between the placeholder and
        // real rows take effect at once.
        this.items = items;
        this.notifyDataSetChanged();
    }


    public static class PayflowViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        TextView amountView;
        TextView timeView;

        Button cancelButton;

        Button deleteButton;

        public PayflowViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.tvName);
            this.amountView = (TextView) itemView.findViewById(R.id.tvAmount);
            this.timeView = (TextView) itemView.findViewById(R.id.tvTime);
            this.cancelButton = (Button) itemView.findViewById(R.id.btnCancel);
            this.deleteButton = (Button) itemView.findViewById(R.id.btnDelete);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder{
        public EmptyViewHolder(View itemView){
            super(itemView);
        }
    }


    public interface PayflowActionListener{
        void onCancelClick(int position);

        void onDeleteClick(int position);
    }
}
