/*
 * Request factory that applies the calling thread's TimeoutContext read timeout to each new
 * connection.
 */
package com.calvatro.soa.cloud.rest;

import com.calvatro.soa.cloud.context.TimeoutContext;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * 每个连接使用 TimeoutContext 中当前线程的读超时
 */
public class DynamicTimeoutHttpRequestFactory extends SimpleClientHttpRequestFactory {

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        // The superclass prepares the method and stream flags first; the timeout is then applied
        // on top.
        super.prepareConnection(connection, httpMethod);
        Integer readTimeout = TimeoutContext.getReadTimeout();
        // Null leaves the connection's existing read timeout unchanged.
        if (readTimeout != null) {
            connection.setReadTimeout(readTimeout);
        }
    }
}
