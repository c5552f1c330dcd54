/*
 * Shared HttpHeaders preset with a UTF-8 JSON content type, filled once in the static initializer.
 */
package com.calvatro.soa.cloud.constant;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class RestHeaderConstants {

    public static final HttpHeaders DEFAULT_HEADER = new HttpHeaders();

    static {
        DEFAULT_HEADER.setContentType(MediaType.parseMediaType("application/json;charset=UTF-8"));
    }
}
