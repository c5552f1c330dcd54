/*
 * Static holder for the ApplicationContext that Spring injects when this class is a bean; the
 * static getters delegate to it.
 */
package com.calvatro.soa.common.spring;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有 spring 上下文, 供非 spring 管理的类查找 bean
 */
public class SoaSpringContext implements ApplicationContextAware {

    /**
     * Static, and set by Spring only when this bean is created, so calling getBean before
     * injection throws a NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> clazz) {
        return applicationContext.getBeansOfType(clazz);
    }
}
