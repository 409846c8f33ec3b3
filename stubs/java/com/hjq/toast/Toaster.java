// Stands in for com.hjq.toast.Toaster (the Toaster library, not served by the registries): a small
// replacement written from the app's calls, showing android.widget.Toast on the main thread.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class Toaster {

    private static Application application;
    private static Handler mainHandler;

    private Toaster() {
    }

    public static void init(Application app) {
        application = app;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void showShort(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showShort(int textId) {
        show(text(textId), Toast.LENGTH_SHORT);
    }

    public static void showLong(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void showLong(int textId) {
        show(text(textId), Toast.LENGTH_LONG);
    }

    private static CharSequence text(int textId) {
        checkInit();
        return application.getText(textId);
    }

    private static void show(final CharSequence text, final int duration) {
        checkInit();
        if (text == null || text.length() == 0) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // Each call builds a new Toast, so toasts queue one after another. The library
                // instead replaces the toast on screen and applies its own style.
                Toast.makeText(application, text, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            mainHandler.post(show);
        }
    }

    private static void checkInit() {
        if (application == null) {
            throw new IllegalStateException("Toaster.init(Application) has not been called");
        }
    }
}
