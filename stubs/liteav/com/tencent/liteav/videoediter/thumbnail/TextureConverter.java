/*
 * Stand-in for the SDK's texture converter (external to 2D texture at the thumbnail size), which
 * needs the phone's GPU.
 */
package com.tencent.liteav.videoediter.thumbnail;

import com.tencent.liteav.videoediter.core.TextureFilter;

public class TextureConverter extends TextureFilter {
    public TextureConverter(boolean external) {
        super(external);
    }
}
