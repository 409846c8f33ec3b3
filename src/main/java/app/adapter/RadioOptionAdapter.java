/*
 * Shows a single-choice option list in a RecyclerView, using a row layout chosen by the caller.
 * Each option carries either plain text or styled text, plus its own selected flag. Both update
 * methods rebuild the options with nothing selected, and neither notifies the view. selectItem
 * sets exactly the flag at one index and redraws every row. A tap on a row's check image only
 * reports the position; making it the selection is left to the listener, which typically calls
 * selectItem.
 */
package app.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

public class RadioOptionAdapter extends RecyclerView.Adapter<RadioOptionAdapter.OptionHolder> {
    private Context context;
    private final ItemSelectListener listener;
    /**
     * The inflated layout must contain R.id.tvName and R.id.imgCheck, because the holder looks up
     * both and attaches its click listener to imgCheck.
     */
    private int layoutRes;
    private List<OptionItem> items;

    public RadioOptionAdapter(Context context, ItemSelectListener listener, int layoutRes) {
        this.context = context;
        this.listener = listener;
        this.layoutRes = layoutRes;
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        OptionHolder holder = new OptionHolder(v, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        int index = holder.getAbsoluteAdapterPosition();
        OptionItem item = items.get(index);
        holder.position = index;
        // useSpannable decides whether the styled or the plain field is shown; the other field is
        // ignored.
        if (item.useSpannable) {
            holder.label.setText(item.spannable);
        } else {
            holder.label.setText(item.text);
        }
        if (item.selected) {
            holder.checkImage.setBackground(context.getResources().getDrawable(R.drawable.radio_check));
        } else {
            holder.checkImage.setBackground(context.getResources().getDrawable(R.drawable.radio_uncheck));
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Walks every item, so exactly one flag ends up true. An index outside 0..size-1, such as -1,
     * clears all selections. items must already be set, and the whole list is redrawn.
     */
    public void selectItem(int index) {
        int pos = 0;
        while (pos < items.size()) {
            if (pos == index) {
                items.get(pos).selected = true;
            } else {
                items.get(pos).selected = false;
            }
            pos++;
        }
        notifyDataSetChanged();
    }

    public void updateSpannableStringDataSource(List<SpannableStringBuilder> src) {
        // A non-empty source builds a fresh list with every option unselected. A null or empty
        // source empties the adapter's own list in place, never the caller's list. Neither case
        // notifies the view.
        if (src != null && !src.isEmpty()) {
            List<OptionItem> list = new ArrayList<>(src.size());
            for (SpannableStringBuilder s : src) {
                OptionItem item = new OptionItem();
                item.useSpannable = true;
                item.spannable = s;
                item.selected = false;
                list.add(item);
            }
            this.items = list;
        } else if (this.items != null) {
            this.items.clear();
        }
    }

    public void updateStringDataSource(List<String> src) {
        // Works like the styled variant, but leaves useSpannable false so the plain text field is
        // shown.
        if (src != null && !src.isEmpty()) {
            List<OptionItem> list = new ArrayList<>(src.size());
            for (String s : src) {
                OptionItem item = new OptionItem();
                item.text = s;
                item.selected = false;
                list.add(item);
            }
            this.items = list;
        } else if (this.items != null) {
            this.items.clear();
        }
    }

    /**
     * Holds one option's display content and its selection flag, which selectItem rewrites.
     */
    static class OptionItem {
        public boolean useSpannable;
        public String text;
        public SpannableStringBuilder spannable;
        public boolean selected;
    }

    static class OptionHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView checkImage;
        int position;

        public OptionHolder(View v, final ItemSelectListener listener) {
            super(v);
            label = (TextView) v.findViewById(R.id.tvName);
            checkImage = (ImageView) v.findViewById(R.id.imgCheck);
            // Only the check image reacts to taps; the label does not.
            checkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemSelected(position);
                }
            });
        }
    }

    public static interface ItemSelectListener {
        void onItemSelected(int position);
    }
}
