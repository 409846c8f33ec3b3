/*
 * Backs a ListView of order packs that failed to send, each row showing a flow number and a
 * creation time with send and delete buttons. It uses the holder-in-tag pattern: a row view is
 * inflated once, its SendFailedViewHolder wires the button clicks, and the holder is stored as the
 * view's tag. Later getView calls reuse that holder. Clicks report the row index last written into
 * the holder to the ItemActionListener. Data comes through updateDataSource, which does not notify
 * the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.telvebex.fwyzl.model.SendOrderPackFlow;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class SendFailedOrderAdapter extends BaseAdapter {
    private Context context;
    /**
     * Raw list of SendOrderPackFlow entries. It stays null until updateDataSource is called, and
     * getCount treats that as zero rows.
     */
    private List items;
    private ItemActionListener listener;

    public SendFailedOrderAdapter(Context context, ItemActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        SendOrderPackFlow item = (SendOrderPackFlow) this.items.get(i);
        SendFailedViewHolder holder;
        // Only a newly inflated view gets a new holder; a recycled convertView already carries one
        // in its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.send_failed_order_pack_list_cell, parent, false);
            holder = new SendFailedViewHolder(convertView, this.listener);
            holder.flowNoView = (TextView) convertView.findViewById(R.id.no);
            holder.contentView = (TextView) convertView.findViewById(com.sunmi.paylib.R.id.content);
            holder.sendButton = (Button) convertView.findViewById(R.id.btnSend);
            holder.deleteButton = (Button) convertView.findViewById(R.id.btnDel);
            convertView.setTag(holder);
        } else {
            holder = (SendFailedViewHolder) convertView.getTag();
        }
        // Updated on every call because a recycled holder can move to another row. A view first
        // shown at row 0 and reused for row 5 then reports 5 when tapped.
        holder.position = i;
        holder.flowNoView.setText(item.flowNo);
        // contentView shows the pack's creation time.
        holder.contentView.setText(item.create_time);
        return convertView;
    }

    public void updateDataSource(List<SendOrderPackFlow> items) {
        this.items = items;
    }

    static class SendFailedViewHolder {
        TextView flowNoView;
        TextView contentView;
        Button sendButton;
        Button deleteButton;
        int position;

        /**
         * Click listeners are attached once per inflated view. They read position at tap time
         * instead of capturing it, so they follow the holder's current row.
         */
        public SendFailedViewHolder(View itemView, SendFailedOrderAdapter.ItemActionListener listener) {
            this.flowNoView = (TextView) itemView.findViewById(R.id.no);
            this.contentView = (TextView) itemView.findViewById(com.sunmi.paylib.R.id.content);
            this.sendButton = (Button) itemView.findViewById(R.id.btnSend);
            this.deleteButton = (Button) itemView.findViewById(R.id.btnDel);
            this.sendButton.setOnClickListener(v -> onSendClicked(listener, v));
            this.deleteButton.setOnClickListener(v -> onDeleteClicked(listener, v));
        }

        private void onSendClicked(SendFailedOrderAdapter.ItemActionListener listener, View view) {
            // The listener is called without a null check, so the adapter needs a non-null
            // listener before any button is tapped.
            listener.onItemSend(this.position);
        }

        private void onDeleteClicked(SendFailedOrderAdapter.ItemActionListener listener, View view) {
            listener.onItemDel(this.position);
        }
    }

    public interface ItemActionListener {
        void onItemSend(int i);

        void onItemDel(int i);
    }
}
