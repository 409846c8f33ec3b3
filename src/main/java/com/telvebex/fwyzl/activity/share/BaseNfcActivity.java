package com.telvebex.fwyzl.activity.share;

import android.content.Intent;

import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;

import cardreader.CardReaderPresenter;
import cardreader.CardReaderView;
import nfc.NfcPresenter;
import nfc.SunmiNfcPresenter;

/**
 * Base of the pay screens that read member cards by NFC: Sunmi devices read through the pay SDK,
 * mobile, Shangrui and iPos devices through Android NFC. The card id arrives in
 * onReadCardIdSuccess.
 */
public class BaseNfcActivity extends BaseActivity {
    private static final int REQUEST_NFC_SETTINGS = 9001;

    /** Set by initNfc: the settings and the device offer NFC card reading. */
    protected boolean nfcSupported;
    private CardReaderPresenter cardReader;

    private final CardReaderView readerView = new CardReaderView() {
        @Override
        public void showTip(String tip) {
            BaseNfcActivity.this.showTip(tip);
        }

        @Override
        public void onReadCardIdSuccess(String cardId) {
            BaseNfcActivity.this.onReadCardIdSuccess(cardId);
        }

        @Override
        public void onReadCardIdFailed() {
            BaseNfcActivity.this.onReadCardIdFailed();
        }
    };

    protected void initNfc(AppConfig config) {
        releaseNfc();
        nfcSupported = false;
        if (!config.supportNfcFunc())
            return;
        if (config.isShangMiDevice())
            cardReader = new SunmiNfcPresenter(this, readerView, this);
        else if (config.isMobile() || config.isShangruiDevice() || config.isiPosDevice())
            cardReader = new NfcPresenter(this, readerView, this);
        else
            return;
        cardReader.connectSMPService();
        nfcSupported = cardReader.deviceSupportNfc();
    }

    protected void releaseNfc() {
        if (cardReader != null) {
            cardReader.onDestroy();
            cardReader = null;
        }
    }

    protected boolean isNfcEnabled() {
        return cardReader != null && cardReader.nfcEnable();
    }

    /** Starts waiting for a card; problems are reported through showTip. */
    protected void startNfcReading() {
        if (cardReader == null) {
            showTip(getString(R.string.nfc_not_support_tip));
            return;
        }
        cardReader.initNfc();
    }

    /** Tells the user when the device has no NFC or it is switched off. */
    protected void checkNfcState() {
        if (cardReader == null || !cardReader.deviceSupportNfc())
            showTip(getString(R.string.nfc_not_support_tip));
        else if (!cardReader.nfcEnable())
            showTip(getString(R.string.nfc_setting_open_tip));
    }

    /** The IC card payway is offered: keep the reader listening while the screen is shown. */
    protected void enableNfcPayway() {
        if (cardReader != null)
            cardReader.trySetNfcAdapterEnableForegroundDispatch();
    }

    protected void openNfcSettings() {
        if (cardReader != null)
            cardReader.openSytemNFCSetting(REQUEST_NFC_SETTINGS);
    }

    // Reader results; subclasses take the ones they need.

    protected void showTip(String message) {
        showLongOrShortToast(message);
    }

    protected void onReadCardIdSuccess(String cardId) {
    }

    protected void onReadCardIdFailed() {
    }

    // Back hooks: each screen answers under its own name; all must allow the back key.

    protected boolean handleBackPressed() {
        return true;
    }

    protected boolean handleBack() {
        return true;
    }

    protected boolean handleBackKey() {
        return true;
    }

    @Override
    protected boolean isBackAllowed() {
        return handleBackPressed() && handleBack() && handleBackKey();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (cardReader != null)
            cardReader.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cardReader != null)
            cardReader.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cardReader != null)
            cardReader.onPause();
    }
}
