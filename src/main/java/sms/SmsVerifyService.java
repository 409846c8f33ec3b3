package sms;

import android.content.Context;

import http.ResponseCallback;
import order.CouponApi;
import presenter.BasePresenter;

/**
 * Sends a verify code made on the device to a member's mobile through the SaaS service (the
 * shop's SMS cert from the client setting). The reply is a Rslt&lt;String&gt;.
 */
public class SmsVerifyService extends BasePresenter {

    /**
     * voice: read the code out in a call instead of a text message.
     */
    public static void sendSmsVerifyCode(Context context, boolean voice, String cert, String mobile, String code,
                                         ResponseCallback callback) {
        new SmsVerifyService().send(context, voice, cert, mobile, code, callback);
    }

    private void send(Context context, boolean voice, String cert, String mobile, String code, ResponseCallback callback) {
        // tagged with the context: the screen's own requests
        CouponApi.sendSmsVerifyCode(context, getRequestContext(context), cert, mobile, code, voice, callback);
    }
}
