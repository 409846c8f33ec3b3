package config;

import android.nfc.tech.MifareClassic;

public class NfcConfig {

    /**
     * Key A of the sector that holds the card number: the cards' factory key.
     */
    public static final byte[] mifareKeyA = MifareClassic.KEY_DEFAULT;
}
