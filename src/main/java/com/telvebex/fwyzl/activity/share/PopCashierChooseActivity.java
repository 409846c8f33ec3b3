/*
 * Shows a dialog list of cashiers fetched through a CashierPresenter. Tapping a row returns its
 * name, id and password as RESULT_OK extras, and the close button returns RESULT_CANCELED.
 * onCreate wires the list to the adapter, reads the preselected value, creates the presenter and
 * asks it for the list. The presenter answers through getCashierListCallback, which swaps the list
 * in on the UI thread, and the presenter is released in onDestroy.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.PosCashier;
import com.telvebex.fwyzl.saas.R;

import contract.CashierCallback;
import contract.CashierView;

import java.util.ArrayList;
import java.util.List;

import app.cashier.CashierPresenter;
import app.adapter.CashierAdapter;

public class PopCashierChooseActivity extends BaseDialogActivity implements CashierCallback {

    private String defaultVal;
    private CashierView cashierPresenter;
    private CashierAdapter cashierAdapter;
    /**
     * Starts empty; each successful load replaces it, and the item-click handler reads rows from
     * it.
     */
    private List cashiers = new ArrayList<>();

    RecyclerView recyclerView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_default_choose);

        recyclerView = this.findViewById(R.id.viewList);
        this.findViewById(R.id.btnClose).setOnClickListener(this::onCloseClick);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is built here, before readDefaultValue runs, so it starts with a null
        // default; showCashiers passes the value that was read once data arrives.
        recyclerView.setAdapter(getCashierAdapter());

        readDefaultValue();
        // The presenter must exist before loadCashiers calls it, so these two calls cannot be
        // swapped.
        createPresenter();
        loadCashiers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePresenter();
    }

    private void releasePresenter() {
        if (cashierPresenter != null) {
            cashierPresenter.onDestroy();
        }
    }

    private void loadCashiers() {
        cashierPresenter.getCashierList();
    }

    private void createPresenter() {
        // Creates the presenter only once, passing this activity as both arguments.
        if (cashierPresenter == null) {
            cashierPresenter = new CashierPresenter(this, this);
        }
    }

    /**
     * context must be an Activity for the cast; defaultVal reaches the adapter when the list is
     * shown.
     */
    public static void actionStartForResult(Context context, String defaultVal, int requestCode){
        Intent intent = new Intent(context, PopCashierChooseActivity.class);
        intent.putExtra("defaultVal", defaultVal);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private void readDefaultValue() {
        Intent intent = getIntent();
        defaultVal = intent.getStringExtra("defaultVal");
    }

    /**
     * Puts the field and the adapter on the same list, so click positions index the rows shown.
     */
    private void showCashiers(List list){
        cashiers = list;
        cashierAdapter.setListData(list, defaultVal);
        cashierAdapter.notifyDataSetChanged();
    }

    private void onCloseClick(View view) {
        btnCloseClick();
    }

    private void setSelectedCashierResult(PosCashier pos){
        final Intent intent = new Intent();
        intent.putExtra("name", pos.CashierName);
        intent.putExtra("id", pos.CashierId);
        intent.putExtra("pwd", pos.CashierPass);
        setResult(RESULT_OK,intent);
    }

    private CashierAdapter getCashierAdapter(){
        if(cashierAdapter == null) {
            cashierAdapter = new CashierAdapter(cashiers, defaultVal);
            cashierAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A position of -1 is ignored, and the dialog stays open.
                    if (position == -1) return;
                    PosCashier cashier = (PosCashier) cashiers.get(position);
                    setSelectedCashierResult(cashier);
                    finish();
                }
            });
        }
        return cashierAdapter;
    }

    /**
     * These three getters read the extras that setSelectedCashierResult writes into the RESULT_OK
     * data.
     */
    public static String getCashierId(Intent intent) {
        return intent.getStringExtra("id");
    }

    public static String getCashierName(Intent intent) {
        return intent.getStringExtra("name");
    }

    public static String getCashierPass(Intent intent) {
        return intent.getStringExtra("pwd");
    }

    /**
     * Sets RESULT_CANCELED with an empty intent, so the caller's getters return null.
     */
    public void btnCloseClick() {
        this.setResult(RESULT_CANCELED, new Intent());
        this.finish();
    }

    @Override
    public void getCashierListCallback(boolean success, String info, List<PosCashier> cashiers) {
        // On failure info is not shown, and the list keeps its previous contents.
        if (success) {
            runOnUiThread(() -> showCashiers(cashiers));
        }
    }

    /**
     * This screen does nothing with cashier-info results.
     */
    @Override
    public void getCashierInfoCallback(boolean success, String info, PosCashier pos) {
    }

}
