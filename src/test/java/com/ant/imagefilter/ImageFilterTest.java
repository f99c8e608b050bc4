/*
 * Runs ImageFilter.process over a 4x1 bitmap and compares pixel arrays. It checks for grey output
 * that leaves the input alone, a distinct result for each mode, untouched pixels for mode 0, and a
 * null result when the calling thread is interrupted.
 */
package com.ant.imagefilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilterTest {

    static Bitmap process(Bitmap image, int mode) {
        return new ImageFilter(RuntimeEnvironment.getApplication()).process(image, mode);
    }

    /**
     * One pixel leans to each of red, green and blue, plus one mid-grey pixel, so every filter has
     * colours to shift.
     */
    private static Bitmap colours() {
        Bitmap bitmap = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(new int[]{Color.rgb(200, 60, 30), Color.rgb(30, 180, 60),
                Color.rgb(40, 70, 220), Color.rgb(128, 128, 128)}, 0, 4, 0, 0, 4, 1);
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void grayGivesANewGreyBitmap() {
        Bitmap image = colours();
        int[] before = pixels(image);

        Bitmap result = process(image, ImageFilter.GRAY);

        // GRAY must return a new bitmap; the last assertion checks that the input's pixels were
        // not drawn over.
        assertNotSame(image, result);
        for (int pixel : pixels(result)) {
            assertEquals(Color.red(pixel), Color.green(pixel));
            assertEquals(Color.green(pixel), Color.blue(pixel));
        }
        assertArrayEquals(before, pixels(image));
    }

    @Test
    public void eachModeGivesItsOwnColoursAndAnUnknownModeNone() {
        Bitmap image = colours();
        List<int[]> results = new ArrayList<>();
        for (int mode = ImageFilter.CHARM; mode <= ImageFilter.GRAY; mode++) {
            int[] result = pixels(process(image, mode));
            // Each mode must change the input and differ from every earlier mode, so two modes
            // giving the same colours would fail.
            assertFalse(Arrays.equals(pixels(image), result));
            for (int[] other : results) {
                assertFalse("mode " + mode, Arrays.equals(other, result));
            }
            results.add(result);
        }
        // Mode 0 is expected to leave every pixel exactly as it was.
        assertArrayEquals(pixels(image), pixels(process(image, 0)));
    }

    @Test
    public void worksOnTheMainThreadAndKeepsNoOldResultAfterAnInterrupt() {
        ImageFilter filter = new ImageFilter(RuntimeEnvironment.getApplication());
        Bitmap image = colours();
        Bitmap grey = filter.process(image, ImageFilter.GRAY);
        assertEquals(Color.red(pixels(grey)[0]), Color.blue(pixels(grey)[0]));

        // With the interrupt flag set, process is expected to return null rather than reuse the
        // earlier GRAY result.
        Thread.currentThread().interrupt();
        assertNull(filter.process(image, ImageFilter.CHARM));
        // Clears the flag so the interrupt does not carry into later tests on this thread.
        Thread.interrupted();
    }
}
