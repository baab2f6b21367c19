/*
 * Loads the "url" extra into a MagWebView and serves as its OnLoadingListener. The web view
 * reports progress, errors, title, file requests, full-screen video and the end of loading, and
 * each callback shows or hides one view of the layout. A file request opens the system chooser.
 * The result comes back through onActivityResult to whichever of the two stored callbacks the web
 * view supplied.
 */
package net.duohuo.magappx.common.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kaiyuanrm.app.R;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import net.duohuo.magappx.common.base.MagBaseActivity;
import net.duohuo.magappx.common.view.MagWebView;

/**
 * The in-app web page: shows the "url" extra in a MagWebView, with the page's title, a progress
 * bar, an error view (a click loads again), file choosing and full-screen video.
 */
public class WebActivity extends MagBaseActivity implements MagWebView.OnLoadingListener {
    static final int REQUEST_FILE = 1;

    MagWebView webView;
    private TextView titleV;
    private View progressV;
    private View errorV;
    private View placeBgV;
    private ViewGroup videoFullV;
    /**
     * The single-URI callback, set and cleared together with uploadMessages around one chooser
     * round trip.
     */
    private ValueCallback<Uri> uploadMsg;
    private ValueCallback<Uri[]> uploadMessages;
    /**
     * Kept while a video is full screen, so the web view can be told when full screen ends.
     */
    private IX5WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = (MagWebView) findViewById(R.id.web);
        titleV = (TextView) findViewById(R.id.navi_title);
        progressV = findViewById(R.id.progress);
        errorV = findViewById(R.id.error);
        placeBgV = findViewById(R.id.place_bg);
        videoFullV = (ViewGroup) findViewById(R.id.video_full);
        webView.setOnShowLoadingListener(this);
        errorV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error view first, then loads the same URL again from the network.
                onHideErrorPage();
                webView.loadFromNet(getIntent().getStringExtra("url"));
            }
        });
        webView.loadFromNet(getIntent().getStringExtra("url"));
    }

    @Override
    public void onShowErrorPage() {
        errorV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideErrorPage() {
        errorV.setVisibility(View.GONE);
    }

    @Override
    public void onShowProgress() {
        progressV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideProgress() {
        progressV.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        titleV.setText(title);
    }

    @Override
    public void onShowFileUploadType(ValueCallback<Uri> uploadMsg, ValueCallback<Uri[]> uploadMessages) {
        this.uploadMsg = uploadMsg;
        this.uploadMessages = uploadMessages;
        // Accepts any openable file type; the chooser has no title.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // The result comes back in onActivityResult under REQUEST_FILE.
        startActivityForResult(Intent.createChooser(pick, null), REQUEST_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE) {
            return;
        }
        // A cancel, or a result with no data, answers null.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (uploadMsg != null) {
            // Each stored callback is answered once, even with null, so the page's file input is
            // not left waiting.
            uploadMsg.onReceiveValue(uri);
        }
        if (uploadMessages != null) {
            // The array form gets a one-element array, or null when nothing was chosen.
            uploadMessages.onReceiveValue(uri == null ? null : new Uri[]{uri});
        }
        // Cleared so a later result cannot reach a request that has already been answered.
        uploadMsg = null;
        uploadMessages = null;
    }

    /** This page keeps no share information. */
    @Override
    public void onClearShareInfo() {
    }

    @Override
    public void onWebPageLoadFinished() {
        // Also hides the place_bg view, as onHideCommonPlaceBg does.
        onHideProgress();
        placeBgV.setVisibility(View.GONE);
    }

    @Override
    public void onShowVideoFull(View view, IX5WebChromeClient.CustomViewCallback callback) {
        customViewCallback = callback;
        // The view the web view supplies for the video is placed in the full-screen container.
        videoFullV.addView(view);
        videoFullV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowVideoNormal() {
        videoFullV.removeAllViews();
        videoFullV.setVisibility(View.GONE);
        if (customViewCallback != null) {
            // Tells the web view that full screen has ended; the callback is then dropped so it is
            // called only once per video.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    /** The title bar of this page shows no author. */
    @Override
    public void onHideNaviAuthor() {
    }

    @Override
    public void onHideCommonPlaceBg() {
        placeBgV.setVisibility(View.GONE);
    }
}
