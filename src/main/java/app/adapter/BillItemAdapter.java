/*
 * Feeds a ListView with bill lines, one inflated row per BillItem, showing its number, name with
 * size, quantity with unit, unit price and subtotal. The list is supplied later through
 * updateDataSource. Rows are recycled by caching their child views in a BillRowHolder stored as
 * the row's tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.spannable.FoodSpanBuilder;

import com.telvebex.fwyzl.saas.R;

import model.BillItem;

import java.util.List;

public class BillItemAdapter extends BaseAdapter {

    private Context context;
    private List<BillItem> items;

    public BillItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Before updateDataSource is called the list is null, so the ListView sees an empty
        // adapter.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are simply positions, so an id does not stay with an item when the list changes.
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        BillItem item = items.get(index);
        BillRowHolder rowHolder = null;
        // A fresh row is inflated and its views are looked up once. A recycled row reuses the
        // holder saved in its tag, so every field must be rewritten below.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.bill_info_list_cell, parent, false);
            rowHolder = new BillRowHolder();
            rowHolder.cellLayout = (LinearLayout) view.findViewById(R.id.billListCell);
            rowHolder.sNoText = (TextView) view.findViewById(R.id.itemSNo);
            rowHolder.nameText = (TextView) view.findViewById(R.id.itemName);
            rowHolder.qtyText = (TextView) view.findViewById(R.id.itemQty);
            rowHolder.priceText = (TextView) view.findViewById(R.id.itemPrice);
            rowHolder.subtotalText = (TextView) view.findViewById(R.id.itemSubtotal);
            view.setTag(rowHolder);
        } else {
            rowHolder = (BillRowHolder) view.getTag();
        }

        rowHolder.sNoText.setText(item.getBillNoForUI());
        rowHolder.nameText.setText(FoodSpanBuilder.billFoodNameWithSizeSpan(context, item));
        rowHolder.qtyText.setText(FoodSpanBuilder.billFoodSaleQtyWithUnitSpan(context, item));
        rowHolder.priceText.setText(item.getShortSalePriceForDisplay());
        rowHolder.subtotalText.setText(item.getShortSubTotalPriceForDisplay());
        return view;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the ListView to
     * redraw.
     */
    public void updateDataSource(List<BillItem> dataSource) {
        this.items = dataSource;
    }

    static class BillRowHolder {
        LinearLayout cellLayout;
        TextView sNoText;
        TextView nameText;
        TextView qtyText;
        TextView priceText;
        TextView subtotalText;
    }
}
