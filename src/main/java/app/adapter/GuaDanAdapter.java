/*
 * Shows a list of GuaDan entries as tappable rows, each labelled by its creation time, with one
 * selected row highlighted. The owner supplies the list through updateDataSource and the
 * highlighted row through updateSelectedIndex. Neither setter notifies the RecyclerView, so the
 * owner refreshes the list after calling them. Each view holder remembers the row it last bound,
 * and a tap reports that index to the CateSelectListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.model.GuaDan;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class GuaDanAdapter extends RecyclerView.Adapter<GuaDanAdapter.GuaDanViewHolder> {
    private final Context context;
    private List<GuaDan> items;
    /**
     * Defaults to 0, so the first row is highlighted until updateSelectedIndex is called. A value
     * outside 0..size-1 leaves every row white.
     */
    private int selectedIndex;
    private CateSelectListener listener;

    public GuaDanAdapter(Context context, CateSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before any data arrives.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    public void updateDataSource(List<GuaDan> items) {
        this.items = items;
    }

    public void updateSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onBindViewHolder(GuaDanViewHolder holder, int position) {
        // This index is stored in holder.position just below, so the click handler reports the row
        // this holder now shows, not the row it was created for.
        int index = holder.getAbsoluteAdapterPosition();
        GuaDan item = this.items.get(index);
        holder.position = index;
        // Only one row matches: with selectedIndex 2, row 2 gets lighter_blue and rows 0, 1 and 3
        // get white. The white branch is needed because a recycled holder keeps the colour from
        // its previous row.
        if (index == this.selectedIndex) {
            holder.cellLayout.setBackgroundColor(this.context.getResources().getColor(R.color.lighter_blue));
        } else {
            holder.cellLayout.setBackgroundColor(this.context.getResources().getColor(R.color.white));
        }
        holder.titleView.setText(item.createTime);
    }

    @Override
    public GuaDanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.guadan_cell, parent, false);
        return new GuaDanViewHolder(view, this.listener);
    }

    static class GuaDanViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout cellLayout;
        TextView titleView;
        int position;

        public GuaDanViewHolder(View itemView, CateSelectListener listener) {
            super(itemView);
            this.cellLayout = (RelativeLayout) itemView.findViewById(R.id.guaDanCell);
            this.titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            this.cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads position when the tap happens, so it reflects this holder's latest
                    // bind.
                    listener.onCateSelected(GuaDanViewHolder.this.position);
                }
            });
        }
    }

    public interface CateSelectListener {
        void onCateSelected(int i);
    }
}
