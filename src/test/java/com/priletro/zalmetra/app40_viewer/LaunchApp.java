/*
 * Starts the launcher activity in Robolectric as the system would, by resolving the MAIN/LAUNCHER
 * intent for this package, then prints each visible text view and saves a screenshot to
 * target/launcher.png. The drawing uses GraphicsMode NATIVE, so the canvas produces real pixels.
 */
package com.priletro.zalmetra.app40_viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not part of the test run (README.md): starts the app as Android's launcher
 * does, prints the texts its first screen shows and saves a screenshot as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that answers the launcher intent is the screen the app opens with.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // The resolved class is set on the intent, so the activity receives the same intent the
        // launcher would send it.
        Activity activity = Robolectric.buildActivity(screen, main.setClassName(app, screen.getName())).setup().get();
        // Idling the main looper runs any work the activity posted during setup before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + screen.getSimpleName() + "; the screen shows:");
        print(root);
        // The bitmap takes the decor view's laid-out size, so it covers the whole window.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/launcher.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless; the quality value 100 has no effect on it.
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void print(View v) {
        // Hidden views and everything under them are skipped, so only what the user would see is
        // printed.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            String hint = t.getHint() == null ? "" : t.getHint().toString();
            // An empty field prints its hint in brackets, such as "[hint]", so blank inputs still
            // show what they ask for.
            System.out.println("  " + v.getClass().getSimpleName() + ": " + (text.isEmpty() ? "[" + hint + "]" : text));
        }
        if (v instanceof ViewGroup) {
            // Recurses depth-first through child views in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
