/*
 * Reads a card id from a MIFARE Classic tag that Android NFC foreground dispatch delivers to the
 * activity. initNfc checks that an adapter exists and is enabled, initialises the NfcHelper once,
 * and turns dispatch on. onResume and onPause switch dispatch on and off, and both helpers do
 * nothing until initialisation has succeeded. When a tag intent arrives, onNewIntent authenticates
 * sector 1 with key A, reads block 4 and turns it into text. It then reports either
 * onReadCardIdSuccess or onReadCardIdFailed, always together with a tip.
 */
package nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import cardreader.CardReaderPresenter;
import cardreader.CardReaderView;

import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.saas.R;

import config.NfcConfig;

import java.io.IOException;
import java.math.BigInteger;

import telvebex.model.system.ActionWith;

import util.NfcHelper;
import util.StringUtils;

public class NfcPresenter implements CardReaderPresenter {
    private final CardReaderView view;
    private final BaseActivity activity;
    /**
     * Set only by initNfc. It guards both dispatch helpers and onNewIntent.
     */
    private boolean nfcInitialized;
    private NfcHelper nfcHelper;
    /**
     * Holds the id from the latest read. onNewIntent clears it at the start of each tag so an
     * earlier card is never reported again.
     */
    private String cardId;
    private final Context context;

    private void disableDispatch() {
        if (this.nfcInitialized && this.nfcHelper.nfcAdapter != null) {
            this.nfcHelper.nfcAdapter.disableForegroundDispatch(this.activity);
        }
    }

    private void enableDispatch() {
        if (this.nfcInitialized && this.nfcHelper.nfcAdapter != null) {
            try {
                // Android allows enableForegroundDispatch only while the activity is in the
                // foreground. Any exception is swallowed so that initNfc and onResume still return
                // normally.
                if (this.activity.isActivityForeground()) {
                    this.nfcHelper.nfcAdapter.enableForegroundDispatch(this.activity, this.nfcHelper.pendingIntent, this.nfcHelper.intentFilters, this.nfcHelper.techLists);
                }
            } catch (Exception e) {
                return;
            }
        }

    }

    private String getResString(int resId) {
        return this.context.getString(resId);
    }

    public NfcPresenter(Context context, CardReaderView view, BaseActivity activity) {
        this.view = view;
        this.activity = activity;
        this.context = context;
        this.nfcHelper = new NfcHelper(activity);
        this.cardId = StringUtils.emptyString();
    }

    /**
     * A no-op here, because this implementation uses the platform NFC adapter and no payment
     * service.
     */
    @Override
    public void connectSMPService() {
    }

    @Override
    public boolean deviceSupportNfc() {
        return this.nfcHelper.nfcAdapter != null;
    }

    @Override
    public boolean initNfc() {
        // The checks run in order: hardware present, then NFC switched on in settings, then helper
        // initialisation. Each failure shows its own tip.
        if (!this.deviceSupportNfc()) {
            this.view.showTip(this.getResString(R.string.nfc_not_support_tip));
            return false;
        }
        if (!this.nfcEnable()) {
            this.view.showTip(this.getResString(R.string.nfc_setting_open_tip));
            return false;
        }
        if (!this.nfcInitialized) {
            // Initialisation runs only while the flag is false. A failed attempt leaves it false,
            // so the next initNfc call tries again. The error callback adds the helper's message
            // to the tip.
            this.nfcInitialized = this.nfcHelper.nfcInit(this.activity, new ActionWith<String>() {
                @Override
                public void doAction(String msg) {
                    view.showTip(String.format("%s(%s)", getResString(R.string.nfc_error_init), msg));
                }
            });
        }
        // If initialisation failed, enableDispatch does nothing, and the return value reports that
        // failure.
        this.enableDispatch();
        return this.nfcInitialized;
    }

    @Override
    public boolean nfcEnable() {
        return this.nfcHelper.nfcAdapter != null ? this.nfcHelper.nfcAdapter.isEnabled() : false;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A tag that arrives before initNfc succeeds is rejected with code "1". Codes "10" and
        // "11" below mark a missing tag and a tag that is not MIFARE Classic.
        if (!this.nfcInitialized) {
            this.view.showTip(String.format("%s(%s)", this.getResString(R.string.nfc_error_tip), "1"));
            this.view.onReadCardIdFailed();
            return;
        }
        Tag tag = this.nfcHelper.getTechListOnNewIntent(intent);
        if (tag == null) {
            this.view.showTip(String.format("%s(%s)", this.getResString(R.string.nfc_error_tip), "10"));
            this.view.onReadCardIdFailed();
            return;
        }
        // MifareClassic.get returns null for tags that do not support the MIFARE Classic
        // technology.
        MifareClassic mfc = MifareClassic.get(tag);
        if (mfc == null) {
            this.view.showTip(String.format("%s(%s)", this.getResString(R.string.nfc_error_tip), "11"));
            this.view.onReadCardIdFailed();
            return;
        }
        this.cardId = StringUtils.emptyString();
        try {
            mfc.connect();
            int sectorCount = mfc.getSectorCount();
            // The loop visits every sector, but only sector 1 is authenticated and read. All other
            // iterations do nothing.
            for (int j = 0; j < sectorCount; ++j) {
                boolean auth = false;
                boolean authTried = false;
                // 只读取第2扇区
                if (j == 1) {
                    auth = mfc.authenticateSectorWithKeyA(j, NfcConfig.mifareKeyA);
                    authTried = true;
                }
                if (authTried) {
                    if (!auth) {
                        // Only sector 1 is authenticated, so this failure ends the read with no
                        // card id.
                        this.view.showTip(String.format("%s(%s)", this.getResString(R.string.nfc_auth_error_tip), "" + j));
                        this.view.onReadCardIdFailed();
                        return;
                    }
                    int blockCount = mfc.getBlockCountInSector(j);
                    // sectorToBlock gives the first block of the sector. With four blocks per
                    // sector, sector 1 starts at block 4, the only block read.
                    int bIndex = mfc.sectorToBlock(j);
                    for (int k = 0; k < blockCount; ++k) {
                        int bNum = bIndex + k;
                        if (bNum == 4) {// 第2扇区第一块存储卡号
                            byte[] data = mfc.readBlock(bNum);
                            String dataHexString = NfcHelper.byte2HexString(data);
                            String dataHexStringTrim = NfcHelper.byte2HexStringRemoveZero(data);
                            String dataDecString = NfcHelper.hex2Dec(dataHexString);
                            String dataDecStringTrim = NfcHelper.hex2Dec(dataHexStringTrim);
                            // A block that is not in value-block format is decoded from trimmed
                            // hex into text as the card id. The value-block branch leaves cardId
                            // empty, so the read ends with the no-card-id tip below.
                            if (!NfcHelper.isValueBlock(dataHexString)) {
                                this.cardId = NfcHelper.toStringHex(dataHexStringTrim);
                            } else {
                                try {
                                    int value = (new BigInteger(dataHexString, 16)).intValue();
                                    Float.intBitsToFloat(value);
                                } catch (Exception e) {
                                }
                            }
                            // Stops after block 4, so the remaining blocks of the sector are not
                            // read.
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O error from connecting, authenticating or reading ends the read and shows the
            // exception message.
            this.view.showTip(String.format("%s(%s)", this.getResString(R.string.nfc_error_tip), e.getMessage()));
            this.view.onReadCardIdFailed();
            return;
        } finally {
            try {
                // close runs even after the early return on authentication failure, and its own
                // error is reported the same way.
                mfc.close();
            } catch (IOException e) {
                this.view.showTip(String.format("%s(%s)", this.getResString(R.string.nfc_error_tip), e.getMessage()));
                this.view.onReadCardIdFailed();
            }
        }
        // An empty or whitespace-only id counts as a failed read.
        if (StringUtils.isNullOrTrimEmpty(this.cardId)) {
            this.view.showTip(this.getResString(R.string.nfc_no_cardid_failed_tip));
            this.view.onReadCardIdFailed();
        } else {
            this.view.showTip(String.format("%s( %s )", this.getResString(R.string.nfc_no_cardid_success_tip), this.cardId));
            this.view.onReadCardIdSuccess(this.cardId);
        }
    }

    @Override
    public void onPause() {
        // Paired with onResume so that dispatch is active only while the activity is visible.
        disableDispatch();
    }

    @Override
    public void onResume() {
        enableDispatch();
    }

    @Override
    public void openSytemNFCSetting(int requestCode) {
        this.nfcHelper.openSetting(activity, requestCode);
    }

    @Override
    public void retryRead() {
    }

    @Override
    public void trySetNfcAdapterEnableForegroundDispatch() {
        // Unlike initNfc, this returns without tips when NFC is missing or off.
        if (!this.deviceSupportNfc()) {
            return;
        }
        if (!this.nfcEnable()) {
            return;
        }
        this.enableDispatch();
    }
}
