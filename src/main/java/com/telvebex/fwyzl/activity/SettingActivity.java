/*
 * Shows and edits the app configuration from getAppConfig(). onCreate binds the views and wires
 * the click handlers, then loadSettings copies config values into the fields. Most rows open a
 * chooser or input screen for a result, and onActivityResult writes the returned value back into
 * the config and refreshes that row. Values typed into the text inputs are only parsed back into
 * the config in saveSettings, which runs on toolbar navigation and on back. A hidden debug label
 * counts taps and flips the static DebugConfig server flags.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvebex.commonandroidlib.widget.TitleTextView;
import com.telvebex.core.component.TitleEditText;
import com.telvebex.fwyzl.activity.share.SettingBaseActivity;
import com.telvebex.fwyzl.activity.share.SettingListChooseActivity;
import com.telvebex.fwyzl.activity.share.SettingListMultiChooseActivity;
import com.telvebex.fwyzl.activity.share.SettingPasswordInputActivity;
import com.telvebex.fwyzl.activity.share.SettingSaaSAccountActivity;
import com.telvebex.fwyzl.activity.share.SettingTextInputActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.saas.R;

import util.AppUtil;
import util.StringUtils;

public class SettingActivity extends SettingBaseActivity {
    TitleEditText prtBillCountInput;
    TitleEditText prtTailBlankLinesInput;

    TitleEditText payManualFoodNoInput;

    TitleTextView tableManagerModeView;
    TitleTextView bizFlowModeView;
    TitleTextView clientVerView;
    TitleTextView dogPwdView;
    TextView debugView;
    TitleTextView locateView;

    /**
     * Never reset while the activity lives, so the 7 and 11 cycles keep counting across taps; a
     * new instance starts again from 0.
     */
    private int debugClickCount = 0;

    /**
     * Needs bindUI to have run first, since it writes into the bound views; refreshAllSettings is
     * called last, after these fields are filled.
     */
    private void loadSettings() {
        if (getAppConfig().isOldPosClient()) {
            clientVerView.setContent(StringUtils.notNullString(getString(R.string.setting_client_ver_old_pos),
                    getString(R.string.empty_txt)));
        } else if (getAppConfig().isNewPosClient()) {
            clientVerView.setContent(StringUtils.notNullString(getString(R.string.setting_client_ver_new_pos),
                    getString(R.string.empty_txt)));
        }

        dogNoView.setContent(StringUtils.notNullString(getAppConfig().DogNo, getString(R.string.empty_txt)));

        // The stored password is never shown; a non-blank one gets a mask, and a blank one leaves
        // the row as the layout set it.
        if (!StringUtils.isNullOrTrimEmpty(getAppConfig().DogPwd)) {
            dogPwdView.setContent(getString(R.string.mask_pwd));
        }

        // The numbers are turned into strings by concatenation before they go into the inputs; the
        // print count is read through the getter, the tail lines straight from the field.
        prtBillCountInput.setText(getAppConfig().getPrtBillCount() + "");
        prtTailBlankLinesInput.setText(getAppConfig().PrtTailBlankLines + "");
        payManualFoodNoInput.setText(getAppConfig().PayManualFoodNo);


        updateTableManagerModeText();

        refreshAllSettings();
    }

    /**
     * Typed values are copied into the config on every back attempt, before false is returned to
     * the base class.
     */
    @Override
    protected boolean isBackAllowed() {
        saveSettings();
        return false;
    }

    private void openBeianLink() {
        final String url = getString(R.string.beian_link);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void openAboutPage() {
        AboutActivity.actionStartForResult(this, 0);
    }

    /**
     * Request code 1016 is matched in onActivityResult, where the config is saved for it whatever
     * the result code.
     */
    private void chooseBizFlowMode() {
        SettingListMultiChooseActivity.actionStartForResult(this, 1016,
                getString(R.string.setting_biz_flow_mode), getString(R.string.setting_biz_flow_mode_hint),
                20);
    }

    private void chooseClientVer() {
        // Does nothing unless backEnabled is set; the current ClientVer is passed to the chooser
        // as text.
        if (backEnabled) {
            SettingListChooseActivity.actionStartForResult(this, 1012,
                    getString(R.string.setting_client_ver), getString(R.string.setting_client_ver_hint),
                    16, getAppConfig().ClientVer + "");
        }
    }

    // every 7th tap switches to the test servers, every 11th tap switches back
    private void toggleDebugMode() {
        debugClickCount++;
        if (debugClickCount % 7 == 0) {
            showLongOrShortToast("in debug mode");
        }

        if (debugClickCount % 7 == 0) {
            DebugConfig.SaaSApiServiceUseTest7021Url = true;
            DebugConfig.CsApiManagerUseTest7021Url   = true;
            DebugConfig.SaaSApiServiceUseTestUrl = true;
            DebugConfig.CsApiManagerUseTestUrl   = true;
        }

        // When the count is a multiple of both, e.g. tap 77, the flags are first set by the 7
        // branch and then cleared here, so that tap ends with debug off.
        if (debugClickCount % 11 == 0) {
            showLongOrShortToast("exit debug mode");
            DebugConfig.SaaSApiServiceUseTest7021Url = false;
            DebugConfig.CsApiManagerUseTest7021Url   = false;
            DebugConfig.SaaSApiServiceUseTestUrl = false;
            DebugConfig.CsApiManagerUseTestUrl   = false;
        }

        // Runs after every tap so the label color matches the flags just changed.
        updateDebugViewColor();
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException.
     */
    public static void actionStartForResult(Context context, int request) {
        Intent starter = new Intent(context, SettingActivity.class);
        ((Activity) context).startActivityForResult(starter, request);
    }

    protected void readIntent() {
        getIntent();
    }

    @Override
    public void bindUI() {
        super.bindUI();

        prtBillCountInput = findViewById(R.id.settingPrtBillCount);
        prtTailBlankLinesInput = findViewById(R.id.settingPrtTailBlankLines);

        payManualFoodNoInput = findViewById(R.id.settingPayManualFoodNo);

        tableManagerModeView = findViewById(R.id.settingTableManagerMode);
        bizFlowModeView = findViewById(R.id.settingBizFlowMode);
        clientVerView   = findViewById(R.id.settingClientVer);
        dogPwdView    = findViewById(R.id.settingDogPwd);
        locateView    = findViewById(R.id.settingLocate);

        // Each row's listener goes through a handler whose name differs from the row; the handler
        // body gives the action, e.g. the client version row calls onDogNoClick, which calls
        // chooseClientVer.
        clientVerView.setOnClickListener(v -> onDogNoClick(v));

        dogPwdView.setOnClickListener(v -> onDeviceTypeClick(v));

        tableManagerModeView.setOnClickListener(v -> onPrintModeClick(v));
        bizFlowModeView.setOnClickListener(v -> onNetPrintNameClick(v));
        findViewById(R.id.settingAbout).setOnClickListener(v -> onPayTypeClick(v));

        locateView.setOnClickListener(v -> onMolingModeClick(v));
        // debug entrance
        debugView = findViewById(R.id.tvDebug);
        debugView.setOnClickListener(v -> onDownFoodPicClick(v));
        // DebugConfig flags are static, so they survive earlier visits to this screen; coloring
        // here makes the label match them on open.
        updateDebugViewColor();

        // For example, a version name of 2.3 gives v2.3.
        String appVerName = "v" + String.format("%s", AppUtil.getVersionName(this));
        TitleTextView versionView = findViewById(R.id.settingVersion);
        versionView.setContent(appVerName);
        versionView.setOnClickListener(v -> onSupportNfcClick(v));

        findViewById(R.id.settingBeian).setOnClickListener(v -> onSupportPayStepClick(v));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results change the config; 1016 is checked outside this block, so the
        // config is saved even when the multi-choose screen is cancelled.
        if (Activity.RESULT_OK == resultCode) {
            if (1001 == requestCode) {
                String val = SettingTextInputActivity.getVal(data);
                getAppConfig().DogNo = StringUtils.notNullString(val);
                dogNoView.setContent(StringUtils.notNullString(val, getString(R.string.empty_txt)));
            } else if (1011 == requestCode) {
                // Account and warehouse are joined with a hyphen and stored as DogNo, e.g. T01 and
                // W2 give T01-W2.
                String val = SettingSaaSAccountActivity.getTAccount(data) + "-" + SettingSaaSAccountActivity.getWarehouse(data);
                val = StringUtils.notNullString(val);
                getAppConfig().DogNo = val;
                dogNoView.setContent(StringUtils.notNullString(val, getString(R.string.empty_txt)));
            } else if (1002 == requestCode) {
                String val = SettingPasswordInputActivity.getVal(data);
                getAppConfig().DogPwd = StringUtils.notNullString(val);
                // A blank password clears the row instead of masking it.
                if (!StringUtils.isNullOrTrimEmpty(val)) {
                    dogPwdView.setContent(getString(R.string.mask_pwd));
                } else {
                    dogPwdView.setContent(StringUtils.emptyString());
                }
            } else if (1008 == requestCode) {
                data.getStringExtra("name");
                String val = data.getStringExtra("val");
                // 0 is passed as the fallback for a value that does not parse, so an answer like
                // abc stores mode 0.
                getAppConfig().TableManagerMode = StringUtils.parseToInt(val, 0);
                updateTableManagerModeText();
            } else if (1012 == requestCode) {
                data.getStringExtra("name");
                String val = data.getStringExtra("val");
                getAppConfig().ClientVer = StringUtils.parseToInt(val, 0);
                updateClientVerText();
            }
        }

        if (1016 == requestCode) {
            saveAppConfig();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        bindUI();
        readIntent();

        // Toolbar navigation runs the same save as a back attempt.
        initToolbar(null).setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSettings();
                    }
                });

        prtBillCountInput.setDecimalKeyboard();
        prtTailBlankLinesInput.setDecimalKeyboard();

        // The client version row is hidden on every open, even though bindUI gave it a listener.
        clientVerView.setVisibility(View.GONE);

        if (!backEnabled) {
            locateView.setVisibility(View.GONE);
        }

        // Runs after the visibility changes above, because updateTableManagerModeText inside it
        // sets the visibility of payManualFoodNoInput.
        loadSettings();
    }

    @Override
    protected void saveSettings() {
        // 1 is the fallback for an input that does not parse, e.g. x stores 1; the same holds for
        // tail blank lines, while PayManualFoodNo is stored as typed.
        getAppConfig().PrtBillCount = StringUtils.parseToInt(prtBillCountInput.getText().toString(), 1);
        getAppConfig().PrtTailBlankLines = StringUtils.parseToInt(prtTailBlankLinesInput.getText().toString(), 1);

        getAppConfig().PayManualFoodNo = payManualFoodNoInput.getText().toString();

        // The subclass fields go into the config first, so the base save sees the edited values.
        super.saveSettings();
    }

    /**
     * Any client that is not the old POS gets the new POS text, whereas loadSettings leaves the
     * row untouched when neither check holds.
     */
    private void updateClientVerText() {
        if (getAppConfig().isOldPosClient()) {
            clientVerView.setContent(getString(R.string.setting_client_ver_old_pos));
        } else {
            clientVerView.setContent(getString(R.string.setting_client_ver_new_pos));
        }
    }

    private void updateDebugViewColor() {
        // Only the two 7021 flags decide the color; transparent text keeps the label tappable but
        // unreadable.
        if (DebugConfig.SaaSApiServiceUseTest7021Url || DebugConfig.CsApiManagerUseTest7021Url) {
            debugView.setTextColor(getResources().getColor(R.color.white));
        } else {
            debugView.setTextColor(getResources().getColor(R.color.transparent));
        }
    }

    private void chooseTableManagerMode() {
        SettingListChooseActivity.actionStartForResult(this, 1008,
                getString(R.string.setting_table_mgr_mode), getString(R.string.setting_table_mgr_mode_hint),
                13, getAppConfig().TableManagerMode + "");
    }

    private void inputDogPassword() {
        SettingPasswordInputActivity.actionStartForResult(this, 1002,
                getString(R.string.setting_dogpwd), getString(R.string.setting_dogpwd_hint),
                getAppConfig().DogPwd);
    }

    private void showVersionDialog() {
        String versionName = "v" + String.format("%s", AppUtil.getVersionName(this));
        showDialog(this, getString(R.string.curr_version), versionName, getString(com.sunmi.paylib.R.string.ok), null,
                null, null);
    }

    private void onSupportPayStepClick(View v) {
        openBeianLink();
    }

    private void onSupportNfcClick(View v) {
        showVersionDialog();
    }

    private void onDownFoodPicClick(View v) {
        toggleDebugMode();
    }

    private void onMolingModeClick(View v) {
        setupSettingLocate();
    }

    private void onPayTypeClick(View v) {
        openAboutPage();
    }

    private void onNetPrintNameClick(View v) {
        chooseBizFlowMode();
    }

    private void onPrintModeClick(View v) {
        chooseTableManagerMode();
    }

    private void onDeviceTypeClick(View v) {
        inputDogPassword();
    }

    private void onDogNoClick(View v) {
        chooseClientVer();
    }

    /**
     * payManualFoodNoInput is shown only in ShouKuan mode; an unmatched mode leaves text empty and
     * passes empty_choose as the fallback.
     */
    private void updateTableManagerModeText() {
        String text = StringUtils.emptyString();
        if (getAppConfig().isJiuLouMode()) {
            payManualFoodNoInput.setVisibility(View.GONE);
            text = getString(R.string.table_mgr_mode_jiulou);
        } else if (getAppConfig().isKuaiCanMode()) {
            payManualFoodNoInput.setVisibility(View.GONE);
            text = getString(R.string.table_mgr_mode_kuaican);
        } else if (getAppConfig().isShouKuanMode()) {
            text = getString(R.string.table_mgr_mode_shoukuan);
            payManualFoodNoInput.setVisibility(View.VISIBLE);
        } else {
            payManualFoodNoInput.setVisibility(View.GONE);
        }

        tableManagerModeView.setContent(StringUtils.notNullString(text, getString(R.string.empty_choose)));
    }
}
