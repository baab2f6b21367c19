package com.tencent.liteav.videoediter.core;

import android.graphics.Bitmap;

import com.tencent.ugc.TXVideoEditConstants;

/**
 * A picture that fades in over blank frames appended to the end of the video.
 */
public class TailWatermark extends Watermark {
    private final int duration;

    /** duration: seconds of tail. */
    public TailWatermark(Bitmap bitmap, TXVideoEditConstants.TXRect rect, int duration) {
        super(bitmap, rect);
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
