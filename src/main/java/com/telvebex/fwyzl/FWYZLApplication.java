package com.telvebex.fwyzl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.hjq.toast.Toaster;
import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.activity.LoginActivity;
import com.telvebex.fwyzl.activity.MenuKuaiCanActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.model.User;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import java.util.ArrayList;
import java.util.List;

import entity.ServerStatus;
import order.DeskManager;
import order.OrderList;

/**
 * The app: its settings, the logged-in user, the shop the server answered for, the order being
 * taken and the current table, the local database, and the list of open screens.
 */
public class FWYZLApplication extends Application {
    private static final String DatabaseName = "fwyzl.db";
    /** A second exit request within this time carries it out. */
    private static final long ExitConfirmMillis = 2000;

    private static FWYZLApplication instance;

    private AppConfig appConfig;
    private User loginUser = new User();
    private ServerStatus storeInfo;
    private final OrderList orderManager = new OrderList();
    private final DeskManager tableManager = new DeskManager(this);
    private Database database;
    private final List<Activity> activities = new ArrayList<>();
    private long lastExitRequestTime;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appConfig = AppConfig.loadAppConfig(this);
        Toaster.init(this);
        // image bytes are pooled in Java buffers, which need no native library
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }

    public static FWYZLApplication getInstance() {
        return instance;
    }

    public static AppConfig getAppConfig() {
        return instance.appConfig;
    }

    /**
     * reload: read the settings back from storage after saving, so every screen sees what was
     * stored.
     */
    public static void saveAppConfig(boolean reload) {
        instance.appConfig.saveAppConfig(instance);
        if (reload)
            instance.appConfig = AppConfig.loadAppConfig(instance);
    }

    public User getLoginUser() {
        return loginUser;
    }

    public ServerStatus getStoreInfo() {
        return storeInfo;
    }

    public void setStoreInfo(ServerStatus storeInfo) {
        this.storeInfo = storeInfo;
    }

    public OrderList getOrderManager() {
        return orderManager;
    }

    public DeskManager getTableManager() {
        return tableManager;
    }

    public synchronized Database getDatabase() {
        if (database == null)
            database = new Database(getDatabasePath(DatabaseName).getPath());
        return database;
    }

    public void addActivity(Activity activity) {
        if (!activities.contains(activity))
            activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivities() {
        // Copied first: each finished activity removes itself from the list in onDestroy.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing())
                activity.finish();
        }
        activities.clear();
    }

    /**
     * The first screen after login: the quick-service menu in KuaiCan mode, else the table
     * screen. The login screen closes.
     */
    public static void navToHome(Activity activity) {
        activity.startActivity(new Intent(activity, homeActivityClass()));
        activity.finish();
    }

    /**
     * Back to the home screen, closing every screen opened above it.
     */
    public static void navToHomeOnRoot(Activity activity) {
        Intent intent = new Intent(activity, homeActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    private static Class<?> homeActivityClass() {
        return getAppConfig().isKuaiCanMode() ? MenuKuaiCanActivity.class : HomeActivity.class;
    }

    /**
     * Forgets the user and the shop, closes every screen and opens the login screen.
     */
    public void logout() {
        loginUser = new User();
        storeInfo = null;
        finishAllActivities();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void exitApp() {
        finishAllActivities();
    }

    /** The first request shows a tip; a second one within two seconds exits. */
    public void exitAppDelay() {
        if (confirmExitRequest())
            exitApp();
    }

    /** As exitAppDelay, but the second request logs out to the login screen. */
    public void exitAppDelayToLogin() {
        if (confirmExitRequest())
            logout();
    }

    private boolean confirmExitRequest() {
        long now = SystemClock.elapsedRealtime();
        if (lastExitRequestTime > 0 && now - lastExitRequestTime < ExitConfirmMillis) {
            lastExitRequestTime = 0;
            return true;
        }
        lastExitRequestTime = now;
        Toaster.showShort(R.string.press_again_to_exit);
        return false;
    }
}
