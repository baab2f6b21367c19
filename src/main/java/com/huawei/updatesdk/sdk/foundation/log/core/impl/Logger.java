/*
 * Static pass-throughs to Android's Log at error and warning levels, keeping the caller's tag.
 */
package com.huawei.updatesdk.sdk.foundation.log.core.impl;

import android.util.Log;

public class Logger {
    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
