/*
 * Per-thread read timeout in milliseconds, read by DynamicTimeoutHttpRequestFactory for each
 * connection; null means no override.
 */
package com.calvatro.soa.cloud.context;

/**
 * 当前线程的读超时(毫秒)
 */
public class TimeoutContext {

    private static final ThreadLocal<Integer> READ_TIMEOUT = new ThreadLocal<>();

    public static void setReadTimeout(Integer readTimeout) {
        READ_TIMEOUT.set(readTimeout);
    }

    public static Integer getReadTimeout() {
        return READ_TIMEOUT.get();
    }

    /**
     * Clear it after each call, so that a pooled thread does not carry the value into later
     * requests.
     */
    public static void remove() {
        READ_TIMEOUT.remove();
    }
}
