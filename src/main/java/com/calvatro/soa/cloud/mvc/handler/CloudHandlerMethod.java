/*
 * Marker subclass; wrapping a HandlerMethod copies its bean and method, so the type alone routes
 * it to the cloud adapter.
 */
package com.calvatro.soa.cloud.mvc.handler;

import org.springframework.web.method.HandlerMethod;

/**
 * 导出服务的 HandlerMethod, 只由 CloudRequestMappingHandlerAdapter 处理
 */
public class CloudHandlerMethod extends HandlerMethod {

    public CloudHandlerMethod(HandlerMethod handlerMethod) {
        super(handlerMethod);
    }
}
