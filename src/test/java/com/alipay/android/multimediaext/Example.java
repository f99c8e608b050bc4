/*
 * Manual runner with no assertions. It takes a photo path from the photo system property,
 * beautifies the photo into a PNG beside it and prints the result or failure message. It then
 * decodes the photo and writes one PNG per filter mode, printing each output's size.
 */
package com.alipay.android.multimediaext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alipay.android.multimediaext.filter.ImageBeautyFilter;
import com.ant.imagefilter.ImageFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs both jobs on a photo: mvn -q test -Dtest=Example -Dphoto=PATH
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("photo");
        // Beauty failures arrive as runtime exceptions, so they are printed and the filter pass
        // still runs.
        try {
            System.out.println(new ImageBeautyFilter().beautyImage(
                    new File(path), new File(path + ".beauty.png"), null));
        } catch (RuntimeException e) {
            System.out.println("beautyImage failed: " + e.getMessage());
        }

        // Robolectric's decodeFile leaves an empty file behind for a missing path
        Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            System.out.println("cannot decode " + path);
            return;
        }
        ImageFilter filter = new ImageFilter(RuntimeEnvironment.getApplication());
        // Walks every int from CHARM to GRAY; a mode that returns null is reported and the loop
        // moves on.
        for (int mode = ImageFilter.CHARM; mode <= ImageFilter.GRAY; mode++) {
            Bitmap result = filter.process(bitmap, mode);
            if (result == null) {
                System.out.println("process mode " + mode + " failed: no result");
                continue;
            }
            // Each mode gets its own file, named path plus ".filter-N.png", so the outputs do not
            // overwrite one another.
            File out = new File(path + ".filter-" + mode + ".png");
            try (FileOutputStream os = new FileOutputStream(out)) {
                result.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println(out + ": " + result.getWidth() + "x" + result.getHeight());
        }
    }
}
