/*
 * Reflection helpers for spotting Object's own methods and for building method signature strings.
 */
package com.calvatro.soa.common.util;

import com.calvatro.soa.client.util.TypeUtils;

import java.lang.reflect.Method;
import java.util.StringJoiner;

public class SoaReflectionUtils {

    public static boolean objectMethod(Method method) {
        // True only for methods declared on Object itself; a class that overrides toString
        // declares its own method.
        return method.getDeclaringClass() == Object.class;
    }

    /**
     * name(Type,Type), simpleType 为 true 时使用不带包名的类型名
     */
    public static String buildMethodSignature(Method method, boolean simpleType) {
        // For example, echo(String[]) with simple types, echo(java.lang.String[]) without them,
        // and hidden() for no parameters.
        StringJoiner joiner = new StringJoiner(",", method.getName() + "(", ")");
        for (Class<?> parameterType : method.getParameterTypes()) {
            String typeName = parameterType.getTypeName();
            joiner.add(simpleType ? TypeUtils.simpleType(typeName) : typeName);
        }
        return joiner.toString();
    }
}
