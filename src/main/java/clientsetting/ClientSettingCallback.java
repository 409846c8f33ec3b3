/*
 * Result of ClientSettingPresenter.getClientSetting, with forCoupon, tag and customData as they
 * were passed to the request.
 */
package clientsetting;

import com.telvebex.core.domain.MenuClientSetting;

import java.util.HashMap;

public interface ClientSettingCallback {
    void getClientSettingCallback(boolean success, String message, boolean forCoupon, int tag,
                                  MenuClientSetting setting, HashMap<String, Object> customData);
}
