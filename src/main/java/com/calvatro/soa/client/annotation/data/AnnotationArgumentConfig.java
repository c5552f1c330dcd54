/*
 * Plain mutable bean with a single name field, which stays null until setName is called.
 */
package com.calvatro.soa.client.annotation.data;

/**
 * 单个参数的配置: GET 请求时的参数名
 */
public class AnnotationArgumentConfig {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
