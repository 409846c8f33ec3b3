/*
 * Reads a card id through a payment SDK's card reader instead of Android NFC intents.
 * connectSMPService must run first: it sets the authentication key, and when the SDK connects it
 * stores the SDK's reader in the static cardReader that every other call uses. initNfc starts an
 * asynchronous check for a MIFARE card. When an RF card is found, readCardId authenticates and
 * reads block 4 and reports the decoded id. The cardCheckRunning flag keeps at most one check
 * active. onPause cancels the check, and onResume restarts it once initNfc has been called.
 */
package nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import cardreader.CardReaderPresenter;
import cardreader.CardReaderView;

import com.telvebex.fwyzl.saas.R;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.AidlErrorCodeV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

import java.util.Locale;

import paysdk.PaySdkManager;

import util.HexUtils;
import util.NfcHelper;
import util.StringUtils;

public class SunmiNfcPresenter implements CardReaderPresenter {
    /**
     * Static, so it is shared by every instance. It stays null until the SDK connect callback
     * assigns it.
     */
    public static ReadCardOptV2 cardReader;
    private final Activity activity;
    private Context context;
    private PaySdkManager paySdk;
    private boolean sdkDisconnected = true;
    /**
     * Empty until connectSMPService runs. readCardId passes it to authenticateBlock.
     */
    private byte[] authKey = new byte[0];
    private final CardReaderView view;
    /**
     * Lets onResume restart card checking only after initNfc has been called once.
     */
    private boolean initRequested = false;
    /**
     * Volatile because the listener callbacks and onPause clear it outside the synchronized
     * startCardCheck.
     */
    private volatile boolean cardCheckRunning = false;

    /**
     * The synchronized check-and-set means overlapping calls start at most one card check.
     */
    private synchronized void startCardCheck() {
        if (this.cardCheckRunning) {
            return;
        }

        this.cardCheckRunning = true;

        try {
            // If cardReader is still null because the SDK has not connected, this call throws. The
            // exception is reported below with code 4.
            cardReader.checkCard(
                    AidlConstants.CardType.MIFARE.getValue(),
                    new CardCheckListener() {
                        @Override
                        public void findMagCard(Bundle bundle) {
                            // Magnetic and contact IC cards are only reported as unsupported, and
                            // the check is not restarted. A later retryRead or onResume starts it
                            // again.
                            cardCheckRunning = false;
                            view.showTip(String.format(Locale.CHINA, "%s(%s-%d)", getResString(R.string.nfc_not_support_tip), "MagCard", 1));
                        }

                        @Override
                        public void findICCard(String uuid) {
                            cardCheckRunning = false;
                            view.showTip(String.format(Locale.CHINA, "%s(%s-%d)", getResString(R.string.nfc_not_support_tip), "ICCard", 2));
                        }

                        @Override
                        public void findRFCard(String uuid) {
                            cardCheckRunning = false;
                            // The flag is cleared before reading, so a restart from a failed
                            // authentication inside readCardId is not blocked.
                            readCardId();
                        }

                        @Override
                        public void onError(int code, String message) {
                            // The flag is cleared first so the restart is not rejected as already
                            // running. The tip then shows code 3.
                            cardCheckRunning = false;
                            startCardCheck();
                            view.showTip(String.format(Locale.CHINA, "%s(%s-%d)", getResString(R.string.nfc_error_onconnect_retry), message, 3));
                        }
                    },
                    60
            );
        } catch (Exception e) {
            // Clearing the flag lets a later retryRead or onResume try again.
            cardCheckRunning = false;
            view.showTip(String.format(Locale.CHINA, "%s(%s-%d)", getResString(R.string.nfc_error_onconnect), e.getMessage(), 4));
        }
    }

    private String getResString(int resId) {
        return this.context.getString(resId);
    }

    public SunmiNfcPresenter(Context context, CardReaderView view, Activity activity) {
        this.view = view;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void connectSMPService() {
        // The key is set before SDK initialisation so it is ready before any card can be read.
        authKey = HexUtils.hexStr2Bytes("<MIFARE_KEY_HEX>");
        paySdk = PaySdkManager.getInstance();
        paySdk.initPaySDK(activity, new PaySdkManager.ConnectCallback() {
            @Override
            public void onConnectPaySDK() {
                try {
                    // The reader becomes usable only from this callback. Until then,
                    // startCardCheck fails with code 4.
                    cardReader = paySdk.readCardOptV2;
                    sdkDisconnected = false;
                } catch (Exception e) {
                    view.showTip(String.format(Locale.CHINA, "%s(%s-%d)", getResString(R.string.nfc_error_onconnect), e.getMessage(), 8));
                }

            }

            @Override
            public void onDisconnectPaySDK() {
                sdkDisconnected = true;
                view.showTip(String.format("%s", getResString(R.string.nfc_error_disconnect)));
            }
        });
    }

    @Override
    public boolean deviceSupportNfc() {
        // Support and enablement always report true. Hardware state is not checked here; errors
        // come through the SDK callbacks instead.
        return true;
    }

    @Override
    public boolean initNfc() {
        // initRequested is set even if the check failed to start, so onResume will still try
        // again.
        startCardCheck();
        initRequested = true;
        return true;
    }

    @Override
    public boolean nfcEnable() {
        return true;
    }

    @Override
    public void onDestroy() {
        // The SDK is released first, then the card is powered off and the check cancelled. Errors
        // during cleanup are ignored.
        if (null != paySdk) {
            paySdk.destroyPaySDK();
        }
        if (null != cardReader) {
            try {
                cardReader.cardOff(AidlConstants.CardType.MIFARE.getValue());
                cardReader.cancelCheckCard();
                cardCheckRunning = false;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onPause() {
        if (null != cardReader) {
            try {
                cardReader.cancelCheckCard();
            } catch (Exception e) {
            }
            // Clearing the flag is what lets onResume's startCardCheck run again.
            cardCheckRunning = false;
        }
    }

    @Override
    public void onResume() {
        if (initRequested) {
            startCardCheck();
        }
    }

    @Override
    public void openSytemNFCSetting(int requestCode) {

    }

    @Override
    public void retryRead() {
        startCardCheck();
    }

    @Override
    public void trySetNfcAdapterEnableForegroundDispatch() {

    }

    /**
     * result stays -1 if the remote call throws, so that case also takes the failure path. Any
     * non-zero result shows the SDK's error text and restarts the card check.
     */
    private boolean authenticateBlock(int keyType, int blockNo, byte[] key) {
        int result = -1;

        try {
            result = cardReader.mifareAuth(keyType, blockNo, key);
        } catch (RemoteException e) {

        }

        if (result != 0) {
            String msg = String.format(Locale.getDefault(), "%s:%d(%s)", getResString(R.string.nfc_auth_error_tip), result, AidlErrorCodeV2.valueOf(result).getMsg());
            view.showTip(String.format("%s", msg));
            startCardCheck();
            return false;
        } else {
            return true;
        }
    }

    /**
     * readCardId treats a result from 0 to 16 as a successful read. -123 marks a remote exception
     * and falls outside that range.
     */
    private int readBlock(int blockNo, byte[] data) {
        try {
            return cardReader.mifareReadBlock(blockNo, data);
        } catch (RemoteException e) {
            view.showTip(String.format(Locale.CHINA, "%s(%s-%d)", getResString(R.string.nfc_error_tip), e.getMessage(), 6));
        }

        return -123;
    }

    private void readCardId() {
        // Key type 0 is used for block 4, the same block NfcPresenter reads.
        if (authenticateBlock(0, 4, this.authKey)) {
            // The buffer starts zero-filled, and the whole 128 bytes, not only len bytes, go
            // through the hex conversion.
            byte[] blockData = new byte[128];
            int len = readBlock(4, blockData);
            if (len <= 16 && len >= 0) {
                String cardIdHex = NfcHelper.byte2HexStringRemoveZero(blockData);
                String cardId = NfcHelper.toStringHex(cardIdHex);
                cardId = StringUtils.notNullString(cardId).trim();
                if (StringUtils.isNullOrTrimEmpty(cardId)) {
                    // An empty id shows only this tip. Neither view callback runs, and the card
                    // check is not restarted.
                    this.view.showTip(this.getResString(R.string.nfc_no_cardid_failed_tip));
                } else {
                    this.view.showTip(String.format("%s( %s )", this.getResString(R.string.nfc_no_cardid_success_tip), cardId));
                    this.view.onReadCardIdSuccess(cardId);
                }
            } else {
                // Example: a remote failure gives len -123, so the view gets the retry tip with
                // code 5 and onReadCardIdFailed.
                this.view.showTip(String.format(Locale.CHINA, "%s-%d", this.getResString(R.string.nfc_no_cardid_err_tip_retry), 5));
                this.view.onReadCardIdFailed();
            }
        } else {
            // authenticateBlock has already shown the SDK error and restarted the card check
            // before this tip.
            this.view.showTip(String.format("%s", this.getResString(R.string.nfc_no_cardid_err_tip_retry)));
            this.view.onReadCardIdFailed();
        }
    }
}
