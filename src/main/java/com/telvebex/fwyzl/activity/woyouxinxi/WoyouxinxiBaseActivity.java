package com.telvebex.fwyzl.activity.woyouxinxi;

import android.os.IBinder;

import printer.PrinterService;
import com.telvebex.fwyzl.activity.share.DeviceServiceActivity;

/**
 * Base of the screens that use the Sunmi (woyou) built-in printer: the printer service bound by
 * DeviceServiceActivity goes to onDeviceConnected once it is up.
 */
public abstract class WoyouxinxiBaseActivity extends DeviceServiceActivity {
    private static final String DEVICE_SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static final String DEVICE_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";

    protected WoyouxinxiBaseActivity() {
        super(DEVICE_SERVICE_ACTION, DEVICE_SERVICE_PACKAGE);
    }

    @Override
    protected void onServiceBinder(IBinder service) {
        onDeviceConnected(PrinterService.Stub.asInterface(service));
    }

    public abstract void onDeviceConnected(PrinterService printer);
}
