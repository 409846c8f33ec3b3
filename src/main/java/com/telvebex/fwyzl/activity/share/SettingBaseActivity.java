/*
 * Drives a settings screen whose rows each show one field of the shared app config and, when
 * tapped, open a list chooser or a text-input activity. bindUI finds the rows and wires their
 * clicks, and each click starts a child activity with its own request code and the current config
 * value. onActivityResult matches that code, parses the returned value into getAppConfig(), and
 * calls the matching refresh method to redraw the row. The refresh methods read only from the
 * config, so the config object is the state shared between the pickers and the display.
 * saveSettings checks the net-printer fields, persists the config and closes the screen.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telvebex.commonandroidlib.widget.TitleTextView;
import com.telvebex.fwyzl.saas.R;

import util.StringUtils;

/**
 * Keeps the setting rows in protected fields so subclasses can reach them. Child activities are
 * matched back to their settings purely by request code, so any new setting needs a code that
 * differs from those already used here.
 */
public class SettingBaseActivity extends BaseActivity {
    /**
     * Every row is null until bindUI assigns it, so bindUI has to run before any refresh method or
     * click handler touches these fields.
     */
    protected TitleTextView dogNoView;
    protected TitleTextView deviceTypeView;
    protected TitleTextView printModeView;
    protected TitleTextView netPrintNameView;
    protected TitleTextView payTypeView;
    protected TitleTextView molingModeView;
    protected TitleTextView downFoodPicView;
    protected TitleTextView orderPackPrintView;
    protected TitleTextView supportNfcView;
    protected TitleTextView supportPayStepView;
    protected TitleTextView forceInputCustomNumView;

    /**
     * 显示【设置支持nfc】页面
     */
    private void showSupportNfcChooser() {
        // Request code 1013 is the branch in onActivityResult that stores SupportNFC. The current
        // value goes in as a string, so a stored 0 is sent as "0".
        SettingListChooseActivity.actionStartForResult(SettingBaseActivity.this,
                1013,
                getString(R.string.setting_support_nfc),
                getString(R.string.setting_support_nfc),
                17,
                "" + getAppConfig().SupportNFC);
    }

    /**
     * 显示【设置支持支付流程】页面
     */
    private void showSupportPayStepChooser() {
        // The result for 1015 is parsed with a default of 1, unlike the other integer settings,
        // which default to 0.
        SettingListChooseActivity.actionStartForResult(SettingBaseActivity.this,
                1015,
                getString(R.string.setting_support_pay_step),
                getString(R.string.setting_support_pay_step),
                19,
                "" + getAppConfig().SupportPayStep);
    }

    /**
     * Each click handler ignores the view it receives and only delegates to the matching show
     * method; bindUI attaches these handlers.
     */
    private void onDogNoClick(View v) {
        showDogNoInput();
    }

    private void onDeviceTypeClick(View v) {
        showDeviceTypeChooser();
    }

    private void onOrderPackPrintClick(View v) {
        showOrderPackPrintChooser();
    }

    private void onPrintModeClick(View v) {
        showPrintModeChooser();
    }

    private void onNetPrintNameClick(View v) {
        showNetPrinterInput();
    }

    private void onPayTypeClick(View v) {
        showPayTypeChooser();
    }

    private void onMolingModeClick(View v) {
        showMolingModeChooser();
    }

    private void onDownFoodPicClick(View v) {
        showDownFoodPicChooser();
    }

    private void onSupportNfcClick(View v) {
        showSupportNfcChooser();
    }

    private void onSupportPayStepClick(View v) {
        showSupportPayStepChooser();
    }

    private void onForceInputCustomNumClick(View v) {
        showForceInputChooser();
    }

    private void showMolingModeChooser() {
        // A 1014 result writes MolingMode and redraws the row through refreshMolingMode.
        SettingListChooseActivity.actionStartForResult(SettingBaseActivity.this,
                1014,
                getString(R.string.setting_moling),
                getString(R.string.setting_moling_hint),
                18,
                "" + getAppConfig().MolingMode);
    }

    private void showDeviceTypeChooser() {
        // A 1003 result changes DeviceType, and then the print mode and pay type rows are redrawn,
        // because both are derived from the device family.
        SettingListChooseActivity.actionStartForResult(SettingBaseActivity.this,
                1003,
                getString(R.string.setting_device_type),
                getString(R.string.device_type_choose_hint),
                10, "" + getAppConfig().DeviceType);
    }

    private void showDogNoInput() {
        // With backEnabled set, the dog number is edited together with an account name in the SaaS
        // account screen under 1011. Otherwise it is edited as one raw text value under 1001.
        if (backEnabled) {
            String dogNo = StringUtils.emptyString();
            if (!StringUtils.isNullOrTrimEmpty(getAppConfig().DogNo)) {
                // DogNo is stored as "dogNo-account". For example, "123-abc" splits into ["123",
                // "abc"]. Java's split drops trailing empty parts, so "123-" yields ["123"] and
                // takes the one-part branch.
                String[] values = getAppConfig().DogNo.split("-");
                // With three or more parts, such as "a-b-c", neither branch matches, and control
                // falls through to the launch below, which passes empty dog number and account.
                if (values.length == 2) {
                    dogNo = values[0];
                    String account = values[1];
                    //狗号、账户名
                    SettingSaaSAccountActivity.actionStartForResult(SettingBaseActivity.this,
                            1011,
                            getString(R.string.setting_dogno),
                            dogNo,
                            account);
                    // This return is needed because without it the fallback launch below would
                    // also run and open a second account screen.
                    return;
                } else if (values.length == 1) {
                    //只有狗号
                    dogNo = values[0];
                    //狗号、账户名
                    SettingSaaSAccountActivity.actionStartForResult(SettingBaseActivity.this,
                            1011,
                            getString(R.string.setting_dogno),
                            dogNo,
                            StringUtils.emptyString());
                    return;
                }
            }

            //狗号、账户名
            SettingSaaSAccountActivity.actionStartForResult(SettingBaseActivity.this,
                    1011,
                    getString(R.string.setting_dogno),
                    StringUtils.emptyString(),
                    StringUtils.emptyString());
        } else {
            // Here the whole stored DogNo, including any "-account" suffix, is shown as plain text
            // for editing.
            SettingTextInputActivity.actionStartForResult(SettingBaseActivity.this,
                    1001,
                    getString(R.string.setting_dogno),
                    getString(R.string.setting_dogno_hint),
                    getAppConfig().DogNo);
        }
    }

    /**
     * 显示【设置下菜时是否下图】页面
     */
    private void showDownFoodPicChooser() {
        // A 1009 result is parsed into DownFoodPic and redrawn through refreshDownFoodPic.
        SettingListChooseActivity.actionStartForResult(SettingBaseActivity.this,
                1009,
                getString(R.string.setting_downFoodPic),
                getString(R.string.setting_downFoodPic),
                14,
                "" + getAppConfig().DownFoodPic);
    }


    private void showNetPrinterInput() {
        // A 1005 result is stored as NetPrinterName and shown directly, with no refresh method in
        // between.
        SettingTextInputActivity.actionStartForResult(SettingBaseActivity.this,
                1005,
                getString(R.string.setting_net_printer),
                getString(R.string.setting_net_printer_hint),
                getAppConfig().NetPrinterName);
    }

    private void showOrderPackPrintChooser() {
        // OrderPackPrint is already a String, so it is passed unchanged, and the 1010 result is
        // stored back as the raw string.
        SettingListChooseActivity.actionStartForResult(SettingBaseActivity.this,
                1010,
                getString(R.string.setting_order_pack_print),
                getString(R.string.setting_order_pack_print),
                15,
                getAppConfig().OrderPackPrint);
    }

    private void showPayTypeChooser() {
        // A 1007 result updates PayType, and refreshPayType redraws both the label and the row's
        // visibility.
        SettingListChooseActivity.actionStartForResult(SettingBaseActivity.this,
                1007,
                getString(R.string.setting_pay_type),
                getString(R.string.setting_pay_type_hint),
                12, "" + getAppConfig().PayType);
    }


    private void showPrintModeChooser() {
        // A 1004 result updates PrintMode and then re-runs refreshPrintMode and
        // refreshNetPrintName.
        SettingListChooseActivity.actionStartForResult(SettingBaseActivity.this,
                1004,
                getString(R.string.setting_printer),
                getString(R.string.setting_printer_hint),
                11, "" + getAppConfig().PrintMode);
    }

    /**
     * 是否开台强制输入人数选择
     */
    private void showForceInputChooser() {
        // The boolean is sent as "1" for true and "0" for false. The 1017 branch turns a returned
        // 1 back into true.
        SettingListChooseActivity.actionStartForResult(SettingBaseActivity.this,
                1017,
                getString(R.string.setting_open_tb_force_input_cus_num_tip),
                getString(R.string.setting_open_tb_force_input_cus_num_tip),
                20,
                "" + (getAppConfig().ForceInputCustomNumWhenOpenDesk ? 1 : 0));
    }

    protected void refreshNetPrintName() {
        // The net printer row is visible only in net mode. The order-pack row is visible for
        // either printer kind and is hidden only when no printer is used.
        if (getAppConfig().useNetPrinter()) {
            netPrintNameView.setVisibility(View.VISIBLE);
            orderPackPrintView.setVisibility(View.VISIBLE);
        } else if (getAppConfig().useLocalPrinter()) {
            netPrintNameView.setVisibility(View.GONE);
            orderPackPrintView.setVisibility(View.VISIBLE);
        } else {
            netPrintNameView.setVisibility(View.GONE);
            orderPackPrintView.setVisibility(View.GONE);
            // When no printer is in use, the stored net printer name is reset, so a name kept from
            // an earlier net-printer choice does not stay in the config.
            getAppConfig().NetPrinterName = StringUtils.notNullString(StringUtils.emptyString());
        }
        // The name row's content is set even when the row is hidden, using the empty_txt string as
        // the fallback.
        netPrintNameView.setContent(
                StringUtils.notNullString(getAppConfig().NetPrinterName, getString(R.string.empty_txt)));
    }


    /**
     * 下菜是否下图 显示
     */
    protected void refreshDownFoodPic() {
        String downFoodPic = StringUtils.emptyString();
        // In this mapping 0 means pictures are sent and 1 means they are not. Any other value
        // leaves the text empty and shows the empty_choose fallback.
        if (getAppConfig().DownFoodPic == 0) {
            downFoodPic = getString(R.string.down_food_pic);
        } else if (getAppConfig().DownFoodPic == 1) {
            downFoodPic = getString(R.string.not_down_food_pic);
        }

        downFoodPicView.setContent(StringUtils.notNullString(downFoodPic, getString(R.string.empty_choose)));
    }

    /**
     * 抹零模式 显示
     */
    protected void refreshMolingMode() {
        String molingMode = StringUtils.emptyString();
        // The modes are 0 default, 1 fen and 2 jiao. Any other value falls back to the default
        // label, not to empty_choose.
        if (getAppConfig().MolingMode == 0) {
            molingMode = getString(R.string.moling_mode_default);
        } else if (getAppConfig().MolingMode == 1) {
            molingMode = getString(R.string.moling_mode_fen);
        } else if (getAppConfig().MolingMode == 2) {
            molingMode = getString(R.string.moling_mode_jiao);
        }

        molingModeView.setContent(StringUtils.notNullString(molingMode, getString(R.string.moling_mode_default)));
    }

    /**
     * 是否支持nfc 显示
     */
    protected void refreshSupportNfc() {
        String supportNfcStr = StringUtils.emptyString();
        // For NFC, 0 means supported and 1 means not supported, the reverse of SupportPayStep.
        if (getAppConfig().SupportNFC == 0) {
            supportNfcStr = getString(R.string.support);
        } else if (getAppConfig().SupportNFC == 1) {
            supportNfcStr = getString(R.string.not_support);
        }

        supportNfcView.setContent(StringUtils.notNullString(supportNfcStr, getString(R.string.empty_choose)));
    }

    /**
     * 开台是否强制输入人数显示
     */
    protected void refreshForceInputCustomNum() {
        // The boolean maps straight to yes or no, so this row has no empty state.
        String txt = getAppConfig().ForceInputCustomNumWhenOpenDesk ? getString(R.string.yes) : getString(R.string.no);
        forceInputCustomNumView.setContent(txt);
    }

    protected void refreshOrderPackPrint() {
        String txt = getString(R.string.empty_choose);
        // The checks run in order and the first match wins. If none of the three applies, the row
        // shows empty_choose.
        if (getAppConfig().notPrintOrderPack()) {
            txt = getString(R.string.orderpack_print_no);
        } else if (getAppConfig().isOrderPackPrintTableBill()) {
            txt = getString(R.string.orderpack_print_zhengtai);
        } else if (getAppConfig().isOrderPackPrintCurrentOrderContent()) {
            txt = getString(R.string.orderpack_print_benci);
        }
        orderPackPrintView.setContent(txt);
    }

    /**
     * 是否支持分步支付的显示
     */
    protected void refreshSupportPayStep() {
        String supportPayStep = StringUtils.emptyString();
        // For pay steps, 1 means supported and 0 means not supported, the reverse of the NFC
        // encoding.
        if (getAppConfig().SupportPayStep == 1) {
            supportPayStep = getString(R.string.support);
        } else if (getAppConfig().SupportPayStep == 0) {
            supportPayStep = getString(R.string.not_support);
        }

        supportPayStepView.setContent(StringUtils.notNullString(supportPayStep, getString(R.string.empty_choose)));
    }

    /**
     * 支付方式的显示
     */
    protected void refreshPayType() {
        // The pay type row is visible only on a Lakala device. Its label is still refreshed when
        // it is hidden.
        if (getAppConfig().isLakalaDevice()) {
            payTypeView.setVisibility(View.VISIBLE);
        } else {
            payTypeView.setVisibility(View.GONE);
        }
        String payType = StringUtils.emptyString();
        // PayType 0 shows the same empty_choose text as an unknown value, so "none" and "unset"
        // look the same.
        if (getAppConfig().PayType == 0) {
            payType = getString(R.string.empty_choose);
        } else if (getAppConfig().PayType == 1) {
            payType = getString(R.string.pay_type_lakala_short);
        } else if (getAppConfig().PayType == 2) {
            payType = getString(R.string.pay_type_yccy);
        }
        payTypeView.setContent(StringUtils.notNullString(payType, getString(R.string.empty_choose)));
    }

    /**
     * 打印模式的显示
     */
    protected void refreshPrintMode() {
        // In local-printer mode, any of the five listed device families shows the built-in printer
        // label, and every other device shows the Bluetooth label. For example, a local printer on
        // an iPos device gives the built-in label. Outside local mode, the label is net printer or
        // not used.
        String printMode = getAppConfig().useLocalPrinter() ? (
                (getAppConfig().isLakalaDevice()
                        || getAppConfig().isShangMiDevice()
                        || getAppConfig().isShangruiDevice()
                        || getAppConfig().isiPosDevice()||getAppConfig().isXindaluDevice()) ?
                        getString(R.string.setting_use_lakala_printer)
                        : getString(R.string.setting_use_bluetooth_printer)
        ) : (
                getAppConfig().useNetPrinter() ?
                        getString(R.string.setting_use_net_printer)
                        : getString(R.string.setting_not_use_printer));
        printModeView.setContent(StringUtils.notNullString(printMode, getString(R.string.empty_choose)));
    }

    /**
     * Look up each row and attach its click handler. This needs the content view that holds these
     * ids to be in place first.
     */
    public void bindUI() {
        //控件基础赋值
        dogNoView = (TitleTextView) findViewById(R.id.settingDogNo);
        deviceTypeView = (TitleTextView) findViewById(R.id.settingDeviceType);
        printModeView = (TitleTextView) findViewById(R.id.settingPrintMode);
        netPrintNameView = (TitleTextView) findViewById(R.id.settingNetPrintName);
        payTypeView = (TitleTextView) findViewById(R.id.settingPayType);
        molingModeView = (TitleTextView) findViewById(R.id.settingMolingMode);
        downFoodPicView = (TitleTextView) findViewById(R.id.settingDownFoodPic);
        orderPackPrintView = (TitleTextView) findViewById(R.id.settingOrderPackPrint);
        supportNfcView = (TitleTextView) findViewById(R.id.settingSupportNFC);
        supportPayStepView = (TitleTextView) findViewById(R.id.settingSupportPayStep);
        forceInputCustomNumView = (TitleTextView) findViewById(R.id.settingSupportForceInputCustomNumWhenOpenDesk);
        netPrintNameView = (TitleTextView) findViewById(R.id.settingNetPrintName);

        //点击事件赋值
        dogNoView.setOnClickListener(v -> onDogNoClick(v));
        deviceTypeView.setOnClickListener(v -> onDeviceTypeClick(v));
        printModeView.setOnClickListener(v -> onPrintModeClick(v));
        netPrintNameView.setOnClickListener(v -> onNetPrintNameClick(v));
        payTypeView.setOnClickListener(v -> onPayTypeClick(v));
        molingModeView.setOnClickListener(v -> onMolingModeClick(v));
        downFoodPicView.setOnClickListener(v -> onDownFoodPicClick(v));
        supportNfcView.setOnClickListener(v -> onSupportNfcClick(v));
        supportPayStepView.setOnClickListener(v -> onSupportPayStepClick(v));
        forceInputCustomNumView.setOnClickListener(v -> onForceInputCustomNumClick(v));
        orderPackPrintView.setOnClickListener(v -> onOrderPackPrintClick(v));
    }

    /**
     * 刷新所有设置控件的显示
     */
    protected void refreshAllSettings() {
        //机具类型
        String deviceType = StringUtils.emptyString();
        // The checks run in order and stop at the first match, so isMobile takes precedence over
        // the device families. A type that matches none of them shows empty_choose.
        if (getAppConfig().isMobile()) {
            deviceType = getString(R.string.device_type_mobile);
        } else if (getAppConfig().isLakalaDevice()) {
            deviceType = getString(R.string.device_type_lakala);
        } else if (getAppConfig().isShangMiNormalDevice()) {
            deviceType = getString(R.string.device_type_woyoujihe);
        } else if (getAppConfig().isShangmiFinanceDevice()) {
            deviceType = getString(R.string.device_type_woyoujihe_jinrong);
        } else if (getAppConfig().isiPosDevice()) {
            deviceType = getString(R.string.device_type_ipos);
        } else if (getAppConfig().isXindaluDevice()){
            deviceType = getString(R.string.device_type_xindalu);
        } else if(getAppConfig().isShangruiDevice()){
            deviceType = getString(R.string.device_type_shangrui);
        }
        deviceTypeView.setContent(StringUtils.notNullString(deviceType, getString(R.string.empty_choose)));

        // Each remaining row is redrawn by its own refresh method. Together they take every value
        // from the current config.
        refreshPayType();
        refreshMolingMode();
        refreshPrintMode();
        refreshNetPrintName();
        refreshDownFoodPic();
        refreshSupportNfc();
        refreshSupportPayStep();
        refreshOrderPackPrint();
        refreshForceInputCustomNum();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The superclass runs first. After that, only RESULT_OK results change the config, so a
        // cancelled chooser leaves both the setting and the row as they were.
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1003) {
                //机具类型的选择
                String label = SettingListChooseActivity.getName(intent);
                String val = SettingListChooseActivity.getVal(intent);
                // A missing or non-numeric value is stored as 0.
                int deviceType = StringUtils.parseToInt(val, 0);
                getAppConfig().DeviceType = deviceType;
                // The chosen label is shown directly. The dependent rows are then recomputed,
                // because their text and visibility depend on DeviceType.
                deviceTypeView.setContent(StringUtils.notNullString(label, getString(R.string.empty_choose)));

                refreshPrintMode();
                refreshPayType();
            } else if (requestCode == 1004) {
                //打印模式的选择显示
                String label = SettingListChooseActivity.getName(intent);
                String val = SettingListChooseActivity.getVal(intent);
                int printMode = StringUtils.parseToInt(val, 0);
                getAppConfig().PrintMode = printMode;
                // This label is replaced straight away by refreshPrintMode, which derives the text
                // from the config and the device family.
                printModeView.setContent(StringUtils.notNullString(label, getString(R.string.empty_choose)));

                // Re-running refreshNetPrintName applies the new mode's row visibility and resets
                // the name if no printer is left in use.
                refreshPrintMode();
                refreshNetPrintName();
            } else if (requestCode == 1005) {
                //网络打印机设置名字输入
                String val = SettingTextInputActivity.getVal(intent);
                // The value is stored after passing through notNullString, while the row shows it
                // with empty_txt as the fallback.
                getAppConfig().NetPrinterName = StringUtils.notNullString(val);
                netPrintNameView.setContent(StringUtils.notNullString(val, getString(R.string.empty_txt)));
            } else if (requestCode == 1007) {
                //支付类型显示
                SettingListChooseActivity.getName(intent);
                String val = SettingListChooseActivity.getVal(intent);
                // Only the value is used here; the label is read and discarded, and refreshPayType
                // rebuilds the text from PayType.
                int payType = StringUtils.parseToInt(val, 0);
                getAppConfig().PayType = payType;
                refreshPayType();
            } else if (requestCode == 1014) {
                //抹零模式：默认、分、角
                SettingListChooseActivity.getName(intent);
                String val = SettingListChooseActivity.getVal(intent);
                // A missing or non-numeric value becomes 0, the default mode.
                int molingMode = StringUtils.parseToInt(val, 0);
                getAppConfig().MolingMode = molingMode;
                refreshMolingMode();
            } else if (requestCode == 1009) {
                //下菜是否下带图片
                SettingListChooseActivity.getName(intent);
                String val = SettingListChooseActivity.getVal(intent);
                // A missing or non-numeric value becomes 0, which refreshDownFoodPic shows as
                // sending pictures.
                int downFoodPic = StringUtils.parseToInt(val, 0);
                getAppConfig().DownFoodPic = downFoodPic;
                refreshDownFoodPic();
            } else if (requestCode == 1010) {
                SettingListChooseActivity.getName(intent);
                String val = SettingListChooseActivity.getVal(intent);
                // This raw string is later read by the notPrintOrderPack family of checks in
                // refreshOrderPackPrint and by the save check.
                getAppConfig().OrderPackPrint = val;
                refreshOrderPackPrint();
            } else if (requestCode == 1013) {
                //是否支持nfc
                SettingListChooseActivity.getName(intent);
                String val = SettingListChooseActivity.getVal(intent);
                // A missing or non-numeric value becomes 0, which refreshSupportNfc shows as
                // supported.
                int supportNfc = StringUtils.parseToInt(val, 0);
                getAppConfig().SupportNFC = supportNfc;
                refreshSupportNfc();
            } else if (requestCode == 1015) {
                //是否支持分步支付
                SettingListChooseActivity.getName(intent);
                String val = SettingListChooseActivity.getVal(intent);
                // A missing or non-numeric value becomes 1, which refreshSupportPayStep shows as
                // supported.
                int supportPayStep = StringUtils.parseToInt(val, 1);
                getAppConfig().SupportPayStep = supportPayStep;
                refreshSupportPayStep();
            } else if (requestCode == 1017) {
                //是否开台强制输入人数
                String val = SettingListChooseActivity.getVal(intent);
                int forceInputCustomNum = StringUtils.parseToInt(val, 0);
                // Only an exact 1 enables forced input; 0, 2 or an unparsable value all give
                // false.
                getAppConfig().ForceInputCustomNumWhenOpenDesk = forceInputCustomNum==1?true:false;
                refreshForceInputCustomNum();
            }
        }
    }

    /**
     * 所有设置信息确定后，保存后关闭当前设置页面
     */
    protected void saveSettings() {
        // The keyboard is hidden before validation, so a failure message is not covered by the
        // keyboard.
        hideKeyboard();
        //检查填写字段是否齐备
        if (getAppConfig().useNetPrinter()) {
            // These checks apply only in net-printer mode. A blank name is reported before a blank
            // order-pack option, and either one stops the save without finishing.
            if (StringUtils.isNullOrTrimEmpty(getAppConfig().NetPrinterName)) {
                showToastOrMsgBox(R.string.setting_net_printer_hint);
                return;
            } else if (StringUtils.isNullOrTrimEmpty(getAppConfig().OrderPackPrint)) {
                showToastOrMsgBox(R.string.setting_order_pack_print_hint);
                return;
            }
        }

        // The config is persisted only after validation passes; up to this point the edits exist
        // only in getAppConfig().
        saveAppConfig();

        // The screen closes only after a successful save.
        finish();
    }


    /**
     * 打开定位设置页面
     */
    public void setupSettingLocate() {
        // Request code 0 matches none of the branches in onActivityResult, so this screen's result
        // is not handled here.
        SettingLocateActivity.actionStartForResult(SettingBaseActivity.this, 0, false,false);
    }
}
