package w1;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's RecyclerView list adapters.
 */
public abstract class BaseListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
