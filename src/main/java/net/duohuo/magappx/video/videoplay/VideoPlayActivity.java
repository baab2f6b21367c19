/*
 * Shows a VideoView with media controls and asks the server for the content's details. On success
 * it plays the URL found at "data.video_url".
 */
package net.duohuo.magappx.video.videoplay;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import net.duohuo.core.net.Net;
import net.duohuo.core.net.Result;
import net.duohuo.core.net.Task;
import net.duohuo.core.util.SafeJsonUtil;
import net.duohuo.magappx.common.base.MagBaseActivity;

/**
 * Plays the video of the content whose id is the "contentId" extra.
 */
public class VideoPlayActivity extends MagBaseActivity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        Net.url("http://app.example/mag/circle/v1/show/contentDetail")
                .param("id", getIntent().getIntExtra("contentId", 0)).showProgress(false).get(new Task<Result>() {
            @Override
            public void onResult(Result result) {
                // On failure nothing plays and the view stays empty.
                if (result.success()) {
                    videoView.setVideoURI(Uri.parse(SafeJsonUtil.getString(result.json(), "data.video_url")));
                    videoView.start();
                }
            }
        });
    }
}
