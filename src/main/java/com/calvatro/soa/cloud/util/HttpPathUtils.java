/*
 * Builds request paths and URLs by joining parts with '/' and collapsing repeated slashes.
 */
package com.calvatro.soa.cloud.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpPathUtils {

    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://)(.*)$");

    /**
     * 以单个 '/' 开头且不含连续 '/' 的路径
     */
    public static String requestUri(String path) {
        // For example, "a//b" becomes "/a/b", and "/x" first becomes "//x" and then "/x".
        return ("/" + path).replaceAll("/{2,}", "/");
    }

    /**
     * 用 '/' 连接各部分; 没有 scheme 时补 http://, scheme 之后的连续 '/' 合并为一个
     */
    public static String requestUrl(String... parts) {
        String url = String.join("/", parts);
        String scheme = "http://";
        Matcher matcher = SCHEME.matcher(url);
        if (matcher.matches()) {
            scheme = matcher.group(1);
            url = matcher.group(2);
        }
        return scheme + requestUri(url).substring(1);
    }
}
