package com.telvebex.fwyzl.activity.newland;

import android.os.IBinder;

import com.nld.cloudpos.aidl.AidlDeviceService;
import com.telvebex.fwyzl.activity.share.DeviceServiceActivity;

/**
 * Base of the screens that use the Newland (Xindalu) terminal: the device service bound by
 * DeviceServiceActivity goes to onDeviceConnected once it is up.
 */
public abstract class NewlandBaseActivity extends DeviceServiceActivity {
    private static final String DEVICE_SERVICE_ACTION = "nld_cloudpos_device_service";
    private static final String DEVICE_SERVICE_PACKAGE = "com.newland.cloudpos.service";

    protected NewlandBaseActivity() {
        super(DEVICE_SERVICE_ACTION, DEVICE_SERVICE_PACKAGE);
    }

    @Override
    protected void onServiceBinder(IBinder service) {
        onDeviceConnected(AidlDeviceService.Stub.asInterface(service));
    }

    public abstract void onDeviceConnected(AidlDeviceService service);
}
