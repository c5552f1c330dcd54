/*
 * Shared wire format for calls: arguments travel as a JSON array, and results travel as JSON text,
 * except that a String result is sent raw and a null result becomes an empty body.
 * encodeParams2String pairs with decodeParams(byte[], Type[]) for arguments, and encodeResult
 * pairs with decodeParams(byte[], Type) for results.
 */
package com.calvatro.soa.client.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 调用方与服务方共用的序列化: 参数为 JSON 数组, 结果为 JSON (String 结果为原文, null 为空)
 */
public class JsonCallSerializUtils {

    public static String encodeParams2String(Object[] args) {
        // Null args encode as an empty JSON array, so the server decodes zero arguments.
        return JSON.toJSONString(args == null ? new Object[0] : args);
    }

    /**
     * 服务方读取参数: 按方法的泛型参数类型解析 JSON 数组
     */
    public static Object[] decodeParams(byte[] body, Type[] types) {
        if (body == null || body.length == 0) {
            return new Object[0];
        }
        // Each element is parsed into the type at its index, so generic parameter types such as
        // List<Foo> get typed elements.
        List<Object> args = JSON.parseArray(new String(body, StandardCharsets.UTF_8), types);
        return args == null ? new Object[0] : args.toArray();
    }

    /**
     * 服务方写出结果, 与 decodeParams(byte[], Type) 对应
     */
    public static byte[] encodeResult(Object result) {
        if (result == null) {
            return new byte[0];
        }
        String text = result instanceof String ? (String) result : JSON.toJSONString(result);
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static Object decodeParams(byte[] result, Type type) {
        // Void return types and empty bodies both give null, matching the empty body encodeResult
        // writes for null.
        if (result == null || result.length == 0 || type == void.class || type == Void.class) {
            return null;
        }
        String text = new String(result, StandardCharsets.UTF_8);
        // encodeResult wrote String results raw, so the text is returned as is instead of being
        // parsed as JSON.
        if (type == String.class) {
            return text;
        }
        return JSON.parseObject(text, type);
    }
}
