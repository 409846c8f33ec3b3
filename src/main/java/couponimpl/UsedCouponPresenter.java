package couponimpl;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvebex.core.domain.coupon.CouponItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import presenter.BasePresenter;
import util.JsonUtil;
import util.NumberFormatUtil;

/**
 * Base of the Douyin and Meituan coupon presenters: the coupons used on the current bill are kept
 * per shop in the app's preferences, under the key prefix of the coupon kind, so every pay screen
 * sees the same list.
 */
public abstract class UsedCouponPresenter<T extends CouponItem> extends BasePresenter {
    private static final String PREFS = "used_coupons";

    protected Context context;
    private final String keyPrefix;
    private final Class<T> itemClass;

    protected UsedCouponPresenter(Context context, String keyPrefix, Class<T> itemClass) {
        this.context = context;
        this.keyPrefix = keyPrefix;
        this.itemClass = itemClass;
    }

    /**
     * The face value of one used coupon.
     */
    protected abstract double faceValue(T item);

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String key(String dogNo) {
        return keyPrefix + dogNo;
    }

    protected boolean saveUsedCouponList(String dogNo, List<T> list) {
        return prefs().edit().putString(key(dogNo), JsonUtil.toJson(list)).commit();
    }

    /**
     * A stored list that cannot be read is dropped.
     */
    public void initUsedCouponList(String dogNo) {
        String json = prefs().getString(key(dogNo), null);
        if (json == null) {
            return;
        }
        try {
            JsonUtil.defaultInstance().fromJsonArray(json, itemClass);
        } catch (RuntimeException e) {
            clearUsedCouponList(dogNo);
        }
    }

    public List<T> getUsedCouponList(String dogNo) {
        List<T> list = null;
        String json = prefs().getString(key(dogNo), null);
        if (json != null) {
            try {
                list = JsonUtil.defaultInstance().fromJsonArray(json, itemClass);
            } catch (RuntimeException e) {
                list = null;
            }
        }
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The face values of the used coupons, two decimals.
     */
    public String getUsedCouponListTotalAmt(String dogNo) {
        double total = 0;
        for (T item : getUsedCouponList(dogNo)) {
            total += faceValue(item);
        }
        return NumberFormatUtil.formatNum(total, 2, false);
    }

    public boolean clearUsedCouponList(String dogNo) {
        return prefs().edit().remove(key(dogNo)).commit();
    }

    /**
     * Forgets the matching used coupons on this device only; returns the list left.
     */
    protected List<T> deleteFromLocalStorage(String dogNo, Predicate<T> match) {
        List<T> list = getUsedCouponList(dogNo);
        list.removeIf(match);
        saveUsedCouponList(dogNo, list);
        return list;
    }
}
