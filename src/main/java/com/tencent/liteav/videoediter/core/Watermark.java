/*
 * Holds a bitmap and the rectangle it is drawn in; both are set once in the constructor and read
 * back unchanged through the getters.
 */
package com.tencent.liteav.videoediter.core;

import android.graphics.Bitmap;

import com.tencent.ugc.TXVideoEditConstants;

/**
 * A picture laid over the video in a rectangle.
 */
public class Watermark {
    private final Bitmap bitmap;
    private final TXVideoEditConstants.TXRect rect;

    public Watermark(Bitmap bitmap, TXVideoEditConstants.TXRect rect) {
        this.bitmap = bitmap;
        this.rect = rect;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public TXVideoEditConstants.TXRect getRect() {
        return rect;
    }
}
