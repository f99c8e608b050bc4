/*
 * Exercises beautyImage on JPEGs written to a temporary folder. One test checks scaling, EXIF
 * uprighting and PNG output. Another walks the failing inputs and the code each failure's message
 * carries. A third checks that SCALE_TYPE_NONE ignores outMaxSide.
 */
package com.alipay.android.multimediaext.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.alipay.android.multimediaext.filter.ImageBeautyFilter.APBeautyOptions;
import com.alipay.android.multimediaext.filter.ImageBeautyFilter.APFilterResult;
import com.alipay.android.multimediaext.filter.exception.BeautyRuntimeException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBeautyFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a solid-colour JPEG and then stamps the EXIF orientation tag in place. The pixels
     * stay unrotated, so only the tag asks for a turn.
     */
    private File jpeg(int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        File file = tmp.newFile();
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * Checks the exact message as well as the type, since the message is the only place the
     * exception keeps its code.
     */
    private static void assertCode(int code, Runnable call) {
        BeautyRuntimeException e = assertThrows(BeautyRuntimeException.class, call::run);
        assertEquals("beauty error code: " + code, e.getMessage());
    }

    @Test
    public void beautifiesScaledAndUprightIntoPng() throws Exception {
        File in = jpeg(3000, 1000, ExifInterface.ORIENTATION_ROTATE_90);

        // Accepts null for both the output file and the options; the result names the file that
        // was written.
        APFilterResult result = new ImageBeautyFilter().beautyImage(in, null, null);

        assertEquals(3000, result.originalWidth);
        assertEquals(1000, result.originalHeight);
        // A 90-degree turn makes the stored 3000x1000 upright as 1000x3000, and the expected
        // 250x750 is a quarter of that on each side.
        assertEquals(250, result.width);
        assertEquals(750, result.height);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap out = BitmapFactory.decodeFile(result.outputFile.getAbsolutePath(), options);
        assertEquals("image/png", options.outMimeType);
        assertEquals(250, out.getWidth());
        assertEquals(750, out.getHeight());
        // The pixel must differ from the input's, showing that colours changed and not only the
        // size.
        assertNotEquals(BitmapFactory.decodeFile(in.getAbsolutePath()).getPixel(10, 10), out.getPixel(10, 10));
    }

    @Test
    public void refusesBadFilesAndSidesAboveTheTextureLimit() throws Exception {
        ImageBeautyFilter filter = new ImageBeautyFilter();
        File out = new File(tmp.getRoot(), "out.png");

        // A null input is an argument error, not a coded failure.
        assertThrows(IllegalArgumentException.class, () -> filter.beautyImage(null, out, null));
        assertCode(-2, () -> filter.beautyImage(new File(tmp.getRoot(), "missing.jpg"), out, null));
        File empty = tmp.newFile();
        // A missing file and a zero-length file both give -2.
        assertCode(-2, () -> filter.beautyImage(empty, out, null));

        APBeautyOptions ceil = new APBeautyOptions();
        ceil.scaleType = APBeautyOptions.SCALE_TYPE_LIMIT_CEIL;
        File small = jpeg(40, 30, ExifInterface.ORIENTATION_NORMAL);
        // SCALE_TYPE_LIMIT_CEIL on a 40x30 image is expected to give -1.
        assertCode(-1, () -> filter.beautyImage(small, out, ceil));
        // An output path whose parent directory does not exist gives -3.
        assertCode(-3, () -> filter.beautyImage(small, new File(tmp.getRoot(), "no/dir/out.png"), null));

        File text = tmp.newFile();
        Files.write(text.toPath(), "not an image".getBytes());
        // Non-empty bytes that cannot be decoded give -8, unlike the empty file's -2.
        assertCode(-8, () -> filter.beautyImage(text, out, null));
    }

    @Test
    public void scaleTypeNoneKeepsTheSize() throws Exception {
        APBeautyOptions none = new APBeautyOptions();
        none.scaleType = APBeautyOptions.SCALE_TYPE_NONE;
        none.outMaxSide = 100;
        File out = new File(tmp.getRoot(), "out.png");

        APFilterResult result = new ImageBeautyFilter().beautyImage(
                jpeg(300, 200, ExifInterface.ORIENTATION_NORMAL), out, none);

        assertEquals(300, result.width);
        assertEquals(200, result.height);
        assertEquals(300, BitmapFactory.decodeFile(out.getAbsolutePath()).getWidth());
    }
}
