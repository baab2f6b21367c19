/*
 * Form-encodes with UTF-8 fixed as the charset: a space becomes '+', other reserved characters %XX
 * escapes.
 */
package com.huawei.updatesdk.sdk.foundation.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {
    /** UTF-8 form encoding of a value. */
    public static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
