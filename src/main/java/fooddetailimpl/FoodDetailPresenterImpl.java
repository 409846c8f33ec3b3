/*
 * Loads the menu and single food details from either the SaaS coupon service or the cashier
 * service, chosen per call by isCoupon, and reports results to a FoodDetailCallback. When a
 * database is passed, each successful menu reply is stored raw per shop number in a cache table.
 * On a network failure that reply is parsed again and shown instead, unless forceRefresh is set.
 * Sold-out checks use the SaaS disable list. Every request is tagged with this presenter, so
 * onDestroy cancels any still pending.
 */
package fooddetailimpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvebex.core.domain.CatWithFoodListRslt;
import com.telvebex.core.domain.CatWithFoodListRsltV2;
import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodCatInfo;
import com.telvebex.core.domain.FoodDisable;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.FoodInfoRslt;
import com.telvebex.core.domain.FoodInfoRsltV2;
import com.telvebex.core.domain.Rslt;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import java.util.List;
import java.util.Locale;

import http.HttpResponse;
import http.ResponseCallback;
import order.CashierRequestApi;
import order.CouponApi;
import presenter.BasePresenter;
import presenter.FoodDetailCallback;
import presenter.FoodDetailPresenter;
import telvebex.model.system.ActionWith;
import util.JsonUtil;

/**
 * The menu from the SaaS service (isCoupon) or the cashier service. With a database the last
 * menu received is kept per shop and shown when the service cannot be reached.
 */
public class FoodDetailPresenterImpl extends BasePresenter implements FoodDetailPresenter {
    /**
     * Holds one row per shop number with the last successful menu reply as raw text.
     */
    private static final String MENU_TABLE = "food_menu_cache";

    private Context context;
    private FoodDetailCallback view;

    public FoodDetailPresenterImpl(Context context, FoodDetailCallback view, FWYZLApplication application) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void getFoodList(final boolean isCoupon, final String dogNo, final boolean forceRefresh, final Database db) {
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                boolean success;
                String message;
                List<CateWithFood> list;
                // the domain's own parsers fill the suit details (group, choose quantity) too
                if (isCoupon) {
                    CatWithFoodListRsltV2 rslt = new CatWithFoodListRsltV2();
                    rslt.parseResult(resp);
                    success = rslt.isDefaultBizSuccess();
                    message = rslt.getMessage();
                    list = rslt.getData();
                } else {
                    CatWithFoodListRslt rslt = new CatWithFoodListRslt();
                    rslt.parseResult(resp);
                    success = rslt.isSuccess();
                    message = rslt.getReturnMsg();
                    list = rslt.getReturnValue();
                }
                // Only successful replies are cached, so a business-failure reply never replaces a
                // good menu. The raw text is stored so the same parser can read it back later.
                if (success && db != null) {
                    saveMenu(db, dogNo, resp);
                }
                // On failure the message is wrapped by failedText and the list is withheld, so the
                // view never receives a list from a failed reply.
                view.getFoodListCallback(success, success ? message : failedText(message), success ? list : null);
                return success;
            }

            @Override
            public void onFailure(String resp, Exception e, HttpResponse response) {
                // With forceRefresh set, the cache is skipped and a failed refresh shows as a
                // failure rather than as the old menu. Without a database there is nothing to fall
                // back to.
                String cached = db == null || forceRefresh ? null : loadMenu(db, dogNo);
                if (cached != null) {
                    List<CateWithFood> list;
                    if (isCoupon) {
                        CatWithFoodListRsltV2 rslt = new CatWithFoodListRsltV2();
                        rslt.parseResult(cached);
                        list = rslt.getData();
                    } else {
                        CatWithFoodListRslt rslt = new CatWithFoodListRslt();
                        rslt.parseResult(cached);
                        list = rslt.getReturnValue();
                    }
                    // A cached menu is reported as success so the view shows it, while the message
                    // still carries the load-failure text.
                    view.getFoodListCallback(true, failedText(resp), list);
                    return;
                }
                view.getFoodListCallback(false, failedText(resp), null);
            }
        };
        if (isCoupon) {
            CouponApi.getCatWithFoodList(this, getRequestContext(context), dogNo, callback);
        } else {
            CashierRequestApi.getCatWithFoodList(this, getRequestContext(context), dogNo, callback);
        }
    }

    /**
     * foodCatInfo is handed back with the food.
     */
    @Override
    public void getFoodDetail(final boolean isCoupon, String dogNo, String foodNo, final FoodCatInfo foodCatInfo) {
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                if (isCoupon) {
                    FoodInfoRsltV2 rslt = new FoodInfoRsltV2();
                    rslt.parseResult(resp);
                    // The success flag and the data come from the same parser. foodCatInfo is
                    // returned unchanged with every outcome, including failure.
                    view.getFoodDetailCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData(), foodCatInfo);
                    return rslt.isDefaultBizSuccess();
                }
                FoodInfoRslt rslt = new FoodInfoRslt();
                rslt.parseResult(resp);
                view.getFoodDetailCallback(rslt.isSuccess(), rslt.getReturnMsg(), rslt.getReturnValue(), foodCatInfo);
                return rslt.isSuccess();
            }

            @Override
            public void onFailure(String resp, Exception e, HttpResponse response) {
                view.getFoodDetailCallback(false, failedText(resp), null, foodCatInfo);
            }
        };
        if (isCoupon) {
            CouponApi.getFoodInfo(this, getRequestContext(context), dogNo, foodNo, callback);
        } else {
            CashierRequestApi.getFoodInfo(this, getRequestContext(context), dogNo, foodNo, callback);
        }
    }

    /**
     * Sold-out foods are known to the SaaS service only; otherwise, and when the list cannot be
     * had, the food counts as available (the shop server refuses sold-out foods when the order
     * is sent).
     */
    @Override
    public void checkFoodIsSellout(boolean isCoupon, String dogNo, final String foodNo, final ActionWith<Boolean> onResult) {
        // A non-SaaS call answers at once, without a request.
        if (!isCoupon) {
            onResult.doAction(false);
            return;
        }
        CouponApi.getFoodDisableList(this, getRequestContext(context), dogNo, new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                Rslt<List<FoodDisable>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(resp, FoodDisable.class);
                boolean sellout = false;
                // A business failure or a missing list leaves sellout false. The match is an
                // exact, case-sensitive FoodNo comparison.
                if (rslt.isDefaultBizSuccess() && rslt.getData() != null) {
                    for (FoodDisable food : rslt.getData()) {
                        if (food.FoodNo != null && food.FoodNo.equals(foodNo)) {
                            sellout = true;
                            break;
                        }
                    }
                }
                onResult.doAction(sellout);
                return rslt.isDefaultBizSuccess();
            }

            @Override
            public void onFailure(String resp, Exception e, HttpResponse response) {
                // A network failure also reports false, so every completed request gives the
                // caller one answer.
                onResult.doAction(false);
            }
        });
    }

    private String failedText(String detail) {
        // For example, a loading_failed text X with detail "timeout" gives "X(timeout)"; a null
        // detail prints as "null".
        return String.format(Locale.CHINA, "%s(%s)", context.getString(R.string.loading_failed), detail);
    }

    private static SQLiteDatabase openMenuTable(Database db) {
        SQLiteDatabase sqlite = db.getWritableDatabase();
        // The table is created on first use by save or load, so no separate setup step is needed.
        sqlite.execSQL("CREATE TABLE IF NOT EXISTS " + MENU_TABLE + " (DogNo TEXT PRIMARY KEY, Content TEXT)");
        return sqlite;
    }

    private static void saveMenu(Database db, String dogNo, String content) {
        ContentValues values = new ContentValues();
        values.put("DogNo", dogNo);
        values.put("Content", content);
        // CONFLICT_REPLACE on the DogNo primary key keeps only the newest menu per shop.
        openMenuTable(db).insertWithOnConflict(MENU_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String loadMenu(Database db, String dogNo) {
        try (Cursor cursor = openMenuTable(db).rawQuery("SELECT Content FROM " + MENU_TABLE + " WHERE DogNo = ?",
                new String[]{dogNo})) {
            // A null result means no menu was ever saved for this shop, which makes onFailure
            // report a plain failure.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public void onDestroy() {
        // Both services are cancelled because each call's isCoupon decides which one the presenter
        // used.
        CouponApi.cancelRequest(this);
        CashierRequestApi.cancelRequest(this);
    }
}
