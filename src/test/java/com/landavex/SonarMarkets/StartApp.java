/*
 * Builds the login screen from the package's launcher intent under native graphics, draws its
 * window's decor view into an ARGB bitmap of the same size, and saves it as a PNG at quality 100,
 * printing the absolute path so the command's output shows where the image went.
 */
package com.landavex.SonarMarkets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): launches the app from the manifest's launcher
 * intent and writes a PNG of its window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // setup() has taken the activity to visible, so the decor view is laid out and its width
        // and height are nonzero when copied here.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/start.png").getAbsoluteFile();
        // Creates the screenshots folder before the stream opens.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("SCREENSHOT: " + out);
    }
}
