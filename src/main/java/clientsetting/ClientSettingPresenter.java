package clientsetting;

import java.util.HashMap;

/**
 * Loads the shop's menu client setting. tag and customData come back unchanged in the callback.
 */
public interface ClientSettingPresenter {
    void getClientSetting(boolean forCoupon, String shop);

    void getClientSetting(boolean forCoupon, String shop, int tag);

    void getClientSetting(boolean forCoupon, String shop, int tag, HashMap<String, Object> customData);

    void onDestroy();
}
