/*
 * Error attributes that always include the exception and message, even when the caller's options
 * leave them out.
 */
package com.calvatro.soa.cloud.mvc.exception;

import java.util.Map;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.error.ErrorAttributeOptions.Include;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.web.context.request.WebRequest;

/**
 * 错误内容总是带上异常类名和异常信息, 供调用方识别
 */
public class CloudErrorAttributes extends DefaultErrorAttributes {

    @Override
    public Map<String, Object> getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options) {
        // including adds to the requested options, so all other fields still follow the caller's
        // settings.
        return super.getErrorAttributes(webRequest, options.including(Include.EXCEPTION, Include.MESSAGE));
    }
}
