/*
 * Multi-choice list adapter that draws each NameBoolValuePair as its name plus a checked or
 * unchecked box taken from its Val field. The checked state lives in the pairs themselves, and the
 * adapter keeps no selection of its own. To toggle an item, change its Val in the list passed to
 * updateDataSource and have the list redraw. The adapter never notifies on its own.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvebex.core.domain.NameBoolValuePair;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class MultiChooseListAdapter extends BaseAdapter {
    private Context context;
    private List<NameBoolValuePair> items;

    public MultiChooseListAdapter(Context context) {
        this.context = context;
    }

    static class MultiChooseCellHolder {
        RelativeLayout cellLayout;
        TextView nameText; //名称
        ImageView iconView; //是否选中
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MultiChooseCellHolder holder;
        // The holder is stored in the view's tag, so recycled rows skip the view lookups.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_multi_choose_cell, viewGroup, false);
            holder = new MultiChooseCellHolder();
            holder.cellLayout = view.findViewById(R.id.itemCell);
            holder.nameText = view.findViewById(R.id.itemName);
            holder.iconView = view.findViewById(R.id.itemIcon);
            view.setTag(holder);
        }
        else {
            holder = (MultiChooseCellHolder) view.getTag();
        }

        NameBoolValuePair pair = this.items.get(i);
        holder.nameText.setText(pair.Name);

        // true selects cb_checked and false selects cb_uncheck.
        if (pair.Val) {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.cb_checked));
        }
        else {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.cb_uncheck));
        }

        return view;
    }

    /**
     * Stores the reference without copying, so later edits to the pairs appear at the next redraw.
     */
    public void updateDataSource(List<NameBoolValuePair> src) {
        this.items = src;
    }
}
