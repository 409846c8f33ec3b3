/*
 * RecyclerView adapter for a column of taste categories. Each cell shows the category name and a
 * selected-taste counter, and the cell whose index equals selectedIndex is highlighted. Selection
 * is driven from outside: a tap reports the cell's position through TasteCateListener, and the
 * caller records a new index with updateSelectedCateIndex. reloadSelectedCateItem then rebinds
 * only the cell at the stored index.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.TasteCateAndInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class TasteCateAdapter extends RecyclerView.Adapter<TasteCateAdapter.TasteCateViewHolder> {
	
	private Context context;
	private List items;
	private TasteCateListener listener;
	/**
	 * Starts at 0, so the first category is highlighted until updateSelectedCateIndex is called.
	 */
	private int selectedIndex;

	public interface TasteCateListener {
		public abstract void onTasteCateSelected(int index);
	}
	
	public TasteCateAdapter(Context context, final TasteCateListener listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	static class TasteCateViewHolder extends RecyclerView.ViewHolder {
		
	    int position;
	    RelativeLayout cellLayout;
	    TextView titleView;
	    TextView counterView;
	    
		public TasteCateViewHolder(View itemView, final TasteCateListener listener) {
			super(itemView);
			cellLayout = (RelativeLayout) itemView.findViewById(R.id.tasteCateCell);
			titleView = (TextView) itemView.findViewById(R.id.tvTitle);
			counterView = (TextView) itemView.findViewById(R.id.tvSelectCounter);
			cellLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports the position saved at the last bind rather than querying the adapter
					// at click time.
					listener.onTasteCateSelected(position);
				}
			});
		}
	}
	
	@Override
	public int getItemCount() {
		if (items == null)
			return 0;
		return items.size();
	}
	
	@Override
    public TasteCateViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.taste_cate_cell, parent, false);
        TasteCateViewHolder vh = new TasteCateViewHolder(v, listener);
        return vh;
    }
	
	@Override
	public void onBindViewHolder(TasteCateViewHolder holder, int position) {
		// The position argument is replaced by the holder's absolute adapter position before items
		// is read.
		position = holder.getAbsoluteAdapterPosition();
		TasteCateAndInfo current = (TasteCateAndInfo) items.get(position);
		holder.position = position;
		if (position == selectedIndex) {
			holder.cellLayout.setBackgroundColor(context.getResources().getColor(R.color.lighter_blue));
		} else {
			holder.cellLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		holder.titleView.setText(current.TasteCatName);
		String counter = current.getSelectedTastesCounter();
		// A counter of "0" only hides the view and leaves its old text in place. Any other value
		// is written into the view and shown.
		if ("0".equals(counter))
			holder.counterView.setVisibility(View.INVISIBLE);
		else {
			holder.counterView.setText(counter);
			holder.counterView.setVisibility(View.VISIBLE);
		}
	}
	
	public void updateDatasource(List<TasteCateAndInfo> items) {
		this.items = items;
	}
	
	public void updateSelectedCateIndex(int index) {
		selectedIndex = index;
	}
	
	public void reloadSelectedCateItem() {
		// Only the cell at the current index is rebound. A previously highlighted cell keeps its
		// highlight until it is rebound some other way.
		notifyItemChanged(selectedIndex);
	}
	
}
