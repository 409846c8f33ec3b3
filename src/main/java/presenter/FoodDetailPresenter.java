package presenter;

import com.telvebex.core.domain.FoodCatInfo;
import com.tencent.wcdb.core.Database;

import telvebex.model.system.ActionWith;

/**
 * The menu: the food list by category, one food's detail, and the sold-out check. Results go to
 * FoodDetailCallback.
 */
public interface FoodDetailPresenter {
    void getFoodList(boolean isCoupon, String dogNo, boolean forceRefresh, Database db);

    void getFoodDetail(boolean isCoupon, String dogNo, String foodNo, FoodCatInfo foodCatInfo);

    void checkFoodIsSellout(boolean isCoupon, String dogNo, String foodNo, ActionWith<Boolean> onResult);

    void onDestroy();
}
