/*
 * Builds and drives the home screen's navigation drawer for a BaseActivity. initViews wires up the
 * list, header, avatar and click handling, showMenu rebuilds the visible items from the current
 * AppConfig and opens the drawer, and hideMenu closes it. Item clicks are routed by comparing each
 * row's tag against item objects created once in setupMenuItems. A click then launches another
 * activity, logs out or starts an update check. The update check lazily creates one UpdateChecker
 * and keeps it in a package-visible field, which UpdateListener later reads to install the
 * download. initViews must run before showMenu, refreshMenuItems or hideMenu, because it assigns
 * the list, adapter, drawer and item fields they use.
 */
package com.telvebex.fwyzl.activity.share;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import order.PayFlowManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.activity.AboutActivity;
import com.telvebex.fwyzl.activity.JiCunActivity;
import com.telvebex.fwyzl.activity.MenuActivity;
import com.telvebex.fwyzl.activity.MenuSimpleActivity;
import com.telvebex.fwyzl.activity.OrderPayFlowActivity;
import com.telvebex.fwyzl.activity.SaasMcActivity;
import com.telvebex.fwyzl.activity.SettingInnerActivity;
import com.telvebex.fwyzl.activity.lakala.RefundLakalaActivity;
import com.telvebex.fwyzl.activity.newland.RefundNewlandActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;

import java.io.File;
import java.util.ArrayList;

import browser.BrowserUtils;
import telvebex.model.system.Action;
import telvebex.model.system.ActionWith;
import telvebex.model.update.AppUpdateVersion;

import update.UpdateChecker;

import util.AppUtil;
import util.StringUtils;
import util.UriUtils;

import app.adapter.NavMenuAdapter;

import app.menu.NavMenuItem;

public class NavDrawer {
    private SimpleDraweeView avatarView;
    private NavMenuAdapter menuAdapter;
    /**
     * Set true by showMenu and false by hideMenu; only those two methods change it here.
     */
    public boolean drawerOpen;
    private NavMenuItem mainMenuItem;
    private NavMenuItem lakalaRefundItem;
    private NavMenuItem newlandRefundItem;
    private NavMenuItem menuSimpleItem;
    private NavMenuItem settingsItem;
    private NavMenuItem statisticsItem;
    private NavMenuItem aboutItem;
    private NavMenuItem logoutItem;
    /**
     * Stays null unless activity.backEnabled was true when setupMenuItems ran.
     */
    private NavMenuItem jiCunItem;
    private NavMenuItem checkVersionItem;
    private NavMenuItem orderPayFlowItem;
    protected ListView navMenuList;
    private DrawerLayout drawerLayout;
    /**
     * Created on the first version check and reused afterwards; UpdateListener calls install() on
     * it, so it is left package-private.
     */
    UpdateChecker updateChecker;

    /**
     * The checker and its listener are bound to the activity passed on the first call; later calls
     * reuse them and only trigger a new check with the given key.
     */
    private void checkUpdate(BaseActivity activity, String key) {
        if (updateChecker == null) {
            updateChecker = new UpdateChecker(activity, false);
            updateChecker.setUpdateListener(new UpdateListener(this, activity));
        }
        updateChecker.checkFwyzlUpdateInfo(this, key);
    }

    private void showUpdateDialog(BaseActivity activity, AppUpdateVersion versionInfo) {
        activity.showAlertDialog(activity, activity.getString(R.string.update_err),
                activity.getString(R.string.update_in_browser), activity.getString(R.string.update_now), null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BrowserUtils.openBrowser(activity, versionInfo.Url, activity.getString(R.string.open_browser_update), null);
                    }
                }, null, false, false);
    }

    private void setupMenuItems(
            final BaseActivity activity,
            final FWYZLApplication application,
            final ActionWith viewClickedCallback,
            final int requestCodeMenu,
            final int requestCodeMenuSimple,
            final int requestCodeSettings) {
        mainMenuItem = new NavMenuItem(R.drawable.ic_order_black_24dp, activity.getString(R.string.menu));
        menuSimpleItem = new NavMenuItem(R.drawable.iconfont_seach, activity.getString(R.string.menu_simple));
        lakalaRefundItem = new NavMenuItem(R.drawable.refund, activity.getString(R.string.menu_lakala));
        newlandRefundItem = new NavMenuItem(R.drawable.refund, activity.getString(R.string.menu_newland_refund));
        settingsItem = new NavMenuItem(R.drawable.iconfont_shezhi, activity.getString(R.string.general));
        statisticsItem = new NavMenuItem(R.drawable.iconfont_tongji, activity.getString(R.string.fwyzl_summary));
        aboutItem = new NavMenuItem(R.drawable.iconfont_about, activity.getString(R.string.about));
        logoutItem = new NavMenuItem(R.drawable.icondengchu01, activity.getString(R.string.logout));
        if (activity.backEnabled)
            jiCunItem = new NavMenuItem(R.drawable.iconfont_jicun, activity.getString(R.string.ji_cun));
        orderPayFlowItem = new NavMenuItem(R.drawable.order_pay_flow, activity.getString(R.string.order_pay_flow));
        checkVersionItem = new NavMenuItem(R.drawable.iconfont_iconmoban210, activity.getString(R.string.check_version));
        // Rows are matched by reference equality of view.getTag() against the item fields, so the
        // chain works whatever order refreshMenuItems used.
        this.navMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // -1 is AdapterView.INVALID_POSITION, and such clicks are ignored.
                if (position == -1)
                    return;
                if (view.getTag() == mainMenuItem) {
                    // Both order-entry items clear the current table, unlock it and blank the
                    // table number before opening, so the menu screen starts without a table
                    // bound.
                    application.getTableManager().setCurrTableInfo(null);
                    application.getOrderManager().setIsLockTable(false);
                    application.getOrderManager().setTableNo(StringUtils.emptyString());
                    MenuActivity.actionStartForResult(activity, requestCodeMenu);
                } else if (view.getTag() == menuSimpleItem) {
                    application.getTableManager().setCurrTableInfo(null);
                    application.getOrderManager().setIsLockTable(false);
                    application.getOrderManager().setTableNo(StringUtils.emptyString());
                    MenuSimpleActivity.actionStartForResult(activity, requestCodeMenuSimple);
                } else if (view.getTag() == lakalaRefundItem) {
                    RefundLakalaActivity.actionStartForResult(activity, 0);
                } else if (view.getTag() == newlandRefundItem) {
                    RefundNewlandActivity.actionStartForResult(activity, 0);
                } else if (view.getTag() == settingsItem) {
                    SettingInnerActivity.actionStartForResult(activity, requestCodeSettings);
                } else if (view.getTag() == statisticsItem) {
                    // Branches that return leave the drawer open and skip viewClickedCallback.
                    // Only the menu, simple menu, refund, settings and about branches, plus any
                    // tag matching none of the items, reach hideMenu and the callback.
                    showFwyzlStatistical(activity);
                    return;
                } else if (view.getTag() == aboutItem) {
                    AboutActivity.actionStartForResult(activity, 0);
                } else if (view.getTag() == logoutItem) {
                    application.logout();
                    return;
                } else if (jiCunItem != null && view.getTag() == jiCunItem) {
                    JiCunActivity.actionStartForResult(activity, 0);
                    return;
                } else if (view.getTag() == orderPayFlowItem) {
                    OrderPayFlowActivity.actionStartForResult(activity, 0);
                    return;
                } else if (view.getTag() == checkVersionItem) {
                    // Uses the fixed key "fwyzl-saascommon"; progress and the result come back
                    // through UpdateListener.
                    checkUpdate(activity, "fwyzl-saascommon");
                    return;
                }
                hideMenu();
                if (viewClickedCallback != null)
                    viewClickedCallback.doAction(view);
            }
        });
    }

    /**
     * Builds the list fresh each time, so changes to the mode or device type show on the next
     * open. Lakala is checked first, so a device reporting both types gets only the Lakala refund
     * item. Example: in kuaiCan mode on a Lakala device with jiCun off, the list is simple menu,
     * Lakala refund, settings, statistics, order pay flow, about, check version and logout, eight
     * rows.
     */
    protected void refreshMenuItems(AppConfig appSettings, boolean jiCunEnabled) {
        // 重新加载导航菜单项, 快餐模式下不包含主菜单
        final ArrayList<NavMenuItem> menuItems = new ArrayList<>();
        if (!appSettings.isKuaiCanMode())
            menuItems.add(mainMenuItem);
        menuItems.add(menuSimpleItem);
        if (appSettings.isLakalaDevice())
            menuItems.add(lakalaRefundItem);
        else if (appSettings.isXindaluDevice())
            menuItems.add(newlandRefundItem);
        menuItems.add(settingsItem);
        menuItems.add(statisticsItem);
        if (jiCunEnabled)
            menuItems.add(jiCunItem);
        menuItems.add(orderPayFlowItem);
        menuItems.add(aboutItem);
        menuItems.add(checkVersionItem);
        menuItems.add(logoutItem);
        // Items left out of the list are not shown, but their click branches in setupMenuItems
        // remain.
        menuAdapter.setMenuItems(menuItems);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the send-failed popup only when PayFlowManager still holds submit info for orderId in
     * the app database; a null result means nothing is pending and nothing is shown.
     */
    protected void showSendFailedIfPending(BaseActivity activity, FWYZLApplication application, String orderId) {
        if (PayFlowManager.getDefaultManager().getSubmitInfo(application.getDatabase(), orderId) != null)
            PopSendToClientFailedActivity.actionStartForResult(activity, 0);
    }

    protected void hideMenu() {
        this.drawerOpen = false;
        // closeDrawers closes every drawer in the layout, not only the start one.
        this.drawerLayout.closeDrawers();
    }

    public void showFwyzlStatistical(BaseActivity activity) {
        SaasMcActivity.actionStartForResult(activity, "WaiterFwyzlAppStatistical",
                activity.getString(R.string.fwyzl_summary), 0);
    }

    /**
     * Runs only after READ_EXTERNAL_STORAGE is granted through checkPermissionByXX. The picked Uri
     * is resolved to a file path, stored in appSettings.AvatarUri and saved before the image view
     * is updated, so the next initViews shows the same avatar.
     */
    public void trySetAvatar(final BaseActivity activity, final AppConfig appSettings, final Uri data) {
        activity.checkPermissionByXX(Manifest.permission.READ_EXTERNAL_STORAGE, activity, new Action() {
            @Override
            public void doAction() {
                try {
                    String avatarPath = UriUtils.getPath(activity, data);
                    appSettings.AvatarUri = avatarPath;
                    activity.saveAppConfig();
                    avatarView.setImageURI(Uri.fromFile(new File(StringUtils.notNullString(avatarPath))));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Call this once, after the activity's layout is set, because every view here is found by id
     * on the activity.
     */
    protected void initViews(
            final BaseActivity activity,
            final FWYZLApplication application,
            final ActionWith viewClickedCallback,
            final AppConfig appSettings,
            final int requestCodeSetAvatar,
            final int requestCodeMenu,
            final int requestCodeMenuSimple,
            final int requestCodeSettings) {
        this.navMenuList = (ListView) activity.findViewById(R.id.listNavMenu);
        this.drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View headerView = layoutInflater.inflate(R.layout.header_home_nav_menu, navMenuList, false);
        // The header is added before setAdapter, which older ListView versions require. It
        // occupies position 0, so the item rows start at position 1.
        navMenuList.addHeaderView(headerView);
        menuAdapter = new NavMenuAdapter(activity);
        navMenuList.setAdapter(menuAdapter);
        // setupMenuItems needs navMenuList to be assigned first, because it installs the click
        // listener on it.
        setupMenuItems(activity, application, viewClickedCallback, requestCodeMenu, requestCodeMenuSimple, requestCodeSettings);
        avatarView = (SimpleDraweeView) activity.findViewById(R.id.imgAvatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen image comes back to the activity's onActivityResult under
                // requestCodeSetAvatar; this class does not handle the result itself.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(intent, requestCodeSetAvatar);
            }
        });
        try {
            // Loads the saved avatar path; failures are ignored and the view keeps what it showed
            // before.
            avatarView.setImageURI(Uri.fromFile(new File(StringUtils.notNullString(appSettings.AvatarUri))));
        } catch (Exception e) {
        }
        TextView tvAccount = (TextView) activity.findViewById(R.id.tvAccount);
        TextView tvVersion = (TextView) activity.findViewById(R.id.tvVersion);
        tvAccount.setText(StringUtils.notNullString(application.getLoginUser().getDisplayName(), activity.getString(R.string.account_hold_place)));
        // Example: a version name of 2.5.1 gives "v2.5.1".
        tvVersion.setText(String.format("v%s", AppUtil.getVersionName(activity)));
    }

    protected void showMenu(AppConfig appSettings, boolean jiCunEnabled) {
        // Refreshes the items first, so the drawer opens on a list that matches the current config
        // and jiCun flag.
        refreshMenuItems(appSettings, jiCunEnabled);
        drawerOpen = true;
        drawerLayout.openDrawer(Gravity.START);
    }
}
