/*
 * Collects a URL and ordered parameters, then sends them with one shared OkHttp client, either as
 * a GET query string or as a POST form. Replies arrive on a background thread and are posted to
 * the main looper before the task sees them. With cache() on, the last successful body is stored
 * in a file under the app's net folder, and a stored body is delivered first, so the task can be
 * called twice for one request.
 */
package net.duohuo.core.net;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.duohuo.core.util.FileUtil;
import net.duohuo.core.util.LogUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One HTTP request: Net.url(..).param(..).get(task) or .post(task). The answer reaches the task on
 * the main thread; the system's proxy settings apply.
 */
public class Net {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Every task callback is posted through this handler so that it runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    /**
     * Insertion order is kept; a repeated key stays in its first position but takes the last
     * value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private boolean cache;

    private Net(String url) {
        this.url = url;
    }

    public static Net url(String url) {
        return new Net(url);
    }

    public Net param(String key, Object value) {
        // Null becomes an empty string; other values use String.valueOf, so 3 is sent as "3".
        params.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    /** Net draws no progress of its own: a page that wants one shows it until the task is called. */
    public Net showProgress(boolean showProgress) {
        return this;
    }

    /** Answer first from the last stored answer to the same request, then from the network. */
    public Net cache() {
        this.cache = true;
        return this;
    }

    public void get(Task<Result> task) {
        // HttpUrl.get throws IllegalArgumentException for a URL it can't parse, before anything is
        // sent.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        send(new Request.Builder().url(builder.build()).build(), task);
    }

    public void post(Task<Result> task) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        send(new Request.Builder().url(url).post(form.build()).build(), task);
    }

    private void send(final Request request, final Task<Result> task) {
        // The file name is the hex hash of the method, the URL and the parameter map's text; a
        // POST URL carries no parameters, so the map is what tells two POST requests apart.
        final File cacheFile = new File(FileUtil.getDir("net"),
                Integer.toHexString((request.method() + " " + request.url() + " " + params).hashCode()));
        if (cache && cacheFile.exists()) {
            // The stored body is posted before the network call is enqueued, and the main handler
            // runs posts in order, so the cached answer reaches the task first.
            final String stored = read(cacheFile);
            if (stored != null) {
                MAIN.post(new Runnable() {
                    public void run() {
                        // A cached Result has no response object.
                        task.onResult(new Result(null, stored));
                    }
                });
            }
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                LogUtil.i("Net", request.url() + " failed: " + e);
                MAIN.post(new Runnable() {
                    public void run() {
                        // The task gets onError on failure even if a cached answer was already
                        // delivered.
                        task.onError();
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's thread, not the main one.
                final String body = response.body().string();
                final Result result = new Result(response, body);
                // Only bodies whose success field is true are stored, so an error answer never
                // replaces a good cached one.
                if (cache && result.success()) {
                    write(cacheFile, body);
                }
                MAIN.post(new Runnable() {
                    public void run() {
                        task.onResult(result);
                    }
                });
            }
        });
    }

    private static String read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length; the loop reads until the buffer is full or
            // the stream ends, and off counts only the bytes actually read.
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            for (int n; off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) != -1; ) {
                off += n;
            }
            return new String(bytes, 0, off, "UTF-8");
        } catch (IOException e) {
            // On a read error null is returned, and send then delivers no cached answer.
            return null;
        }
    }

    private static void write(File file, String body) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body.getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed write is only logged; the answer still reaches the task.
            LogUtil.i("Net", "cache not stored: " + e);
        }
    }
}
