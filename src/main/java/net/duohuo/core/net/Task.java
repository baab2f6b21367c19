package net.duohuo.core.net;

/**
 * What a request hands its answer to, on the main thread.
 */
public abstract class Task<T> {
    public abstract void onResult(T result);

    /** The request failed: no answer could be read. */
    public void onError() {
    }
}
