package com.tencent.liteav.videoediter.core;

import com.tencent.ugc.TXVideoEditConstants;

/**
 * What the parts of the editing pipeline tell each other.
 */
public class Callbacks {
    /** Decoded samples from a MediaSource. */
    public interface DecodeCallback {
        void onVideoFrameDecoded(Frame frame);

        void onAudioFrameDecoded(Frame frame);
    }

    /** Frames coming back from the video processor. */
    public interface VideoProcessCallback {
        void onFrameProcessed(Frame frame);
    }

    /** A video processor's listener that also hears how many frames wait in its queue. */
    public interface ProcessCallback extends VideoProcessCallback, FrameQueue.QueueListener {
    }

    /** Progress (0..1) and completion of an export. */
    public interface GenerateListener {
        void onProgress(float progress);

        void onComplete(TXVideoEditConstants.TXGenerateResult result);
    }

    /** A MediaSource's state changes (MediaSource.STATE_*). */
    public interface SourceListener {
        void onStateChanged(int state);
    }
}
