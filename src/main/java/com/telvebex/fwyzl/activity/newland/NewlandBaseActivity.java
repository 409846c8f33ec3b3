package com.telvebex.fwyzl.activity.newland;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.nld.cloudpos.aidl.AidlDeviceService;
import com.telvebex.fwyzl.activity.share.BaseActivity;

/**
 * Base of the screens that use the Newland (Xindalu) terminal: binds the device service while the screen
 * exists. onBindState reports whether the bind was accepted; onDeviceConnected hands over the
 * service once it is up.
 */
public abstract class NewlandBaseActivity extends BaseActivity {
    private static final String DEVICE_SERVICE_ACTION = "nld_cloudpos_device_service";
    private static final String DEVICE_SERVICE_PACKAGE = "com.newland.cloudpos.service";

    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onDeviceConnected(AidlDeviceService.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public abstract void onDeviceConnected(AidlDeviceService service);

    public abstract void onBindState(boolean bindState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(DEVICE_SERVICE_ACTION);
        intent.setPackage(DEVICE_SERVICE_PACKAGE);
        try {
            bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // Reported after the subclass's onCreate has set up its views.
        final boolean accepted = bound;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onBindState(accepted);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }
}
