/*
 * Fetches the menu client setting for a shop from one of two APIs, chosen by forCoupon, and
 * reports every outcome through the callback given to the constructor. The two shorter overloads
 * pass tag 0 and null custom data to the four-argument method. Each reply hands back the forCoupon
 * flag, tag and custom data unchanged, so the caller can tell which request it answers. onDestroy
 * passes this presenter to cancelRequest on both APIs, the same object each getSetting call
 * receives.
 */
package cashier;

import android.content.Context;

import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.fwyzl.saas.R;

import presenter.BasePresenter;

import clientsetting.ClientSettingCallback;
import clientsetting.ClientSettingPresenter;

import java.util.HashMap;
import java.util.Locale;

import order.CashierRequestApi;
import order.CouponApi;

import com.telvebex.core.domain.Rslt;
import telvebex.model.system.RsltCs;

import http.HttpResponse;
import http.ResponseCallback;

import util.JsonUtil;
import util.StringUtils;

/**
 * 菜单客户端设置获取实现
 */
public class ClientSettingPresenterImpl extends BasePresenter implements ClientSettingPresenter {
    private Context context;
    private ClientSettingCallback callback;

    public ClientSettingPresenterImpl(Context context, ClientSettingCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void getClientSetting(boolean forCoupon, String shop) {
        this.getClientSetting(forCoupon, shop, 0, null);
    }

    @Override
    public void getClientSetting(boolean forCoupon, String shop, int tag) {
        this.getClientSetting(forCoupon, shop, tag, null);
    }

    @Override
    public void getClientSetting(final boolean forCoupon, final String shop, final int tag, HashMap<String, Object> customData) {
        // The custom data is not read here, only handed back in the success and failure callbacks,
        // null included.
        final HashMap<String, Object> setData = customData;
        if (forCoupon) {
            CouponApi.getSetting(this, getHeaders(context), shop, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    // Coupon replies parse as Rslt, so the server message is forwarded and the
                    // setting comes from getData.
                    Rslt rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, MenuClientSetting.class);
                    getCallback().getClientSettingCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), forCoupon, tag, (MenuClientSetting) rslt.getData(), setData);
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception error, HttpResponse response) {
                    // The failure message is the localized resource text followed by the raw
                    // response in brackets, so text "msg" and resp "timeout" give "msg(timeout)";
                    // the setting passed is null.
                    getCallback().getClientSettingCallback(false, String.format(Locale.CHINA, "%s(%s)", getContext().getString(R.string.get_menu_client_setting_failed), resp), forCoupon, tag, null, setData);
                }
            });
        } else {
            CashierRequestApi.getSetting(this, getHeaders(context), shop, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    // Cashier replies parse as RsltCs, whose setting comes from getVal; no server
                    // message is read, so an empty string is sent even when the business result
                    // fails.
                    RsltCs rslt = JsonUtil.defaultInstance().fromJsonRsltCsObject(resp, MenuClientSetting.class);
                    getCallback().getClientSettingCallback(rslt.isDefaultBizSuccess(), StringUtils.emptyString(), forCoupon, tag, (MenuClientSetting) rslt.getVal(), setData);
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception error, HttpResponse response) {
                    getCallback().getClientSettingCallback(false, String.format(Locale.CHINA, "%s(%s)", getContext().getString(R.string.get_menu_client_setting_failed), resp), forCoupon, tag, null, setData);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Both APIs are cancelled because either branch may have left a request in flight.
        CouponApi.cancelRequest(this);
        CashierRequestApi.cancelRequest(this);
    }

    private Context getContext() {
        return context;
    }

    private ClientSettingCallback getCallback() {
        return callback;
    }
}
