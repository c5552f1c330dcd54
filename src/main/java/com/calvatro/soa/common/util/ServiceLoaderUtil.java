/*
 * Loads every ServiceLoader provider of a type into a new ArrayList, using the thread context
 * class loader.
 */
package com.calvatro.soa.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class ServiceLoaderUtil {

    /**
     * 返回可修改的列表, 调用方可以继续添加元素
     */
    public static <T> List<T> load(Class<T> clazz) {
        List<T> result = new ArrayList<>();
        // Iteration instantiates each provider in turn; an empty list means none is registered.
        for (T service : ServiceLoader.load(clazz)) {
            result.add(service);
        }
        return result;
    }
}
