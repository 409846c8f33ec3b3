/*
 * Drives the login screen and the screens it opens under Robolectric. It covers a successful
 * login, refusals for empty fields, an unset device type and a wrong password, the privacy policy
 * shown only until accepted, and a settings round trip before login. Moving between screens is
 * simulated by taking the intent recorded on the shadow activity, building the next activity from
 * it, and feeding its result back with receiveResult. Saved settings are checked by reloading
 * AppConfig from the application, so they must have been persisted, not just changed in memory.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.telvebex.core.component.TitleEditText;
import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.activity.LoginActivity;
import com.telvebex.fwyzl.activity.MenuKuaiCanActivity;
import com.telvebex.fwyzl.activity.PrivacyPolicyActivity;
import com.telvebex.fwyzl.activity.SettingActivity;
import com.telvebex.fwyzl.activity.share.SettingListChooseActivity;
import com.telvebex.fwyzl.activity.share.SettingPasswordInputActivity;
import com.telvebex.fwyzl.activity.share.SettingSaaSAccountActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;
import com.telvebex.fwyzl.view.widget.CusClearPasswordEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs from the first screen: logging in, its refusals, the privacy policy and the settings before login. */
public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensTheTableFloor() {
        Intent next = login();
        // login() hands back the intent it started; after a normal login its target is the table
        // floor.
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        FWYZLApplication app = FWYZLApplication.getInstance();
        // The logged-in cashier matches the account typed, and a token is present once login
        // succeeds.
        assertEquals("1001", app.getLoginUser().getCashier().CashierId);
        assertNotNull(app.getLoginUser().getMcToken());
    }

    @Test
    public void loginRefusesEmptyFieldsAndUnknownDevice() {
        // Arguments are account then password: with the account empty the button is disabled and
        // the toast asks for the account; with the password empty it asks for the password.
        LoginActivity activity = typeAndLogin("", "1001");
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("请输入账号", latestToast());
        activity = typeAndLogin("1001", "");
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("请输入密码", latestToast());

        // With DeviceType at 0 the toast asks to choose a device type in settings, and no screen
        // is started.
        FWYZLApplication.getAppConfig().DeviceType = 0;
        activity = typeAndLogin("1001", "1001");
        assertEquals("请先在设置中选择设备类型", latestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginRefusesWrongPassword() {
        LoginActivity activity = typeAndLogin("1001", "9999");
        // The wrong password is refused by the server, so the toast may arrive later; waitFor
        // polls until one is shown.
        waitFor(() -> latestToast() != null);
        assertEquals("登录失败(工号或密码错误)", latestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyShownOnFirstRunOnly() {
        // With the flag cleared, creating LoginActivity immediately starts the policy screen.
        FWYZLApplication.getAppConfig().ReadPrivacyPolicy = false;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent shown = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), shown.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, shown).setup().get();
        // Tapping OK finishes the policy screen, and reloading AppConfig shows the flag was
        // written to storage.
        policy.findViewById(R.id.btnOk).performClick();
        assertTrue(policy.isFinishing());
        assertTrue(AppConfig.loadAppConfig(RuntimeEnvironment.getApplication()).ReadPrivacyPolicy);

        // A second launch starts nothing now that the flag is saved.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void settingsBeforeLoginArePersistedAndLogIn() {
        FWYZLApplication.getAppConfig().DogNo = "";                 // a new user's app: no shop yet
        FWYZLApplication.getAppConfig().DogPwd = "";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSetting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        // shop number: account and warehouse
        settings.findViewById(R.id.settingDogNo).performClick();
        // start() asserts that the launched screen is the expected class before building it from
        // the recorded intent.
        Activity dogNo = start(settings, SettingSaaSAccountActivity.class);
        ((CusClearEditText) dogNo.findViewById(R.id.editTAccount)).editor().setText("900001");
        ((CusClearEditText) dogNo.findViewById(R.id.editWarehouse)).editor().setText("01");
        // The screen is left with the back key, and its result code and intent are then delivered
        // to SettingActivity.
        back(dogNo);
        returnResult(settings, dogNo);

        // shop password
        settings.findViewById(R.id.settingDogPwd).performClick();
        Activity dogPwd = start(settings, SettingPasswordInputActivity.class);
        ((CusClearPasswordEditText) dogPwd.findViewById(R.id.editText)).editor().setText(server.getData().dogPwd);
        back(dogPwd);
        returnResult(settings, dogPwd);

        // table-manager mode: fast food
        settings.findViewById(R.id.settingTableManagerMode).performClick();
        Activity mode = start(settings, SettingListChooseActivity.class);
        ListView list = mode.findViewById(R.id.listView);
        // The click is given position 1 with no view; that entry selects fast-food mode, as
        // isKuaiCanMode confirms after saving.
        list.performItemClick(null, 1, 1);
        returnResult(settings, mode);

        ((TitleEditText) settings.findViewById(R.id.settingPrtBillCount)).setText("3");
        ((TitleEditText) settings.findViewById(R.id.settingPrtTailBlankLines)).setText("5");
        // Backing out of SettingActivity finishes it, and the values read back from AppConfig show
        // what was saved.
        back(settings);
        assertTrue(settings.isFinishing());

        AppConfig saved = AppConfig.loadAppConfig(RuntimeEnvironment.getApplication());
        // Account and warehouse are joined with a hyphen: 900001 and 01 become 900001-01.
        assertEquals("900001-01", saved.DogNo);
        assertEquals(server.getData().dogPwd, saved.DogPwd);
        assertTrue(saved.isKuaiCanMode());
        assertEquals(3, saved.PrtBillCount);
        assertEquals(5, saved.PrtTailBlankLines);
        // Drains the intents queued on the login activity by the settings clicks, so the next
        // check sees only what login starts.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the setting screens started before
        }
        // With fast-food mode saved, login opens MenuKuaiCanActivity instead of the table floor.
        assertEquals(MenuKuaiCanActivity.class.getName(), login().getComponent().getClassName());
    }

    /**
     * peek leaves the request queued, so returnResult must follow for the same screen to consume
     * it.
     */
    private static Activity start(Activity from, Class<? extends Activity> screen) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void returnResult(Activity to, Activity from) {
        // Taking the request off the queue gives the intent that receiveResult matches the
        // returned code and data to.
        Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void back(Activity activity) {
        // Only a key-down event is sent; the screens act on it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
