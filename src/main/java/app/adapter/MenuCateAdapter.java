/*
 * Lists menu categories in a RecyclerView, showing each name and the quantity already ordered from
 * it. The selected row is painted white and all others transparent. Order totals are read live
 * from the application's order manager at bind time, so rows show current quantities only after
 * they are rebound. A tap reports the row position to SelectListener, while moving the selection
 * is left to the caller.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

/**
 * 分类适配器
 */
public class MenuCateAdapter extends RecyclerView.Adapter<MenuCateAdapter.MenuCateHolder> {

    public static interface SelectListener {
        void onItemSelected(int position);
    }

    private SelectListener listener;
    private final Context context;
    private final FWYZLApplication app;
    private List cates;//element: CateWithFood
    /**
     * Defaults to 0, so the first category appears selected until set otherwise.
     */
    private int selectedIndex;

    public MenuCateAdapter(Context context, FWYZLApplication app, SelectListener listener) {
        this.context = context;
        this.app = app;
        this.listener = listener;
    }

    @Override
    public MenuCateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_cate_cell, parent, false);
        return new MenuCateHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(MenuCateHolder holder, int position) {
        int index = holder.getAbsoluteAdapterPosition();
        CateWithFood cate = (CateWithFood) cates.get(index);
        holder.position = index;
        // Reset on each bind because the holder may be reused.
        holder.name.setVisibility(View.VISIBLE);

        //selected background
        if (index == selectedIndex) {
            holder.cell.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            holder.cell.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }

        String txt = cate.Name;
        // With the debug flag on, the category number is appended, e.g. name "Drinks" and No "12"
        // display as "Drinks(12)".
        if (DebugConfig.UIShowCatNo) {
            holder.name.setText(String.format("%s(%s)", txt, cate.No));
        } else {
            holder.name.setText(txt);
        }

        // display order amount
        String amount = app.getOrderManager().getCateTotalSaleQtyDesc(cate.No);
        // The badge is hidden, keeping its space, when the total is "0" or only whitespace; any
        // other text is shown as returned.
        if (amount.equals("0") || StringUtils.isNullOrTrimEmpty(amount)) {
            holder.orderAmount.setVisibility(View.INVISIBLE);
        } else {
            holder.orderAmount.setVisibility(View.VISIBLE);
            holder.orderAmount.setText(amount);
        }
    }

    @Override
    public int getItemCount() {
        return cates == null ? 0 : cates.size();
    }

    // data update
    public void updateDataSource(List<CateWithFood> data) {
        // A null list is replaced by an empty one, so binding and counting never see null after
        // the first update.
        this.cates = data == null ? new ArrayList() : data;
    }

    /**
     * Does not redraw rows; the caller must notify both the old and new selected rows.
     */
    public void updateSelectedCateIndex(int index) {
        this.selectedIndex = index;
    }

    static class MenuCateHolder extends RecyclerView.ViewHolder {

        int position;

        RelativeLayout cell;

        TextView name;

        TextView orderAmount;

        public MenuCateHolder(View v, final SelectListener listener) {
            super(v);
            this.cell = (RelativeLayout) v.findViewById(R.id.menuCateCell);
            this.name = (TextView) v.findViewById(R.id.tvTitle);
            this.orderAmount = (TextView) v.findViewById(R.id.tvCateOrderAmount);
            // The whole cell area takes the tap, and the index reported is the one stored at the
            // last bind.
            this.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemSelected(position);
                }
            });
        }
    }
}
