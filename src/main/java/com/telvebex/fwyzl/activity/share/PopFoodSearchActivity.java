/*
 * A searchable dish picker shown as a dialog. onCreate wires the search box, builds the list and
 * its adapter, creates the presenter and asks it for the food list. The presenter's callback is
 * moved onto the UI thread, where onFoodListLoaded flattens every category into allFoods and
 * foodCatMap and then calls filterFoods. filterFoods rebuilds filteredFoods from allFoods using
 * the current keyword and treats a trailing newline as Enter. Picking a dish puts it into the
 * result as JSON, which getFoodInfo parses back, and onDestroy releases the presenter.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodCatInfo;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.saas.R;

import presenter.FoodDetailCallback;
import presenter.FoodDetailPresenter;

import app.adapter.FoodSearchAdapter;

import fooddetailimpl.FoodDetailPresenterImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import util.JsonUtil;
import util.StringUtils;

public class PopFoodSearchActivity extends BaseDialogActivity implements FoodDetailCallback {

    private List<CateWithFood> foodCats;

    private EditText searchEdit;
    /**
     * Kept as a field so it can be detached and reattached around programmatic setText calls;
     * otherwise those calls would run filterFoods again.
     */
    private TextWatcher textWatcher;
    private TextView emptyHint;
    private StickyListHeadersListView listView;

    /**
     * Every dish from every loaded category, in category order. filterFoods always starts from
     * this list.
     */
    private final List<FoodInfo> allFoods = new ArrayList<>();

    /**
     * The dishes currently shown. Adapter positions index into this list, which is why selectFood
     * can use the clicked position directly.
     */
    private final List<FoodInfo> filteredFoods = new ArrayList<>();

    /**
     * Maps category No to its CateWithFood and is handed to the adapter with each filtered list. A
     * repeated No replaces the earlier entry.
     */
    private final HashMap<String, CateWithFood> foodCatMap = new HashMap<>();

    private FoodSearchAdapter adapter;

    private FoodDetailPresenter presenter;

    private void readExtras() {

        final Intent intent = getIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_food_search);

        // Sizes the containerParent view through BaseDialogActivity's setDialogSize, using the
        // factors 0.9f and 0.8f.
        setDialogSize((ViewGroup) findViewById(R.id.containerParent),  0.9f, 0.8f, true);

        readExtras();

        findViewById(R.id.btnClose).setOnClickListener(this::onCloseClicked);
        searchEdit = findViewById(R.id.edtSch);
        emptyHint = findViewById(R.id.tvSchEmptyHint);

        findViewById(R.id.btnClearSch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 暂时移除 TextWatcher，避免清空文本时触发筛选
                searchEdit.removeTextChangedListener(textWatcher);
                searchEdit.setText(StringUtils.emptyString());
                // The watcher was detached during the clear, so the list must be refreshed
                // explicitly with the filterFoods call below.
                searchEdit.addTextChangedListener(textWatcher);

                // 重新刷新菜品列表
                filterFoods();
            }
        });

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Every edit, including an Enter that inserts '\n', ends here and refilters the
                // list.
                filterFoods();
            }
        };
        searchEdit.addTextChangedListener(textWatcher);

        // Order matters here. The adapter must exist before a load result can reach filterFoods,
        // and loadFoodList returns silently if ensurePresenter has not run first.
        initListView();

        ensurePresenter();
        loadFoodList();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePresenter();
    }

    private void onCloseClicked(final View view) {
        finish();
    }

    /**
     * An empty or whitespace-only keyword shows every dish. Otherwise the method strips a trailing
     * newline and keeps dishes whose FoodNo, FoodName or SpellName contains the keyword, ignoring
     * case. For example, typing "ab" and then Enter gives "ab\n": the newline is removed, the box
     * is rewritten to "ab" without refiltering, and if only one dish matches it is returned at
     * once.
     */
    private void filterFoods() {

        String schKey = searchEdit.getText().toString();

        // 若关键字为空，则直接显示全部产品
        if (StringUtils.isNullOrTrimEmpty(schKey)) {

            // 如果筛选框本身非空（有空格等），则重新设置一下
            if (!searchEdit.getText().toString().isEmpty()) {
                searchEdit.removeTextChangedListener(textWatcher);
                searchEdit.setText(StringUtils.emptyString());
                searchEdit.addTextChangedListener(textWatcher);
            }

            filteredFoods.clear();
            filteredFoods.addAll(allFoods);

            if (filteredFoods.isEmpty()) {
                emptyHint.setVisibility(View.VISIBLE);
            }
            else {
                emptyHint.setVisibility(View.INVISIBLE);
            }

            adapter.updateDataSource(filteredFoods, foodCatMap);
            adapter.notifyDataSetChanged();

            return;
        }

        boolean isEnterPressed = false;

        // 若最后输入的字符是回车符，则去掉这个回车符，表示直接查询
        if (schKey.charAt(schKey.length() - 1) == '\n') {

            isEnterPressed = true;

            // 去掉最后一个字符（回车符）
            schKey = schKey.substring(0, schKey.length() - 1);

            // 重新写入（写入时会触发 TextWatcher，所以先移除再加回）
            searchEdit.removeTextChangedListener(textWatcher);
            searchEdit.setText(schKey);
            searchEdit.setSelection(searchEdit.getText().length());
            searchEdit.addTextChangedListener(textWatcher);
        }

        // Matching is a lowercase substring test. The continue statements below ensure each dish
        // is added at most once, even if several of its fields match.
        String schKeyLower = schKey.toLowerCase();

        filteredFoods.clear();

        for (FoodInfo foodInfo : allFoods) {

            String foodNo = StringUtils.notNullString(foodInfo.FoodNo);

            // 是否包括编号
            if (foodNo.toLowerCase().contains(schKeyLower)) {

                filteredFoods.add(foodInfo);
                continue;
            }

            String foodName = StringUtils.notNullString(foodInfo.FoodName);

            // 是否包括名称
            if (foodName.toLowerCase().contains(schKeyLower)) {

                filteredFoods.add(foodInfo);
                continue;
            }

            String spellName = StringUtils.notNullString(foodInfo.SpellName);

            // 是否包括助记码
            if (spellName.toLowerCase().contains(schKeyLower)) {
                filteredFoods.add(foodInfo);
            }
        }

        if (filteredFoods.isEmpty()) {

            emptyHint.setVisibility(View.VISIBLE);

            // Selecting the text and showing a toast happen only when Enter was pressed, so
            // ordinary typing that matches nothing just shows the empty hint.
            if (isEnterPressed) {
                searchEdit.selectAll();
                showLongOrShortToast(getString(R.string.sch_empty_short));
            }
        }
        else {
            emptyHint.setVisibility(View.INVISIBLE);
        }

        // 筛选结果只有一项，则直接选定
        if (isEnterPressed && filteredFoods.size() == 1) {
            // Selecting a dish sets the result and finishes. The adapter is still updated below,
            // but the activity is already closing.
            selectFood(0);
        }

        adapter.updateDataSource(filteredFoods, foodCatMap);
        adapter.notifyDataSetChanged();
    }

    /**
     * which is a position in filteredFoods, either from the adapter or 0 from an Enter with a
     * single match.
     */
    private void selectFood(int which) {

        FoodInfo item = filteredFoods.get(which);

        returnFood(item);

        searchEdit.selectAll();
        finish();
    }

    private void returnFood(final FoodInfo foodInfo) {

        final Intent intent = new Intent();
        // The dish is passed as a JSON string under "foodInfo". getFoodInfo uses the same key and
        // JsonUtil to rebuild it.
        intent.putExtra("foodInfo", JsonUtil.defaultInstance().toJson(foodInfo));

        setResult(RESULT_OK, intent);
    }

    private void initListView() {

        // Returns early once the list exists, so repeated calls do not rebuild the adapter or the
        // listeners.
        if (listView != null) {
            return;
        }

        listView = (StickyListHeadersListView) findViewById(R.id.listViewMenu);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

                switch (i) {
                    case SCROLL_STATE_IDLE:
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    // Only a fling hides the keyboard. Touch scrolling and idle states leave it as
                    // it is.
                    case SCROLL_STATE_FLING:

                        hideKeyboard();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        adapter = new FoodSearchAdapter(this, new FoodSearchAdapter.SelectListener() {
            @Override
            public void onSelectOne(final int which) {
                selectFood(which);
            }
        });

        listView.setAdapter(adapter);
    }

    public static void actionStartForResult(Context context, int requestCode) {

        // The context is cast to Activity, so it must be one to start this screen for a result.
        final Intent intent = new Intent(context, PopFoodSearchActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null for a null Intent. Any exception while parsing, such as a missing or malformed
     * "foodInfo" extra, also yields null, so callers must check for null.
     */
    public static FoodInfo getFoodInfo(final Intent intent) {

        if (intent == null) {
            return null;
        }

        final String foodInfoStr = intent.getStringExtra("foodInfo");

        try {
            return JsonUtil.defaultInstance().fromJson(foodInfoStr, FoodInfo.class);

        } catch (final Exception ex) {
            return null;
        }
    }

    protected void loadFoodList() {

        if (presenter == null) {
            return;
        }

        // When backEnabled is true the app's database is passed along; otherwise null is passed.
        // DogNo comes from the app config.
        presenter.getFoodList(backEnabled, getAppConfig().DogNo, false, backEnabled ?
                application.getDatabase() : null);
    }

    @Override
    public void getFoodListCallback(boolean success, String message, List<CateWithFood> foodCatList) {

        // foodCats is assigned on whatever thread calls back, while all view work is posted
        // through runOnUiThread.
        foodCats = foodCatList;
        runOnUiThread(() -> onFoodListLoaded(success, foodCatList, message));
    }

    private void onFoodListLoaded(boolean success, List<CateWithFood> foodCatList, String message) {

        // On success, each category is added to foodCatMap and its FoodList is appended to
        // allFoods; filterFoods then applies whatever keyword is already typed. A failure, or a
        // null list, shows the loading-failed text followed by the message in parentheses.
        if (success && foodCatList != null) {

            for (final CateWithFood foodCat : foodCatList) {
                foodCatMap.put(foodCat.No, foodCat);
                allFoods.addAll(foodCat.FoodList);
            }

            filterFoods();
            return;
        }

        showToastOrMsgBox(String.format(Locale.CHINA,"%s(%s)", getString(R.string.loading_failed), message));
    }

    /**
     * Left empty because this screen only requests the list, never a dish detail.
     */
    @Override
    public void getFoodDetailCallback(boolean success, String message, FoodInfo foodInfo, FoodCatInfo foodCatInfo) {

    }

    /**
     * Creates the presenter once, passing this activity as both context and callback, and returns
     * the same instance on later calls.
     */
    protected FoodDetailPresenter ensurePresenter() {

        if (presenter != null) {
            return presenter;
        }

        presenter = new FoodDetailPresenterImpl(this, this, application);

        return presenter;
    }

    /**
     * Forwards onDestroy to the presenter only if one was created.
     */
    protected void releasePresenter() {

        if (presenter != null) {
            presenter.onDestroy();
        }
    }
}
