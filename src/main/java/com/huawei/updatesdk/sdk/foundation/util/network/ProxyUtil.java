package com.huawei.updatesdk.sdk.foundation.util.network;

import android.content.Context;
import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class ProxyUtil {
    /**
     * The HTTP proxy that the system settings give (http.proxyHost and http.proxyPort, 80 when no
     * port is set), or null for a direct connection.
     */
    public static Proxy getProxy(Context context) {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        String port = System.getProperty("http.proxyPort");
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host,
                TextUtils.isEmpty(port) ? 80 : Integer.parseInt(port)));
    }
}
