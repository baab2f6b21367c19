package com.tencent.liteav.videoediter.core.callback;

/** Hears each new image latched from the decoder. */
public interface FrameUpdateCallback {
    void onFrameUpdated();
}
