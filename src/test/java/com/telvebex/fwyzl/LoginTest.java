package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.telvebex.fwyzl.activity.HomeActivity;

import org.junit.Test;

/** Logging in from the first screen, as a user does. */
public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensTheTableFloor() {
        Intent next = login();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
