/*
 * Lists plain string labels in a RecyclerView and highlights the single row whose index equals
 * selectedIndex. Tapping a row only reports its position to CateSelectListener. The caller must
 * then update the index with updateSelectedCateIndex and request redraws itself, because neither
 * the data nor the selection setters notify the adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class LocateCateAdapter extends RecyclerView.Adapter<LocateCateAdapter.CateHolder> {

    private Context context;

    private CateSelectListener listener;

    private List data;// element: String

    /**
     * Starts at 0, so the first row is highlighted until a caller sets another index.
     */
    private int selectedIndex;

    public LocateCateAdapter(Context context, CateSelectListener cateClickListener) {
        this.context = context;
        this.listener = cateClickListener;
    }

    @Override
    public CateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.locate_cate_cell, parent, false);
        CateHolder holder = new CateHolder(v, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(CateHolder holder, int position) {
        // The holder's absolute adapter position is used instead of the position argument.
        int index = holder.getAbsoluteAdapterPosition();
        String locate = (String) data.get(index);
        holder.position = index;
        if (index == selectedIndex) {
            holder.cell.setBackgroundColor(context.getResources().getColor(R.color.lighter_blue));
        } else {
            holder.cell.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        holder.title.setText(locate);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Redraws only the row at the current selectedIndex. To move the highlight from 2 to 5, call
     * this before updateSelectedCateIndex(5) so row 2 loses its colour, then call it again so row
     * 5 gains it.
     */
    public void reloadSelectedCateItem() {
        notifyItemChanged(selectedIndex);
    }

    // 数据刷新
    public void updateDatasource(List<String> datasrc) {
        // Stores the reference without notifying; the caller triggers the refresh.
        this.data = datasrc;
    }

    public void updateSelectedCateIndex(int index) {
        selectedIndex = index;
    }

    static class CateHolder extends RecyclerView.ViewHolder {

        /**
         * Set on each bind and read by the click listener, so a recycled holder reports its
         * current row.
         */
        int position;

        RelativeLayout cell;

        TextView title;

        public CateHolder(View v, final CateSelectListener listener) {
            super(v);
            cell = (RelativeLayout) v.findViewById(R.id.locateCateCell);
            title = (TextView) v.findViewById(R.id.tvTitle);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onLocateCateSelected(position);
                }
            });
        }
    }

    public static interface CateSelectListener {
        void onLocateCateSelected(int position);
    }
}
