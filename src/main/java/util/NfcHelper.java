package util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import telvebex.model.system.ActionWith;

/**
 * Foreground-dispatch set-up for MIFARE Classic cards and the hex helpers used to read them.
 */
public class NfcHelper {

    public NfcAdapter nfcAdapter;
    public PendingIntent pendingIntent;
    public IntentFilter[] intentFilters;
    public String[][] techLists;

    public NfcHelper(Activity activity) {
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * Prepares the dispatch arguments; on failure onError gets the reason and false is returned.
     */
    public boolean nfcInit(Activity activity, ActionWith<String> onError) {
        try {
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The system adds the tag to the intent, so it must stay mutable.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            this.pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
            this.intentFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
            this.techLists = new String[][]{new String[]{MifareClassic.class.getName()}};
            return true;
        } catch (Exception e) {
            if (onError != null) {
                onError.doAction(e.getMessage());
            }
            return false;
        }
    }

    /**
     * The tag an NFC discovery intent carries, or null for any other intent.
     */
    public Tag getTechListOnNewIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
        return null;
    }

    public void openSetting(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), requestCode);
    }

    public static String byte2HexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                hex.append(String.format("%02X", b & 0xff));
            }
        }
        return hex.toString();
    }

    /**
     * As byte2HexString, leaving out the zero bytes (the padding after a card number).
     */
    public static String byte2HexStringRemoveZero(byte[] data) {
        StringBuilder hex = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                if (b != 0) {
                    hex.append(String.format("%02X", b & 0xff));
                }
            }
        }
        return hex.toString();
    }

    /**
     * Hex text to decimal text; "" when it is not hex.
     */
    public static String hex2Dec(String hex) {
        if (StringUtils.isNullOrTrimEmpty(hex)) {
            return StringUtils.emptyString();
        }
        try {
            return new BigInteger(hex.trim(), 16).toString(10);
        } catch (NumberFormatException e) {
            return StringUtils.emptyString();
        }
    }

    /**
     * Whether a 16-byte block (32 hex digits) is in MIFARE value-block form: value, inverted
     * value, value, then address, inverted address, address, inverted address.
     */
    public static boolean isValueBlock(String hex) {
        if (hex == null || hex.length() != 32) {
            return false;
        }
        byte[] b = HexUtils.hexStr2Bytes(hex);
        if (b.length != 16) {
            return false;
        }
        for (int i = 0; i < 4; ++i) {
            if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) {
                return false;
            }
        }
        return b[12] == b[14] && b[13] == b[15] && b[12] == (byte) ~b[13];
    }

    /**
     * Hex text to the text its bytes spell, e.g. "3132" gives "12"; "" when it is not hex.
     */
    public static String toStringHex(String hex) {
        return new String(HexUtils.hexStr2Bytes(hex), StandardCharsets.UTF_8);
    }
}
