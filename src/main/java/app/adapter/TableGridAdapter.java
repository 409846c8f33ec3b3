/*
 * Builds the cells of a table grid for a BaseAdapter-backed view, one per TableInfo, and recycles
 * cell views through a tag holder. Each cell's background depends on the table's open, isStepPay
 * and isDaiQing state and on whether it is the selected table. The text shows table name, guest
 * count, amount and how long the table has been open. Clicks report the TableInfo currently bound
 * to the cell, because the handler reads the holder when tapped. Data and selection come in
 * through two setters that store without refreshing, so the caller must notify afterwards.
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
import java.util.Locale;

import model.TableInfo;
import app.spannable.FoodSpanBuilder;
import util.NumberFormatUtil;
import util.StringUtils;

public class TableGridAdapter extends BaseAdapter {

    /**
     * Raw list; getView casts each element to TableInfo, so the list must hold only TableInfo
     * objects.
     */
    private List  dataList;

    /**
     * Matched by tableId, not by reference, so a fresh copy of the same table still shows as
     * selected; null selects nothing.
     */
    private TableInfo selectedTableInfo;

    private Context context;

    private OnTableClickListener itemClickListener;

    public TableGridAdapter(Context context, OnTableClickListener itemClick){
        this.context = context;
        this.itemClickListener = itemClick;
    }

    @Override
    public int getCount() {
        // Zero cells while no list has been set.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView;
        final TableCellHolder holder;
        final TableInfo tableInfo = (TableInfo)dataList.get(position);
        // A new cell is inflated and wired only when no recycled view is offered; otherwise its
        // holder is fetched from the tag set below.
        if (convertView == null) {
            cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_info_gridcell, parent, false);
            holder = new TableCellHolder();
            holder.cellLayout = (LinearLayout)cellView.findViewById(R.id.tableCell);
            holder.nameView = (TextView) cellView.findViewById(R.id.tableName);
            holder.countView = (TextView) cellView.findViewById(R.id.cusCount);
            holder.amountView = (TextView) cellView.findViewById(R.id.amount);
            holder.timeView = (TextView) cellView.findViewById(R.id.openDeskTime);

            holder.cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads holder.tableInfo at click time, and the holder is reassigned on every
                    // getView, so a recycled cell reports its current table.
                    itemClickListener.onItemClick(holder.tableInfo);
                }
            });

            cellView.setTag(holder);
        } else {
            cellView = convertView;
            holder = (TableCellHolder) cellView.getTag();
        }

        // Calls equals on the selected table's tableId, so that id must be non-null whenever a
        // selection is set.
        boolean selected = selectedTableInfo != null && selectedTableInfo.tableId.equals(tableInfo.tableId);

        if(tableInfo.isOpen()){//已开台
            if(tableInfo.isStepPay()){//已赞结状态
                // An amount that fails to parse counts as 0.0; for example "12.5" picks the
                // need-pay-again drawable, while "0" or "" picks the plain zanjie one.
                if(StringUtils.parseToDouble(tableInfo.amount, 0.0) > 0){
                    holder.cellLayout.setBackgroundResource(selected ? R.drawable.bg_table_zanjie_need_pay_again_sel : R.drawable.bg_table_zanjie_need_pay_again);//列表背景
                }else{
                    holder.cellLayout.setBackgroundResource(selected ? R.drawable.bg_table_zanjie_sel : R.drawable.bg_table_zanjie);//列表背景
                }
            }else{
                holder.cellLayout.setBackgroundResource(selected ? R.drawable.bg_table_open_sel : R.drawable.bg_table_open);//列表背景
            }
        }else{//待清 or 空台状态
            if(tableInfo.isDaiQing()){
                holder.cellLayout.setBackgroundResource(selected ? R.drawable.bg_table_daiqing_sel : R.drawable.bg_table_daiqing);//列表背景
            }else{
                holder.cellLayout.setBackgroundResource(selected ? R.drawable.bg_table_empty_sel : R.drawable.bg_table_empty);//列表背景
            }
        }


        // Only open tables show elapsed time, built from localized day, hour, minute and second
        // units, with R.string.ganggang passed to notNullString as the fallback; closed tables get
        // an empty string so a recycled cell loses its old time.
        if (tableInfo.isOpen()) {
            String openTimeString = tableInfo.getOpenDeskTimeDesc(
                    this.context.getString(R.string.day),
                    this.context.getString(R.string.hour),
                    this.context.getString(R.string.minute),
                    this.context.getString(R.string.second));
            holder.timeView.setText(StringUtils.notNullString(openTimeString, this.context.getString(R.string.ganggang)));
        } else {
            holder.timeView.setText(StringUtils.emptyString());
        }


        // Stored before the text is set so the click handler sees this table.
        holder.tableInfo = tableInfo;
        holder.nameView.setText(tableInfo.tableName);
        // isStepPay tables show a two-part span, the zanjie3 label at size 14 in red_dark and then
        // "/" plus count and unit at 14 in black; others show the plain count and unit, so
        // cusCount "4" becomes "4" followed by unit_man.
        if(tableInfo.isStepPay()){// 赞结
            FoodSpanBuilder.setText(
                    this.context,
                    holder.countView,
                    new String[]{this.context.getString(R.string.zanjie3),//赞结
                            String.format(Locale.CHINA, "/%s%s",tableInfo.cusCount, this.context.getString(R.string.unit_man))
                    },
                    new int[]{14, 14},
                    new int[]{R.color.red_dark, R.color.black});
        }else{
            holder.countView.setText(
                    String.format(Locale.CHINA, "%s%s",tableInfo.cusCount, this.context.getString(R.string.unit_man)));
        }
        if(tableInfo.isDaiQing()){
            // The count text was still set above; here it is only hidden.
            holder.countView.setVisibility(View.INVISIBLE);//占位，但是不可见
            holder.amountView.setText(this.context.getString(R.string.daiqing));
        }else{
            // Made visible again explicitly because a recycled cell may have been hidden for an
            // isDaiQing table.
            holder.countView.setVisibility(View.VISIBLE);
            if(tableInfo.isStepPay()){//赞结

                //实际的逻辑是根据此处实际的赞结价格来判断是否还是需要显示“待结”
                if(StringUtils.parseToDouble(tableInfo.amount, 0.0) > 0){//如果赞结的金额大于0，则显示为待结
                    // Shows the amount in short form through getShortString after the daijie
                    // label, at sizes 12 and 13.
                    FoodSpanBuilder.setText(
                            this.context,
                            holder.amountView,
                            new String[]{this.context.getString(R.string.daijie),
                                    String.format(Locale.CHINA, "%s%s",NumberFormatUtil.getShortString(tableInfo.amount),  this.context.getString(R.string.unit_coin))},
                            new int[]{12,13},
                            new int[]{R.color.txt_dark_gray2, R.color.black});
                }else{
                    // With no positive amount, paidAmount is shown instead.
                    FoodSpanBuilder.setText(
                            this.context,
                            holder.amountView,
                            new String[]{this.context.getString(R.string.yijie),//已结
                                    String.format(Locale.CHINA, "%s%s",NumberFormatUtil.getShortString(tableInfo.paidAmount), this.context.getString(R.string.unit_coin))},
                            new int[]{12,13},
                            new int[]{R.color.txt_dark_gray2, R.color.black});
                }
            }else{
                // The amount is formatted as given, without parsing or shortening.
                holder.amountView.setText(
                        String.format(Locale.CHINA, "%s%s",tableInfo.amount, this.context.getString(R.string.unit_coin)));
            }
        }

        return cellView;
    }

    public void updateDataSource(List<TableInfo> tableInfoArrayList) {
        this.dataList = tableInfoArrayList;
    }

    public void updateSelectedTableInfo(TableInfo tableInfo){
        selectedTableInfo = tableInfo;
    }

    public interface OnTableClickListener {
        /**
         * 触发item点击事件
         *
         * @param tableInfo
         */
        void onItemClick(TableInfo tableInfo);
    }

    static class TableCellHolder {
        LinearLayout cellLayout;

        TextView nameView;

        TextView countView;

        TextView amountView;

        TextView timeView;

        TableInfo tableInfo;
    }

}
