/*
 * Provides a screen for choosing tastes from a catalogue grouped by category, or for adding a
 * custom taste, and writes the choices into a taste list owned by the application's order manager.
 * onCreate reads the launch flags, wires the views, creates the presenter and requests the
 * catalogue. The presenter's callback filters the categories, swaps in tastes already chosen, and
 * binds both adapters. The tap handlers change TasteInfo objects in place and append them to the
 * target list. Every exit path returns RESULT_OK with an empty intent, so the selection is carried
 * only by the order manager's list.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TasteAdapter;
import app.adapter.TasteCateAdapter;

import com.telvebex.core.domain.TasteCateAndInfo;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.view.widget.CusFormEditText;
import com.telvebex.fwyzl.view.widget.CusFormSwitch;

import app.cashier.TasteListPresenter;
import contract.TasteListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;


import util.StringUtils;

public class TasteAddActivity extends BaseActivity implements TasteListView {

    /**
     * Produces a 17-digit timestamp down to the millisecond, used as the TasteNo of each custom
     * taste, e.g. 20240105093012345.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);

    /**
     * The context must be an Activity because of the cast below. isOrderPack and isDetail pick the
     * taste list this screen edits; see getTargetTasteList.
     */
    public static void actionStartForResult(final Context context, int requestCode, boolean isOrderPack, boolean isDetail) {
        Intent intent = new Intent(context, TasteAddActivity.class);
        intent.putExtra("isOrderPack", isOrderPack);
        intent.putExtra("isDetail", isDetail);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private TasteListPresenter presenter;
    private TasteAdapter tasteAdapter;
    private TasteCateAdapter cateAdapter;

    /**
     * Holds the categories currently bound to both adapters, already filtered and merged in
     * bindTasteCates. It is null until the first successful load.
     */
    private List tasteCateList;
    /**
     * Index into tasteCateList, starting at 0 after each bind. filterTastes checks it against the
     * list size before use.
     */
    private int selectedCateIndex;

    private EditText searchEdit;
    private CusFormEditText nameEdit;
    private CusFormEditText amountEdit;
    private CusFormSwitch percentSwitch;

    private boolean isOrderPack;
    private boolean isDetail;

    /**
     * Back confirms the current selection rather than discarding it, and returns true after finish
     * has already been called.
     */
    @Override
    protected boolean isBackAllowed() {
        confirm();
        return true;
    }

    /**
     * The result intent is empty on purpose, because selections were already written into the
     * order manager's list as they were made.
     */
    private void confirm() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Validates the form, builds a manual multi-check taste under the custom category, stores it,
     * and closes the screen. An empty name shows a hint and aborts, while an empty amount counts
     * as 0.
     */
    private void saveCustomTaste() {
        String tasteName = nameEdit.editor().getText().toString();
        String amountText = amountEdit.editor().getText().toString();

        if (StringUtils.isNullOrTrimEmpty(tasteName)) {
            showToastOrMsgBox(com.telvebex.fwyzl.saas.R.string.taste_name_hint);
            return;
        }

        if (StringUtils.isNullOrTrimEmpty(amountText)) {
            amountText = "0";
        }
        // Parsing falls back to 0.0, so unparsable text passes this check. Only an explicitly
        // negative value such as -5 is rejected.
        double amt = getAmountValue();
        if (amt < 0) {
            showToastOrMsgBox(com.telvebex.fwyzl.saas.R.string.taste_amt_hint);
            return;
        }

        TasteInfo tempTaste = new TasteInfo();
        tempTaste.TasteCatName = getString(com.telvebex.fwyzl.saas.R.string.custom);
        tempTaste.TasteCatNo = getString(com.telvebex.fwyzl.saas.R.string.custom_taste_cat_no);
        tempTaste.TasteNo = timestampFormat.format(new Date());
        tempTaste.TasteName = tasteName;
        tempTaste.AmtByPercent = percentSwitch.switcher().isChecked();
        tempTaste.ReasonAmt = StringUtils.parseToDouble(amountText, 0.0);
        tempTaste.IsManual = true;
        tempTaste.MultiCheck = true;
        // Marks the new taste as chosen before it is stored, so it appears selected in the
        // caller's list.
        tempTaste.setTasteChoosedAndQty(true);
        tempTaste.IsOrderPackTaste = isOrderPack;
        addTasteIfAbsent(tempTaste);
        confirm();
    }

    /**
     * Deduplicates by getCompareSignature, not by reference. Tastes that are later deselected stay
     * in the list, and their own IsSelected flag records the state.
     */
    private void addTasteIfAbsent(TasteInfo taste) {
        ArrayList<TasteInfo> targetTastes = getTargetTasteList();
        for (TasteInfo t : targetTastes) {
            if (t.getCompareSignature().equals(taste.getCompareSignature())) {
                return;
            }
        }
        targetTastes.add(taste);
    }

    private void releasePresenter() {
        if (null != presenter) {
            presenter.onDestroy();
        }
    }

    private void loadAllTastes() {
        showLoading();
        presenter.getAllTasteList(backEnabled, getAppConfig().DogNo);
    }

    /**
     * Resolves which taste list to edit. isOrderPack takes precedence over isDetail, and when
     * neither is set the plain pre-order food's list is used. Only the suit-food branch creates
     * and attaches a missing list. The other two branches return whatever the order manager holds.
     */
    private ArrayList<TasteInfo> getTargetTasteList() {
        ArrayList<TasteInfo> tastes = null;
        if (isOrderPack) {
            tastes = application.getOrderManager().getTasteList();
        } else if (isDetail) {
            tastes = application.getOrderManager().getPreOrderSuitFood().TasteList;
            if (tastes == null) {
                tastes = new ArrayList<>();
                application.getOrderManager().getPreOrderSuitFood().TasteList = tastes;
            }
        } else {
            tastes = application.getOrderManager().getPreOrderFood().TasteList;
        }
        return tastes;
    }

    private double getAmountValue() {
        String amountText = amountEdit.editor().getText().toString();
        return StringUtils.parseToDouble(amountText, 0.0);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        isOrderPack = intent.getBooleanExtra("isOrderPack", false);
        isDetail = intent.getBooleanExtra("isDetail", false);
    }

    private void ensurePresenter() {
        if (presenter == null) {
            presenter = new TasteListPresenter(this, this);
        }
    }

    /**
     * Loading is hidden on the calling thread, but binding is posted to the UI thread because it
     * updates RecyclerView adapters.
     */
    @Override
    public void getAllTasteListCallback(boolean ok, String msg, final List<TasteCateAndInfo> datasource) {
        hideLoading();
        if (!ok) {
            showToastOrMsgBox(msg);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyTasteCates(datasource);
            }
        });
    }

    private void applyTasteCates(List list) {
        bindTasteCates(list);
    }

    /**
     * Reorders the selected category's tastes in place without hiding any of them. Matching is
     * case-sensitive, against both TasteNo and TasteName. For example, with keyword "12" and
     * tastes numbered B3, A12 and 12, the order becomes 12 (exact), A12 (partial), B3 (rest). A
     * blank keyword, a missing list or an out-of-range index leaves the order unchanged.
     */
    private void filterTastes(boolean reloadAdapter) {
        String keyword = searchEdit.getText().toString();
        if (StringUtils.isNullOrTrimEmpty(keyword)) {
            return;
        }
        if (tasteCateList == null) {
            return;
        }
        if (selectedCateIndex > tasteCateList.size() - 1) {
            return;
        }
        TasteCateAndInfo cate = (TasteCateAndInfo) tasteCateList.get(selectedCateIndex);
        List<TasteInfo> tastes = cate.TasteList;
        if (tastes == null) {
            return;
        }
        List<TasteInfo> fullContains = new ArrayList<>();
        List<TasteInfo> anyContains = new ArrayList<>();
        List<TasteInfo> nonContains = new ArrayList<>();

        for (TasteInfo t : tastes) {
            if (keyword.equals(t.TasteNo) || keyword.equals(t.TasteName)) {
                fullContains.add(t);
            } else if (StringUtils.notNullString(t.TasteNo).contains(keyword)
                    || StringUtils.notNullString(t.TasteName).contains(keyword)) {
                anyContains.add(t);
            } else {
                nonContains.add(t);
            }
        }
        // Reorder only when something matches: exact matches first, then partial matches, then the rest
        if (!anyContains.isEmpty() || !fullContains.isEmpty()) {
            // Refills the same list object rather than replacing it, because the adapters and the
            // category keep references to it.
            cate.TasteList.clear();
            cate.TasteList.addAll(fullContains);
            cate.TasteList.addAll(anyContains);
            cate.TasteList.addAll(nonContains);
        }
        if (reloadAdapter) {
            tasteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * In order-pack mode only categories flagged IsOrderPackStyle are kept. Otherwise every
     * category is kept.
     */
    private void bindTasteCates(List datasource) {

        List<TasteCateAndInfo> reloadedCateList=new ArrayList<>(datasource.size());
        if (isOrderPack) {
            List<TasteCateAndInfo> fullCateList =datasource;
            for (TasteCateAndInfo cate : fullCateList) {
                if (cate.IsOrderPackStyle){
                    reloadedCateList.add(cate);
                }
            }
        }else{
            reloadedCateList.addAll(datasource);
        }

        // Replace catalogue entries with the already chosen tastes so their selection state is shown
        for (TasteInfo selectedTaste : getTargetTasteList()) {
            for (TasteCateAndInfo tasteCate : reloadedCateList) {
                if (tasteCate.TasteList == null) {
                    continue;
                }
                for (int index = 0; index < tasteCate.TasteList.size(); index++) {
                    if (tasteCate.TasteList.get(index).getCompareSignature().equals(selectedTaste.getCompareSignature())) {
                        // Sharing the chosen object means that later taps change the instance
                        // already in the target list, so addTasteIfAbsent then finds the signature
                        // and adds nothing.
                        tasteCate.TasteList.set(index, selectedTaste);
                    }
                }
            }
        }

        // Both adapters receive the same list, so the category index passed to them later refers
        // to the same entries.
        tasteCateList = reloadedCateList;
        tasteAdapter.updateDatasource(reloadedCateList);
        cateAdapter.updateDatasource(reloadedCateList);

        selectCateIndex(0);
    }

    /**
     * Applies the current search to the newly selected category before both adapters redraw with
     * the new index.
     */
    private void selectCateIndex(int index) {
        selectedCateIndex = index;
        filterTastes(false);
        cateAdapter.updateSelectedCateIndex(index);
        tasteAdapter.updateSelectedCateIndex(index);
        cateAdapter.notifyDataSetChanged();
        tasteAdapter.notifyDataSetChanged();
    }

    private void initLeftList() {
        RecyclerView leftList = (RecyclerView) findViewById(com.telvebex.fwyzl.saas.R.id.leftListView);
        leftList.setLayoutManager(new LinearLayoutManager(this));
        cateAdapter = new TasteCateAdapter(this, new TasteCateAdapter.TasteCateListener() {
            @Override
            public void onTasteCateSelected(int position) {
                selectCateIndex(position);
            }
        });
        leftList.setAdapter(cateAdapter);
    }

    private void initRightList() {
        RecyclerView rightList = (RecyclerView) findViewById(com.telvebex.fwyzl.saas.R.id.rightListView);
        rightList.setLayoutManager(new LinearLayoutManager(this));
        tasteAdapter = new TasteAdapter(this, new TasteAdapter.TasteListener() {
            @Override
            public void onTasteSelected(int position, TasteInfo taste, List datasource) {
                // Toggles the tapped taste. If this selects a single-check taste, every other
                // taste in the same category with a different TasteNo is deselected, which gives
                // radio-button behaviour.
                taste.setTasteChoosedAndQty(!taste.IsSelected);

                if (taste.IsSelected && !taste.MultiCheck) {
                    for (TasteInfo t : (List<TasteInfo>) datasource) {
                        if (!t.TasteNo.equals(taste.TasteNo)) {
                            t.setTasteChoosedAndQty(false);
                        }
                    }
                }
                // Redraws the category row, presumably to refresh its selection summary, and then
                // the taste list.
                cateAdapter.reloadSelectedCateItem();
                tasteAdapter.notifyDataSetChanged();
                addTasteIfAbsent(taste);
            }

            @Override
            public void onTasteQytAdd(int position, TasteInfo taste, List datasource) {
                // Adding one always makes the taste selected, e.g. 0 becomes 1, and it applies the
                // same single-check exclusion as a tap.
                taste.SelectedQty = taste.SelectedQty + 1;
                taste.IsSelected = taste.SelectedQty > 0;

                if (taste.IsSelected && !taste.MultiCheck) {
                    for (TasteInfo t : (List<TasteInfo>) datasource) {
                        if (!t.TasteNo.equals(taste.TasteNo)) {
                            t.setTasteChoosedAndQty(false);
                        }
                    }
                }
                cateAdapter.reloadSelectedCateItem();
                tasteAdapter.notifyDataSetChanged();
                addTasteIfAbsent(taste);
            }

            @Override
            public void onTasteQytRemove(int position, TasteInfo taste, List datasource) {
                taste.SelectedQty = taste.SelectedQty - 1;
                // Values below 0.0001 are clamped to 0, e.g. 1 becomes 0 and 0 becomes -1, then 0.
                // This keeps the quantity from going negative and absorbs rounding residue.
                if (taste.SelectedQty < 0.0001) {
                    taste.SelectedQty = 0;
                }
                taste.IsSelected = taste.SelectedQty > 0;

                if (taste.IsSelected && !taste.MultiCheck) {
                    for (TasteInfo t : (List<TasteInfo>) datasource) {
                        if (!t.TasteNo.equals(taste.TasteNo)) {
                            t.setTasteChoosedAndQty(false);
                        }
                    }
                }
                cateAdapter.reloadSelectedCateItem();
                tasteAdapter.notifyDataSetChanged();
                addTasteIfAbsent(taste);
            }
        });

        // Passes the mode to the adapter before it is attached, so the first bind already renders
        // order-pack rows.
        tasteAdapter.setOrderPackTaste(isOrderPack);
        rightList.setAdapter(tasteAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags must be read before the views are set up, because they decide field visibility
        // and adapter mode.
        readIntentExtras();
        setContentView(com.telvebex.fwyzl.saas.R.layout.activity_taste_add);
        searchEdit = (EditText) findViewById(com.telvebex.fwyzl.saas.R.id.edtSch);
        findViewById(com.telvebex.fwyzl.saas.R.id.btnClearSch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText(StringUtils.emptyString());
                filterTastes(true);
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-sorts the selected category and redraws it.
                filterTastes(true);
            }
        });

        initToolbar(null).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

        nameEdit = (CusFormEditText) findViewById(com.telvebex.fwyzl.saas.R.id.edtTasteName);
        amountEdit = (CusFormEditText) findViewById(com.telvebex.fwyzl.saas.R.id.edtTasteAmt);
        percentSwitch = (CusFormSwitch) findViewById(com.telvebex.fwyzl.saas.R.id.swUsePercent);
        percentSwitch.switcher().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Percent mode caps the amount at 100, e.g. 150 is rewritten to 100. Turning the
                // switch off leaves the amount unchanged.
                if (isChecked) {
                    if (getAmountValue() > 100) {
                        amountEdit.editor().setText("100");
                    }
                }
            }
        });
        // Order-pack tastes have no amount or percent, so only the name field stays visible, and
        // saving stores ReasonAmt as 0.
        if (isOrderPack) {
            amountEdit.setVisibility(View.GONE);
            percentSwitch.setVisibility(View.GONE);
        }

        findViewById(com.telvebex.fwyzl.saas.R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCustomTaste();
            }
        });
        // The adapters must exist before loadAllTastes, because the callback binds data into them.
        initLeftList();
        initRightList();
        ensurePresenter();
        loadAllTastes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter release its resources after the activity is torn down.
        // releasePresenter skips this if no presenter was created.
        releasePresenter();
    }

}
