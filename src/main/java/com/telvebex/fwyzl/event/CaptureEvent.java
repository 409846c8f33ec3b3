package com.telvebex.fwyzl.event;

import android.app.Activity;

/**
 * Posted on EventBus by CaptureActivity with a scan result. The receiver finishes captureActivity
 * (null for a mocked scan) and clears it.
 */
public class CaptureEvent {

    public Activity captureActivity;

    /**
     * Size of the scan frame; 0 when the camera never started.
     */
    public int cropWidth;
    public int cropHeight;

    /**
     * The decoded text; "" when the scan ended without one.
     */
    public String result;

    /**
     * The bizCode CaptureActivity was started with, -1 when none.
     */
    public int requestCode;

    /**
     * The extInfo CaptureActivity was started with.
     */
    public String extraData;

    /**
     * The user cancelled the scan; receivers then show no error for an empty result.
     */
    public boolean cancelled;
}
