/*
 * Runtime class annotation carrying the version segment, extra interface-level paths and an
 * opt-out for the whole class.
 */
package com.calvatro.soa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要导出为 /cloud/接口名/版本/方法名 的服务实现类
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaServiceRegister {

    /**
     * The version sits between the interface name and the method, as in /cloud/Greeter/2.0/echo in
     * the test.
     */
    String version() default "";

    /**
     * 接口名之外的附加路径
     */
    String[] path() default {};

    boolean ignoreExportSOA() default false;
}
