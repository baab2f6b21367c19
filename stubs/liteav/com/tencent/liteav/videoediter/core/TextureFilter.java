/*
 * Stand-in for the SDK's texture filter, which needs the phone's GPU: it keeps its sizes and
 * passes the texture on.
 */
package com.tencent.liteav.videoediter.core;

public class TextureFilter {
    protected int inputWidth;
    protected int inputHeight;
    protected int outputWidth;
    protected int outputHeight;

    public TextureFilter(boolean external) {
    }

    public void init() {
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int process(int textureId) {
        return textureId;
    }

    public void release() {
    }
}
