/*
 * Stand-in for reading a texture back from the phone's GPU: a bitmap of the texture's size.
 */
package com.tencent.liteav.videoediter.util;

import android.graphics.Bitmap;

public class BitmapUtil {
    public static Bitmap fromTexture(int textureId, int width, int height) {
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    }
}
