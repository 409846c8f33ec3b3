/*
 * Shows a list of cashiers as single-choice rows, each labelled with name and id and marked
 * checked when its id equals the stored selected id. onCreateViewHolder builds the rows and the
 * typed onBindViewHolder fills them. A tap on a row passes its holder back to the adapter's select
 * method. The list and the selected id are shared by every row and are always replaced together,
 * through the constructor or setListData.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.PosCashier;
import com.telvebex.fwyzl.saas.R;

import java.util.List;
import java.util.Locale;

import d1.SimpleListAdapter;

public class CashierAdapter extends SimpleListAdapter {
    private List cashiers;
    private String selectedId;

    public CashierAdapter(List<PosCashier> cashiers, String selectedId) {
        super();
        this.cashiers = cashiers;
        this.selectedId = selectedId;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound before data arrives.
        return cashiers == null ? 0 : cashiers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Narrows the generic holder to CashierHolder; onCreateViewHolder only ever creates that
        // type, so the cast holds.
        onBindViewHolder((CashierHolder) holder, position);
    }

    /**
     * Swaps the list and the selection without notifying RecyclerView, so visible rows keep their
     * old check marks until a refresh is requested.
     */
    public void setListData(List<PosCashier> cashiers, String selectedId) {
        this.cashiers = cashiers;
        this.selectedId = selectedId;
    }

    public void onBindViewHolder(CashierHolder holder, int position) {
        PosCashier cashier = (PosCashier) cashiers.get(position);
        // With name "A" and id "7" the label reads "A(7)".
        holder.nameText.setText(String.format(Locale.CHINA, "%s(%s)", cashier.CashierName, cashier.CashierId));
        if (((PosCashier) cashiers.get(position)).CashierId.equals(selectedId)) {
            holder.checkIcon.setBackground(holder.context.getResources().getDrawable(R.drawable.radio_check));
        } else {
            holder.checkIcon.setBackground(holder.context.getResources().getDrawable(R.drawable.radio_uncheck));
        }
    }

    @Override
    public CashierHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_choose_cell, parent, false);
        return new CashierHolder(view, this);
    }

    static class CashierHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView checkIcon;
        public Context context;

        public CashierHolder(View itemView, CashierAdapter adapter) {
            super(itemView);
            bindViews(itemView);
            context = itemView.getContext();
            // Captured so the click listener can hand this exact holder to the adapter.
            CashierAdapter.CashierHolder holder = this;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    adapter.select(holder);
                }
            });
        }

        private void bindViews(View view) {
            nameText = view.findViewById(R.id.itemName);
            checkIcon = view.findViewById(R.id.itemIcon);
        }
    }
}
