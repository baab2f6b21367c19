package com.tencent.liteav.videoediter.core.callback;

/** Progress (0..1) and completion of a run. */
public interface ProgressListener {
    void onProgress(float progress);

    void onComplete(int code, String msg);
}
