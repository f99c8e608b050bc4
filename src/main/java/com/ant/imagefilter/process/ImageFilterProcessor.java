package com.ant.imagefilter.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Looper;

import com.ant.imagefilter.ImageFilter;

/**
 * Draws the request's bitmap through the colour matrix of the chosen filter type.
 */
public class ImageFilterProcessor extends GPUProcessor<ImageFilterProcessor.Request, Bitmap> {

    public static class Request {
        final Bitmap bitmap;
        /** true renders into a new bitmap, false draws over the input itself. */
        final boolean newBitmap;
        /** The filter's strength in percent, 100 the full filter. */
        final int intensity;

        public Request(Bitmap bitmap, boolean newBitmap, int intensity) {
            this.bitmap = bitmap;
            this.newBitmap = newBitmap;
            this.intensity = intensity;
        }
    }

    /**
     * Written by callers, read on the render thread: a request uses the type current when it
     * renders, not when queued.
     */
    private volatile int filterType;

    public ImageFilterProcessor(Context context, Callback<Request, Bitmap> callback, Looper looper) {
        super(callback, looper);
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public void renderBitmap(Request request) {
        request(request);
    }

    @Override
    protected Bitmap render(Request req) {
        // Drawing over the input reads from a copy, so the source isn't overwritten mid-draw; that
        // input must be mutable, as Canvas rejects immutable bitmaps.
        Bitmap src = req.newBitmap ? req.bitmap : req.bitmap.copy(req.bitmap.getConfig(), false);
        Bitmap target = req.newBitmap
                ? Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888)
                : req.bitmap;
        // The strength blends the identity matrix (0%) with the filter's matrix (100%).
        float[] identity = new ColorMatrix().getArray();
        float[] matrix = filterMatrix(filterType).getArray();
        for (int i = 0; i < matrix.length; i++) {
            // Intensity isn't clamped: at 50, CHARM's red gain 1.1 becomes 1.05 and offset 20
            // becomes 10; at 200, 1.2 and 40.
            matrix[i] = identity[i] + (matrix[i] - identity[i]) * req.intensity / 100f;
        }
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // SRC replaces target pixels, alpha included, so old input pixels can't show through
        // translucent source ones.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(target).drawBitmap(src, 0, 0, paint);
        return target;
    }

    private static ColorMatrix filterMatrix(int filterType) {
        ColorMatrix matrix = new ColorMatrix();
        switch (filterType) {
            case ImageFilter.CHARM:
                // 迷人: warm and rosy
                matrix.set(new float[]{1.1f, 0, 0, 0, 20, 0, 0.95f, 0, 0, 0, 0, 0, 1, 0, 12, 0, 0, 0, 1, 0});
                break;
            case ImageFilter.ORANGE:
                // 橘黄: orange-yellow
                matrix.set(new float[]{1.15f, 0, 0, 0, 25, 0, 1.05f, 0, 0, 12, 0, 0, 0.75f, 0, 0, 0, 0, 0, 1, 0});
                break;
            case ImageFilter.SUNSHINE:
                // 阳光: bright and warm
                matrix.set(new float[]{1.2f, 0, 0, 0, 25, 0, 1.15f, 0, 0, 20, 0, 0, 1.05f, 0, 5, 0, 0, 0, 1, 0});
                break;
            case ImageFilter.LOMO:
                // lomo: strong saturation, then strong contrast around the middle grey
                matrix.setSaturation(1.6f);
                // 1.4x-51 keeps 127.5 fixed, since 0.4*127.5 = 51: 200 goes to 229, 50 to 19.
                matrix.postConcat(new ColorMatrix(new float[]{1.4f, 0, 0, 0, -51, 0, 1.4f, 0, 0, -51,
                        0, 0, 1.4f, 0, -51, 0, 0, 0, 1, 0}));
                break;
            case ImageFilter.WALDEN:
                // 青蓝: cyan-blue
                matrix.set(new float[]{0.8f, 0, 0, 0, 0, 0, 1.05f, 0, 0, 15, 0, 0, 1.15f, 0, 25, 0, 0, 0, 1, 0});
                break;
            case ImageFilter.COOL:
                // 清凉: cool and fresh, a lighter blue-green
                matrix.set(new float[]{0.9f, 0, 0, 0, 15, 0, 1, 0, 0, 20, 0, 0, 1.1f, 0, 20, 0, 0, 0, 1, 0});
                break;
            case ImageFilter.ICE:
                // 冷艳: cold and pale, half the saturation and a blue cast
                matrix.setSaturation(0.5f);
                matrix.postConcat(new ColorMatrix(new float[]{0.95f, 0, 0, 0, 10, 0, 1, 0, 0, 15,
                        0, 0, 1.1f, 0, 35, 0, 0, 0, 1, 0}));
                break;
            case ImageFilter.GRAY:
                // 灰调: grey
                matrix.setSaturation(0);
                break;
            default:
                // an unknown type leaves the colours as they are
                break;
        }
        return matrix;
    }
}
