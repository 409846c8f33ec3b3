/*
 * Runs a camera preview for barcode scanning, maps the on-screen crop frame onto camera
 * resolution, and reports every outcome by posting a CaptureEvent on EventBus rather than
 * returning an activity result. onResume builds a new CameraManager and either opens the camera at
 * once or waits for surfaceCreated. initCamera then creates the CaptureHandler and computes
 * cropRect, and onPause tears these down again. handleDecode posts the decoded text, while the
 * back button, the system back key and the camera-error dialog post events with an empty result.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.saas.R;

import java.io.IOException;
import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

import util.StringUtils;

import app.scan.BeepVibrator;
import app.scan.CameraManager;
import app.scan.CaptureHandler;
import app.scan.InactivityTimer;

/**
 * Opens the camera to scan a barcode inside the crop area and posts the
 * result as a {@link CaptureEvent}.
 */
public final class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String LOG_TAG = CaptureActivity.class.getSimpleName();

    private CameraManager cameraManager;
    private CaptureHandler captureHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed. onResume uses it to open the camera
     * directly when the surface survived a pause.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepVibrator beepManager;
    private SurfaceView previewSurface = null;

    private String title;
    private int bizCode;
    private String extInfo;

    /**
     * Stored in camera resolution coordinates; null until calculateCropRect runs.
     */
    private Rect cropRect = null;
    private RelativeLayout containerLayout;
    private RelativeLayout cropViewLayout;

    /**
     * bizCode is -1 when the extra is absent, and extInfo is null when the caller used the
     * two-argument actionStart.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        extInfo = intent.getStringExtra("extInfo");
        bizCode = intent.getIntExtra("bizCode", -1);
    }

    /**
     * Events from this scan carry bizCode as requestCode and null extraData, since no extInfo is
     * put into the intent.
     */
    public static void actionStart(Context context, String title, int bizCode) {
        Intent intent = new Intent (context, CaptureActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("bizCode",bizCode);
        context.startActivity(intent);
    }

    public static void actionStart(Context context, String title, int bizCode, String extInfo) {
        Intent intent = new Intent (context, CaptureActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("bizCode",bizCode);
        intent.putExtra("extInfo",extInfo);
        context.startActivity(intent);
    }


    /**
     * Posts a decode event with no activity and 100 for both crop dimensions. Receivers must
     * accept captureActivity == null.
     */
    public static void mockPushHandleDecodeEvent(Activity activity, String barCode, int bizCode) {
        mockPushHandleDecodeEvent(activity, barCode, bizCode, StringUtils.emptyString());
    }

    /**
     * Posts the event at once without opening the camera; the activity argument is not used, and
     * cancelled is not set.
     */
    public static void mockPushHandleDecodeEvent(Activity activity, String barCode, int bizCode, String extInfo) {
        CaptureEvent event = new CaptureEvent();
        event.captureActivity = null;
        event.cropWidth = 100;
        event.cropHeight = 100;
        event.result = barCode;
        event.requestCode = bizCode;
        event.extraData = extInfo;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        keepScreenOn();
        readIntentExtras();

        setContentView(R.layout.activity_capture);
        previewSurface = (SurfaceView) findViewById(R.id.capture_preview);
        containerLayout = (RelativeLayout) findViewById(R.id.capture_container);
        cropViewLayout = (RelativeLayout) findViewById(R.id.capture_crop_view);
        ImageView scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCaptureResult(true);
            }
        });

        if (!StringUtils.isNullOrTrimEmpty(title)) {
            tvTitle.setText(title);
        }

        // Created once here and then only paused and resumed; onDestroy shuts it down.
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepVibrator(this);

        // The scan line moves from the top of its parent down by 90% of the parent's height over
        // 4.5 seconds and restarts endlessly, because a repeat count of -1 means infinite.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.9f);
        animation.setDuration(4500);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new CameraManager is built on every resume because onPause closes the driver.
        // captureHandler is cleared so that initCamera creates a new one bound to it.
        cameraManager = new CameraManager(getApplication());

        captureHandler = null;

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(previewSurface.getHolder());
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            previewSurface.getHolder().addCallback(this);
        }
        inactivityTimer.onResume();
    }

    @Override
    protected void onPause() {
        // The handler is stopped synchronously before the driver closes, so decoding ends before
        // the camera goes away.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        // When no surface exists yet, the callback is removed so that a surface created while
        // paused does not call initCamera.
        if (!hasSurface) {
            previewSurface.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    protected  boolean isBackAllowed() {
        // Back posts a cancelled event the same way the back button does, and returns false to the
        // base class.
        sendCaptureResult(true);
        return false;
    }

    /**
     * Used from the dialog listeners to post a non-cancelled event with an empty result.
     */
    private static void sendCaptureResultOn(CaptureActivity activity, boolean canceled) {
        activity.sendCaptureResult(canceled);
    }

    private void sendCaptureResult(boolean canceled) {
        CaptureEvent event = new CaptureEvent();
        event.captureActivity = this;
        // Crop dimensions are 0 when cropRect was never computed, for example when the camera
        // failed to open.
        event.cropWidth = cropRect == null ? 0 : cropRect.width();
        event.cropHeight = cropRect == null ? 0 : cropRect.height();
        event.result = StringUtils.emptyString();
        event.requestCode = bizCode;
        event.extraData = extInfo;
        event.cancelled = canceled;
        EventBus.getDefault().post(event);
    }

    // Reads the status bar height from the internal dimen resource, 0 if unavailable
    private int getStatusBarHeight() {
        try {
            // Looks up the resource id by reflection on the internal dimen class, then converts it
            // to pixels through this activity's resources.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A second call while the camera is open returns early, so a late surface callback after
     * onResume cannot open it twice. calculateCropRect reads the camera resolution, so it runs
     * after openDriver. Errors while opening show the camera error dialog, and so do
     * RuntimeExceptions from the crop math.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w(LOG_TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, cameraManager, 768);
            }
            calculateCropRect();
        } catch (IOException ioe) {
            Log.w(LOG_TAG, ioe);
            showCameraError();
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Unexpected error initializing camera", e);
            showCameraError();
        }
    }

    /**
     * Confirming or cancelling the dialog posts a non-cancelled event with an empty result, so the
     * listener learns that the scan ended even though the camera failed.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(com.umeng.umzid.R.string.app_name));
        builder.setMessage("相机打开出错，请稍后重试");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendCaptureResultOn(CaptureActivity.this, false);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                sendCaptureResultOn(CaptureActivity.this, false);
            }
        });
        builder.show();
    }

    /**
     * Scales the crop frame's position and size from container pixels to camera pixels, pairing
     * the camera's y resolution with screen width and its x resolution with screen height. For
     * example, with resolution 1920x1080, a 540x960 container and a 300x300 crop at left 120, top
     * 240: x = 120*1080/540 = 240, y = 240*1920/960 = 480, and w = h = 600, giving Rect(240, 480,
     * 840, 1080).
     */
    private void calculateCropRect() {
        int scanerHeight = cameraManager.getCameraResolution().y;
        int scannerWidth = cameraManager.getCameraResolution().x;

        int[] location = new int[2];
        cropViewLayout.getLocationInWindow(location);

        int leftOffset = location[0];
        // The top offset excludes the status bar height, which is 0 when the reflective lookup
        // fails.
        int topOffset = location[1] - this.getStatusBarHeight();
        int width = cropViewLayout.getWidth();
        int height = cropViewLayout.getHeight();

        int containerWidth = containerLayout.getWidth();
        int containerHeight = containerLayout.getHeight();

        // A container width or height of 0 throws ArithmeticException. initCamera catches it and
        // shows the camera error.
        int x = leftOffset * scanerHeight / containerWidth;
        int y = topOffset * scannerWidth / containerHeight;
        int w = width * scanerHeight / containerWidth;
        int h = height * scannerWidth / containerHeight;

        cropRect = new Rect(x, y, x + w, y + h);
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The hasSurface guard stops a repeated callback from initializing the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only clears the flag; the camera is closed in onPause.
        hasSurface = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * A barcode has been decoded: signal success and post the result.
     * 
     * @param rawResult
     *            The contents of the barcode.
     */
    public void handleDecode(Result rawResult, Bundle bundle) {
        // Resets the inactivity timer and gives sound and vibration feedback before posting the
        // decoded text; the activity does not finish itself here.
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();

        CaptureEvent event = new CaptureEvent();
        event.captureActivity = this;
        // Unlike sendCaptureResult, this leaves cancelled unset and reads cropRect without a null check.
        event.cropWidth = cropRect.width();
        event.cropHeight = cropRect.height();
        event.result = rawResult.getText();
        event.requestCode = bizCode;
        event.extraData = extInfo;
        EventBus.getDefault().post(event);
    }

    public void restartPreviewAfterDelay(long delayMS) {
        // Does nothing when no handler exists, such as after onPause or when the camera failed to
        // open.
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }
}
