/*
 * Lists tables as cells showing number and name, with a background chosen from the table's state.
 * Open tables are drawn as plain open, step-paid, or step-paid with an unpaid amount; tables that
 * are not open are drawn as daiqing or empty. Each holder remembers the table it last showed. Its
 * click listener, attached once at inflation, passes that table to TableClickListener.
 * updateDataSource only stores the list and does not notify.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;

import java.util.List;

import model.TableInfo;
import util.StringUtils;

/**简化的餐桌布局适配器
 *
 */
public class TableSimpleAdapter extends BaseAdapter {
    private Context context;
    private TableClickListener listener;
    private List<TableInfo> items;

    public interface TableClickListener {
        void onItemClick(TableInfo tableInfo);
    }

    public TableSimpleAdapter(Context context, TableClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    static class TableCellHolder {
        LinearLayout cellLayout;
        TextView noText;
        TextView nameText;
        /**
         * Reassigned on every getView, so the click listener set at inflation reports the table a
         * recycled cell currently shows.
         */
        TableInfo boundTable;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // items is non-null here, since getCount returns 0 for a null list and no rows are
        // requested.
        TableInfo table = items.get(position);
        TableCellHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.table_info_gridcell_simple, parent, false);
            holder = new TableCellHolder();
            holder.cellLayout = convertView.findViewById(R.id.tableCell);
            holder.noText = convertView.findViewById(R.id.tableNo);
            holder.nameText = convertView.findViewById(R.id.tableName);
            // Registered only when the view is inflated. It reads holder.boundTable at tap time
            // rather than capturing table.
            holder.cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(holder.boundTable);
                }
            });
            convertView.setTag(holder);
        }
        else {
            holder = (TableCellHolder) convertView.getTag();
        }
        //设置餐桌状态
        if (table.isOpen()) {
            //暂结的, 且暂结后点了菜(还需要暂结)
            if (table.isStepPay()) {
                // Only an amount above 0 selects the pay-again background. For example, "12.5"
                // does, while "0" gives the plain step-paid background.
                if (StringUtils.parseToDouble(table.unpaidAmount, 0.0) > 0) {
                    holder.cellLayout.setBackgroundResource(R.drawable.bg_table_zanjie_need_pay_again);
                }
                else {
                    holder.cellLayout.setBackgroundResource(R.drawable.bg_table_zanjie);
                }
            }
            else {
                holder.cellLayout.setBackgroundResource(R.drawable.bg_table_open);
            }
        }
        else if (table.isDaiQing()) {
            // Checked only for tables that are not open, so an open table never gets this
            // background.
            holder.cellLayout.setBackgroundResource(R.drawable.bg_table_daiqing);
        }
        else {
            holder.cellLayout.setBackgroundResource(R.drawable.bg_table_empty);
        }

        // Assigned before returning, so the next tap on this cell reports this table.
        holder.boundTable = table;
        holder.noText.setText(table.tableNo);
        holder.nameText.setText(table.tableName);

        return convertView;
    }

    /**
     * Stores the reference without copying or notifying; the caller must refresh the list.
     */
    public void updateDataSource(List<TableInfo> src) {
        this.items = src;
    }


}
