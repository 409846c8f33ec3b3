/*
 * Lists nearby Bluetooth devices in a dialog-style screen, connects to the one the user taps, and
 * sends a prepared bill text to it as a printer. A caller starts it through actionStartForResult,
 * which puts the bill text and a too-large flag into the intent; onCreate reads them back and
 * passes the SDK-dependent permissions to checkPermissionByXX with startSearch as the action to
 * run. startSearch registers discoveryReceiver, fills the list with bonded devices and starts
 * discovery. A tap opens the connection on a background thread, and the outcome arrives as a
 * BluetoothEvent whose handler resets the printer, sends the data and finishes with RESULT_OK or
 * RESULT_CANCELED. The devices list is shared by the receiver, the adapter and the click handler,
 * so its indexes must match the rows shown.
 */
package com.telvebex.fwyzl.activity.share;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telvebex.fwyzl.enums.BluetoothState;
import com.telvebex.fwyzl.event.BluetoothEvent;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import telvebex.model.system.Action;

import util.StringUtils;

import app.adapter.BluetoothDeviceAdapter;

import app.spannable.BluetoothPrinter;

public class BluetoothDeviceSearchActivity extends BaseDialogActivity {

    private TextView             messageView;
    private ListView             deviceListView;
    private ProgressBar          progressBar;

    private BluetoothDeviceAdapter deviceAdapter;

    /**
     * Null when the device has no Bluetooth hardware; startSearch reports an error in that case,
     * and onDestroy checks it before cancelling discovery.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Raw list of BluetoothDevice objects in display order. The click handler casts the element at
     * the tapped position, so only BluetoothDevice entries may be added, and the adapter is handed
     * this same list after each change. The contains checks before each add keep a device from
     * being listed twice.
     */
    private final ArrayList devices          = new ArrayList();

    /**
     * Created on the first tap and reused for later taps; onDestroy disconnects it.
     */
    private      BluetoothPrinter printer;
    private      String           billInfo;
    private      boolean          autoHideWhenSuccess;

    /**
     * True when actionStartForResult found the bill text too large; the text is then empty, and a
     * successful connection finishes with a too-large message instead of printing.
     */
    private      boolean          contentTooLarge;

    /**
     * Registered in startSearch. A receiver registered this way runs on the main thread, so it
     * updates the views directly.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }

                // BLUETOOTH_CONNECT only exists as a runtime permission from Android 12 on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && ContextCompat.checkSelfPermission(BluetoothDeviceSearchActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Bonded devices go to the front and unbonded ones to the end, so a paired printer
                // found during discovery is listed above unpaired ones. A device already in the
                // list keeps its position.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (!devices.contains(device)) {
                        devices.add(0, device);
                    }
                } else {
                    if (!devices.contains(device)) {
                        devices.add(device);
                    }
                }
                // The adapter is refreshed after each find so the new row shows at once, not only
                // when discovery ends.
                deviceAdapter.updateDataSource(devices);
                deviceAdapter.notifyDataSetChanged();
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                progressBar.setVisibility(View.VISIBLE);
                messageView.setText(getString(R.string.search_bluetooth_device));
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                progressBar.setVisibility(View.INVISIBLE);
                messageView.setText(getString(R.string.bluetooth_device_list));
                deviceAdapter.updateDataSource(devices);
                deviceAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Set only after registerReceiver, so onDestroy unregisters only a receiver that was
     * registered; unregistering one that was never registered throws IllegalArgumentException.
     */
    private boolean            receiverRegistered = false;

    private final String[]     requiredPermissions = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
    };

    private final String[]     noPermissions = new String[]{};

    /**
     * On Android 12 and later this returns the scan and connect runtime permissions. Earlier
     * versions get an empty array, because those permissions do not exist there.
     */
    private String[] getRequiredPermissions() {
        String[] permissions = noPermissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = requiredPermissions;
        }
        return permissions;
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        billInfo = intent.getStringExtra("printBillInfo");
        autoHideWhenSuccess = intent.getBooleanExtra("autoHideWhenSuccess", false);
        contentTooLarge = intent.getBooleanExtra("isPrintContentTooLarge", false);
    }

    /**
     * Null bill text becomes the empty string. The text is kept only when
     * StringUtils.isStringWithinSize accepts it with 0.9 and the GB2312 charset name; otherwise an
     * empty text and the too-large flag are sent. The context is cast to Activity, so a
     * non-activity context throws ClassCastException. The result comes back under requestCode:
     * RESULT_OK after a successful print, RESULT_CANCELED from the other finishWithMessage paths.
     */
    public static void actionStartForResult(Context context, String printBillInfo, boolean autoHideWhenSuccess, int requestCode) {
        if (printBillInfo == null) {
            printBillInfo = StringUtils.emptyString();
        }

        Intent intent = new Intent (context, BluetoothDeviceSearchActivity.class);

        if (StringUtils.isStringWithinSize(printBillInfo, 0.9, "GB2312")) {
            intent.putExtra("printBillInfo", printBillInfo);
            intent.putExtra("isPrintContentTooLarge", false);
        } else {
            intent.putExtra("printBillInfo", StringUtils.emptyString());
            intent.putExtra("isPrintContentTooLarge", true);
        }

        intent.putExtra("autoHideWhenSuccess", autoHideWhenSuccess);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up before requestPermissionsAndSearch, because startSearch may
        // run at once and uses deviceListView, and its receiver uses progressBar and messageView.
        setContentView(R.layout.activity_bluetooth_sch);

        hideKeyboard();

        messageView = (TextView) findViewById(R.id.tvMessage);

        Button closeButton = (Button) findViewById(R.id.btnClose);

        deviceListView = (ListView) findViewById(R.id.listDevice);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);

        messageView.setText(getString(R.string.bluetooth_open_start));

        readIntentExtras();
        // Registration must come before any connection attempt so that the BluetoothEvent for a
        // connection reaches onEventMainThread; it is paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        requestPermissionsAndSearch();

        closeButton.setOnClickListener(view -> onCloseClicked(view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // cancelDiscovery needs the scan permission on Android 12 and later, so the
        // SecurityException is caught in case that permission was refused.
        if (bluetoothAdapter != null) {
            try {
                bluetoothAdapter.cancelDiscovery();
            } catch (SecurityException e) {
            }
        }

        if (receiverRegistered) {
            unregisterReceiver(discoveryReceiver);
        }

        // Closes any printer connection opened by a tap.
        if (printer != null) {
            printer.disconnect();
        }
    }

    /**
     * Closing always finishes as cancelled with the printer error message.
     */
    private void onCloseClicked(View view) {
        finishWithPrinterError();
    }

    /**
     * Handles the outcome of printer.connect after hiding the loading view. On success it first
     * sends printer command 0 and finishes with an error if that fails. After that, the too-large
     * flag and a blank bill text each finish cancelled with their message, and a successful send
     * finishes with RESULT_OK. A failed send only shows a message and leaves the screen open. Any
     * other state finishes cancelled with the connect-failure message.
     */
    @Subscribe
    public void onEventMainThread(BluetoothEvent event) {
        hideLoading();
        if (event.getState() == BluetoothState.ConnectSuccess) {
            if (!printer.sendPrinterCommand(0)){
                showError(getString(R.string.reset_printer_failed));
                return;
            }

            if (contentTooLarge) {
                finishWithMessage(getString(R.string.print_content_too_large), false);
            } else if (StringUtils.isNullOrTrimEmpty(billInfo)) {
                showError(getString(R.string.print_content_empty));
            } else {
                boolean result = printer.sendPrinterData(billInfo);
                if (result) {
                    notifyPrintSuccess();
                } else {
                    showToastOrMsgBox(R.string.print_failed);
                }
            }
        } else {
            showError(getString(R.string.connect_printer_failed));
        }
    }

    private void finishWithPrinterError() {
        finishWithMessage(getString(R.string.printer_error), false);
    }

    /**
     * Shows the message in the view and as a toast or message box, then sets the result and
     * finishes. success selects RESULT_OK and false selects RESULT_CANCELED; each carries an empty
     * Intent.
     */
    private void finishWithMessage(String message, boolean success) {
        progressBar.setVisibility(View.INVISIBLE);
        messageView.setText(message);

        showToastOrMsgBox(message);

        if (success) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Wraps finishWithMessage in runOnUiThread so it can be called from any thread; on the main
     * thread it runs at once.
     */
    private void showError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithMessage(message, false);
            }
        });
    }

    private void notifyPrintSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithMessage(getString(R.string.printer_success), true);
            }
        });
    }

    /**
     * Shows loading and connects on a new thread after a one-second pause, so the connect call
     * does not block the UI. The result of the connection is reported separately through
     * BluetoothEvent, not from this method. The outer catch covers only creating the printer and
     * starting the thread.
     */
    private void connectToDevice(BluetoothDevice device) {
        try {
            if (printer == null) {
                printer = new BluetoothPrinter(bluetoothAdapter);
            }

            showLoading();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        printer.connect(device.getAddress());
                    } catch (Exception e) {
                    }
                }
            }).start();
        } catch (Exception e) {
            showToastOrMsgBox(R.string.connect_printer_failed);
        }
    }

    private void requestPermissionsAndSearch() {
        checkPermissionByXX(getRequiredPermissions(), this, new Action() {
            @Override
            public void doAction() {
                startSearch();
            }
        });
    }

    /**
     * Registers the receiver before starting discovery so that the started and found broadcasts
     * are caught. The adapter and click listener are set up before the Bluetooth check, so the
     * list exists even when Bluetooth is missing or off.
     */
    private void startSearch() {
        String action = BluetoothDevice.ACTION_FOUND;
        IntentFilter filter = new IntentFilter(action);
        // Register for broadcasts when a device is discovered
        action = BluetoothAdapter.ACTION_DISCOVERY_STARTED;
        filter.addAction(action);
        // Register for broadcasts when discovery has finished
        action = BluetoothAdapter.ACTION_DISCOVERY_FINISHED;
        filter.addAction(action);

        action = BluetoothAdapter.ACTION_STATE_CHANGED;
        filter.addAction(action);

        registerReceiver(discoveryReceiver, filter);
        receiverRegistered = true;

        deviceAdapter = new BluetoothDeviceAdapter(this);
        deviceAdapter.updateDataSource(devices);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rejects position -1 before indexing into devices.
                if (i == -1) {
                    return;
                }

                connectToDevice((BluetoothDevice) devices.get(i));
            }
        });

        if (bluetoothAdapter == null) {
            showError(getString(R.string.no_bluetooth_func));
        } else {
            try {
                // When Bluetooth is on, bonded devices are listed in the set's order and then
                // discovery starts. When it is off, the system enable dialog is started with
                // request code 10, which onActivityResult handles. A SecurityException shows a
                // permission tip instead of closing the screen.
                if (bluetoothAdapter.isEnabled()) {
                    Set pairedDevices = bluetoothAdapter.getBondedDevices();
                    if (!pairedDevices.isEmpty()) {
                        for (Object pairedDevice : pairedDevices) {
                            BluetoothDevice bluetoothDevice = (BluetoothDevice) pairedDevice;
                            if (!devices.contains(bluetoothDevice)) {
                                devices.add(bluetoothDevice);
                            }
                        }
                        deviceAdapter.updateDataSource(devices);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    bluetoothAdapter.startDiscovery();
                } else {
                    Intent intent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 10);
                }
            } catch (SecurityException e) {
                showLongOrShortToast(getString(R.string.no_permission_tip));
            }
        }
    }

    /**
     * Handles the enable request with code 10. Once the adapter reports STATE_ON, it adds bonded
     * devices and starts discovery, like the enabled branch of startSearch. STATE_OFF finishes
     * with an open-failure error. Other states, such as turning on, only leave the progress bar
     * hidden.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        progressBar.setVisibility(View.INVISIBLE);
        switch (requestCode) {
            case 10:
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    try {
                        for (BluetoothDevice pairedDevice : bluetoothAdapter.getBondedDevices()) {
                            if (!devices.contains(pairedDevice)) {
                                devices.add(pairedDevice);
                            }
                        }
                        deviceAdapter.updateDataSource(devices);
                        deviceAdapter.notifyDataSetChanged();
                        bluetoothAdapter.startDiscovery();
                    } catch (SecurityException e) {
                    }
                } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    showError(getString(R.string.bluetooth_open_failed));
                }
        }
    }

}
