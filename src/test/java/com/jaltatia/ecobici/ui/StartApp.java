/*
 * Runs the app from SplashScreen to MainActivity under Robolectric with native graphics, then
 * writes a PNG of the resulting window. The splash is advanced ten seconds of looper time, and the
 * intent it started is used to build a visible MainActivity. settle() then drains the main looper
 * for a span of wall-clock time so background results can be posted. The decor view is drawn into
 * a 480 by 800 bitmap, and any showing dialog is drawn centred over a dimmed background.
 */
package com.jaltatia.ecobici.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BikeShareServer;

/**
 * Start command (see README): the server stand-in, SplashScreen with its timer run out, then
 * MainActivity; -Dposition=N closes the map's dialog and opens drawer entry N. Saves what the window shows to -Dscreen
 * (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Drains the main looper every 20 ms until millis of wall time have passed, giving work on
     * other threads time to post back.
     */
    private static void settle(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void draw(View view, Canvas canvas) {
        // The width is exactly the canvas width and the height at most the canvas height; the view
        // is then shifted down to centre it, so a 300 px dialog on 800 px starts at 250.
        view.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        canvas.translate(0, (canvas.getHeight() - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }

    @Test
    public void start() throws Exception {
        BikeShareServer.start();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // idleFor moves the looper clock ten seconds on, so the splash's timer runs and starts the
        // next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        settle(3000);
        String position = System.getProperty("position");
        // Integer.parseInt throws on a value that is not a number; the latest dialog is dismissed
        // before the drawer click.
        if (position != null) {
            int p = Integer.parseInt(position);
            if (ShadowDialog.getLatestDialog() != null) {
                ShadowDialog.getLatestDialog().dismiss();
            }
            ListView list = main.getDrawerList();
            list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
            settle(3000);
        }
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Black at alpha 120 of 255 dims the screen under the dialog.
            canvas.drawARGB(120, 0, 0, 0);
            draw(dialog.getWindow().getDecorView(), canvas);
        }
        File out = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        // Missing parent directories are created so the file can be written to a new path.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen saved to " + out);
    }
}
