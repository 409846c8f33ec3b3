/*
 * Shows a list of used coupons in a RecyclerView, one cell per coupon with its code and face
 * value, and passes each cell's cancel and delete taps to a listener along with the row position
 * and the coupon at that position. The list is set through updateDatasource and read by
 * getItemCount, onBindViewHolder and both click handlers, so all of them see the list last passed
 * in.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.coupon.CouponItem;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.saas.R;

import java.util.List;
import java.util.Locale;

import util.NumberFormatUtil;

/**
 * The Meituan and/or Douyin coupons used on the bill: code and face value, with cancel and delete
 * buttons. T is the kind of coupon the list holds (CouponItem for both kinds).
 */
public class ConsumedCouponAdapter<T extends CouponItem> extends RecyclerView.Adapter<ConsumedCouponAdapter.CouponHolder> {
    public interface ConsumedCouponListener<T extends CouponItem> {
        void onItemCancelClicked(int position, T couponItem);

        void onItemDeleteClicked(int position, T couponItem);
    }

    private Context context;
    private ConsumedCouponListener<T> listener;
    /**
     * Untyped list read by position in binding and in both click handlers, each of which casts the
     * item to CouponItem; it is null until updateDatasource is called, and getItemCount counts
     * null as zero rows.
     */
    private List datasource;

    public ConsumedCouponAdapter(Context context, ConsumedCouponListener<T> listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the list; the caller notifies afterwards.
     */
    public void updateDatasource(List<? extends T> list) {
        this.datasource = list;
    }

    @Override
    public int getItemCount() {
        return datasource == null ? 0 : datasource.size();
    }

    @Override
    public CouponHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.used_coupon_cell, parent, false);
        return new CouponHolder(view, this);
    }

    @Override
    public void onBindViewHolder(CouponHolder holder, int position) {
        CouponItem item = (CouponItem) datasource.get(position);
        // The face value comes from marketPrice for one coupon kind and from dealValue for the
        // other; a CouponItem of any other class shows a value of 0.
        double value = 0;
        if (item instanceof DouyinCouponItem) {
            value = ((DouyinCouponItem) item).marketPrice;
        } else if (item instanceof MeituanCouponItem) {
            value = ((MeituanCouponItem) item).dealValue;
        }
        // The code line is the coupon_nos label followed directly by the coupon code, with no
        // separator between them.
        holder.codeText.setText(String.format(Locale.CHINA, "%s%s", context.getString(R.string.coupon_nos), item.couponCode));
        // The value goes through NumberFormatUtil.formatNum and is then substituted into the
        // coupon_value template with String.format.
        holder.amountText.setText(String.format(context.getString(R.string.coupon_value),
                NumberFormatUtil.formatNum(value, 2, false)));
    }

    static class CouponHolder extends RecyclerView.ViewHolder {
        TextView codeText;
        TextView amountText;
        Button cancelButton;
        Button deleteButton;

        /**
         * Listeners are attached once per holder, not on every bind, so each tap looks up the
         * current position and the item at that moment.
         */
        CouponHolder(View itemView, final ConsumedCouponAdapter adapter) {
            super(itemView);
            codeText = itemView.findViewById(R.id.tvCouponCode);
            amountText = itemView.findViewById(R.id.tvCouponAmt);
            cancelButton = itemView.findViewById(R.id.btnCouponCancel);
            deleteButton = itemView.findViewById(R.id.btnCouponDelete);
            cancelButton.setOnClickListener(v -> {
                // NO_POSITION means the row is being removed or the list changed without a layout
                // pass; such taps are dropped, as are taps when no listener was given.
                int pos = getAbsoluteAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && adapter.listener != null) {
                    adapter.listener.onItemCancelClicked(pos, (CouponItem) adapter.datasource.get(pos));
                }
            });
            deleteButton.setOnClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && adapter.listener != null) {
                    adapter.listener.onItemDeleteClicked(pos, (CouponItem) adapter.datasource.get(pos));
                }
            });
        }
    }
}
