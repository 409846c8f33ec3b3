/*
 * Shows selectable payment methods, each row an icon and a name taken from a PaywayItem. The
 * holder keeps the item it was last bound to, and a tap on the row container hands that item to
 * the PaywaySelectListener. The list is passed to the constructor and can be swapped with
 * updateDataSource, which does not notify the RecyclerView.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.model.PaywayItem;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class PaywayAdapter extends RecyclerView.Adapter<PaywayAdapter.PaywayViewHolder> {
    private Context context;
    /**
     * Raw list holding PaywayItem entries, cast on bind; null means zero rows.
     */
    private List items;
    private PaywaySelectListener listener;

    public PaywayAdapter(Context context, List<PaywayItem> items, PaywaySelectListener listener) {
        this.context=context;
        this.items=items;
        this.listener=listener;
    }

    @Override
    public int getItemCount() {
        return this.items==null?0:this.items.size();
    }

    public void updateDataSource(List<PaywayItem> items){
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull PaywayViewHolder holder, int position) {
        final int pos = holder.getAbsoluteAdapterPosition();
        PaywayItem item = (PaywayItem) this.items.get(pos);
        holder.nameView.setText(item.getNameWithPayWay());
        holder.iconView.setImageResource(item.getIconResourceId());
        // Storing the item rather than the position means the click reports the payway object that
        // was drawn in this row.
        holder.item = item;
    }

    @NonNull
    @Override
    public PaywayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.payway_list_item,parent,false);
        return new PaywayViewHolder(view,listener);
    }



    public interface PaywaySelectListener{
        void onPaywaySelected(PaywayItem item);
    }

    public static class PaywayViewHolder extends RecyclerView.ViewHolder{
        ImageView iconView;
        TextView nameView;
        LinearLayout container;
        PaywayItem item;

        public PaywayViewHolder(View itemView, PaywaySelectListener listener) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.itemIcon);
            this.nameView = (TextView) itemView.findViewById(R.id.method_name);
            this.container = (LinearLayout) itemView.findViewById(R.id.itemContainer);
            // Wired once per holder. Because the handler reads the holder's item at tap time, it
            // follows every rebind.
            this.container.setOnClickListener(view->{
                onItemClicked(listener,view);
            });
        }


        private void onItemClicked(PaywaySelectListener listener, View view) {
            // A null listener turns taps into no-ops.
            if (listener!=null){
                listener.onPaywaySelected(item);
            }
        }
    }
}
