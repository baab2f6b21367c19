/*
 * Stand-in for the SDK's texture renderer, which needs the phone's GPU: it hands out a texture id
 * for the decoder's SurfaceTexture.
 */
package com.tencent.liteav.renderer;

public class TextureRenderer {
    private static int lastTextureId;
    private int textureId = -12345;

    public TextureRenderer(boolean external) {
    }

    public void init() {
        synchronized (TextureRenderer.class) {
            textureId = ++lastTextureId;
        }
    }

    public int getTextureId() {
        return textureId;
    }
}
