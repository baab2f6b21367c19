package net.duohuo.magappx.common.web;

import android.webkit.JavascriptInterface;

import net.duohuo.magappx.common.base.MagBaseActivity;

/**
 * What a web page can call in the app, as the JavaScript object MagAndroidClient.
 */
public abstract class WebObj {
    protected final MagBaseActivity activity;

    public WebObj(MagBaseActivity activity) {
        this.activity = activity;
    }

    /** The page asks for the user's location; each page decides whether it gives it. */
    @JavascriptInterface
    public abstract void getLocation();
}
