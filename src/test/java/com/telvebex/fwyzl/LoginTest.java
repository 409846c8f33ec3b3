package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.activity.LoginActivity;
import com.telvebex.fwyzl.saas.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Logging in from the first screen, as a user does. */
public class LoginTest extends AppTestBase {

    private LoginActivity typeAndLogin(String account, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtAccount)).setText(account);
        ((EditText) activity.findViewById(R.id.edtPwd)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void loginOpensTheTableFloor() {
        LoginActivity activity = typeAndLogin("1001", "1001");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
