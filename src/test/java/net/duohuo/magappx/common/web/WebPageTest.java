/*
 * Drives WebActivity and its MagWebView under Robolectric against a StubServer that is started
 * before and stopped after every test. Each test opens the activity with a url extra, then checks
 * what reached the inner platform WebView through its shadow: loaded URLs, loadDataWithBaseURL
 * calls, headers and the user agent, along with any intents started from the page. The answers
 * list is filled by JsResult, SSL and permission callbacks, so its order shows which button or
 * callback fired. The tests cover URL loading and tokens, link routing, chrome callbacks, nested
 * scrolling and long-press on images.
 */
package net.duohuo.magappx.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;

import com.kaiyuanrm.app.R;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.core.ioc.Ioc;
import net.duohuo.magappx.API;
import net.duohuo.magappx.TestSupport;
import net.duohuo.magappx.common.view.MagWebView;
import net.duohuo.magappx.main.login.model.UserPreference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * A site.example page whose URL already has a query, so the theme colour is appended with &
     * rather than ?. The signed-in test expects this page to be fetched and shown through
     * loadDataWithBaseURL.
     */
    private static final String SITE_PAGE = "http://site.example/mag/circle/v1/show/contentView?id=101";
    private StubServer server;
    /**
     * Collects callback names in the order they fire. One test compares the whole list as a
     * string, so both the entries and their order matter.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startStubServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopStubServer(server);
    }

    /**
     * Builds the activity and fully sets it up, through create, start and resume, with the given
     * url extra. The web view has therefore issued its first load before this returns.
     */
    private static WebActivity open(String url) {
        return Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    /**
     * Casts the view MagWebView wraps to the platform WebView, so that Robolectric's ShadowWebView
     * can report the last loaded URL, headers and data.
     */
    private static ShadowWebView inner(MagWebView web) {
        return shadowOf((android.webkit.WebView) web.getView());
    }

    private static String userAgent(MagWebView web) {
        return web.getSettings().getUserAgentString();
    }

    /**
     * Returns a fresh JsResult for each dialog. Its confirm and cancel each append one entry to
     * answers, so a test can tell which button closed the dialog.
     */
    private JsResult jsResult() {
        return new JsResult() {
            public void cancel() {
                answers.add("cancel");
            }

            public void confirm() {
                answers.add("confirm");
            }
        };
    }

    @Test
    public void loadFromNetSignedOutUsesPlainAgentAndThemeColourForIpHosts() {
        // Signed out, on an IP host: the themecolor parameter is still added. The user agent ends
        // with the app agent built from an empty token, and a Referer header is sent.
        MagWebView web = open("http://127.0.0.1:9/page").webView;
        assertEquals("http://127.0.0.1:9/page?themecolor=3f7fd8", inner(web).getLastLoadedUrl());
        assertTrue(userAgent(web).endsWith(" " + API.getUserAgent("")));
        assertTrue(inner(web).getLastAdditionalHttpHeaders().containsKey("Referer"));

        // Signed out, a domain host is loaded unchanged, without the theme colour parameter.
        web.loadFromNet("http://site.example/a");
        assertEquals("http://site.example/a", inner(web).getLastLoadedUrl());
        // An empty URL is ignored, so the last loaded URL stays the earlier one.
        web.loadFromNet("");
        assertEquals("http://site.example/a", inner(web).getLastLoadedUrl());
    }

    @Test
    public void loadFromNetSignedInPicksTokenByDomain() throws Exception {
        // Setting the token on the shared UserPreference makes pages load as signed in. The value
        // stays on the Ioc instance for the rest of this test.
        Ioc.get(UserPreference.class).token = "tk";
        WebActivity page = open(SITE_PAGE);
        MagWebView web = page.webView;
        // The first page of the site is fetched and then shown through loadDataWithBaseURL. This
        // happens asynchronously, hence the wait.
        TestSupport.waitFor(() -> inner(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL first = inner(web).getLastLoadDataWithBaseURL();
        // The base URL keeps the added themecolor, and the fetched HTML carries the page's
        // content-details heading.
        assertEquals(SITE_PAGE + "&themecolor=3f7fd8", first.baseUrl);
        assertTrue(first.data.contains("内容详情"));
        assertTrue(userAgent(web).endsWith(" " + API.getUserAgent("tk")));

        // Loading the same site page again goes through loadUrl, with the theme colour added.
        web.loadFromNet(SITE_PAGE);
        assertEquals(SITE_PAGE + "&themecolor=3f7fd8", inner(web).getLastLoadedUrl());

        // A partner domain is loaded with the theme colour. Its user agent is then built from the
        // partner token rather than the user's token, and the wait covers the asynchronous load.
        web.loadFromNet("http://partner.example/p");
        TestSupport.waitFor(() -> inner(web).getLastLoadedUrl().startsWith("http://partner.example"));
        assertEquals("http://partner.example/p?themecolor=3f7fd8", inner(web).getLastLoadedUrl());
        assertTrue(userAgent(web).endsWith(" " + API.getUserAgent("partner-7f3a")));

        // A domain not handled above gets neither a theme colour nor a token: the agent is built
        // from an empty string.
        web.loadFromNet("http://other.example/q");
        assertEquals("http://other.example/q", inner(web).getLastLoadedUrl());
        assertTrue(userAgent(web).endsWith(" " + API.getUserAgent("")));
        // A longer host under other.example also gets the empty-token agent.
        web.loadFromNet("http://pay.vendor.example.other.example/q");
        assertTrue(userAgent(web).endsWith(" " + API.getUserAgent("")));

        // With the server stopped, the page fetch fails. The error view turns visible, and
        // about:blank is loaded as data.
        server.stop();
        WebActivity failed = open(SITE_PAGE);
        TestSupport.waitFor(() -> failed.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("about:blank", inner(failed.webView).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void linksRouteBySchemePatternAndFileType() {
        WebActivity page = open("http://other.example/");
        MagWebView web = page.webView;
        // A fresh client bound to this web view, so that routing can be tested by calling
        // shouldOverrideUrlLoading directly.
        MagWebView.MagWebViewClient client = web.new MagWebViewClient();

        // The app's own scheme is taken over: true is returned, and the URI is started as an
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "kaiyuanrm://userHome?userId=1"));
        assertEquals("kaiyuanrm://userHome?userId=1", shadowOf(page).getNextStartedActivity().getDataString());
        // Thread links, in both path and query form, are rewritten to threadViewPage with their
        // tid and opened in a new page. For example, thread-7 gives tid=7 and tid=9 gives tid=9.
        client.shouldOverrideUrlLoading(web, "http://site.example/thread-7");
        assertEquals("http://site.example/mag/circle/v1/forum/threadViewPage?tid=7",
                shadowOf(page).getNextStartedActivity().getStringExtra("url"));
        client.shouldOverrideUrlLoading(web, "http://site.example/forum.php?mod=viewthread&tid=9");
        assertEquals("http://site.example/mag/circle/v1/forum/threadViewPage?tid=9",
                shadowOf(page).getNextStartedActivity().getStringExtra("url"));
        // A home.php link with a uid becomes the app-scheme user home URI with that id as userId.
        client.shouldOverrideUrlLoading(web, "http://site.example/home.php?uid=5");
        assertEquals("kaiyuanrm://userHome?userId=5", shadowOf(page).getNextStartedActivity().getDataString());
        // An .apk link is handed to the system as ACTION_VIEW on the same URL.
        client.shouldOverrideUrlLoading(web, "http://app.example/app.apk");
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://app.example/app.apk", download.getDataString());

        // The exact pair html_response_json=1 is stripped, leaving ?a=1, and the result loads in
        // this view. The value 12 does not match, so that URL loads unchanged. Neither case starts
        // an activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/x?html_response_json=1&a=1"));
        assertEquals("http://other.example/x?a=1", inner(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "http://other.example/x?id=9&html_response_json=12");
        assertEquals("http://other.example/x?id=9&html_response_json=12", inner(web).getLastLoadedUrl());
        assertNull(shadowOf(page).getNextStartedActivity());

        // Once the web view contains a view with the comment_bar id, an ordinary link opens in a
        // new page instead of in place.
        View commentBar = new View(page);
        commentBar.setId(R.id.comment_bar);
        web.addView(commentBar);
        client.shouldOverrideUrlLoading(web, "http://other.example/y");
        assertEquals("http://other.example/y", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void pageCallsReachDialogsAssetsPermissionsAndTheHostPage() throws Exception {
        WebActivity page = open("http://other.example/");
        MagWebView web = page.webView;
        WebChromeClient chrome = web.getWebChromeClient();
        MagWebView.MagWebViewClient client = web.new MagWebViewClient();

        // Alerts are shown as a toast.
        chrome.onJsAlert(web, "", "hello", jsResult());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The alert's result was already confirmed, so pressing the dialog's positive button adds
        // the second entry.
        chrome.onJsConfirm(web, "", "sure?", jsResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> answers.size() == 2);
        // The negative button cancels this second confirm dialog.
        chrome.onJsConfirm(web, "", "sure?", jsResult());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> answers.size() == 3);
        // This SSL error is cancelled rather than proceeded, so the recorded order ends with the
        // SSL cancel.
        client.onReceivedSslError(web, new SslErrorHandler() {
            public void proceed() {
                answers.add("proceed");
            }

            public void cancel() {
                answers.add("ssl cancel");
            }
        }, null);
        assertEquals("[confirm, confirm, cancel, ssl cancel]", answers.toString());

        // Requests for the vue, underscore and magjs scripts are answered with a response that has
        // data. jQuery gets null, so the web view fetches that one itself.
        assertNotNull(client.shouldInterceptRequest(web, "http://site.example/js/vue-2.1.8.js").getData());
        assertNotNull(client.shouldInterceptRequest(web, "http://site.example/js/underscore-min.js").getData());
        assertNotNull(client.shouldInterceptRequest(web, "http://site.example/static/magjs-x.js").getData());
        assertNull(client.shouldInterceptRequest(web, "http://site.example/js/jquery-1.8.0.min.js"));

        // The geolocation prompt requests fine location and shows a dialog. The callback gets
        // allow=true only after the positive button is pressed.
        chrome.onGeolocationPermissionsShowPrompt("http://site.example", (origin, allow, retain) -> answers.add("geo " + allow));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse("the user is asked first", answers.contains("geo true"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> answers.contains("geo true"));

        // The page title is copied into the navigation title view.
        chrome.onReceivedTitle(web, "标题");
        assertEquals("标题", ((android.widget.TextView) page.findViewById(R.id.navi_title)).getText().toString());
        // The file chooser starts an activity for result. The data URI of the returned intent is
        // passed to the callback as the first array element.
        chrome.onShowFileChooser(web, value -> answers.add("file " + value[0]), null);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        assertTrue(answers.contains("file content://f/1"));

        // Showing a custom view makes video_full visible. Hiding it sets video_full to GONE and
        // runs the callback that was passed in.
        View video = new View(page);
        chrome.onShowCustomView(video, () -> answers.add("hidden"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_full).getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.GONE, page.findViewById(R.id.video_full).getVisibility());
        assertTrue(answers.contains("hidden"));

        // A second MagWebView placed inside a NestedScrollView whose onNestedPreScroll logs dy.
        // This checks that the web view acts as a nested scrolling child.
        MagWebView nested = new MagWebView(page);
        List<Integer> scrolled = new ArrayList<>();
        new NestedScrollView(page) {
            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
                scrolled.add(dy);
            }
        }.addView(nested);
        long t = SystemClock.uptimeMillis();
        // DOWN starts nested scrolling. Each MOVE goes 10 px up, with y going 10, then 0, then
        // -10, so each reports dy=10 and the list reads [10, 10].
        nested.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(nested.hasNestedScrollingParent());
        nested.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 0, 0));
        nested.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, -10, 0));
        assertEquals("[10, 10]", scrolled.toString());
        // UP ends nested scrolling.
        nested.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(nested.hasNestedScrollingParent());
    }

    /**
     * Native graphics mode lets the long-pressed image be decoded into real pixels, which this
     * test needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longPressOnQrImageOpensWhatItSays() throws Exception {
        WebActivity page = open("http://other.example/");
        // Fakes the result of a long-press hit test on an image at this URL.
        android.webkit.WebView.HitTestResult hit = new android.webkit.WebView.HitTestResult();
        hit.setType(android.webkit.WebView.HitTestResult.IMAGE_TYPE);
        hit.setExtra("http://app.example/pic/qr.png");
        inner(page.webView).setHitTestResult(hit);

        View view = page.webView.getView();
        // The long-click listener consumes the press. The URL read from the image is then started
        // asynchronously as a page in the url extra.
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
        TestSupport.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals("http://site.example/thread-7", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }
}
