/*
 * Single-choice list adapter. updateDataSource stores a list of name/value pairs and the selected
 * value. getView draws each pair's name with a checked radio drawable when its value equals the
 * stored selected value, and an unchecked one otherwise. The adapter never calls
 * notifyDataSetChanged, so the caller has to refresh the list after updating the data.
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

import com.telvebex.core.domain.BasicNameValuePair;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class ChooseListAdapter extends BaseAdapter {
    private Context context;
    private List<BasicNameValuePair> items;
    private String selectedValue;

    public ChooseListAdapter(Context context) {
        this.context = context;
    }

    static class ChooseCellHolder {
        RelativeLayout cellLayout;
        TextView nameText;
        ImageView iconView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so nothing is drawn before updateDataSource is first
        // called.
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
        ChooseCellHolder holder;
        // The holder is kept in the view's tag, so findViewById runs only when a row is first
        // inflated; recycled rows reuse the stored views.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_choose_cell, viewGroup, false);
            holder = new ChooseCellHolder();
            holder.cellLayout = view.findViewById(R.id.itemCell);
            holder.nameText = view.findViewById(R.id.itemName);
            holder.iconView = view.findViewById(R.id.itemIcon);
            view.setTag(holder);
        }
        else {
            holder = (ChooseCellHolder) view.getTag();
        }

        BasicNameValuePair pair = this.items.get(i);
        holder.nameText.setText(pair.getName());
        // equals is called on the pair's value, so a null selectedValue leaves every row
        // unchecked.
        if (pair.getValue().equals(selectedValue)) {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.radio_check));
        }
        else {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.radio_uncheck));
        }

        return view;
    }

    /**
     * Stores both references without copying. For example, passing "B" checks the row whose pair
     * value is "B" once the list redraws.
     */
    public void updateDataSource(List<BasicNameValuePair> src, String selectedValue) {
        this.items = src;
        this.selectedValue = selectedValue;
    }
}
