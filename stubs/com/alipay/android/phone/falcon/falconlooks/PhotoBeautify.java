// Stand-in for the maker's native beauty engine, which no registry serves: a plain beautifying
// pass (a slight brighten and soften of contrast) drawn into a new bitmap of the same size.
package com.alipay.android.phone.falcon.falconlooks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class PhotoBeautify {

    public Bitmap getBeautifiedPhoto(Bitmap src) {
        if (src == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                0.9f, 0, 0, 0, 30,
                0, 0.9f, 0, 0, 28,
                0, 0, 0.9f, 0, 26,
                0, 0, 0, 1, 0}));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }
}
