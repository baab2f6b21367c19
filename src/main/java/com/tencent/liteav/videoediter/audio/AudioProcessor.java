/*
 * setTargetFormat must come before the first process call, since a target rate of 0 makes process
 * throw. setBgmPath decodes the whole music file into memory up front, and the music's conversion
 * to the target format is made once, on first use. Each process call converts a frame's samples,
 * mixes the music in place, stretches the result by 1 / speed and splits it into frames the size
 * of the unstretched input, returning the first and queueing the rest. Output times run on from
 * the first frame's time by each frame's own length, not from the input times.
 */
package com.tencent.liteav.videoediter.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.tencent.liteav.videoediter.core.Frame;
import com.tencent.liteav.videoediter.core.MediaSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * 16-bit PCM processing for an export: scales the video's sound by its volume, converts it to the
 * target format's sample rate and channel count, mixes in the background music (its time range,
 * looped, at its volume) and applies the speed; a slow speed gives several frames, the rest of
 * them waiting for pollFrame. A processor keeps the input format of its first frame: a frame in
 * another format, or one it can't read, throws IllegalArgumentException.
 */
public class AudioProcessor {
    private static final String PCM = "audio/raw";

    /**
     * Zero until setTargetFormat; process refuses to run while targetRate is zero.
     */
    private int targetRate;
    private int targetChannels;
    private float videoVolume = 1;
    private float bgmVolume = 1;
    private float speed = 1;
    /**
     * -1 means unset; mixBgm treats any bound that is not positive as the music's own start or
     * end.
     */
    private long bgmStartMs = -1;
    private long bgmEndMs = -1;
    private MediaFormat bgmFormat;
    private short[] bgmSource;
    /**
     * The music in the target format, built lazily by mixBgm from bgmSource; setTargetFormat and
     * setBgmPath set it back to null so it is rebuilt.
     */
    private short[] bgm;
    /**
     * Frames of music used so far, counted across process calls so the music runs on from frame to
     * frame; only setBgmPath resets it.
     */
    private long bgmPosition;
    /**
     * Zero until the first non-end-of-stream frame fixes the input format for good.
     */
    private int inputRate;
    private int inputChannels;
    /**
     * -1 until the first processed frame supplies a start time; pcmFrame then advances it.
     */
    private long nextPtsUs = -1;
    private final ArrayDeque<Frame> pending = new ArrayDeque<>();

    public void setTargetFormat(MediaFormat format) {
        targetRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        targetChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        bgm = null;
    }

    public void setVideoVolume(float volume) {
        videoVolume = volume;
    }

    public void setBgmVolume(float volume) {
        bgmVolume = volume;
    }

    /** The part of the music to play, in ms. */
    public void setBgmTimeRange(long startMs, long endMs) {
        bgmStartMs = startMs;
        bgmEndMs = endMs;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public MediaFormat getBgmFormat() {
        return bgmFormat;
    }

    /**
     * Decodes the music at path. Returns 0, or the source's error: -1001 can't be read, -1002 no
     * sound in it.
     */
    public int setBgmPath(String path) {
        MediaSource source = new MediaSource();
        try {
            int error = source.addSource(path);
            if (error == MediaSource.ERROR_OPEN || source.getAudioFormat() == null) {
                return error == MediaSource.ERROR_OPEN ? error : MediaSource.ERROR_NO_AUDIO;
            }
            ByteArrayOutputStream music = new ByteArrayOutputStream();
            for (Frame frame; (frame = source.readAudioSample()) != null; ) {
                music.write(frame.getBuffer().array(), 0, frame.getSize());
            }
            bgmFormat = source.getAudioFormat();
            // Two bytes per 16-bit sample; an odd trailing byte is dropped.
            bgmSource = new short[music.size() / 2];
            ByteBuffer.wrap(music.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(bgmSource);
            bgm = null;
            bgmPosition = 0;
            return 0;
        } catch (IOException e) {
            return MediaSource.ERROR_OPEN;
        } finally {
            source.stop();
        }
    }

    public Frame process(Frame frame) {
        if ((frame.getFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // Frames still queued from earlier calls are dropped, and the end-of-stream frame
            // passes through unchanged.
            pending.clear();
            return frame;
        }
        int rate = frame.getSampleRate();
        int channels = frame.getChannelCount();
        if (frame.getBuffer() == null || rate <= 0 || channels < 1 || channels > 2 || targetRate <= 0) {
            throw new IllegalArgumentException("can't process audio: " + rate + " Hz, " + channels + " channels");
        }
        if (inputRate == 0) {
            inputRate = rate;
            inputChannels = channels;
        } else if (rate != inputRate || channels != inputChannels) {
            throw new IllegalArgumentException("audio format changed to " + rate + " Hz, " + channels + " channels");
        }
        // A duplicate, so the frame's own buffer position and limit are left as they were; the
        // limit stops at the frame's size or the buffer's capacity, whichever ends first.
        ByteBuffer bytes = frame.getBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        bytes.limit(Math.min(bytes.capacity(), bytes.position() + frame.getSize()));
        short[] input = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(input);

        short[] samples = convert(input, channels, rate, videoVolume);
        mixBgm(samples);
        // Output frames hold as many samples as the unstretched input, at least one per channel.
        // At speed 0.5, 2048 samples stretch to 4096 and leave as two frames of 2048, the second
        // waiting for pollFrame.
        int chunk = Math.max(targetChannels, samples.length);
        short[] output = resample(samples, targetChannels, samples.length / targetChannels,
                (int) (samples.length / targetChannels / speed));
        if (nextPtsUs < 0) {
            nextPtsUs = frame.getPresentationTimeUs();
        }
        for (int start = 0; start < output.length; start += chunk) {
            pending.add(pcmFrame(output, start, Math.min(chunk, output.length - start)));
        }
        // An empty output still yields a zero-length frame rather than null.
        return pending.isEmpty() ? pcmFrame(output, 0, 0) : pending.poll();
    }

    /** The next of several frames that the last process call made, or null. */
    public Frame pollFrame() {
        return pending.poll();
    }

    public void release() {
        pending.clear();
        bgm = null;
        bgmSource = null;
    }

    private Frame pcmFrame(short[] samples, int start, int count) {
        ByteBuffer buffer = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples, start, count);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, count * 2, nextPtsUs, 0);
        // Time of the samples just framed, with integer division first by channels and then by
        // rate: 1024 stereo samples at 44100 Hz are 512 frames, and 512 * 1000000 / 44100 = 11609
        // us.
        nextPtsUs += count / targetChannels * 1000000L / targetRate;
        Frame frame = new Frame(PCM, buffer, info);
        frame.setSampleRate(targetRate);
        frame.setChannelCount(targetChannels);
        return frame;
    }

    /** The samples at the target rate and channel count, scaled by volume. */
    private short[] convert(short[] input, int channels, int rate, float volume) {
        int frames = input.length / channels;
        short[] mixed = new short[frames * targetChannels];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < targetChannels; c++) {
                // Same channel count copies; mono to stereo repeats the one sample; stereo to mono
                // averages the pair.
                int value = channels == targetChannels ? input[i * channels + c]
                        : channels == 1 ? input[i] : (input[i * 2] + input[i * 2 + 1]) / 2;
                mixed[i * targetChannels + c] = clamp(value * volume);
            }
        }
        // Frame count scaled by the rate ratio in long arithmetic: 1024 frames at 22050 Hz into
        // 44100 Hz give 2048.
        return resample(mixed, targetChannels, frames, (int) ((long) frames * targetRate / rate));
    }

    /** Linear interpolation of interleaved samples from one frame count to another. */
    private static short[] resample(short[] input, int channels, int frames, int outFrames) {
        if (outFrames == frames) {
            return input;
        }
        short[] output = new short[outFrames * channels];
        for (int j = 0; j < outFrames; j++) {
            // Source position of output frame j; next is held at the last frame so the final
            // outputs interpolate against the input's end rather than past it.
            double position = (double) j * frames / outFrames;
            int i = (int) position;
            double fraction = position - i;
            int next = Math.min(i + 1, frames - 1);
            for (int c = 0; c < channels; c++) {
                output[j * channels + c] = (short) Math.round(input[i * channels + c] * (1 - fraction)
                        + input[next * channels + c] * fraction);
            }
        }
        return output;
    }

    private void mixBgm(short[] samples) {
        if (bgmSource == null || bgmFormat == null) {
            return;
        }
        if (bgm == null) {
            int channels = bgmFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            bgm = convert(bgmSource, channels, bgmFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), 1);
        }
        int total = bgm.length / targetChannels;
        // Bounds in target frames: at 44100 Hz, 500 ms is 22050 and 2500 ms is 110250, both capped
        // at the music's length.
        int start = bgmStartMs > 0 ? (int) Math.min(total, bgmStartMs * targetRate / 1000) : 0;
        int end = bgmEndMs > 0 ? (int) Math.min(total, bgmEndMs * targetRate / 1000) : total;
        // An empty or reversed range, including music shorter than the start, mixes nothing.
        if (end <= start) {
            return;
        }
        for (int i = 0; i < samples.length / targetChannels; i++, bgmPosition++) {
            // The position wraps within the range, so the chosen part loops for as long as the
            // video's sound lasts.
            int index = start + (int) (bgmPosition % (end - start));
            for (int c = 0; c < targetChannels; c++) {
                samples[i * targetChannels + c] = clamp(samples[i * targetChannels + c]
                        + bgm[index * targetChannels + c] * bgmVolume);
            }
        }
    }

    private static short clamp(float value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }
}
