package com.tencent.liteav.basic.util;

import android.util.Log;

/**
 * Loads the SDK's native library once. It ships with the SDK, not with this project: when it is
 * missing the failure is logged and the Java side goes on.
 */
public class LibraryLoader {
    private static boolean tried;

    public static synchronized void load() {
        if (tried) {
            return;
        }
        tried = true;
        try {
            System.loadLibrary("liteavsdk");
        } catch (UnsatisfiedLinkError e) {
            Log.w("LibraryLoader", "native library not loaded: " + e.getMessage());
        }
    }
}
