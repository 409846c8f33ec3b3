package com.telvebex.fwyzl.activity.lakala;

import android.os.IBinder;

import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.telvebex.fwyzl.activity.share.DeviceServiceActivity;

/**
 * Base of the screens that use the Lakala terminal: the device service bound by
 * DeviceServiceActivity goes to onDeviceConnected once it is up.
 */
public abstract class LakalaBaseActivity extends DeviceServiceActivity {
    private static final String DEVICE_SERVICE_ACTION = "lkl_cloudpos_mid_service";
    private static final String DEVICE_SERVICE_PACKAGE = "com.lkl.cloudpos.service";

    protected LakalaBaseActivity() {
        super(DEVICE_SERVICE_ACTION, DEVICE_SERVICE_PACKAGE);
    }

    @Override
    protected void onServiceBinder(IBinder service) {
        onDeviceConnected(AidlDeviceService.Stub.asInterface(service));
    }

    public abstract void onDeviceConnected(AidlDeviceService serviceManager);
}
