/*
 * One process-wide pool of 8192-byte buffers: obtain reuses the most recently released one or
 * allocates a new one. Both methods hold the instance lock, and a reused buffer keeps its old
 * bytes.
 */
package com.huawei.updatesdk.sdk.http;

import java.util.ArrayDeque;

/**
 * Reuses the byte buffers that the HTTP helper reads and writes through.
 */
public class BufferPool {
    private static final int BUFFER_SIZE = 8192;
    private static final int MAX_POOLED = 8;
    private static final BufferPool INSTANCE = new BufferPool();

    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();

    public static BufferPool getInstance() {
        return INSTANCE;
    }

    public synchronized byte[] obtain() {
        byte[] buffer = buffers.poll();
        return buffer == null ? new byte[BUFFER_SIZE] : buffer;
    }

    public synchronized void release(byte[] buffer) {
        // Null, a buffer of another length, or any beyond the eighth pooled is dropped for the
        // garbage collector.
        if (buffer != null && buffer.length == BUFFER_SIZE && buffers.size() < MAX_POOLED) {
            buffers.push(buffer);
        }
    }
}
