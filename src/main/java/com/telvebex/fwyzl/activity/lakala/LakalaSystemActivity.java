/*
 * Reads the terminal serial number from the cloudpos system service, hands it back as the activity
 * result and closes. A caller starts it with actionStartForResult and later reads the value from
 * the result Intent with the static getTerminalSn(Intent). onDeviceConnected fetches the service
 * and the serial and finishes in a finally block, so RESULT_OK is set even when the lookup throws.
 * A failed bind just finishes with no result set.
 */
package com.telvebex.fwyzl.activity.lakala;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.lkl.cloudpos.aidl.system.AidlMerListener;
import com.lkl.cloudpos.aidl.system.AidlSystem;
import com.telvebex.fwyzl.saas.R;

import util.StringUtils;

public class LakalaSystemActivity extends LakalaBaseActivity {

    /**
     * Null until onDeviceConnected; each getter returns the empty string while it is null or when
     * the remote call throws RemoteException.
     */
    private AidlSystem systemService = null;
    private String terminalSn;

    @Override
    public void onDeviceConnected(AidlDeviceService serviceManager) {
        try {
            systemService = AidlSystem.Stub.asInterface(serviceManager.getSystemService());
            // If asInterface or getSystemService throws, terminalSn stays null and that null is
            // returned as the extra.
            terminalSn = getTerminalSn();
        } catch (Exception e) {
        } finally {
            finishWithTerminalSn();
        }
    }

    @Override
    public void onBindState(boolean bConnect) {
        if (!bConnect) {
            // finish without setResult leaves the default RESULT_CANCELED for the caller.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lakala_system);
        hideKeyboard();
        parseIntent();
    }

    private void parseIntent() {
        Intent intent = getIntent();
    }

    private void finishWithTerminalSn() {
        setResultWithSn();
        finish();
    }

    private void setResultWithSn() {
        Intent intent = new Intent();
        intent.putExtra("terminalSn", terminalSn);

        setResult(RESULT_OK, intent);
    }

    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, LakalaSystemActivity.class);

        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Caller-side reader for the result Intent; returns null when the extra is absent.
     */
    public static String getTerminalSn(Intent intent) {
        return intent.getStringExtra("terminalSn");
    }

    public String getAndroidOsVersion() {
        try {
            if (systemService == null)
                return StringUtils.emptyString();

            return systemService.getAndroidOsVersion();
        } catch (RemoteException e) {
            return StringUtils.emptyString();
        }
    }

    /**
     * Instance getter used by onDeviceConnected, distinct from the static overload that reads a
     * result Intent.
     */
    public String getTerminalSn() {
        try {
            if (systemService == null)
                return StringUtils.emptyString();

            return systemService.getSerialNo();
        } catch (RemoteException e) {
            return StringUtils.emptyString();
        }
    }

    public String getIMEI() {
        try {
            if (systemService == null)
                return StringUtils.emptyString();

            return systemService.getIMEI();
        } catch (RemoteException e) {
            return StringUtils.emptyString();
        }
    }

    public String getIMSI() {
        try {
            if (systemService == null)
                return StringUtils.emptyString();

            return systemService.getIMSI();
        } catch (RemoteException e) {
            return StringUtils.emptyString();
        }
    }

    public void getMerNum() {
        try {
            systemService.getMerMsg(new AidlMerListener.Stub() {

                @Override
                public void onSuccess(String merId, String termId) {
                }

                @Override
                public void onFail(int errorCode) {
                }
            });
        } catch (RemoteException e) {
        }
    }
}
