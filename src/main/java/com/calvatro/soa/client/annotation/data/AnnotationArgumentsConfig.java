/*
 * Mutable bean holding per-argument configs whose list positions match the method's parameter
 * positions; the setter stores the list as given.
 */
package com.calvatro.soa.client.annotation.data;

import java.util.List;

/**
 * 方法参数的配置, 顺序与参数一致
 */
public class AnnotationArgumentsConfig {

    private List<AnnotationArgumentConfig> argumentConfigs;

    public List<AnnotationArgumentConfig> getArgumentConfigs() {
        return argumentConfigs;
    }

    public void setArgumentConfigs(List<AnnotationArgumentConfig> argumentConfigs) {
        this.argumentConfigs = argumentConfigs;
    }
}
