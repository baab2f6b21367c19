/*
 * Stand-in for the SDK's frame drawer, which draws with the phone's GPU: it keeps the rotation and
 * matrix and passes the texture on.
 */
package com.tencent.liteav.videoediter.core;

import android.content.Context;

public class FrameDrawer {
    private int rotation;
    private float[] matrix;

    public FrameDrawer(Context context) {
    }

    public void prepare(VideoFrame frame, boolean firstFrame) {
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setTransformMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    public int draw(int textureId, int width, int height, int rotation, int mode, int flags) {
        return textureId;
    }

    public void release() {
    }
}
