// Stands in for com.hjq.permissions.XXPermissions (the XXPermissions library, not served by the
// registries): a small replacement written from the app's calls. Permissions already granted
// (ContextCompat.checkSelfPermission) are reported at once; the others are requested through the
// activity's result registry, and the answer is read back from the system.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class XXPermissions {

    private static final AtomicInteger nextKey = new AtomicInteger();

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... names) {
        for (String name : names) {
            if (name != null && !permissions.contains(name)) {
                permissions.add(name);
            }
        }
        return this;
    }

    /**
     * This stub asks for every permission through the runtime permission dialog. The library
     * instead sends special permissions, such as drawing over other apps, to their own settings
     * pages.
     */
    public void request(final OnPermissionCallback callback) {
        List<String> denied = deniedOf(context, permissions);
        if (denied.isEmpty()) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        if (!(context instanceof ActivityResultRegistryOwner)) {
            // Without an activity there is no one to ask.
            report(callback, denied, false);
            return;
        }
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> request = ((ActivityResultRegistryOwner) context).getActivityResultRegistry()
                .register("XXPermissions#" + nextKey.getAndIncrement(),
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {
                                launcher[0].unregister();
                                // Read back from the system, so a dismissed dialog counts as refused.
                                List<String> stillDenied = deniedOf(context, permissions);
                                boolean never = false;
                                for (String name : stillDenied) {
                                    if (context instanceof Activity
                                            && !((Activity) context).shouldShowRequestPermissionRationale(name)) {
                                        never = true;
                                    }
                                }
                                report(callback, stillDenied, never);
                            }
                        });
        launcher[0] = request;
        request.launch(denied.toArray(new String[0]));
    }

    /** Opens the app's system settings page, where the user can grant what was refused. */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static List<String> deniedOf(Context context, List<String> names) {
        List<String> denied = new ArrayList<>();
        for (String name : names) {
            if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {
                denied.add(name);
            }
        }
        return denied;
    }

    private void report(OnPermissionCallback callback, List<String> denied, boolean never) {
        if (denied.isEmpty()) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        if (!granted.isEmpty()) {
            callback.onGranted(granted, false);
        }
        callback.onDenied(denied, never);
    }
}
