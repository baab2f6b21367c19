/*
 * Checks three core helpers under Robolectric. SafeJsonUtil reads dotted paths and falls back to
 * defaults instead of null. Ioc hands out one shared instance for a registered interface.
 * UrlScheme routes links either to the web page activity or to an intent for the link's scheme.
 * The tests are independent, and the routing test reads started intents from the activity's and
 * the application's shadows.
 */
package net.duohuo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import net.duohuo.core.dialog.DialogImpl;
import net.duohuo.core.dialog.IDialog;
import net.duohuo.core.ioc.Ioc;
import net.duohuo.core.util.SafeJsonUtil;
import net.duohuo.magappx.UrlScheme;
import net.duohuo.magappx.common.web.WebActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void safeJsonUtilReadsDottedPathsAndNeverNull() {
        JSONObject jo = JSON.parseObject("{\"user\":{\"name\":\"lin\",\"age\":\"7\"},\"ok\":\"true\","
                + "\"pics\":[{\"w\":3}],\"n\":\"x\"}");
        // Dotted paths walk into nested objects, and a numeric segment indexes an array, as in
        // "pics.0.w".
        assertEquals("lin", SafeJsonUtil.getString(jo, "user.name"));
        // String values are converted: "7" reads as int 7 and "true" as boolean true.
        assertEquals(7, SafeJsonUtil.getInteger(jo, "user.age"));
        assertTrue(SafeJsonUtil.getBoolean(jo, "ok"));
        assertEquals(3, SafeJsonUtil.getInteger(jo, "pics.0.w"));
        assertEquals(3, SafeJsonUtil.getInteger(SafeJsonUtil.getJSONObject(SafeJsonUtil.getJSONArray(jo, "pics"), "0"), "w"));

        // Missing keys and a null root give "" for strings, 0 for ints and false for booleans. "x"
        // read as an int gives 0, and an object read as an array gives an empty array.
        assertEquals("", SafeJsonUtil.getString(jo, "user.head"));
        assertEquals("", SafeJsonUtil.getString(null, "user.name"));
        assertEquals(0, SafeJsonUtil.getInteger(jo, "n"));
        assertFalse(SafeJsonUtil.getBoolean(jo, "missing"));
        assertEquals(0, SafeJsonUtil.getJSONArray(jo, "user").size());
        // Index 1 is past the end of the one-element pics array and still gives an empty object.
        assertTrue(SafeJsonUtil.getJSONObject(SafeJsonUtil.getJSONArray(jo, "pics"), "1").isEmpty());
    }

    @Test
    public void iocResolvesRegisteredInterfaceToOneInstance() {
        IDialog dialog = Ioc.get(IDialog.class);
        assertTrue(dialog instanceof DialogImpl);
        // Repeated lookups return the same instance.
        assertSame(dialog, Ioc.get(IDialog.class));
    }

    @Test
    public void urlSchemeRoutesHttpToWebPageAndOtherSchemesToTheirActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // An http link opens WebActivity with the link in the "url" extra.
        UrlScheme.toUrl(activity, "http://site.example/thread-7");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://site.example/thread-7", web.getStringExtra("url"));

        // The app's own scheme becomes an ACTION_VIEW intent with no explicit component, so
        // Android resolves the target itself.
        UrlScheme.toUrl(activity, "kaiyuanrm://userHome?userId=5");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("kaiyuanrm://userHome?userId=5", app.getDataString());
        assertNull(app.getComponent());

        Context application = Ioc.getApplicationContext();
        // Started from the application context, the intent must carry FLAG_ACTIVITY_NEW_TASK,
        // which Android requires when a non-Activity context starts an activity.
        UrlScheme.toUrl(application, "https://site.example/");
        assertTrue((shadowOf((android.app.Application) application).getNextStartedActivity().getFlags()
                & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
