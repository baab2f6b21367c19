package com.tencent.liteav.videoediter.core.callback;

import com.tencent.liteav.videoediter.core.VideoFrame;

/** Receives the frames a processor has rendered. */
public interface FrameOutput {
    void onFrame(VideoFrame frame);
}
