/*
 * Carries either a data buffer or a GL texture and context, along with the buffer info and the
 * dimensions, rotation, frame rate, channel count and sample rate that a stage sets on it. Any
 * field not set stays 0 or null; AudioProcessor treats a 0 sample rate or a channel count outside
 * 1 to 2 as unreadable.
 */
package com.tencent.liteav.videoediter.core;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLContext;

/**
 * A decoded sample flowing through the editing pipeline. It keeps its own copy of the buffer info,
 * so frames made from another frame's info get their own time and flags.
 */
public class Frame {
    private final String mimeType;
    private ByteBuffer buffer;
    /**
     * Fields start at zero, so a frame made with null info has offset, size, time and flags of 0.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int width;
    private int height;
    private int rotation;
    private int frameRate;
    private int channelCount;
    private int sampleRate;
    /**
     * A GL texture name, with the EGL context it belongs to kept in eglContext; 0 when never set.
     */
    private int textureId;
    private EGLContext eglContext;

    /**
     * The buffer reference is stored as is, so writes to it elsewhere show in this frame.
     */
    public Frame(String mimeType, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        this.mimeType = mimeType;
        this.buffer = buffer;
        if (info != null) {
            bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * The frame's own object is returned, so changes made through it change this frame.
     */
    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    public int getFlags() {
        return bufferInfo.flags;
    }

    public void setFlags(int flags) {
        bufferInfo.flags = flags;
    }

    /**
     * The byte count from the buffer info, which can be smaller than the buffer's capacity.
     */
    public int getSize() {
        return bufferInfo.size;
    }

    public long getPresentationTimeUs() {
        return bufferInfo.presentationTimeUs;
    }

    public void setPresentationTimeUs(long presentationTimeUs) {
        bufferInfo.presentationTimeUs = presentationTimeUs;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public EGLContext getEglContext() {
        return eglContext;
    }

    public void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }
}
