/*
 * Runs a looper thread whose DecodeHandler decodes preview frames using hints built from
 * decodeMode. The constructor fixes the format list and the UTF-8 character set. run creates the
 * handler on this thread and then releases a latch, and getHandler waits on that latch, so start
 * must be called before getHandler or the caller blocks.
 */
package app.scan;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.telvebex.fwyzl.activity.share.CaptureActivity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames: a looper whose DecodeHandler reads the formats that
 * decodeMode asks for (BARCODE_MODE one-dimensional codes, QRCODE_MODE QR codes, both bits: all).
 */
public class DecodeThread extends Thread {

    public static final int BARCODE_MODE = 0x100;
    public static final int QRCODE_MODE = 0x200;

    private final CaptureActivity activity;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Counted down once the handler exists, which lets getHandler wait for run.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(CaptureActivity activity, int decodeMode) {
        this.activity = activity;
        List<BarcodeFormat> formats = new ArrayList<>();
        // The mode bits are tested separately: BARCODE_MODE|QRCODE_MODE (0x300) adds all nine
        // formats, and a mode with neither bit leaves the list empty.
        if ((decodeMode & BARCODE_MODE) != 0) {
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_93);
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.ITF);
        }
        if ((decodeMode & QRCODE_MODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    public Handler getHandler() {
        try {
            // If interrupted, the thread's interrupt flag is restored and the returned handler may
            // still be null.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // Created after Looper.prepare, so the handler belongs to this thread's looper and
        // decoding runs off the caller's thread.
        handler = new DecodeHandler(activity, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
