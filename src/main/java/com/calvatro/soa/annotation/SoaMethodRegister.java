/*
 * Runtime method annotation that adds extra export paths and can opt a single method out of
 * export.
 */
package com.calvatro.soa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法级的导出配置
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaMethodRegister {

    /**
     * 方法名之外的附加路径
     */
    String[] path() default {};

    /**
     * True leaves the method unmapped; the test expects no paths for its hidden method.
     */
    boolean ignoreExportSOA() default false;
}
