package com.huawei.updatesdk.support.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The update server sends its replies as Base64 of UTF-8 text.
 */
public class StringCodec {
    /** The text that a Base64 reply carries; null stays null. */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.decode(encoded, Base64.DEFAULT), Charset.forName("UTF-8"));
    }
}
