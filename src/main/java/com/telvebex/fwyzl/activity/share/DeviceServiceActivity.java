package com.telvebex.fwyzl.activity.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Base of the screens that use a terminal's device service (Lakala, Newland, Sunmi printer): binds
 * the service of the given action and package while the screen exists. onBindState reports whether
 * the bind was accepted; onServiceBinder hands over the binder once the service is up.
 */
public abstract class DeviceServiceActivity extends BaseActivity {
    private final String serviceAction;
    private final String servicePackage;

    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onServiceBinder(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    protected DeviceServiceActivity(String serviceAction, String servicePackage) {
        this.serviceAction = serviceAction;
        this.servicePackage = servicePackage;
    }

    protected abstract void onServiceBinder(IBinder service);

    public abstract void onBindState(boolean bConnect);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(serviceAction);
        intent.setPackage(servicePackage);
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
