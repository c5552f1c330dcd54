/*
 * Mutable bean with a call's path and its method-level timeout.
 */
package com.calvatro.soa.client.annotation.data;

/**
 * 一次调用的方法配置: 路径和方法上的超时时间
 */
public class AnnotationMethodConfig {

    private String path;
    /**
     * Boxed Integer, so an unset timeout reads as null rather than zero.
     */
    private Integer timeout;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
