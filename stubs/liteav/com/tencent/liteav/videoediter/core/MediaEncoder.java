/*
 * Stand-in for the SDK's encoder, whose compression needs the phone's media codecs: it writes the
 * frames it is given, as they are, into the output file with android.media.MediaMuxer (under
 * Robolectric, ShadowMediaMuxer writes the bytes), reports progress against the duration and, on
 * stop, completion with the counts of frames written.
 */
package com.tencent.liteav.videoediter.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.tencent.ugc.TXVideoEditConstants;

import java.io.File;
import java.io.IOException;

public class MediaEncoder {
    private static final int[] SHORT_SIDES = {360, 480, 540, 720, 1080};

    private long durationUs;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int quality = TXVideoEditConstants.VIDEO_COMPRESSED_540P;
    private String outputPath;
    private int mediaType = MediaSource.TYPE_VIDEO | MediaSource.TYPE_AUDIO;
    private Callbacks.GenerateListener listener;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private int videoFrames;
    private int audioFrames;
    private Surface inputSurface;

    public MediaEncoder(Context context) {
    }

    /** The length of the export in ms, for progress. */
    public void setDuration(long durationMs) {
        // Nothing is encoded: the track is declared as AVC at the scaled size, yet the samples
        // written into it keep the source's codec and size.
        durationUs = durationMs * 1000;
    }

    public void setVideoFormat(MediaFormat format) {
        videoFormat = format;
    }

    public void setAudioFormat(MediaFormat format) {
        audioFormat = format;
    }

    /** One of TXVideoEditConstants.VIDEO_COMPRESSED_*: the short side of the output at most. */
    public void setVideoCompressed(int quality) {
        this.quality = quality;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setFrameListener(Callbacks.GenerateListener listener) {
        this.listener = listener;
    }

    public int getWidth() {
        return size()[0];
    }

    public int getHeight() {
        return size()[1];
    }

    /** The source size scaled down (never up) so its short side fits the quality, even. */
    private int[] size() {
        if (videoFormat == null) {
            return new int[] {0, 0};
        }
        int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int target = SHORT_SIDES[Math.max(0, Math.min(quality, SHORT_SIDES.length - 1))];
        float scale = Math.min(1f, (float) target / Math.min(width, height));
        return new int[] {Math.round(width * scale) / 2 * 2, Math.round(height * scale) / 2 * 2};
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public synchronized void prepare() {
        videoFrames = 0;
        audioFrames = 0;
        videoTrack = -1;
        audioTrack = -1;
        // Nothing reads this surface over texture 0, so what is drawn into it never reaches the
        // file, unlike an encoder's input surface, whose frames go into the output.
        inputSurface = new Surface(new SurfaceTexture(0));
        try {
            new File(outputPath).delete();
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if ((mediaType & MediaSource.TYPE_VIDEO) != 0 && videoFormat != null) {
                videoTrack = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, getWidth(), getHeight()));
            }
            if ((mediaType & MediaSource.TYPE_AUDIO) != 0 && audioFormat != null) {
                audioTrack = muxer.addTrack(audioFormat);
            }
            muxer.start();
        } catch (IOException e) {
            muxer = null;
            complete(-1, "can't write " + outputPath + ": " + e.getMessage());
        }
    }

    public synchronized void writeVideoFrame(Frame frame) {
        if (write(videoTrack, frame)) {
            videoFrames++;
            if (listener != null && durationUs > 0) {
                listener.onProgress(Math.min(1f, (float) frame.getPresentationTimeUs() / durationUs));
            }
        }
    }

    public synchronized void writeAudioFrame(Frame frame) {
        if (write(audioTrack, frame)) {
            audioFrames++;
        }
    }

    private boolean write(int track, Frame frame) {
        if (muxer == null || track < 0 || frame.getBuffer() == null) {
            return false;
        }
        muxer.writeSampleData(track, frame.getBuffer(), frame.getBufferInfo());
        return true;
    }

    /** Closes the file; unless cancelled, the listener hears completion. Later calls do nothing. */
    public synchronized void stop(boolean cancel) {
        if (muxer == null) {
            return;
        }
        muxer.stop();
        muxer.release();
        muxer = null;
        inputSurface.release();
        if (cancel) {
            new File(outputPath).delete();
        } else if (listener != null) {
            listener.onProgress(1f);
            complete(0, "video frames " + videoFrames + ", audio frames " + audioFrames);
        }
    }

    private void complete(int retCode, String message) {
        if (listener != null) {
            TXVideoEditConstants.TXGenerateResult result = new TXVideoEditConstants.TXGenerateResult();
            result.retCode = retCode;
            result.descMsg = message;
            listener.onComplete(result);
        }
    }
}
