/*
 * Response error handler that treats every status as success, so RestTemplate returns 4xx and 5xx
 * responses instead of throwing.
 */
package com.calvatro.soa.cloud.rest;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * 4xx/5xx 不抛异常, 由调用方读取错误内容
 */
public class CloudResponseErrorHandler implements ResponseErrorHandler {

    @Override
    public boolean hasError(ClientHttpResponse response) {
        return false;
    }

    @Override
    public void handleError(ClientHttpResponse response) {
    }
}
