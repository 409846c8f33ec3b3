/*
 * Handles the waiter login screen's server traffic. It sends login and server-status commands to a
 * store server through HttpClient, over WAN or LAN according to wanFlag, and sends SaaS waiter
 * login and pending-desk requests through CouponApi. Each response is parsed and reported to the
 * DeskListCallback, and onDestroy cancels requests on both clients that were tagged with this
 * presenter.
 */
package app.login;

import android.content.Context;

import com.telvebex.core.domain.waiter.WaitingConfirmDesk;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.WaiterLoginResp;
import com.telvebex.fwyzl.saas.R;

import java.util.List;
import java.util.Locale;

import logincontract.DeskPresenter;
import logincontract.DeskListCallback;

import presenter.BasePresenter;

import okhttp3.Call;
import okhttp3.Response;

import order.CouponApi;

import command.CommandFactory;

import com.telvebex.core.domain.Rslt;

import model.ApiResult;
import entity.ServerStatus;

import channel.ClientReporter;
import http.HttpCallback;
import http.HttpClient;
import http.HttpResponse;
import http.ResponseCallback;

import util.JsonUtil;
import util.StringUtils;

public class LoginPresenter extends BasePresenter implements DeskPresenter {
    private Context context;
    private DeskListCallback view;

    public LoginPresenter(Context context, DeskListCallback view) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void connectToClient(final String ipAddress, boolean wanFlag, final String shopNo, final String userNo, String userPwd, String userTel) {
        // The command carries the fixed "401" argument, and the same value is later passed to
        // ClientReporter after a status check.
        String command = CommandFactory.getLoginCommand(context, shopNo, userNo, ipAddress, userPwd, userTel, "401").toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, wanFlag, ipAddress, command, "wxFwzlUserLogIn", new HttpCallback() {
            @Override
            public void onFailure(Call call, Response response, String errMsg, Exception error) {
                // The failure text wraps the transport error in parentheses after the localized
                // login-failed string, for example "<login failed>(timeout)".
                view.connectToClientCallback(false, String.format(Locale.CHINA, "%s(%s)", context.getString(R.string.login_failed), errMsg), shopNo, userNo, null);
            }

            @Override
            public void onSuccess(Call call, Response response, boolean isWanItem, String responseBody) {
                ApiResult result = new ApiResult();
                result.parseResult(responseBody);
                // The parsed return value is passed to the view even when the result is not a
                // success.
                view.connectToClientCallback(result.isSuccess(), result.getReturnMsg(), shopNo, userNo, result.getReturnValue());
            }
        }, DebugConfig.PrintCommand);
    }

    @Override
    public void getUnConfirmDeskList(String account, String password, String tableNo) {
        CouponApi.waitingConfirmDeskList(this, getServerUrl(context), account, password, tableNo, new ResponseCallback() {
            @Override
            public void onFailure(String resultMsg, Exception error, HttpResponse response) {
                view.getUnConfirmDeskListCallback(false, resultMsg, false, null);
            }

            @Override
            public boolean onSuccess(String responseBody, HttpResponse response) {
                Rslt<List<WaitingConfirmDesk>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(responseBody, WaitingConfirmDesk.class);
                // 返回消息为"408"时单独标记
                boolean isSaaSQueueLogin = ("408".equals(rslt.getMessage()));
                // The 408 flag is sent alongside the normal success flag, so the view receives
                // both plus whatever data was parsed.
                view.getUnConfirmDeskListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), isSaaSQueueLogin, rslt.getData());

                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        CouponApi.cancelRequest(this);
        HttpClient.cancelRequest(this);
    }

    @Override
    public void saasLogin(final String username, final String password, final String id, final int requestCode) {
        CouponApi.waiterLoginSaasMc(this, getServerUrl(context), username, password, id, new ResponseCallback() {
            @Override
            public void onFailure(String resultMsg, Exception error, HttpResponse response) {
                // A transport failure reports the fixed localized login-failed text instead of
                // resultMsg, and no data.
                view.saasLoginCallback(false, context.getString(R.string.login_failed), requestCode, null);
            }

            @Override
            public boolean onSuccess(String responseBody, HttpResponse response) {
                Rslt<WaiterLoginResp> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(responseBody, WaiterLoginResp.class);
                if (rslt.isDefaultBizSuccess()) {
                    view.saasLoginCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), requestCode, rslt.getData());
                } else {
                    // A business failure shows the server's message, or the login-failed text when
                    // the server gives none, and always passes null data.
                    view.saasLoginCallback(rslt.isDefaultBizSuccess(), StringUtils.notNullString(rslt.getMessage(), context.getString(R.string.login_failed)), requestCode, null);
                }
                return false;
            }
        });
    }

    @Override
    public void checkServerStatus(final String serverIp, boolean wanFlag, final String dogNo, final String userNo, String userPwd) {
        String command = CommandFactory.getCheckServerStatusCommand(context, dogNo, userNo, serverIp, userPwd).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, wanFlag, serverIp, command, "CheckServerStatus", new HttpCallback() {
            @Override
            public void onFailure(Call call, Response response, String errMsg, Exception error) {
                view.checkServerStatusCallback(false, errMsg, dogNo, userNo, null);
            }

            @Override
            public void onSuccess(Call call, Response response, boolean isWanItem, String responseBody) {
                ApiResult result = new ApiResult();
                result.parseResult(responseBody);
                if (result.isSuccess()) {
                    // The server status is parsed from the same body only after ApiResult reports
                    // success, and the client report is sent only in that branch.
                    ServerStatus status = ServerStatus.parseStoreInfo(responseBody);
                    view.checkServerStatusCallback(true, result.getReturnMsg(), dogNo, userNo, status);
                    // Here this refers to the anonymous HttpCallback rather than the presenter, so
                    // onDestroy's cancel calls do not match this report by tag.
                    ClientReporter.reportClientInfo(this, context, status.getDogNo(), StringUtils.emptyString(), StringUtils.emptyString(), StringUtils.emptyString(),
                            status.getServerVer(), 401, null);
                } else {
                    view.checkServerStatusCallback(false, result.getReturnMsg(), dogNo, userNo, null);
                }
            }
        }, DebugConfig.PrintCommand);
    }
}
