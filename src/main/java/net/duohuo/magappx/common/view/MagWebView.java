/*
 * Wraps a browser view that loads H5 pages, adds a login token to the user agent for approved
 * hosts, turns in-page links into in-app screens, serves bundled script files from assets, and
 * hands vertical drags to a nested-scroll parent. The three-argument constructor does all setup in
 * order: the long-press handler, then init for settings and both clients, then the nested-scroll
 * helper, then the JavaScript bridge. Page events such as progress, title, errors, file choosers
 * and fullscreen video reach the host through one optional OnLoadingListener, which every caller
 * null-checks. loadFromNet chooses the user agent, query parameters and load path for each URL,
 * using defaultUserAgent captured in init and the one-shot isFirstLoad flag.
 */
package net.duohuo.magappx.common.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.kaiyuanrm.app.R;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.duohuo.core.dialog.DialogCallBack;
import net.duohuo.core.dialog.IDialog;
import net.duohuo.core.ioc.Ioc;
import net.duohuo.core.net.Net;
import net.duohuo.core.net.Result;
import net.duohuo.core.net.Task;
import net.duohuo.core.util.FileUtil;
import net.duohuo.core.util.LogUtil;
import net.duohuo.magapp.BuildConfig;
import net.duohuo.magappx.API;
import net.duohuo.magappx.SiteConfig;
import net.duohuo.magappx.UrlScheme;
import net.duohuo.magappx.chat.util.PermissionsChecker;
import net.duohuo.magappx.common.base.MagBaseActivity;
import net.duohuo.magappx.common.util.RecognitionUtil;
import net.duohuo.magappx.common.util.UrlUtils;
import net.duohuo.magappx.common.web.MallHelper;
import net.duohuo.magappx.common.web.WebObj;
import net.duohuo.magappx.main.login.UserApi;
import net.duohuo.magappx.main.login.model.UserPreference;

/**
 * WebView
 */
public class MagWebView extends WebView implements NestedScrollingChild  {

    /**
     * Set by loadFromNet from the URL it is given, before the login check, so it is updated even
     * for logged-out loads; the mall check in loadFromNet reads it right away.
     */
    public String baseUrl;
    /**
     * The engine's own user agent, captured in init before any token is added; each load rebuilds
     * the agent from this base, so tokens from earlier loads never pile up.
     */
    private String defaultUserAgent;
    private OnLoadingListener loadingListener;
    /**
     * Only the first same-site load takes the JSON-body path; it is set to false before that
     * request goes out and is never set back to true here.
     */
    private boolean isFirstLoad = true; // 是否首次加载
    /**
     * Holds the nested-scroll parent and state for the NestedScrollingChild methods below; it is
     * created in the constructor.
     */
    private NestedScrollingChildHelper mScrollingChildHelper;
    // Used by the nested scroll implementation
    private final int[] mScrollOffset = new int[2];
    /**
     * Receives the distances the parent consumed on each pre-scroll dispatch.
     */
    private final int[] mScrollConsumed = new int[2];
    /**
     * Added to a copy of each touch event; reset to zero at every gesture start.
     */
    private int mNestedYOffset = 0;
    /**
     * Y of the last handled touch event in view coordinates; the next move's dy is this minus the
     * new Y.
     */
    private int mLastMotionY;
    /**
     * True once a gesture start has been seen, so the first ACTION_MOVE can stand in for a missing
     * ACTION_DOWN; cleared on up or cancel.
     */
    boolean hasDown = false;
    /**
     * When false, onTouchEvent skips all nested-scroll work and passes events straight to the
     * WebView.
     */
    boolean isNestedScroll = true;

    // for js
    private static final String JQUERYMINJS = "jquery-1.8.0.min.js";
    private static final String UNDERSCOREMINJS = "underscore-min.js";
    private static final String VUEMINJS = "vue-2.1.8.js";

    /**
     * Passes null attributes on to the three-argument constructor, which does all the setup.
     */
    public MagWebView(Context context) {
        this(context, null);
    }

    public MagWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is cast to MagBaseActivity for the bridge and later to Activity, so it must be
     * an Activity of that type or a ClassCastException is thrown.
     */
    public MagWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clickListener();
        init();

        // The helper must exist before setNestedScrollingEnabled, because the override delegates
        // to it.
        mScrollingChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        // Page script reaches this object as window.MagAndroidClient; getLocation is overridden to
        // do nothing, so that bridge call returns with no result.
        addJavascriptInterface(new WebObj((MagBaseActivity)context) {
            // 此处不提供定位
            @Override
            @JavascriptInterface
            public void getLocation() {
            }
        }, "MagAndroidClient");

    }

    /**
     * Replaces any earlier long-click listener on this view.
     */
    public void clickListener() {
        setOnLongClickListener(new OnLongClickListener(){//长按页面上图片时的处理
            @Override
            public boolean onLongClick(View view) {
                WebView.HitTestResult result = getHitTestResult();
                int type = result.getType();
                // Returns true only for image hits, which consumes the long press; for links, text
                // and other hits it returns false, so default long-press handling still runs.
                if(type == WebView.HitTestResult.IMAGE_TYPE  || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                    //获取图片网址
                    String picPath = result.getExtra();
                    // The image URL from the hit test goes to RecognitionUtil.decode together with
                    // the current context.
                    RecognitionUtil.decode(getContext(), picPath);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 不处理嵌套滑动，子类可以根据具体情况在初始化view时调用
     */
    public void isNestedScrolling(boolean isNestedScroll) {
        // onTouchEvent reads the flag on every event, so a change takes effect with the next
        // touch.
        this.isNestedScroll = isNestedScroll;
    }

    /**
     * When nested scrolling is on, each vertical drag is offered to the parent first; if the
     * parent consumes any of it, the event is swallowed, so the page and the parent never both
     * move for the same delta. Example: last Y 500, move to 480 gives dy 20; if the parent
     * collapses a header and this view moves up 20px, mScrollOffset[1] is -20 and mLastMotionY
     * becomes 480 + 20 = 500, where the finger now sits in this view's coordinates.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (isNestedScroll) {
            MotionEvent vtev = MotionEvent.obtain(ev);
            int action = MotionEventCompat.getActionMasked(ev);
            // The offset is per gesture, so it is reset as soon as a new touch starts.
            if (action == MotionEvent.ACTION_DOWN) {
                mNestedYOffset = 0;
            }
            vtev.offsetLocation(0, mNestedYOffset);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    LogUtil.i("zmh", "down");
                    mNestedYOffset = 0;
                    hasDown = true;
                    mLastMotionY = (int) ev.getY();
                    // Asks ancestors to take part in a vertical nested scroll; if none accepts,
                    // the dispatch later returns false and the WebView scrolls alone.
                    startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // This move only records the start point and returns true, so it produces no
                    // dy and does not reach the WebView.
                    if (!hasDown) {  // 当webview处于边缘时并不会收到action_down事件
                        hasDown = true;
                        mLastMotionY = (int) ev.getY();
                        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                        mNestedYOffset = 0;
                        return true;
                    }
                    int y = (int) ev.getY();
                    int dy = mLastMotionY - y;
                    mLastMotionY = y;
                    // True means the parent consumed some of dy; returning true keeps the WebView
                    // from scrolling its content by the same delta.
                    if (dispatchNestedPreScroll(0, dy, mScrollConsumed, mScrollOffset)) {
                        mLastMotionY = y - mScrollOffset[1];
                        return true;
                    }
                    // The parent took nothing, so the event falls through to the WebView, which
                    // scrolls the page.
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Clearing the flag makes the next gesture's first move restart nested
                    // scrolling even if no down arrives.
                    hasDown = false;
                    stopNestedScroll();
                    break;
                }
            }
        }

        // The WebView always receives the original event; nested scrolling only decides whether it
        // is reached.
        return super.onTouchEvent(ev);
    }



    /**
     * 加载H5
     * @param url
     */
    public void loadFromNet(String url){
        // Four load paths: logged in with an approved host (an IP host, a whitelisted domain, a
        // mall-safe base URL, or the one extra fixed domain) loads with the user token and
        // themecolor; logged in with a cooperation domain first fetches a union token; any other
        // logged-in URL and every logged-out URL load with an empty token. An empty or null URL is
        // ignored.
        if(TextUtils.isEmpty(url)){
            return;
        }
        WebSettings webSettings = this.getSettings();
        baseUrl = UrlUtils.getBaseUrl(url);
        if(UserApi.checkLogin()){
            SiteConfig siteConfig = Ioc.get(SiteConfig.class);
            // 如果是当前网站的域名则带上token加载
            if(UrlUtils.isHostIP(url) || UrlUtils.isWhiteDomain(siteConfig.domainWhite, UrlUtils.getHost(url)) || MallHelper.isMallSafeUrl(baseUrl) || UrlUtils.isWhiteDomain("pay.vendor.example", UrlUtils.getHost(url))){
                final UserPreference pre = Ioc.get(UserPreference.class);
                // Rebuilt from defaultUserAgent on every call, so only the current token appears
                // in the agent.
                webSettings.setUserAgentString(defaultUserAgent+" "+ API.getUserAgent(pre.token));
                // The theme color comes from the app's link color resource and is added as a query
                // parameter through UrlUtils.
                url = UrlUtils.addGetUrlParameter(url, "themecolor="+getContext().getString(R.string.link));
                final Map<String, String> map = new HashMap<String, String>();
                // The Referer is whatever page this view shows when the call is made.
                map.put("Referer", getUrl());
                final String finalUrl = url;
                // Taken at most once per view, for the first approved load of a URL under the site
                // root; later loads of the same site use loadUrl.
                if(finalUrl.startsWith("http://site.example/") && !"http://site.example/".startsWith("https") && isFirstLoad){
                    // Cleared before the request is sent, so a second call made while it is in
                    // flight already goes through loadUrl.
                    isFirstLoad = false;
                    if(loadingListener != null){
                        loadingListener.onShowProgress();
                    }
                    // 同站H5先请求json形式的正文，再通过loadDataWithBaseURL加载到webView
                    Net.url(UrlUtils.addGetUrlParameter(url,"html_response_json=1")).showProgress(false).get(new Task<Result>() {

                        @Override
                        public void onResult(Result res) {
                            // The URL of the request that gave this response; the json parameter
                            // is stripped before use, so the base URL and the history entry match
                            // the page's own address.
                            String url = res.response.request().url().toString();
                            try {
                                // On success the HTML is the "data" field of the JSON; otherwise
                                // the raw response text is shown as the page.
                                if (res.success()) {
                                    loadDataWithBaseURL(UrlUtils.deleteGetUrlParameter(url, "html_response_json=1"), res.jo.getString("data"), "text/html", "utf-8", UrlUtils.deleteGetUrlParameter(url, "html_response_json=1"));
                                }else{
                                    loadDataWithBaseURL(UrlUtils.deleteGetUrlParameter(url, "html_response_json=1"), res.plain(), "text/html", "utf-8",  UrlUtils.deleteGetUrlParameter(url, "html_response_json=1"));
                                }
                            }catch (Exception e){
                                loadDataWithBaseURL("about:blank", "", "text/html", "utf-8",  UrlUtils.deleteGetUrlParameter(url, "html_response_json=1"));
                                if (loadingListener != null) {
                                    loadingListener.onShowErrorPage();
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            super.onError();
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadDataWithBaseURL("about:blank", "", "text/html", "utf-8",  finalUrl);
                                    if (loadingListener != null) {
                                        loadingListener.onShowErrorPage();
                                    }
                                }
                            });
                        }
                    });

                }else {
                    loadUrl(url, map);
                }
            }else{
                //第三方链接：合作域名使用联合token并添加themecolor，其余不添加token
                if(UrlUtils.isWhiteDomain(siteConfig.domainCooperation, UrlUtils.getHost(url))){
                    Net net = Net.url("http://site.example/mag/cloud/cloud/getUnionToken");
                    net.showProgress(false);
                    // Joins with "&" if the URL already has a query, else "?": "a.com/p" becomes
                    // "a.com/p?themecolor=…", "a.com/p?x=1" becomes "a.com/p?x=1&themecolor=…".
                    final String url2 = url + (url.contains("?")?"&":"?") + "themecolor="+getContext().getString(R.string.link);
                    net.get(new Task<Result>() {
                        @Override
                        public void onResult(Result res) {
                            String token = res.json().getString("data");
                            // The Referer is read when the token arrives, so it reflects the page
                            // shown at that moment.
                            webSettings.setUserAgentString(defaultUserAgent+" "+ API.getUserAgent(token));
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("Referer", getUrl());
                            loadUrl(url2, map);
                        }
                    });
                }else{
                    webSettings.setUserAgentString(defaultUserAgent+" "+ API.getUserAgent(""));
                    final Map<String,String> map = new HashMap<String,String>();
                    map.put("Referer", getUrl());
                    loadUrl(url, map);
                }
            }
        }else{
            // Logged out, only IP hosts get themecolor; every logged-out load uses the empty-token
            // agent.
            if(UrlUtils.isHostIP(url)){  // 如果是ip,则添加上themecolor
                url = url  + (url.contains("?")?"&":"?") + "themecolor="+getContext().getString(R.string.link);
            }
            webSettings.setUserAgentString(defaultUserAgent+" " + API.getUserAgent(""));
            Map<String,String> map = new HashMap<String,String>();
            map.put("Referer", getUrl());
            loadUrl(url, map);
        }
    }

    public void init() {
        setWebViewClient(new MagWebViewClient());
        // Before KitKat, images are held back until onPageFinished turns loading back on, so text
        // appears first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getSettings().setLoadsImagesAutomatically(true);
        }else {
            getSettings().setLoadsImagesAutomatically(false);
        }

        WebSettings wbset = this.getSettings();
        // Any exception from the plugin setting is printed and setup carries on.
        try{
            wbset.setPluginState(WebSettings.PluginState.ON);
        } catch(Exception e){
            e.printStackTrace();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            wbset.setMixedContentMode(0);
        wbset.setJavaScriptCanOpenWindowsAutomatically(true);

        wbset.setJavaScriptEnabled(true);
        wbset.setLoadWithOverviewMode(true);
        wbset.setUseWideViewPort(true);

        wbset.setDomStorageEnabled(true);
        wbset.setDatabaseEnabled(true);

        // The same "webview" directory holds both the web database and the geolocation database.
        final String path= FileUtil.getDir("webview").getPath();
        wbset.setDatabasePath(path);
        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MiB app cache limit.
        wbset.setAppCacheMaxSize(1024 * 1024 * 8);
        wbset.setAppCachePath(FileUtil.getCacheDir().getPath());

        wbset.setAllowFileAccess(true);
        wbset.setAppCacheEnabled(true);
        wbset.setMediaPlaybackRequiresUserGesture(false);
        // Pages are always fetched from the network, not from the HTTP cache.
        wbset.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Read after the settings above and before any token is added; loadFromNet appends to this
        // value.
        defaultUserAgent = wbset.getUserAgentString();

        // 设置地理位置权限
        wbset.setGeolocationEnabled(true);
        wbset.setGeolocationDatabasePath(path);

        this.requestFocus();

        // 获取标题，加载进度
        this.setWebChromeClient(new WebChromeClient() {
            // Both checks run on every progress update, so at 60 the placeholder and the progress
            // bar are both hidden again; at 30 only the placeholder is.
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if (progress > 20 && loadingListener != null) {
                    loadingListener.onHideCommonPlaceBg();
                }
                if (progress > 50 && loadingListener != null) {
                    loadingListener.onHideProgress();
                }
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                if (loadingListener != null) {
                    loadingListener.onReceivedTitle(view, title);
                }
            }

            // Asks the OS for location permission with request code 0 if it is missing, but shows
            // the allow dialog right away without waiting; only the positive button grants access,
            // and retain false means the page is asked again next time.
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissionsCallback callback) {
                PermissionsChecker permissionsChecker = new PermissionsChecker(getContext());
                boolean lacksPermission = permissionsChecker.judgePermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                if(lacksPermission){ // 没有权限
                    ActivityCompat.requestPermissions((Activity)getContext(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
                }
                // 由用户决定是否向该网页提供位置
                Ioc.get(IDialog.class).showDialog(getContext(), "提示", origin + " 请求获取您的位置，是否允许？", new DialogCallBack() {
                    @Override
                    public void onClick(int i) {
                        callback.invoke(origin, i == DialogInterface.BUTTON_POSITIVE, false);
                    }
                });
            }

            // Shown as a short toast and confirmed at once, so page script continues without a
            // modal.
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                Ioc.get(IDialog.class).showToastShort(getContext(), message);
                result.confirm();
                return true;
            }

            // Returning true claims the dialog; page script waits until the callback confirms on
            // the positive button or cancels on any other.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsResult) {
                Ioc.get(IDialog.class).showDialog(getContext(), "提示", message, new DialogCallBack() {
                    @Override
                    public void onClick(int i) {
                        if(i == DialogInterface.BUTTON_POSITIVE){
                            jsResult.confirm();
                        }else{
                            jsResult.cancel();
                        }
                    }
                });
                return true;
            }

            // All three openFileChooser overloads pass the single-file callback and null for the
            // multi-file one; onShowFileChooser does the reverse, so the listener must answer
            // whichever is non-null.
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMessage,
                                        String acceptType,
                                        String capture) {
                if (loadingListener != null) {
                    loadingListener.onShowFileUploadType(uploadMessage, null);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                if (loadingListener != null) {
                    loadingListener.onShowFileUploadType(uploadMsg, null);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                if (loadingListener != null) {
                    loadingListener.onShowFileUploadType(uploadMsg, null);
                }
            }

            // 文件选择上传
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (loadingListener != null) {
                    loadingListener.onShowFileUploadType(null, filePathCallback);
                }
                // Returns true even with no listener set, so the engine takes the chooser as
                // handled.
                return true;
            }

            // 视频全屏处理
            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                // The listener gets the video view and the callback needed to leave fullscreen
                // later.
                LogUtil.i("xsx", "9999999999990");
                if (loadingListener != null) {
                    loadingListener.onShowVideoFull(view, customViewCallback);
                }
            }

            // 视频退出全屏
            @Override
            public void onHideCustomView() {
                LogUtil.i("xsx", "8888888888888");
                if (loadingListener != null) {
                    loadingListener.onShowVideoNormal();
                }
            }

            // 视频加载时显示的空白View
            @Override
            public View getVideoLoadingProgressView() {
                FrameLayout layout = new FrameLayout(getContext());
                layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return layout;
            }
        });
    }


    /**
     * Decides where each in-page navigation goes and swaps bundled script files in for network
     * copies.
     */
    public class MagWebViewClient extends WebViewClient {

        public MagWebViewClient() {
            super();
        }

        /**
         * Checks run in this order and the first match wins: non-http schemes, the two thread
         * patterns, the user-home pattern, download links, the article comment bar, then loading
         * in this view. It always returns true, so the engine never follows a link by itself. Each
         * pattern's group 1 is the id, so a pattern without a capturing group throws; with a
         * pattern capturing digits after "tid=", "…?tid=42" opens thread 42.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // 非http链接交给UrlScheme处理
            if (!url.startsWith("http") && !url.startsWith("https")) {
                UrlScheme.toUrl(getContext(), url);
                return true;
            }

            SiteConfig config = Ioc.get(SiteConfig.class);
           // 通过全局帖子正则解析帖子
            if(!TextUtils.isEmpty(config.seekExp)){
                Pattern p = Pattern.compile(config.seekExp);
                Matcher m = p.matcher(url);
                if(m.find()){
                    String group = m.group(1);
                    UrlScheme.toUrl(getContext(), "http://site.example/mag/circle/v1/forum/threadViewPage?tid="+group);
                    return true;
                }
            }
            if (!TextUtils.isEmpty(config.global_thread_regular_expression)) {
                Pattern p = Pattern.compile(config.global_thread_regular_expression);
                Matcher m = p.matcher(url);
                if (m.find()) {
                    String group = m.group(1);
                    UrlScheme.toUrl(getContext(), "http://site.example/mag/circle/v1/forum/threadViewPage?tid=" + group);
                    return true;
                }
            }
            //用户主页正则
            if(!TextUtils.isEmpty(config.homeEep)){
                Pattern p = Pattern.compile(config.homeEep);
                Matcher m = p.matcher(url);
                if(m.find()){
                    String group = m.group(1);
                    UrlScheme.toUrl(getContext(), Ioc.getApplicationContext().getResources().getString(R.string.app_code) + "://userHome?userId=" +group);
                    return true;
                }
            }

            // 文件下载页面跳转到浏览器处理
            if (url.contains(".zip") || url.contains(".rar") || url.contains(".apk")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            }

            //如果存在commentBar代表是文章,不允许在webview中跳转
            if (findViewById(R.id.comment_bar) != null && !url.equals(getUrl())) {
                UrlScheme.toUrl(getContext(), url);
                return true;
            }

            // Strips the JSON-mode parameter so a link back to such a URL loads the normal page.
            url = UrlUtils.deleteGetUrlParameter(url, "html_response_json=1");
            view.loadUrl(url);
            if(loadingListener != null){
                loadingListener.onHideNaviAuthor();
            }
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Turns back on the image loading that init holds back before KitKat.
            if(!getSettings().getLoadsImagesAutomatically()){
                getSettings().setLoadsImagesAutomatically(true);
            }
            if(loadingListener != null){
                loadingListener.onWebPageLoadFinished();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every page start shows progress and clears share data, so one page's share info
            // never carries over to the next.
            if(loadingListener != null){
                loadingListener.onShowProgress();
                loadingListener.onClearShareInfo();  //清除分享相关数据
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (loadingListener != null) {
                loadingListener.onShowErrorPage();
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
            // Only when foreignMarket is set does the user choose: the positive button proceeds,
            // any other cancels; otherwise every certificate error cancels the load.
            if(BuildConfig.foreignMarket){
                Ioc.get(IDialog.class).showDialog(getContext(), "提示", "该网站https证书存在问题,是否继续？", "停止", "继续", new DialogCallBack() {
                    @Override
                    public void onClick(int i) {
                        if(i == DialogInterface.BUTTON_POSITIVE){
                            sslErrorHandler.proceed();
                        }else{
                            sslErrorHandler.cancel();
                        }
                    }
                });
            }else{
                sslErrorHandler.cancel();
            }

        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1){
                return null;
            }
            if(url.endsWith("magjs-x.js")){
                try {
                    InputStream asset = getContext().getAssets().open("magjs-x.js");
                    return new WebResourceResponse("application/x-javascript", "UTF-8", asset);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(url.endsWith(JQUERYMINJS)){
                try {
                    InputStream asset = getContext().getAssets().open(JQUERYMINJS);
                    return new WebResourceResponse("application/x-javascript", "UTF-8", asset);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(url.endsWith(UNDERSCOREMINJS)){
                try {
                    InputStream asset = getContext().getAssets().open(UNDERSCOREMINJS);
                    return new WebResourceResponse("application/x-javascript", "UTF-8", asset);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(url.endsWith(VUEMINJS)){
                try {
                    InputStream asset = getContext().getAssets().open(VUEMINJS);
                    return new WebResourceResponse("application/x-javascript", "UTF-8", asset);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

    }

    /**
     * All NestedScrollingChild methods delegate to the helper, which keeps the parent and its
     * state; onTouchEvent drives start, pre-scroll and stop through them.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mScrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mScrollingChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mScrollingChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mScrollingChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mScrollingChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, @android.support.annotation.Nullable int[] offsetInWindow) {
        return mScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, @android.support.annotation.Nullable int[] consumed,
                                           @android.support.annotation.Nullable int[] offsetInWindow) {
        return mScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }


    /**
     * 加载进度监听事件
     */
    public interface OnLoadingListener {
        /**
         * Set by the host screen to drive progress, error page, title, uploads, fullscreen video
         * and header state; every call site checks for null, so leaving it unset mutes all of
         * these.
         */
        public void onShowErrorPage();
        public void onHideErrorPage();
        public void onShowProgress();
        public void onHideProgress();
        public void onReceivedTitle(WebView view, String title);
        /**
         * Exactly one argument is non-null: the single-Uri callback from openFileChooser, or the
         * Uri-array callback from onShowFileChooser.
         */
        public void onShowFileUploadType(ValueCallback<Uri> uploadMsg, ValueCallback<Uri[]> uploadMessages);
        public void onClearShareInfo();
        public void onWebPageLoadFinished();
        public void onShowVideoFull(View view, IX5WebChromeClient.CustomViewCallback customViewCallback);
        public void onShowVideoNormal();
        public void onHideNaviAuthor();
        public void onHideCommonPlaceBg();
    }

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    public void setOnShowLoadingListener(OnLoadingListener loadingListener){
        this.loadingListener = loadingListener;
    }

}
