package nfc;

import android.os.Bundle;

/**
 * What a card check on the Sunmi reader found: a magnetic, IC or RF (MIFARE) card, or an error.
 */
public interface CardCheckListener {
    void findMagCard(Bundle bundle);

    void findICCard(String uuid);

    void findRFCard(String uuid);

    void onError(int code, String message);
}
