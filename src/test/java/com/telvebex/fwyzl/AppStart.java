/*
 * Runs the app's launcher screen headlessly for inspection. main starts a StandInServer on port 0
 * and publishes its URL in the fwyzl.server.url system property. It then runs the start test
 * through JUnitCore and exits with the result. The test finds the launcher activity through the
 * package manager and drives it through its lifecycle under Robolectric. It then prints every
 * visible text and saves a PNG of the decor view.
 */
package com.telvebex.fwyzl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start command (see README): starts the stand-in server, launches the app's launcher activity
 * under Robolectric from the manifest, prints the texts the first screen shows and writes a
 * screenshot (system property fwyzl.screenshot, default target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        StandInServer server = StandInServer.start(0);
        // Set before the test runs, so the value is in place when the app starts in this same JVM.
        System.setProperty("fwyzl.server.url", server.getUrl());
        System.out.println("stand-in server: " + server.getUrl());
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Stopped before System.exit, which would end the JVM; the exit code is 0 only when the
        // test passed.
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Fixes size and density: 411x891 dp at xxhdpi (3x) gives a 1233x2673 pixel screen, so the
        // texts and the screenshot come out the same on every run.
        RuntimeEnvironment.setQualifiers("+w411dp-h891dp-xxhdpi");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Uses the class named by the manifest's launcher entry; asSubclass fails at once if it is
        // not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and makes the activity visible, so the decor view is
        // laid out and has a size to draw.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("first screen: " + cls.getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Takes the decor view's laid-out size; ARGB_8888 keeps alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("fwyzl.screenshot", "target/start-screen.png"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            // An empty field shows its hint in brackets instead; buttons are TextViews too, so
            // their labels print.
            if (shown.isEmpty() && text.getHint() != null)
                shown = "[" + text.getHint() + "]";
            if (!shown.isEmpty())
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks children depth-first in layout order, so the printed lines follow the view
            // tree.
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
