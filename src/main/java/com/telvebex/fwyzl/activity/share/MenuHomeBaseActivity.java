package com.telvebex.fwyzl.activity.share;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telvebex.fwyzl.saas.R;

import telvebex.model.system.ActionWith;
import util.StringUtils;

/**
 * Base of the quick-service (KuaiCan) home: the menu screen with the navigation drawer.
 */
public abstract class MenuHomeBaseActivity extends MenuBaseActivity {
    private static final int REQUEST_MENU = 120;
    private static final int REQUEST_MENU_SIMPLE = 121;
    private static final int REQUEST_SETTINGS = 122;
    private static final int REQUEST_SET_AVATAR = 123;

    /** The drawer's state as the screen sees it. */
    protected static class SideMenu {
        public boolean isShowing;
    }

    protected final SideMenu sideMenu = new SideMenu();
    private NavDrawer navDrawer;
    private DrawerLayout drawerLayout;

    private final DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            sideMenu.isShowing = true;
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            sideMenu.isShowing = false;
        }
    };

    /** KuaiCan orders belong to no table. */
    protected void initKuaiCanServices() {
        application.getTableManager().setCurrTableInfo(null);
        application.getOrderManager().setIsLockTable(false);
        application.getOrderManager().setTableNo(StringUtils.emptyString());
    }

    protected void releaseKuaiCanServices() {
        if (drawerLayout != null)
            drawerLayout.removeDrawerListener(drawerListener);
        navDrawer = null;
    }

    /**
     * Sets up the drawer and its header (avatar, account, version); itemClicked (may be null)
     * runs after an item that opens a screen was clicked.
     */
    protected void initHomeHeader(ActionWith<View> itemClicked) {
        navDrawer = new NavDrawer();
        navDrawer.initViews(this, application, itemClicked, getAppConfig(), REQUEST_SET_AVATAR, REQUEST_MENU,
                REQUEST_MENU_SIMPLE, REQUEST_SETTINGS);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(drawerListener);
    }

    /** Fills the drawer with the screens the mode and the device offer. */
    protected void initHomeServices() {
        navDrawer.refreshMenuItems(getAppConfig(), backEnabled);
    }

    protected void checkDogNo(String dogNo) {
        if (StringUtils.isNullOrTrimEmpty(dogNo))
            showToastOrMsgBox(R.string.setting_dogno_hint);
    }

    protected void showSideMenu() {
        navDrawer.showMenu(getAppConfig(), backEnabled);
        sideMenu.isShowing = true;
    }

    protected void hideSideMenu() {
        navDrawer.hideMenu();
        sideMenu.isShowing = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_AVATAR && resultCode == RESULT_OK && data != null && data.getData() != null
                && navDrawer != null)
            navDrawer.trySetAvatar(this, getAppConfig(), data.getData());
    }
}
