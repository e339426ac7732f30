/*
 * Test helper that turns an activity's window into a PNG file. render idles the main looper, lays
 * out the decor view at display size if it was never laid out, and draws it into a bitmap; write
 * saves that bitmap into a folder that can be configured.
 */
package com.mivarex.gamecontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws an activity's root view into a Bitmap and writes it as PNG (needs GraphicsMode NATIVE). */
public final class Screenshots {
    private Screenshots() {}

    public static Bitmap render(Activity activity) {
        // Pending main-looper tasks run first, so layout passes and posted view updates appear in
        // the drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out has zero size, and Bitmap.createBitmap rejects a zero
        // width or height, so the view is measured and laid out at exactly the display's pixel
        // size.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static File write(Bitmap bitmap, String name) throws IOException {
        // The folder comes from the screenshot.dir system property. isDirectory is checked first
        // because mkdirs returns false for a folder that already exists.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG compression failed for " + file);
            }
        }
        return file;
    }
}
