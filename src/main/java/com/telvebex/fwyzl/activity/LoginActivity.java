/*
 * Drives the login screen through a chain of asynchronous presenter callbacks. attemptLogin checks
 * the device flags and the two fields, then asks loginPresenter to check the server status.
 * checkServerStatusCallback stores the store info and requests cashier info,
 * getCashierInfoCallback stores the cashier and connects to the client, and
 * connectToClientCallback may save the credentials, then either runs a second saas login when
 * backEnabled is set or goes straight home. The navigatedToHome flag keeps home from being opened
 * twice. onCreate also fills in a terminal serial number through whichever loader's channel flag
 * equals 401, clears local history and starts an update check whose results go to
 * UpdateCheckListener.
 */
package com.telvebex.fwyzl.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kyleduo.switchbutton.SwitchButton;
import com.telvebex.core.domain.PosCashier;
import com.telvebex.core.domain.waiter.WaitingConfirmDesk;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.activity.lakala.LakalaSystemActivity;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.WaiterLoginResp;
import com.telvebex.fwyzl.saas.R;

import browser.BrowserUtils;

import contract.CashierCallback;
import contract.CashierView;

import app.cashier.CashierPresenter;

import channel.ClientReporter;

import logincontract.DeskListCallback;
import logincontract.DeskPresenter;

import app.login.LoginPresenter;

import contract.OrderPayFlowPresenter;
import contract.OrderPayFlowView;

import app.coupon.PayFlowListPresenterImpl;

import entity.ServerStatus;

import settings.DeviceSettings;

import java.util.List;
import java.util.Locale;

import telvebex.model.system.Action;
import telvebex.model.update.AppUpdateVersion;

import update.UpdateChecker;

import util.StringUtils;
import util.SystemProperties;

//一个登录页面分两步：
//1.验证门店详情，正常，则2
//2.发送获取收银员的请求，成功则发送登录请求，正常，则登录成功
public class LoginActivity extends BaseActivity implements CashierCallback, DeskListCallback, OrderPayFlowView {

    LinearLayout layoutAccount;
    LinearLayout layoutPwd;
    EditText edtAccount;
    EditText edtPwd;
    Button btnClearAccount;
    Button btnSetting;
    Button btnClearPwd;
    Button btnHidePwd;
    Button btnLogin;
    SwitchButton swRememberAccAndPwd;
    ImageView imgLogo;

    /**
     * Starts false, so the first tap handled by hidePwd shows the password.
     */
    private boolean pwdVisible;

    /**
     * Set before the first navigation home, whether from onSaasLoginSuccess or from
     * connectToClientCallback, so repeated success callbacks open home only once.
     */
    private boolean navigatedToHome;


    /**
     * Created in onCreate and used for the server status check, the client connection and the saas
     * login; the results come back through the callback methods overridden in this activity.
     */
    private DeskPresenter loginPresenter;

    /**
     * Used by fetchCashierInfo to request cashier details for the enterprise and terminal IDs
     * returned by the server status check.
     */
    private CashierView cashierPresenter;

    /**
     * Created on the first checkAppUpdate call and reused after that; UpdateCheckListener reaches
     * it through getUpdateChecker to download, install or delete the update file.
     */
    private UpdateChecker updateChecker;

    //用于删除本地历史记录
    private OrderPayFlowPresenter historyHelper;

    private void onClearAccountClick(View view) {
        clearAccount();
    }

    private void onClearPwdClick(View view) {
        clearPwd();
    }

    private void onHidePwdClick(View view) {
        hidePwd();
    }

    private void onLoginClick(View view) {
        attemptLogin();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a caller start this screen from a context that is not an
     * activity.
     */
    public static void actionStart(Context context){
        Intent intent = new Intent(context,LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stops with a message if the device type is unset, if markCheatDeviceIfSunmi flagged the
     * device, or if the account or password is empty. Otherwise it shows the loading indicator and
     * starts the chain with the server status check.
     */
    private void attemptLogin() {
        if (getAppConfig().isUnknowDevice()) {
            showToastOrMsgBox(R.string.device_type_choose_hint2);
            return;
        }
        if (application.getLoginUser().isDeviceTypeCheat()) {
            showToastOrMsgBox(R.string.device_type_cheat_hint);
            return;
        }
        String account = edtAccount.getText().toString();
        String pwd = edtPwd.getText().toString();
        if (account.length() == 0) {
            showToastOrMsgBox(R.string.account_hint);
            return;
        }
        if (pwd.length() == 0) {
            showToastOrMsgBox(R.string.password_hint);
            return;
        }
        // Nothing here hides the indicator; a later callback hides it, with the message on failure
        // or without one at the end of a successful chain.
        showDftLoading(R.string.login_loading);
        loginPresenter.checkServerStatus(getAppConfig().DogNo, backEnabled, account, pwd, getAppConfig().DogPwd);
    }


    /**
     * Pressing back on this screen calls application.exitApp before it reports that back is
     * allowed.
     */
    @Override
    protected boolean isBackAllowed() {
        application.exitApp();
        return true;
    }

    /**
     * Applies the focus look to one input row, for the account row and the password row alike. On
     * focus, the clear button shows only when the field has text and the underline uses the
     * highlight drawable; on focus loss, the clear button hides and the underline goes back to
     * normal.
     */
    private void updateUnderlineState(LinearLayout layoutContainer, EditText editText, Button clearBtn, boolean hasFocus) {
        if (hasFocus) {
            //获得焦点
            clearBtn.setVisibility(editText.getText().toString().isEmpty() ? View.INVISIBLE : View.VISIBLE);

            layoutContainer.setBackgroundResource(R.drawable.bg_underline_hl);
        } else {
            //失去焦点
            clearBtn.setVisibility(View.INVISIBLE);

            layoutContainer.setBackgroundResource(R.drawable.bg_underline_nor);
        }
    }

    /**
     * Enables login only when both fields are non-empty. Called from both text watchers and once
     * at the end of onCreate, after remembered or default values may have been filled in.
     */
    private void updateLoginButtonState() {
        if (edtAccount.getText().toString().isEmpty() || edtPwd.getText().toString().isEmpty()) {
            btnLogin.setEnabled(false);
        } else {
            btnLogin.setEnabled(true);
        }
    }

    /**
     * Second login step, reached only when backEnabled is set; the loading indicator stays up
     * until saasLoginCallback answers.
     */
    private void saasLogin(String key, String user, String pwd, int operatorType) {
        loginPresenter.saasLogin(key, user, pwd, operatorType);
    }

    /**
     * On failure it hides the loading with the message. On success it posts the navigation through
     * runOnUiThread, so the navigation runs on the UI thread whatever thread delivers the
     * callback, and then hides the loading.
     */
    @Override
    public void saasLoginCallback(boolean success, String msg, int waitTime, final WaiterLoginResp result) {
        if (!success) {
            hideLoading(msg, 3, 2000);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSaasLoginSuccess(result);
                }
            });
            hideLoading();
        }
    }

    /**
     * Stores the returned token on the login user before leaving for home; the navigatedToHome
     * check makes this run at most once.
     */
    private void onSaasLoginSuccess(WaiterLoginResp result) {
        if (!navigatedToHome) {
            navigatedToHome = true;

            application.getLoginUser().setMcToken(result.Token);
            FWYZLApplication.navToHome(LoginActivity.this);
        }
    }

    /**
     * Left empty, because the history deletion started in onCreate needs no follow-up on this
     * screen.
     */
    @Override
    public void deleteHistoryCallback(boolean isSuccess, String msg) {
    }

    /**
     * Like the callbacks around it, this is needed only to fulfil the interfaces; the login screen
     * does nothing with list results.
     */
    @Override
    public void refresListCallback(boolean isSuccess, String msg, List<OrderPayFlow> list) {
    }

    @Override
    public void getMoreListCallback(boolean isDataSucc, String msg, List<OrderPayFlow> list) {
    }

    @Override
    public void getUnConfirmDeskListCallback(boolean isDataSucc, String msg, boolean isExit, List<WaitingConfirmDesk> list) {
    }

    /**
     * Fallback used by UpdateCheckListener when an in-app update cannot go ahead: its dialog
     * action opens appUpdateVersion.Url in a browser with the open-browser text.
     */
    void showUpdateErrorDialog(final Context appContext, final AppUpdateVersion appUpdateVersion) {
        showAlertDialog(appContext,
                getString(R.string.update_err),
                getString(R.string.update_in_browser),
                getString(R.string.update_now),
                null,
                (dialog, which) -> {
                    BrowserUtils.openBrowser(appContext, appUpdateVersion.Url,
                            getString(R.string.open_browser_update),
                            null);
                },
                null,
                false, false);
    }

    /**
     * Second step of the chain. On failure it shows the login-failed text with the presenter
     * message in parentheses; for a message X the result reads "<login_failed>(X)". On success it
     * shows the loading again, stores the cashier on the login user and connects with its
     * CashierId and CashierPass.
     */
    @Override
    public void getCashierInfoCallback(boolean hasSuc, String msg, PosCashier result) {
        if (!hasSuc) {
            showToastOrMsgBox(String.format(Locale.CHINA, "%s(%s)", getString(R.string.login_failed), msg));
        } else {
            showDftLoading(R.string.login_loading);

            application.getLoginUser().setCashier(result);
            connectToClient(result.CashierId, result.CashierPass);
        }
    }

    @Override
    public void getCashierListCallback(boolean isDataSucc, String msg, List<PosCashier> list) {
    }

    /**
     * First step of the chain. On success it stores serverStatus as the store info and passes the
     * enterprise and terminal IDs to fetchCashierInfo; on failure it hides the loading with the
     * message.
     */
    @Override
    public void checkServerStatusCallback(boolean isSuccess, String msg, String enterpriseId, String terminalId, ServerStatus serverStatus) {
        if (!isSuccess) {
            hideLoading(msg, 1, 2000);
        } else {
            this.application.setStoreInfo(serverStatus);

            fetchCashierInfo(enterpriseId, terminalId);
        }
    }

    /**
     * Empties both fields, not only the account, and then focuses the account field; the text
     * watchers then hide both clear buttons and disable login.
     */
    public void clearAccount() {
        edtPwd.setText("");
        edtAccount.setText("");

        edtAccount.requestFocus();
    }

    /**
     * Empties only the password and focuses it; the password watcher then hides its clear button
     * and disables login.
     */
    public void clearPwd() {
        edtPwd.setText("");

        edtPwd.requestFocus();
    }

    /**
     * Last step of the chain. On success it stores key as the login user's name and, when
     * remembering is on, saves phoneNo and showName as the remembered account and password. With
     * backEnabled set it goes on to saasLogin with operator type 0 and leaves the loading shown;
     * otherwise it goes home once on the UI thread and hides the loading.
     */
    @Override
    public void connectToClientCallback(boolean hasConnectedToClient, String msg, String phoneNo, String showName, String key) {
        if (!hasConnectedToClient) {
            hideLoading(msg, 4, 2000);
        } else {
            application.getLoginUser().setName(key);

            // Saves only when the switch is on; turning the switch off clears the saved values in
            // the listener set up in onCreate.
            if (this.swRememberAccAndPwd.isChecked()) {
                this.getAppConfig().Account = phoneNo;
                this.getAppConfig().Password = showName;
                this.getAppConfig().RememberAccAndPwd = swRememberAccAndPwd.isChecked();
                this.saveAppConfig();
            }

            if (backEnabled) {
                saasLogin(getAppConfig().DogNo, phoneNo, showName, 0);
            } else {
                if (!navigatedToHome) {
                    navigatedToHome = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FWYZLApplication.navToHome(LoginActivity.this);
                        }
                    });
                }
                hideLoading();
            }
        }
    }

    /**
     * XOR with true flips pwdVisible on each tap, and the eye icon and the text transformation
     * follow the new value.
     */
    public void hidePwd() {
        pwdVisible ^= true;
        if (pwdVisible) {
            //显示密码
            btnHidePwd.setBackgroundResource(R.drawable.eye_open);
            edtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            //隐藏密码
            btnHidePwd.setBackgroundResource(R.drawable.eye_close);
            edtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the cursor back at the end of the password once the transformation has changed.
        Editable editable = edtPwd.getText();
        Selection.setSelection(editable, editable.length());
    }

    /**
     * Request code 11 is the one used by requestLakalaTerminalSn; a RESULT_OK reply carries the
     * terminal SN, which is then saved in DeviceSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 11) && (resultCode == RESULT_OK)) {
            DeviceSettings.setTerminalSn(LoginActivity.this,
                    LakalaSystemActivity.getTerminalSn(data));
        }
    }

    /**
     * Order matters here. Views are bound before their listeners and before the remembered values
     * are loaded, and initGuideDefaults may overwrite those values on a first run. The presenters
     * are created before deleteHistory uses one, and updateLoginButtonState runs after all text is
     * in place. Each terminal SN loader returns at once unless its channel flag equals 401 and no
     * SN is stored yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);

        initIntent();

        layoutAccount = findViewById(R.id.layoutAccount);
        layoutPwd = findViewById(R.id.layoutPwd);
        edtAccount = findViewById(R.id.edtAccount);
        edtPwd = findViewById(R.id.edtPwd);
        btnClearAccount = findViewById(R.id.btnClearAccount);
        btnSetting = findViewById(R.id.btnSetting);
        btnClearPwd = findViewById(R.id.btnClearPwd);
        btnHidePwd = findViewById(R.id.btnHidePwd);
        btnLogin = findViewById(R.id.btnLogin);
        swRememberAccAndPwd = findViewById(R.id.swRememberAccAndPwd);
        imgLogo = findViewById(R.id.imgLogo);

        //打开设置
        btnSetting.setOnClickListener(v -> this.onSettingClick(v));

        //清除账号
        btnClearAccount.setOnClickListener(v -> this.onClearAccountClick(v));

        btnClearPwd.setOnClickListener(v -> this.onClearPwdClick(v));

        btnHidePwd.setOnClickListener(v -> this.onHidePwdClick(v));

        btnLogin.setOnClickListener(v -> this.onLoginClick(v));

        //设置logo等
        if (backEnabled) {
            // Only backEnabled replaces the logo; otherwise the layout's own logo stays.
            imgLogo.setBackgroundResource(R.drawable.logo_saas);
        }

        edtAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateUnderlineState(layoutAccount, edtAccount, btnClearAccount, hasFocus);
            }
        });
        edtAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnClearAccount.setVisibility(edtAccount.getText().toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
                updateLoginButtonState();
            }
        });
        edtPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateUnderlineState(layoutPwd, edtPwd, btnClearPwd, hasFocus);
            }
        });
        edtPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnClearPwd.setVisibility(edtPwd.getText().toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
                updateLoginButtonState();
            }
        });

        // Turning remembering off clears the stored account and password and saves at once;
        // turning it on saves nothing until a login succeeds in connectToClientCallback.
        swRememberAccAndPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    getAppConfig().Account = StringUtils.emptyString();
                    getAppConfig().Password = StringUtils.emptyString();
                    getAppConfig().RememberAccAndPwd = isChecked;
                    saveAppConfig();
                }
            }
        });
        // Restores the switch and both fields from config. setChecked(true) clears nothing,
        // because the listener acts only on false, while the filled text fires both watchers.
        if (getAppConfig().RememberAccAndPwd) {
            swRememberAccAndPwd.setChecked(getAppConfig().RememberAccAndPwd);
            edtAccount.setText(getAppConfig().Account);
            edtPwd.setText(getAppConfig().Password);
        }

        // First-run defaults apply only when backEnabled is false.
        if (!backEnabled) {
            initGuideDefaults();
        }

        initCashierPresenter();

        initLoginPresenter();

        initHistoryHelper();

        markCheatDeviceIfSunmi();

        updateLoginButtonState();

        // Must run after the account field is filled in, because requestLakalaTerminalSn skips two
        // account values read from edtAccount.
        requestLakalaTerminalSn();

        loadTerminalSnByPhone();

        loadTerminalSnBySerial();

        loadTerminalSnFromProp();

        loadTerminalSnByImei();

        // Deletes local user data from the application database each time this screen is created.
        deleteHistory();

        // Results of the check are handled by UpdateCheckListener, which is built on the first
        // check.
        checkAppUpdate(this, "fwyzl-saascommon", getAppConfig().DogNo);

        // Opens the privacy policy screen with request code 0 whenever config does not mark it as
        // read.
        if (!getAppConfig().ReadPrivacyPolicy) {
            PrivacyPolicyActivity.actionStartForResult(LoginActivity.this, 0);
        }
    }

    private void initIntent(){
        getIntent();
    }


    /**
     * Creates the presenter only when none exists, so a repeat call keeps the existing one; it is
     * released in onDestroy.
     */
    private void initCashierPresenter() {
        if (cashierPresenter == null) {
            cashierPresenter = new CashierPresenter(this, this);
        }
    }

    private void initHistoryHelper() {
        if (historyHelper == null) {
            historyHelper = new PayFlowListPresenterImpl(this, this);
        }
    }

    private void initLoginPresenter() {
        if (loginPresenter == null) {
            loginPresenter = new LoginPresenter(this, this);
        }
    }

    /**
     * Releases each presenter created in onCreate once the superclass teardown has run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseCashierPresenter();

        releaseLoginPresenter();

        releaseHistoryHelper();
    }

    /**
     * Opens settings with request code 1; onActivityResult here acts only on code 11.
     */
    public void openSetting() {
        SettingActivity.actionStartForResult(this, 1);
    }

    private void releaseCashierPresenter() {
        if (cashierPresenter != null) {
            cashierPresenter.onDestroy();
        }
    }

    private void releaseHistoryHelper() {
        if (historyHelper != null) {
            historyHelper.onDestroy();
            historyHelper = null;
        }
    }

    private void releaseLoginPresenter() {
        if (loginPresenter != null) {
            loginPresenter.onDestroy();
        }
    }

    /**
     * Package-private accessor for UpdateCheckListener; it returns null until checkAppUpdate has
     * run once.
     */
    UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    /**
     * Reads the stored terminal SN and sends it with the cashier credentials, except when
     * ClientReporter.typeDefault equals 401, in which case an empty string is sent instead.
     */
    private void connectToClient(String loginId, String pass) {

        String terminalSn = DeviceSettings.getTerminalSn(LoginActivity.this);
        //默认通道不上传终端序列号
        String termSn = 401 == ClientReporter.typeDefault ? StringUtils.emptyString() : terminalSn;

        loginPresenter.connectToClient(
                getAppConfig().DogNo,
                backEnabled,
                loginId,
                pass,
                getAppConfig().DogPwd,
                termSn
        );
    }

    /**
     * The checker and its listener are created only once, so the dogNo and context held by the
     * listener come from the first call; each call then starts a new check for appName.
     */
    private void checkAppUpdate(Context context, String appName, String dogNo) {
        if (this.updateChecker == null) {
            this.updateChecker = new UpdateChecker(context, true);
            this.updateChecker.setUpdateListener(new UpdateCheckListener(this, dogNo, context));
        }
        this.updateChecker.checkFwyzlUpdateInfo(this, appName);
    }

    private void deleteHistory() {
        this.historyHelper.deleteHistory(this.application.getDatabase());   //删除用户本地数据
    }

    /**
     * Flags the login user as cheating when the brand property equals the literal checked here but
     * typeSunmi is not 401; attemptLogin then refuses to log in.
     */
    private void markCheatDeviceIfSunmi() {
        String brand = SystemProperties.get(getApplicationContext(), "ro.product.brand");
        if ("SUNMI".equals(brand) && (401 != ClientReporter.typeSunmi)) {
            //SUNMI机器，但不是商米通道，作弊
            application.getLoginUser().setDeviceTypeCheat(true);
        }
    }

    /**
     * Runs only when typeImei equals 401 and no SN is stored. The action passed to
     * checkPermissionByXX saves the telephony device ID, and any exception leaves the SN unset.
     */
    private void loadTerminalSnByImei(){
        if (401 != ClientReporter.typeImei) {
            return;
        }
        if (!StringUtils.isNullOrTrimEmpty(DeviceSettings.getTerminalSn(LoginActivity.this))) {
            return;
        }
        checkPermissionByXX(Manifest.permission.READ_PHONE_STATE,
                LoginActivity.this,
                new Action() {
                    @Override
                    public void doAction() {
                        try {
                            TelephonyManager tm = (TelephonyManager) getSystemService(
                                    Context.TELEPHONY_SERVICE);
                            String deviceId = tm.getDeviceId();

                            DeviceSettings.setTerminalSn(LoginActivity.this, deviceId);
                        } catch (Exception ignore) {
                        }
                    }
                });
    }

    /**
     * Runs only when typeSunmi equals 401 and no SN is stored. It tries the telephony device ID,
     * then ro.serialno, then the Build serial, then another serial property, moving on whenever a
     * value is null or blank. The last value is saved even if it is blank.
     */
    private void loadTerminalSnByPhone() {
        if (401 != ClientReporter.typeSunmi) {
            return;
        }
        if (!StringUtils.isNullOrTrimEmpty(DeviceSettings.getTerminalSn(LoginActivity.this))) {
            return;
        }
        checkPermissionByXX(Manifest.permission.READ_PHONE_STATE,
                LoginActivity.this,
                new Action() {
                    @Override
                    public void doAction() {
                        String sn = StringUtils.emptyString();
                        try {
                            TelephonyManager tm = (TelephonyManager) getSystemService(
                                    Context.TELEPHONY_SERVICE);
                            //可能提示没权限
                            sn = tm.getDeviceId();
                        } catch (Exception ignore) {
                        }
                        if (StringUtils.isNullOrTrimEmpty(sn)) {
                            sn = SystemProperties.get(getApplicationContext(), "ro.serialno");
                        }
                        if (StringUtils.isNullOrTrimEmpty(sn)) {
                            try {
                                // Build.getSerial needs API 26 (O); older versions read the static
                                // Build.SERIAL field.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    sn = Build.getSerial();
                                } else {
                                    sn = Build.SERIAL;
                                }
                            } catch (Exception ignore) {}
                        }
                        if (StringUtils.isNullOrTrimEmpty(sn)) {
                            sn = SystemProperties.get(getApplicationContext(), "ro.sunmi.serial");
                        }
                        DeviceSettings.setTerminalSn(LoginActivity.this, sn);
                    }
                });
    }

    /**
     * Needs no permission step: it reads ro.serialno directly and saves it when typeSerialProp
     * equals 401 and no SN is stored.
     */
    private void loadTerminalSnFromProp() {
        if (401 != ClientReporter.typeSerialProp) {
            return;
        }
        if (!StringUtils.isNullOrTrimEmpty(DeviceSettings.getTerminalSn(LoginActivity.this))) {
            return;
        }
        DeviceSettings.setTerminalSn(LoginActivity.this,
                SystemProperties.get(getApplicationContext(),
                        "ro.serialno"
                ));
    }

    /**
     * Uses the same kind of fallback as loadTerminalSnByPhone, but tries ro.serialno first, then
     * the telephony device ID, then the Build serial. The result is saved whether or not any
     * source gave a value.
     */
    private void loadTerminalSnBySerial(){
        if (401 != ClientReporter.typeSerial) {
            return;
        }
        if (!StringUtils.isNullOrTrimEmpty(DeviceSettings.getTerminalSn(LoginActivity.this))) {
            return;
        }
        checkPermissionByXX(Manifest.permission.READ_PHONE_STATE,
                LoginActivity.this,
                new Action() {
                    @Override
                    public void doAction() {
                        String sn;
                        sn = SystemProperties.get(getApplicationContext(),
                                "ro.serialno"
                        );
                        if (StringUtils.isNullOrTrimEmpty(sn)) {
                            try {
                                TelephonyManager telephonyManager =
                                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                //可能提示没 android.permission.READ_PHONE_STATE 权限
                                sn = telephonyManager.getDeviceId();
                            } catch (Exception ignore) {
                            }
                        }
                        if (StringUtils.isNullOrTrimEmpty(sn)) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    sn = Build.getSerial();
                                } else {
                                    sn = Build.SERIAL;
                                }
                            } catch (Exception ignore) {
                            }
                        }
                        DeviceSettings.setTerminalSn(LoginActivity.this, sn);
                    }
                });
    }

    /**
     * Starts the terminal SN activity with request code 11, which onActivityResult handles. This
     * happens only when typeLakala equals 401, the account is neither of two excluded values and
     * no SN is stored yet.
     */
    private void requestLakalaTerminalSn() {
        if (401 != ClientReporter.typeLakala) {   //拉卡拉
            return;
        }
        if (edtAccount.getText().toString().equals("900001")) {
            return;
        }
        if (edtAccount.getText().toString().equals("900006")) {
            return;
        }
        if (!StringUtils.isNullOrTrimEmpty(DeviceSettings.getTerminalSn(LoginActivity.this))) {
            return;
        }
        LakalaSystemActivity.actionStartForResult(LoginActivity.this, 11);
    }

    //首次启动时设置默认值
    private void initGuideDefaults() {
        // Runs only while the guide mark is 0 and sets it to 1 afterwards, so later starts skip
        // this block; config is saved in both cases. Account defaults are written only when DogNo
        // is blank. DeviceType follows whichever channel flag equals 401, and the typeSunmi branch
        // leaves it unchanged.
        if (0 == DeviceSettings.getGuideMark(LoginActivity.this)) {
            if (StringUtils.isNullOrTrimEmpty(getAppConfig().DogNo)) {
                getAppConfig().DogNo = "900001";
                getAppConfig().DogPwd = "900001";

                getAppConfig().Account = "0000";
                getAppConfig().Password = "0000";

                getAppConfig().PrintMode = 2;
                if (401 == ClientReporter.typeDefault) {
                    getAppConfig().DeviceType = 1;
                } else if (401 == ClientReporter.typeLakala) {
                    getAppConfig().DeviceType = 2;
                }else if (401 == ClientReporter.typeSunmi) {
                    //商米，不设置设备类型
                } else if (401 == ClientReporter.typeSerial) {
                    getAppConfig().DeviceType = 6;
                } else if (401 == ClientReporter.typeSerialProp) {
                    getAppConfig().DeviceType = 4;
                } else if (401 == ClientReporter.typeImei) {
                    getAppConfig().DeviceType = 5;
                }

                // Shows the new default credentials in the fields, replacing any remembered values
                // loaded earlier in onCreate.
                edtAccount.setText(getAppConfig().Account);
                edtPwd.setText(getAppConfig().Password);
            }
            DeviceSettings.setGuideMark(LoginActivity.this, 1);
            saveAppConfig();
        }
    }

    private void onSettingClick(View v) {
        openSetting();
    }

    /**
     * Records ent and cashier as the login user's account and password, then requests cashier info
     * with the same two values.
     */
    private void fetchCashierInfo(String ent, String cashier) {
        application.getLoginUser().setAccount(ent);
        application.getLoginUser().setPassword(cashier);
        cashierPresenter.getCashierInfo(backEnabled, getAppConfig().DogNo, ent, cashier);
    }
}
