/*
 * Stand-in for the SDK's media source, whose decoding needs the phone's media codecs. It opens
 * each clip with android.media.MediaExtractor (one extractor per track; under Robolectric,
 * ShadowMediaExtractor serves the tracks registered for a path) and takes the samples as already
 * decoded: video samples of the track's max-input-size, audio samples of 16-bit PCM. Its thread
 * hands them, in time order, to the DecodeCallback, with times from the frame and sample rates,
 * and ends each track with an END_OF_STREAM frame when it ends in the last clip, as its decoder
 * would.
 */
package com.tencent.liteav.videoediter.core;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaSource {
    public static final int ERROR_OPEN = -1001;
    public static final int ERROR_NO_AUDIO = -1002;
    public static final int ERROR_NO_VIDEO = -1003;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_ENDED = 4;
    /** Media types: bit 1 video, bit 2 audio. */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    private static final int AUDIO_SAMPLE_BYTES = 4096;

    private final List<String> paths = new ArrayList<>();
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private Callbacks.DecodeCallback listener;
    private Callbacks.SourceListener sourceListener;
    private boolean audioEnabled = true;
    private int mediaType = -1;
    private long cutStartUs;
    private long cutEndUs;
    private boolean loop;
    private boolean readEnabled = true;
    private volatile int state = STATE_IDLE;
    private Surface frameReceiver;
    private Thread thread;
    private Track pullTrack;

    public void setListener(Callbacks.DecodeCallback listener) {
        this.listener = listener;
    }

    public void setSourceListener(Callbacks.SourceListener sourceListener) {
        this.sourceListener = sourceListener;
    }

    /** Adds a clip after the others: 0, or ERROR_OPEN, ERROR_NO_AUDIO (video only), ERROR_NO_VIDEO. */
    public synchronized int addSource(String path) throws IOException {
        if (path == null || !new File(path).exists()) {
            return ERROR_OPEN;
        }
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        MediaFormat video = null;
        MediaFormat audio = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/") && video == null) {
                video = format;
            } else if (mime.startsWith("audio/") && audio == null) {
                audio = format;
            }
        }
        extractor.release();
        if (video == null && audio == null) {
            return ERROR_OPEN;
        }
        if (paths.isEmpty()) {
            videoFormat = video;
            audioFormat = audio;
        }
        paths.add(path);
        setState(STATE_PREPARED);
        return video == null ? ERROR_NO_VIDEO : audio == null ? ERROR_NO_AUDIO : 0;
    }

    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    public boolean isPrepared() {
        return !paths.isEmpty();
    }

    public int getState() {
        return state;
    }

    private void setState(int state) {
        this.state = state;
        if (sourceListener != null) {
            sourceListener.onStateChanged(state);
        }
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setMediaType(int type) {
        mediaType = type;
    }

    /** The tracks an export takes: the type set, else those the first clip has (audio if enabled). */
    public int getMediaType() {
        if (mediaType >= 0) {
            return mediaType;
        }
        return (videoFormat != null ? TYPE_VIDEO : 0) | (audioFormat != null && audioEnabled ? TYPE_AUDIO : 0);
    }

    /** The part of the clips to read, in ms; 0 for the end means to the end. */
    public void setCutFromTime(long startMs, long endMs) {
        setCutFromTimeUs(startMs * 1000, endMs * 1000);
    }

    public void setCutFromTimeUs(long startUs, long endUs) {
        cutStartUs = startUs;
        cutEndUs = endUs;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public synchronized void setReadEnabled(boolean enabled) {
        readEnabled = enabled;
        notifyAll();
    }

    /** Where the decoder would render video; kept for the renderer. */
    public void setFrameReceiver(Surface surface) {
        // Nothing is drawn into this surface: frames go only to the DecodeCallback, where a
        // MediaCodec decoder configured with a surface renders each video frame into it.
        frameReceiver = surface;
    }

    public synchronized void pause() {
        if (state == STATE_RUNNING) {
            setState(STATE_PAUSED);
        }
    }

    public synchronized void resume() {
        if (state == STATE_PAUSED) {
            setState(STATE_RUNNING);
            notifyAll();
        }
    }

    public synchronized void start() {
        if (thread != null && thread.isAlive() || paths.isEmpty()) {
            return;
        }
        setState(STATE_RUNNING);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "MediaSource");
        thread.start();
    }

    public void stop() {
        Thread running;
        synchronized (this) {
            running = thread;
            thread = null;
            if (state != STATE_IDLE) {
                setState(paths.isEmpty() ? STATE_IDLE : STATE_PREPARED);
            }
            notifyAll();
        }
        if (running != null && running != Thread.currentThread()) {
            running.interrupt();
            try {
                running.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (pullTrack != null) {
            pullTrack.close();
            pullTrack = null;
        }
    }

    /** The next audio sample of the first clip as a decoded frame, or null at its end. */
    public Frame readAudioSample() throws IOException {
        if (pullTrack == null) {
            pullTrack = new Track(open(paths.get(0), "audio/"), audioFormat, false, 0);
        }
        return pullTrack.next();
    }

    private static MediaExtractor open(String path, String mimePrefix) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return extractor;
            }
        }
        extractor.release();
        return null;
    }

    /** One track of a clip read as decoded frames. */
    private static class Track {
        MediaExtractor extractor;
        final MediaFormat format;
        final boolean video;
        final long offsetUs;
        long decodedUs;
        int index;

        Track(MediaExtractor extractor, MediaFormat format, boolean video, long offsetUs) {
            this.extractor = extractor;
            this.format = format;
            this.video = video;
            this.offsetUs = offsetUs;
        }

        void close() {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }

        /** The time of the next sample in the clip, before it is read. */
        long nextUs() {
            // Times are counted, not read. Video uses the frame index over the frame rate: with no
            // rate in the format it is 20, so frame 3 is at 150000 us. Audio uses the bytes so far
            // as 16-bit samples. Output from MediaCodec instead keeps the time given with each
            // input sample.
            return video ? index * 1000000L / frameRate() : decodedUs;
        }

        int frameRate() {
            return format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 20;
        }

        Frame next() {
            if (extractor == null) {
                return null;
            }
            int size = video && format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : AUDIO_SAMPLE_BYTES;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            int read = extractor.readSampleData(buffer, 0);
            if (read <= 0) {
                return null;
            }
            extractor.advance();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, read, nextUs() + offsetUs, video && index == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            buffer.position(info.offset);
            Frame frame;
            if (video) {
                frame = new VideoFrame(format.getString(MediaFormat.KEY_MIME), buffer, info);
                frame.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                frame.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
                frame.setRotation(format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0);
                frame.setFrameRate(frameRate());
            } else {
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                frame = new Frame(format.getString(MediaFormat.KEY_MIME), buffer, info);
                frame.setChannelCount(channels);
                frame.setSampleRate(rate);
                decodedUs += read / 2 / channels * 1000000L / rate;
            }
            index++;
            return frame;
        }
    }

    /** Waits while reading is held back or paused; false once stopped. */
    private synchronized boolean mayRead() {
        while (thread == Thread.currentThread() && (!readEnabled || state == STATE_PAUSED)) {
            try {
                wait(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return thread == Thread.currentThread();
    }

    private void read() {
        try {
            long offsetUs = 0;
            Frame lastVideo = null;
            Frame lastAudio = null;
            do {
                for (int p = 0; p < paths.size(); p++) {
                    String path = paths.get(p);
                    boolean lastClip = !loop && p == paths.size() - 1;
                    Track video = new Track(open(path, "video/"), videoFormat, true, offsetUs - cutStartUs);
                    Track audio = new Track((getMediaType() & TYPE_AUDIO) != 0 ? open(path, "audio/") : null, audioFormat, false, offsetUs - cutStartUs);
                    long clipEndUs = offsetUs;
                    while (mayRead() && (video.extractor != null || audio.extractor != null)) {
                        Track track = audio.extractor == null || video.extractor != null && video.nextUs() <= audio.nextUs() ? video : audio;
                        Frame frame = track.next();
                        long clipUs = frame == null ? 0 : frame.getPresentationTimeUs() - track.offsetUs;
                        if (frame == null || cutEndUs > 0 && clipUs >= cutEndUs) {
                            track.close();
                            if (lastClip) {
                                end(track, track.video ? lastVideo : lastAudio);
                            }
                        } else if (clipUs >= cutStartUs) {
                            clipEndUs = Math.max(clipEndUs, track.nextUs() + track.offsetUs);
                            if (track.video) {
                                lastVideo = frame;
                                listener.onVideoFrameDecoded(frame);
                            } else {
                                lastAudio = frame;
                                listener.onAudioFrameDecoded(frame);
                            }
                        }
                    }
                    video.close();
                    audio.close();
                    if (thread != Thread.currentThread()) {
                        return;
                    }
                    offsetUs = clipEndUs;
                }
            } while (loop && thread == Thread.currentThread());
            setState(STATE_ENDED);
        } catch (IOException e) {
            setState(STATE_ENDED);
        }
    }

    /** Hands on a track's END_OF_STREAM frame, at the time of its last sample. */
    private void end(Track track, Frame last) {
        String mime = track.format.getString(MediaFormat.KEY_MIME);
        MediaCodec.BufferInfo info = last == null ? null : last.getBufferInfo();
        // The buffer is null, where a MediaCodec decoder signals the end of the stream in an
        // output buffer that carries the flag.
        Frame end = track.video ? new VideoFrame(mime, null, info) : new Frame(mime, null, info);
        end.setFlags(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        if (track.video) {
            listener.onVideoFrameDecoded(end);
        } else {
            listener.onAudioFrameDecoded(end);
        }
    }
}
