package com.huawei.updatesdk.sdk.foundation.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Collects the bytes of a reply as they are read.
 */
public class ByteAccumulator {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void append(byte[] buffer, int len) {
        bytes.write(buffer, 0, len);
    }

    public int size() {
        return bytes.size();
    }

    /** The bytes so far as UTF-8 text. */
    public String asString() {
        return new String(bytes.toByteArray(), Charset.forName("UTF-8"));
    }
}
