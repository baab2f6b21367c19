/*
 * Stand-in for the SDK's video processor, whose drawing needs the phone's GPU: it queues the frames
 * it is given in a FrameQueue and hands each back through onFrameProcessed on its own thread,
 * tail frames included. It keeps the overlays it is given (image, watermark, subtitles, pasters,
 * tail subtitles) without drawing them.
 */
package com.tencent.liteav.videoediter.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.ugc.TXVideoEditConstants;

import java.util.List;

public class VideoProcessor {
    private final FrameQueue queue = new FrameQueue();
    private volatile Callbacks.VideoProcessCallback listener;
    private Thread thread;
    private Surface surface;
    private Surface frameReceiver;
    private int outputWidth;
    private int outputHeight;
    private long durationMs;
    private boolean previewMode;
    private MediaSource mediaSource;
    private Bitmap image;
    private Bitmap watermark;
    private TXVideoEditConstants.TXRect watermarkRect;
    private List<TXVideoEditConstants.TXSubtitle> subtitles;
    private List<TXVideoEditConstants.TXSubtitle> tailSubtitles;
    private List<TXVideoEditConstants.TXAnimatedPaster> animatedPasters;
    private List<TXVideoEditConstants.TXPaster> pasters;
    private long tailStartIndex;
    private int tailFrameCount;

    public VideoProcessor(Context context) {
    }

    /** The listener hears processed frames; one that is a FrameQueue.QueueListener hears the queue too. */
    public void setListener(Callbacks.VideoProcessCallback listener) {
        this.listener = listener;
        queue.setListener(listener instanceof FrameQueue.QueueListener ? (FrameQueue.QueueListener) listener : null);
    }

    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /** The surface the decoder renders into; a new one when renew is true. */
    public Surface getFrameReceiver(boolean renew) {
        if (frameReceiver == null || renew) {
            if (frameReceiver != null) {
                frameReceiver.release();
            }
            frameReceiver = new Surface(new SurfaceTexture(0));
        }
        return frameReceiver;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setWatermark(Bitmap bitmap, TXVideoEditConstants.TXRect rect) {
        watermark = bitmap;
        watermarkRect = rect;
    }

    public void setSubtitleList(List<TXVideoEditConstants.TXSubtitle> subtitles) {
        this.subtitles = subtitles;
    }

    public void setAnimatedPasterList(List<TXVideoEditConstants.TXAnimatedPaster> animatedPasters) {
        this.animatedPasters = animatedPasters;
    }

    public void setPasterList(List<TXVideoEditConstants.TXPaster> pasters) {
        this.pasters = pasters;
    }

    public void setTailSubtitleList(List<TXVideoEditConstants.TXSubtitle> tailSubtitles) {
        this.tailSubtitles = tailSubtitles;
    }

    /** Frames from the startIndex-th (1-based) on, count of them, are the tail. */
    public void setTailFrameRange(long startIndex, int count) {
        tailStartIndex = startIndex;
        tailFrameCount = count;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (thread == Thread.currentThread()) {
                    Frame frame = queue.take();
                    Callbacks.VideoProcessCallback current = listener;
                    if (frame != null && current != null) {
                        current.onFrameProcessed(frame);
                    }
                }
            }
        }, "VideoProcessor");
        thread.start();
    }

    public void processFrame(Frame frame) {
        queue.put(frame);
    }

    public void stop() {
        Thread running;
        synchronized (this) {
            running = thread;
            thread = null;
        }
        if (running != null) {
            running.interrupt();
        }
        queue.setListener(null);
        queue.clear();
        if (frameReceiver != null) {
            frameReceiver.release();
            frameReceiver = null;
        }
    }
}
