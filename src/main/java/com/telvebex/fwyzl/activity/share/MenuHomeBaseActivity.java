package com.telvebex.fwyzl.activity.share;

public abstract class MenuHomeBaseActivity extends MenuBaseActivity {
}
