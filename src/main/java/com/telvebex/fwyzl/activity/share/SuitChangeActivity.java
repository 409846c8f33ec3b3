/*
 * Lets the user swap one food in a suit for one of its listed alternatives. onCreate takes the
 * suit food being edited from the order manager, copies its SuitFoodChangeList into changeItems
 * and shows that copy in a list. Tapping an entry runs applyFoodChange, which rewrites the order
 * manager's objects in place. It then finishes with RESULT_OK and an empty intent, so the caller
 * must re-read the order manager rather than the result data.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.FoodSuitAdapter;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

public class SuitChangeActivity extends BaseActivity {

    private FoodInfo currentFood;
    private List changeItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras();
        setContentView(R.layout.activity_suit_change);
        initToolbar(null);
        currentFood = application.getOrderManager().getPreOrderSuitFood();
        changeItems = new ArrayList();
        // A copy, so the adapter's list is not the one applyFoodChange rewrites, yet positions in
        // both still match.
        changeItems.addAll(currentFood.SuitFoodChangeList);
        setupList();
    }

    private void readExtras() {
        Intent intent = getIntent();
    }

    private void setupList() {
        ListView listView = (ListView) findViewById(R.id.changeList);
        FoodSuitAdapter adapter = new FoodSuitAdapter(this);
        adapter.updateDataSource(changeItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // -1 is AdapterView.INVALID_POSITION; such a click is ignored.
                if (i == -1) {
                    return;
                }
                handleItemClick(SuitChangeActivity.this, i);
            }
        });
        adapter.notifyDataSetChanged();
    }

    private static void handleItemClick(SuitChangeActivity activity, int position) {
        activity.applyFoodChange(position);
    }

    // Swaps the chosen alternative into the suit, putting the current food into its slot of the change list.
    private void applyFoodChange(int pos) {
        FoodInfo target = (FoodInfo) changeItems.get(pos);
        FoodInfo old = currentFood;
        ArrayList<FoodInfo> changeFoods = old.SuitFoodChangeList;
        // The alternative inherits CanChangeFoodDetail and the change list so it can be swapped
        // again, and the old food gives up the list and takes slot pos. Example: suit food A with
        // alternatives [B, C], tap C (pos 1): C gets the list, now [B, A], and A's list becomes
        // null.
        target.CanChangeFoodDetail = old.CanChangeFoodDetail;
        target.SuitFoodChangeList = changeFoods;
        old.SuitFoodChangeList = null;
        // pos comes from changeItems but is written into changeFoods; they line up because
        // changeItems was copied from this list in onCreate.
        changeFoods.set(pos, old);
        ArrayList preList = application.getOrderManager().getPreOrderFood().SuitFoodList;
        // Finds the old food in the pre-order's suit list by reference (==), not equals, and
        // replaces only the first match; if it is absent that list is left unchanged.
        for (int i = 0; i < preList.size(); i++) {
            if (preList.get(i) == currentFood) {
                application.getOrderManager().getPreOrderFood().SuitFoodList.set(i, target);
                break;
            }
        }
        // The intent carries nothing; the change exists only in the order manager's objects.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, SuitChangeActivity.class);
        ((Activity)context).startActivityForResult(intent, requestCode);
    }
}
