/*
 * Chooses an Intent from the link's scheme and starts it, adding a new-task flag when the context
 * is not an Activity and logging, rather than throwing, when nothing can handle the link.
 */
package net.duohuo.magappx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import net.duohuo.core.util.LogUtil;
import net.duohuo.magappx.common.web.WebActivity;

/**
 * Opens a link: http(s) in the app's web page, any other scheme in the Activity that handles it.
 */
public class UrlScheme {
    public static void toUrl(Context context, String url) {
        // Null or empty links are ignored.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // The link is passed in the url extra.
            intent = new Intent(context, WebActivity.class).putExtra("url", url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (!(context instanceof Activity)) {
            // Starting an Activity from a context that is not an Activity, such as the
            // application, needs this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught: a scheme nothing handles, such as foo:bar,
            // is logged and dropped.
            LogUtil.i("UrlScheme", "nothing opens " + url);
        }
    }
}
