package d1;

import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView list whose rows report clicks the way a ListView does, through an
 * AdapterView.OnItemClickListener (no parent view is given). Subclasses call select from a row.
 */
public abstract class SimpleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AdapterView.OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Reports the row of the holder; a holder no longer in the list reports -1.
     */
    public void select(RecyclerView.ViewHolder holder) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(null, holder.itemView, holder.getAbsoluteAdapterPosition(), holder.getItemId());
        }
    }
}
