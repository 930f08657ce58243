/*
 * Builds the dashboard under Robolectric with native graphics, prints its visible texts and writes
 * a PNG of it. start binds services, idles the main looper so posted work settles, then walks the
 * decor view with printTexts and draws it into a bitmap.
 */
package com.pritarex.annoyingsounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric (see README): opens the dashboard, prints the texts
 * it shows and saves a picture of it to target/dashboard.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost.bindServices();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard.getMainLooper()).idle();
        View root = dashboard.getWindow().getDecorView();
        printTexts(root);
        // createBitmap rejects a zero width or height, so this relies on setup and idling having
        // laid out the decor view.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // try-with-resources closes the file even when compress fails; the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/dashboard.png");
    }

    private static void printTexts(View view) {
        // Only the view's own visibility is checked, so a visible text inside a hidden parent is
        // still printed; empty texts are skipped.
        if((view instanceof TextView) && (view.getVisibility() == View.VISIBLE) && (((TextView) view).getText().length() > 0)) {
            System.out.println(((TextView) view).getText());
        }
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
