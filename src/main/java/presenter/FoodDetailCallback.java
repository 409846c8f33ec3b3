/*
 * Receives menu results: the categorised food list, or one food with its category, each with a
 * success flag and message.
 */
package presenter;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodCatInfo;
import com.telvebex.core.domain.FoodInfo;

import java.util.List;

public interface FoodDetailCallback {
    void getFoodListCallback(boolean success, String message, List<CateWithFood> cateWithFoods);

    void getFoodDetailCallback(boolean success, String message, FoodInfo foodInfo, FoodCatInfo foodCatInfo);
}
