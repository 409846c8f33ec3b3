package com.telvebex.fwyzl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.telvebex.fwyzl.activity.LoginActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the stand-in server on a free loopback port for each test and points the app at it;
 * the shop is set up as a phone (device type 1) whose privacy policy was read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;

    @Before
    public void startStandIn() {
        server = StandInServer.start(0);
        System.setProperty("fwyzl.server.url", server.getUrl());
        AppConfig config = FWYZLApplication.getAppConfig();
        config.DogNo = server.getData().dogNo;
        config.DogPwd = server.getData().dogPwd;
        config.DeviceType = 1;
        config.ReadPrivacyPolicy = true;
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Types the account and password on the login screen and presses login; returns the screen. */
    protected static LoginActivity typeAndLogin(String account, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtAccount)).setText(account);
        ((EditText) activity.findViewById(R.id.edtPwd)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    /** Logs in as cashier 1001 from the login screen; returns the intent of the screen it goes on to. */
    protected static Intent login() {
        LoginActivity activity = typeAndLogin("1001", "1001");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until done() holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
