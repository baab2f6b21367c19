package com.tencent.liteav.videoediter.core;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * A decoded video frame.
 */
public class VideoFrame extends Frame {
    public VideoFrame(String mimeType, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        super(mimeType, buffer, info);
    }

    /** The presentation time in microseconds. */
    public long getPts() {
        return getPresentationTimeUs();
    }
}
