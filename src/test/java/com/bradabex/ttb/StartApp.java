/*
 * Reuses TestSupport's storeLanguage, idleUntil and texts, so the content server is running while
 * the app starts. Native graphics mode and the fixed 360×640 dp xhdpi qualifiers make the window
 * draw real pixels at a known size.
 */
package com.bradabex.ttb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, under Robolectric against the content stand-in: follows
 * MainActivity to its first screen, prints that screen's texts and saves it as target/screen.png.
 * Run by the README's start command; -Dlang=en-US starts with that language already chosen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends TestSupport {

    @Test
    public void start() throws Exception {
        // Without the property, no language is stored, so MainActivity leads to the language
        // screen (see StartTest).
        String lang = System.getProperty("lang", "");
        if (!lang.isEmpty()) {
            storeLanguage(lang, "Left", true);
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Robolectric records the intent that MainActivity started but does not launch it. This
        // builds that class from the intent's component name and passes the intent along.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        View decor = screen.getWindow().getDecorView();
        // The loop runs for three seconds of real time. Each pass advances the main looper by 10
        // ms and returns at once, because the condition is always true.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            idleUntil("the screen", () -> true);
        }

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(decor)) {
            System.out.println("  " + text);
        }
        // Uses the decor view's size after layout, as set by the qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working folder, and the target folder must already exist for
        // the stream to open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
