package app.scan;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.saas.R;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class DecodeHandler extends Handler {

    private final CaptureActivity activity;
    private boolean running = true;
    private final MultiFormatReader reader;

    public DecodeHandler(CaptureActivity activity,
                  Map<DecodeHintType, Object> hints) {
        reader = new MultiFormatReader();
        reader.setHints(hints);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        // After quit, any decode messages still queued are ignored.
        if (!running) {
            return;
        }
        switch (message.what) {
            case R.id.decode:
                decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case R.id.quit:
                running = false;
                Looper.myLooper().quit();
                break;
        }
    }

    /**
     * Decode the data within the crop rectangle. For efficiency,
     * reuse the same reader objects from one decode to the next.
     *
     * @param data   The YUV preview frame.
     * @param width  The width of the preview frame.
     * @param height The height of the preview frame.
     */
    private void decodeFrame(byte[] data, int width, int height) {
        // The loops use the camera's preview size, not the width and height passed in.
        Camera.Size size = activity.getCameraManager().getPreviewSize();

        // Rotate the frame by 90 degrees and swap the preview size to match
        byte[] rotateData = new byte[data.length];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixel (x, y) lands at row x, column H-1-y of the rotated frame. For example,
                // with W=4 and H=3, source index 1 (x=1, y=0) goes to 1*3+2 = 5. Only the W*H
                // luminance bytes are copied; the rest of rotateData stays zero.
                rotateData[x * size.height + size.height - y - 1] = data[x + y * size.width];
            }
        }
        int tempW = size.width;
        size.width = size.height;
        // Width and height are swapped so the size describes the rotated, portrait frame.
        size.height = tempW ;
        PlanarYUVLuminanceSource source = buildLuminanceSource(rotateData, size.width, size.height);
        Result rawResult = null;
        // With no crop rectangle there is no source, and the frame counts as a failed decode.
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
            } finally {
                // The reader is reset after every attempt, whether it succeeds or fails, so no
                // state carries over into the next frame.
                reader.reset();
            }
        }

        Handler handler = activity.getHandler();
        if (rawResult != null) {
            // With no capture handler, the result is dropped and no further frame is requested
            // from here.
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
                Bundle bundle = new Bundle();
                addThumbnail(source, bundle);
                message.setData(bundle);
                message.sendToTarget();
            }
        } else {
            // This failure message is what triggers the next frame request, which keeps the decode
            // loop going.
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }

    /**
     * Create source
     *
     * @param data  A preview frame.
     * @param width The width of the image.
     * @param height The height of the image.
     * @return A PlanarYUVLuminanceSource instance, or null when there is no crop rectangle.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = activity.getCropRect();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    private static void addThumbnail(PlanarYUVLuminanceSource source, Bundle bundle) {
        int[] pixels = source.renderThumbnail();
        int width = source.getThumbnailWidth();
        Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, source.getThumbnailHeight(),
                Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The thumbnail is stored as JPEG at quality 50 under the "barcode_bitmap" key.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        bundle.putByteArray("barcode_bitmap", out.toByteArray());
    }

}
