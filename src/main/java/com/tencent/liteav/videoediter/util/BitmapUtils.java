/*
 * Makes a new ARGB_8888 bitmap of the same size and draws the source onto it through a Paint
 * carrying the alpha, so the source is left unchanged.
 */
package com.tencent.liteav.videoediter.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapUtils {
    /** A copy of the bitmap drawn at that alpha (0..255). */
    public static Bitmap setAlpha(Bitmap source, int alpha) {
        Bitmap copy = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Paint alpha 128 draws each pixel at half its own opacity; 255 keeps it as is.
        paint.setAlpha(alpha);
        new Canvas(copy).drawBitmap(source, 0, 0, paint);
        return copy;
    }
}
