package r2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.saas.R;

import java.util.List;
import java.util.Locale;

import util.NumberFormatUtil;

/**
 * The Meituan coupons used on the bill: code and face value, with cancel and delete buttons.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponHolder> {
    public interface ItemListener {
        void onItemCancelClicked(int position, MeituanCouponItem data);

        void onItemDeleteClicked(int position, MeituanCouponItem data);
    }

    private Context context;
    private ItemListener listener;
    private List datasource;

    public CouponAdapter(Context context, ItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the list; the caller notifies afterwards.
     */
    public void updateDatasource(List<MeituanCouponItem> list) {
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
        MeituanCouponItem item = (MeituanCouponItem) datasource.get(position);
        holder.codeText.setText(String.format(Locale.CHINA, "%s%s", context.getString(R.string.coupon_nos), item.couponCode));
        holder.amountText.setText(String.format(context.getString(R.string.coupon_value),
                NumberFormatUtil.formatNum(item.dealValue, 2, false)));
    }

    static class CouponHolder extends RecyclerView.ViewHolder {
        TextView codeText;
        TextView amountText;
        Button cancelButton;
        Button deleteButton;

        CouponHolder(View itemView, final CouponAdapter adapter) {
            super(itemView);
            codeText = itemView.findViewById(R.id.tvCouponCode);
            amountText = itemView.findViewById(R.id.tvCouponAmt);
            cancelButton = itemView.findViewById(R.id.btnCouponCancel);
            deleteButton = itemView.findViewById(R.id.btnCouponDelete);
            cancelButton.setOnClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && adapter.listener != null) {
                    adapter.listener.onItemCancelClicked(pos, (MeituanCouponItem) adapter.datasource.get(pos));
                }
            });
            deleteButton.setOnClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && adapter.listener != null) {
                    adapter.listener.onItemDeleteClicked(pos, (MeituanCouponItem) adapter.datasource.get(pos));
                }
            });
        }
    }
}
