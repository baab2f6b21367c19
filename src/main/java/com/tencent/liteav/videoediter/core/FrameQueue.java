package com.tencent.liteav.videoediter.core;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Video frames waiting to be processed; its listener hears each change of size.
 */
public class FrameQueue {
    public interface QueueListener {
        void onQueueSizeChanged(int videoQueueSize);
    }

    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    private volatile QueueListener listener;

    public void setListener(QueueListener listener) {
        this.listener = listener;
    }

    public void put(Frame frame) {
        frames.add(frame);
        notifySize();
    }

    /** The next frame, waiting for one; null when interrupted. */
    public Frame take() {
        try {
            Frame frame = frames.take();
            notifySize();
            return frame;
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void clear() {
        frames.clear();
        notifySize();
    }

    private void notifySize() {
        QueueListener current = listener;
        if (current != null) {
            current.onQueueSizeChanged(frames.size());
        }
    }
}
