/*
 * Lowercase hex MD5 of the text's UTF-8 bytes; the test uses it for overloaded-method path
 * segments.
 */
package com.calvatro.soa.cloud.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5Utils {

    public static String md5Hex(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
