package cardreader;

import android.content.Intent;

/**
 * Reads a member card id over NFC, following the activity's lifecycle. Results go to
 * CardReaderView.
 */
public interface CardReaderPresenter {
    void connectSMPService();

    boolean deviceSupportNfc();

    boolean initNfc();

    boolean nfcEnable();

    void onNewIntent(Intent intent);

    void onPause();

    void onResume();

    void openSytemNFCSetting(int requestCode);

    void retryRead();

    void trySetNfcAdapterEnableForegroundDispatch();

    void onDestroy();
}
