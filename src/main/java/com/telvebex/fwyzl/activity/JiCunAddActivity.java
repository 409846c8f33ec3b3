/*
 * Collects the details for a new storage record, submits them and returns the new flow number to
 * the caller. A member card is found in steps: a text prompt (request 10) supplies a search value,
 * the card presenter searches, and a single match is taken directly while several open a picker
 * (request 11). The warehouse picker (request 12) loads its list from the server on first use and
 * reuses it afterwards. Saving sends every field through the CjFlowPresenter, and on success the
 * result Intent carries flowNo and locName, which getFlowNo and getLocName read back for
 * JiCunActivity.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import app.card.pay.CardPaymentPresenter;
import app.cashier.CjPresenter;
import com.telvebex.commonandroidlib.widget.TitleTextView;
import com.telvebex.core.component.TitleEditText;
import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.YccyPayResponse;
import com.telvebex.core.domain.cj.CjWareInfo;
import com.telvebex.core.domain.cj.PosPluJcFlow;
import com.telvebex.core.domain.cj.PosPluJcMaster;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.activity.share.PopJiCunListActivity;
import com.telvebex.fwyzl.activity.share.PopListBaseActivity;
import com.telvebex.fwyzl.activity.share.PopMbCardListActivity;
import com.telvebex.fwyzl.saas.R;

import card.CardPayCallback;
import card.CardPayService;

import contract.CjCallback;
import contract.CjFlowPresenter;

import java.util.List;
import java.util.Locale;

import util.StringUtils;

public class JiCunAddActivity extends BaseActivity implements CjCallback, CardPayCallback {

    /**
     * The context must be an Activity; the caller receives the new record through onActivityResult
     * with RESULT_OK.
     */
    public static void actionStartForResult(Context activity, int requestCode)
    {
        Intent intent = new Intent(activity, JiCunAddActivity.class);
        ((Activity)activity).startActivityForResult(intent, requestCode);
    }

    /**
     * Returns an empty string for a null Intent; an Intent without the extra yields null from
     * getStringExtra.
     */
    public static String getFlowNo(Intent intent) {
        if (intent == null) return  StringUtils.emptyString();
        return intent.getStringExtra("flowNo");
    }

    public static String getLocName(Intent intent) {
        if (intent == null) return StringUtils.emptyString();
        return intent.getStringExtra("locName");
    }

    private CjFlowPresenter presenter;
    private CardPayService cardPresenter;
    private TitleTextView cardSelect;
    private TitleTextView wareSelect;
    /**
     * Results of the last card search; the index returned by the card picker points into this
     * list.
     */
    private List cardList;
    /**
     * Cached after the first successful load so later picker opens skip the server call; the index
     * returned under request 12 points into it.
     */
    private List wareList;
    /**
     * Both stay null until chosen, in which case createMasterCj sends empty strings for the card
     * and the warehouse.
     */
    private FwyzlSearchCardInfo selectedCard;
    private CjWareInfo selectedWare;
    private TitleEditText nameEdit;
    private TitleEditText phoneEdit;
    private TitleEditText idCardEdit;
    private TitleEditText addressEdit;
    private TitleEditText remarkEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ji_cun_add);

        initToolbar(null);

        nameEdit = findViewById(R.id.edtCusName);
        phoneEdit = findViewById(R.id.edtCusPhone);
        addressEdit = findViewById(R.id.edtCusAddress);
        idCardEdit = findViewById(R.id.edtCusIDCard);
        remarkEdit = findViewById(R.id.edtCusRemark);
        cardSelect = findViewById(R.id.selMbNo);
        wareSelect = findViewById(R.id.selLocNo);
        phoneEdit.setPhoneKeyboard();

        cardSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCardSearch();
            }
        });

        wareSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWaresForPicker();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        initPresenter();
        initCardPresenter();
    }

    private void loadWaresForPicker() {
        loadWares();
    }

    private void submit() {
        createMasterCj();
    }

    private void openCardSearch() {
        // The entered value comes back under the key "val" with request code 10, where
        // onActivityResult starts the card search.
        PopEditorActivity.actionStartForResult(
                this,
                getString(R.string.search_mb),
                getString(R.string.search_mb_hint),
                StringUtils.emptyString(),
                StringUtils.emptyString(),
                null,
                "string",
                10
        );
    }

    /**
     * No field is checked here: whatever the form holds, empty text included, is sent, and the
     * server reply decides the outcome in createNewMasterCjCallback.
     */
    private void createMasterCj() {
        showLoading();
        String wareNo = (selectedWare == null) ? StringUtils.emptyString() : selectedWare.No;
        // The signed-in user's account is recorded as the flow user.
        String flowUser = getFWYZLApplication().getLoginUser().getAccount();
        String cardNo = (selectedCard == null) ? StringUtils.emptyString() : selectedCard.MbNo;
        String name = nameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String idCard = idCardEdit.getText().toString();
        String address = addressEdit.getText().toString();
        String remark = remarkEdit.getText().toString();
        presenter.createNewMasterCj(getAppConfig().DogNo, wareNo, name, phone, idCard, address, cardNo, flowUser, remark);
    }

    private void searchCard(String val) {
        showLoading();
        // The reply arrives in searchCardInfoCallback, which hides the loading indicator.
        cardPresenter.searchCardInfo(getAppConfig().DogNo, backEnabled, val);
    }

    /**
     * Shows the chosen card as name and card ID, and copies name and phone from the card only into
     * fields the user left blank, so typed values are not overwritten. Example: a blank name field
     * takes the card's MbName, while a phone already typed stays.
     */
    private void selectCard(int idx) {
        selectedCard = (FwyzlSearchCardInfo)cardList.get(idx);
        cardSelect.setContent(String.format(Locale.CHINA, "%s(%s)", selectedCard.MbName, selectedCard.CardID));
        if (StringUtils.isNullOrTrimEmpty(nameEdit.getText().toString())) {
            nameEdit.setText(selectedCard.MbName);
        }
        if (StringUtils.isNullOrTrimEmpty(phoneEdit.getText().toString())) {
            phoneEdit.setText(selectedCard.Mobile);
        }
    }

    private void selectWare(int idx) {
        selectedWare = (CjWareInfo)wareList.get(idx);
        wareSelect.setContent(selectedWare.Name);
    }

    private void initPresenter() {
        if (presenter == null) {
            presenter = new CjPresenter(this, this);
        }
    }

    private void initCardPresenter() {
        if (cardPresenter == null) {
            cardPresenter = new CardPaymentPresenter(this, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                // Blank or whitespace-only values are ignored, so no search is started.
                String cardNo = data.getStringExtra("val");
                if (!StringUtils.isNullOrTrimEmpty(cardNo)) {
                    searchCard(cardNo);
                }
            }
        }
        else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker's index points into cardList from the last search.
                selectCard(PopListBaseActivity.getSelectedIndex(data));
            }
        }
        else if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                selectWare(PopListBaseActivity.getSelectedIndex(data));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePresenter();
        releaseCardPresenter();
    }

    private void releasePresenter() {
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    private void releaseCardPresenter() {
        if (cardPresenter != null) {
            cardPresenter.onDestroy();
        }
    }

    /**
     * The first tap loads the list, and getCjWareListCallback opens the picker; later taps open
     * the picker straight from the cached list.
     */
    private void loadWares() {
        if (wareList == null) {
            showLoading();
            presenter.getCjWareList(getAppConfig().DogNo);
        }
        else {
            PopJiCunListActivity.actionStartForResult(this, getString(R.string.choose), wareList, true, 12);
        }
    }

    @Override
    public void getCjListCallback(final boolean isSuccess, final String msg, final int flag, final List<PosPluJcMaster> listData) {
        //no-op
    }

    @Override
    public void getCjFlowListCallback(final boolean isSuccess, final String msg, final int flag, final int JcType, final List<PosPluJcFlow> listData) {
        // No-op.
    }

    /**
     * On failure wareList stays null, so the next tap on the warehouse field retries the load.
     */
    @Override
    public void getCjWareListCallback(final boolean isSuccess, final String msg, final List<CjWareInfo> listData) {
        hideLoading();
        if (!isSuccess) {
            showLongOrShortToast(msg);
            return;
        }
        wareList = listData;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWarePicker(listData);
            }
        });
    }

    @Override
    public void cjQuchuCallback(final boolean isSuccess, final String msg, final double CjTotalAmt) {
        // No-op.
    }

    @Override
    public void createNewCjFlowCallback(final boolean isSuccess, final String msg) {
        // No-op.
    }

    /**
     * The message is shown either way; only success finishes the page, passing back the server's
     * flow number.
     */
    @Override
    public void createNewMasterCjCallback(final boolean isSuccess, final String msg, final String flowNo) {
        hideLoading();
        showLongOrShortToast(msg);
        if (!isSuccess) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithFlowNo(flowNo);
            }
        });
    }

    @Override
    public void deleteCjInfoCallback(final boolean isSuccess, final String msg) {
        // No-op.
    }

    private void finishWithFlowNo(String flowNo) {
        setResultData(flowNo);
        finish();
    }

    private void showWarePicker(List<CjWareInfo> listData) {
        PopJiCunListActivity.actionStartForResult(this, getString(R.string.choose), listData, true, 12);
    }

    /**
     * A single match is selected without showing a picker; more than one opens the card picker,
     * whose choice returns under request code 11.
     */
    private void showCardChoices(List<FwyzlSearchCardInfo> listData) {
        cardList = listData;
        if (listData.size() == 1) {
            selectCard(0);
        }
        else {
            PopMbCardListActivity.actionStartForResult(this, getString(R.string.choose), listData, true, 11);
        }
    }

    /**
     * locName is the chosen warehouse name, or empty when none was chosen; JiCunActivity passes
     * both values on to the flow page.
     */
    private void setResultData(String flowNo) {
        Intent data = new Intent();
        data.putExtra("flowNo", flowNo);
        data.putExtra("locName", selectedWare == null ? StringUtils.emptyString() : selectedWare.Name);
        setResult(Activity.RESULT_OK, data);
    }

    /**
     * A null or empty result is reported as a failed card search instead of opening an empty
     * picker.
     */
    @Override
    public void searchCardInfoCallback(final boolean isSuccess, final String msg, final List<FwyzlSearchCardInfo> listData) {
        hideLoading();
        if (!isSuccess) {
            showLongOrShortToast(msg);
            return;
        }
        if (listData == null || listData.isEmpty()) {
            showLongOrShortToast(getString(R.string.search_mb_failed));
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCardChoices(listData);
            }
        });
    }

    @Override
    public void getCardInfoSuccess(FwyzlPosMbCard detail, int billType) {
        // No-op.
    }

    @Override
    public void getCardInfoFailed(String msg, int billType) {
        // No-op.
    }

    @Override
    public void doCardSAndSubmitOrderPackFailed(String outTradeNo, String newTicket, int doCardSAndSubmitOrderDetail) {
        // No-op.
    }

    @Override
    public void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard detail, int doCardSAndSubmitOrderDetail) {
        // No-op.
    }

    @Override
    public void refundByCardCallback(boolean result, String msg, int refundAmount) {
        // No-op.
    }

    @Override
    public void payByCardCallback(boolean result, String msg, FwyzlPosMbCard value, final String detailIDs, YccyPayResponse response, int MbShare, String successMsg) {
        // No-op.
    }

    @Override
    public void payByCardEndCallback(boolean result, String msg, FwyzlPosMbCard value) {
        // No-op.
    }
}
