/*
 * Drives the app end to end on Robolectric to check that a table's bill reaches the printer that
 * belongs to the configured device type, and that a member card number reaches the cashier desk by
 * camera scan or by typing. Each print test goes through openTheBillAndPrint, which sets the
 * device type, opens table 大厅2号's bill and returns the print intent. printsTheBill then runs that
 * intent's screen and reads what the matching printer class recorded. The scan test chains screens
 * by hand: the cashier desk, the input popup, then the capture screen. showThePreview must run
 * before cameraShows, because the camera and its crop rectangle exist only once the preview
 * surface is created.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.activity.TableBillActivity;
import com.telvebex.fwyzl.activity.ipos.IPosPrintActivity;
import com.telvebex.fwyzl.activity.lakala.LakalaPrintActivity;
import com.telvebex.fwyzl.activity.newland.NewlandPrintActivity;
import com.telvebex.fwyzl.activity.pay.CashierDeskActivity;
import com.telvebex.fwyzl.activity.pay.PopPaySaaSMbCardActivity;
import com.telvebex.fwyzl.activity.share.BluetoothDeviceSearchActivity;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.activity.share.PopInputScanActivity;
import com.telvebex.fwyzl.activity.shangrui.ShangruiPrintActivity;
import com.telvebex.fwyzl.activity.woyouxinxi.WoyouxinxiPrintActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.scan.CameraManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

/** Printing a table's bill on each kind of device, and scanning a code. */
public class PrintScanTest extends AppTestBase {

    @Before
    public void clearPrinters() {
        // The printer classes keep what they printed in static lists, which outlive a single test.
        // Clearing all four before each test means a test only sees its own bill.
        com.lkl.cloudpos.aidl.printer.LocalPrinter.printed.clear();
        com.nld.cloudpos.aidl.printer.LocalPrinter.printed.clear();
        printer.LocalPrinterService.printed.clear();
        printer.Printer.printed.clear();
    }

    // ---- printing a bill ----

    @Test
    public void theBillPrintsOnALakalaTerminal() {
        // Each terminal test passes a device type, the print screen that type must open, and the
        // printer list that screen writes to. Shangrui and iPos share printer.Printer.
        printsTheBill(2, LakalaPrintActivity.class, com.lkl.cloudpos.aidl.printer.LocalPrinter.printed::lines);
    }

    @Test
    public void theBillPrintsOnASunmiTerminal() {
        printsTheBill(3, WoyouxinxiPrintActivity.class, printer.LocalPrinterService.printed::lines);
    }

    @Test
    public void theBillPrintsOnAShangruiTerminal() {
        printsTheBill(6, ShangruiPrintActivity.class, printer.Printer.printed::lines);
    }

    @Test
    public void theBillPrintsOnAnIPosTerminal() {
        printsTheBill(4, IPosPrintActivity.class, printer.Printer.printed::lines);
    }

    @Test
    public void theBillPrintsOnANewlandTerminal() {
        printsTheBill(5, NewlandPrintActivity.class, com.nld.cloudpos.aidl.printer.LocalPrinter.printed::lines);
    }

    @Test
    public void onAPhoneTheBillPrintsOnABluetoothPrinterFoundBySearch() throws Exception {
        // The search screen needs both Bluetooth permissions and an enabled adapter; with those
        // set, setting the screen up starts discovery, which the assertion checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // Device type 1 sends the print request to BluetoothDeviceSearchActivity instead of a
        // built-in print screen.
        Intent print = openTheBillAndPrint(1);
        BluetoothDeviceSearchActivity search = Robolectric.buildActivity(BluetoothDeviceSearchActivity.class, print).setup().get();
        assertTrue(bluetooth.isDiscovering());

        // the search finds the printer; the user taps it
        BluetoothDevice device = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("BT-58 打印机");
        // A fake ACTION_FOUND broadcast stands for the discovery result. The main looper is idled
        // so the screen's receiver runs and fills the list before it is counted.
        search.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = search.findViewById(R.id.listDevice);
        assertEquals(1, devices.getAdapter().getCount());
        // Tapping the only row picks that printer. The screen prints and finishes, so the test
        // waits for isFinishing before it reads the result code.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        waitFor(search::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Every byte the app wrote to the printer's socket is read out of the shadow's sink and
        // decoded as GBK, the charset the Chinese receipt text was sent in.
        InputStream paper = shadowOf(socket).getOutputStreamSink();
        byte[] sent = new byte[paper.available()];
        assertEquals(sent.length, paper.read(sent));
        String text = new String(sent, "GBK");
        assertTrue(text, text.startsWith("\u001b@")); // reset first
        // One dish line on the receipt reads "宫保鸡丁 x1份  32.00"; the spacing is part of the check.
        assertTrue(text, text.contains("宫保鸡丁 x1份  32.00"));
    }

    // ---- scanning ----

    @Test
    public void aMemberCardIsScannedWithTheCameraAtTheCashierDesk() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the phone is on vibrate (the beep's sound file can't be opened on this JVM without --add-opens java.io)
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        CashierDeskActivity desk = NavSteps.openTheCashierDesk();
        // Choosing the card payway opens PopInputScanActivity for a result, so the test waits for
        // that start and then builds the screen from the recorded intent.
        NavSteps.tapPayway(desk, desk.getString(R.string.payway_saas_card));
        waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
        Intent inputIntent = shadowOf(desk).getNextStartedActivity();
        PopInputScanActivity input = Robolectric.buildActivity(PopInputScanActivity.class, inputIntent).setup().get();

        input.findViewById(R.id.btnScan).performClick();
        Intent captureIntent = shadowOf(input).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, captureIntent).setup().get();
        showThePreview(capture);
        // Once the capture screen decodes the frame it finishes and hands the code to the input
        // screen. The input screen then finishes too, carrying 8800001 in its result intent.
        cameraShows(capture, BarcodeFormat.CODE_128, "8800001");
        waitFor(capture::isFinishing);

        assertTrue(input.isFinishing());
        assertEquals("8800001", PopInputScanActivity.getVal(shadowOf(input).getResultIntent()));
        // Robolectric does not deliver results between screens it built separately, so the input
        // screen's result is handed to the desk by hand. The desk then starts the card payment
        // screen.
        shadowOf(desk).receiveResult(inputIntent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
        assertEquals(PopPaySaaSMbCardActivity.class.getName(),
                shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCardNumberCanBeTypedInsteadOfScanned() {
        CashierDeskActivity desk = NavSteps.openTheCashierDesk();
        NavSteps.tapPayway(desk, desk.getString(R.string.payway_saas_card));
        waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
        // Typing a number and confirming stands in for a scan: the desk goes on to the card
        // payment screen all the same.
        NavSteps.runForResult(desk, PopInputScanActivity.class, input -> {
            ((CusClearEditText) input.findViewById(R.id.editText)).editor().setText("13800000002");
            input.findViewById(R.id.btnConfirm).performClick();
        });
        waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
        assertEquals(PopPaySaaSMbCardActivity.class.getName(),
                shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBlankCodeIsNotTaken() {
        CashierDeskActivity desk = NavSteps.openTheCashierDesk();
        NavSteps.tapPayway(desk, desk.getString(R.string.payway_saas_card));
        waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
        PopInputScanActivity input = Robolectric.buildActivity(PopInputScanActivity.class,
                shadowOf(desk).getNextStartedActivity()).setup().get();
        ((CusClearEditText) input.findViewById(R.id.editText)).editor().setText("  ");
        input.findViewById(R.id.btnConfirm).performClick();
        assertFalse(input.isFinishing());
    }

    /** The system creates the preview surface: the scanner opens the camera then. */
    private static void showThePreview(CaptureActivity capture) {
        // Nothing creates a real surface in Robolectric. The test calls surfaceCreated on every
        // callback registered with the fake holder, which opens the camera; the crop rectangle is
        // non-null only after that.
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
        assertNotNull("camera not opened", capture.getCropRect());
    }

    /**
     * The camera's next preview frame (NV21, landscape) shows the code, drawn upright in the
     * scanner's crop frame of the portrait picture.
     */
    private static void cameraShows(CaptureActivity capture, BarcodeFormat format, String code) throws Exception {
        // The frame uses the camera's own preview size, so its byte length and layout match what
        // the scanner expects.
        Camera.Size size = capture.getCameraManager().getPreviewSize();
        int w = size.width, h = size.height; // landscape: the portrait picture is h wide, w high
        Rect crop = capture.getCropRect();
        // The barcode is asked for at three quarters of the crop width and one third of its
        // height. left and top then centre it inside the crop, in portrait coordinates.
        BitMatrix bars = new MultiFormatWriter().encode(code, format, crop.width() * 3 / 4, crop.height() / 3);
        int left = crop.left + (crop.width() - bars.getWidth()) / 2;
        int top = crop.top + (crop.height() - bars.getHeight()) / 2;
        // An NV21 frame is a w*h luma plane followed by w*h/2 bytes of interleaved chroma. A
        // 640x480 preview gives 307200 luma bytes and 460800 in total. Only the luma plane is
        // filled; the chroma bytes stay zero.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // portrait pixel (row x, column h-1-y), as the scanner turns the frame
                int row = x - top, col = h - 1 - y - left;
                // BitMatrix.get takes the column first and the row second.
                boolean dark = row >= 0 && col >= 0 && row < bars.getHeight() && col < bars.getWidth() && bars.get(col, row);
                frame[x + y * w] = (byte) (dark ? 0 : 255);
            }
        }
        // The camera sits in CameraManager's private field "camera". It is read by reflection so
        // that its shadow can deliver the frame to the scanner's preview callback.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        shadowOf((Camera) field.get(capture.getCameraManager())).invokePreviewCallback(frame);
    }

    /** On the device type, with its built-in printer: the bill of table 大厅2号 goes to that printer. */
    private <T extends Activity> void printsTheBill(int deviceType, Class<T> printScreen,
                                                     java.util.function.Supplier<List<String>> printed) {
        Intent print = openTheBillAndPrint(deviceType);
        // The device type alone decides which print screen the bill screen starts, so the class of
        // the started component is checked before the screen is built.
        assertEquals(printScreen.getName(), print.getComponent().getClassName());
        T screen = Robolectric.buildActivity(printScreen, print).setup().get();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String paper = String.join("\n", printed.get());
        assertTrue(paper, paper.contains("宫保鸡丁"));
        // The receipt must name the dish and the table code A02. Table 大厅2号 prints its code, not
        // its name.
        assertTrue(paper, paper.contains("桌台:A02"));
    }

    /** Logs in on a device of the type printing on its own printer, opens table 大厅2号's bill and taps print. */
    private Intent openTheBillAndPrint(int deviceType) {
        AppConfig config = FWYZLApplication.getAppConfig();
        // The type is written to the live config before NavSteps.home() logs in. Print mode 0
        // keeps printing off the network printer, which the settings test shows is stored as mode
        // 1.
        config.DeviceType = deviceType;
        config.PrintMode = 0;
        HomeActivity home = NavSteps.home();
        NavSteps.tapTable(home, "大厅2号");
        // This button opens the selected table's bill screen, and the home shadow records the
        // start. The bill's print button then starts the print screen, so the test waits for that
        // start.
        home.findViewById(R.id.btnGetDeskPaymentInfo).performClick();
        TableBillActivity bill = Robolectric.buildActivity(TableBillActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        bill.findViewById(R.id.btnPrint).performClick();
        waitFor(() -> shadowOf(bill).peekNextStartedActivity() != null);
        return shadowOf(bill).getNextStartedActivity();
    }

}
