package net.duohuo.magappx;

import android.text.TextUtils;

import com.kaiyuanrm.app.R;

import net.duohuo.core.ioc.Ioc;

public class API {
    public static final String SITE = "http://site.example";

    /** What the app adds to a web page's user agent: the app's code and the user's token. */
    public static String getUserAgent(String token) {
        return Ioc.getApplicationContext().getString(R.string.app_code) + "/1.0 token/" + (token == null ? "" : token);
    }

    /** A site path ("/pic/a.png") or a scheme-less URL ("//host/a.png") made a full URL. */
    public static String fixUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        return SITE + (url.startsWith("/") ? "" : "/") + url;
    }
}
