package paysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

/**
 * Holds the Sunmi pay SDK's connection and its card reader (readCardOptV2, null until connected).
 * The connection is reported on the main thread, as the SDK's service binding does.
 */
public class PaySdkManager {

    public interface ConnectCallback {
        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }

    private static PaySdkManager instance;

    public ReadCardOptV2 readCardOptV2;
    private ConnectCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized PaySdkManager getInstance() {
        if (instance == null)
            instance = new PaySdkManager();
        return instance;
    }

    /** Connects to the pay SDK; the callback hears of it, and of a later disconnect. */
    public void initPaySDK(Context context, ConnectCallback callback) {
        this.callback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (PaySdkManager.this.callback != callback)
                    return;
                if (readCardOptV2 == null)
                    readCardOptV2 = new ReadCardOptV2();
                callback.onConnectPaySDK();
            }
        });
    }

    /** Releases the connection; the callback is dropped without being told. */
    public void destroyPaySDK() {
        callback = null;
        readCardOptV2 = null;
    }
}
