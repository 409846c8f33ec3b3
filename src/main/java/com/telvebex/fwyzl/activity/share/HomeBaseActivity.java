package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telvebex.fwyzl.model.SendOrderPackFlow;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

import order.PayFlowManager;

import app.spannable.SoundPlayer;
import telvebex.model.system.ActionWith;

/**
 * Base of the table home screen: the table presenter (for the room and table list), the
 * navigation drawer and the sounds. Back closes an open drawer first; otherwise the subclass
 * decides in handleBackPressed.
 */
public class HomeBaseActivity extends BaseTableManagerActivity {
    private static final int REQUEST_MENU = 120;
    private static final int REQUEST_MENU_SIMPLE = 121;
    private static final int REQUEST_SETTINGS = 122;
    private static final int REQUEST_SET_AVATAR = 123;
    private static final int REQUEST_CONFIRM_EXIT = 124;

    /** What the back key does on this screen. */
    protected static class BackState {
        /** Leaving the app asks for confirmation first. */
        public boolean confirmExitEnabled;
    }

    protected final BackState backState = new BackState();
    protected SoundPlayer soundPlayer;
    private NavDrawer sideMenu;
    private ActionWith<View> sideMenuAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundPlayer = new SoundPlayer(this);
        initTablePresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A payment report the shop server never got (the app stopped while it was failing) is
        // offered again on the floor, through the drawer's check.
        List<SendOrderPackFlow> pending = PayFlowManager.getDefaultManager()
                .getAllSubmitInfoList(application.getDatabase(), getAppConfig().DogNo);
        if (sideMenu != null && !pending.isEmpty())
            sideMenu.showSendFailedIfPending(this, application, pending.get(0).flowNo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseTablePresenter();
        if (soundPlayer != null)
            soundPlayer.destroy();
    }

    /** Needs the layout with the drawer (R.id.drawer_layout) to be set. */
    protected void initSideMenu() {
        sideMenu = new NavDrawer();
        sideMenu.initViews(this, application, new ActionWith<View>() {
            @Override
            public void doAction(View view) {
                if (sideMenuAction != null)
                    sideMenuAction.doAction(view);
            }
        }, getAppConfig(), REQUEST_SET_AVATAR, REQUEST_MENU, REQUEST_MENU_SIMPLE, REQUEST_SETTINGS);
    }

    /** Runs after a drawer item that opens a screen was clicked and the drawer closed. */
    protected void setSideMenuAction(ActionWith<View> action) {
        this.sideMenuAction = action;
    }

    protected void initSideMenuItems() {
        sideMenu.refreshMenuItems(getAppConfig(), backEnabled);
    }

    protected void openSideMenu() {
        sideMenu.showMenu(getAppConfig(), backEnabled);
    }

    protected void releaseSideMenu() {
        sideMenu = null;
        sideMenuAction = null;
    }

    /** Shows the shop's dog number under the title. */
    protected void showDogNo(String dogNo) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(dogNo);
    }

    protected void handleConfirmExit() {
        showConfirm(R.string.exit_app_confirm, REQUEST_CONFIRM_EXIT);
    }

    /** false when the subclass used the back key itself. */
    protected boolean handleBackPressed() {
        return true;
    }

    @Override
    protected boolean isBackAllowed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (sideMenu != null && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            sideMenu.hideMenu();
            return false;
        }
        return handleBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_AVATAR) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && sideMenu != null)
                sideMenu.trySetAvatar(this, getAppConfig(), data.getData());
        } else if (requestCode == REQUEST_CONFIRM_EXIT) {
            if (resultCode == Activity.RESULT_OK)
                application.exitApp();
        }
    }
}
