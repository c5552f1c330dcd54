package com.calvatro.soa.cloud.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HttpPathUtilsTest {

    @Test
    void joinsAndFoldsSlashes() {
        assertEquals("http://svc/Foo/1.0/bar", HttpPathUtils.requestUrl("svc/Foo/1.0/bar"));
        // The double slash after the scheme is kept, while the one inside the path folds to one.
        assertEquals("http://a:8080/app/cloud/x", HttpPathUtils.requestUrl("http://", "a:8080/app//cloud/x"));
        assertEquals("https://a/b/c", HttpPathUtils.requestUrl("https://a/", "/b", "c"));
        assertEquals("/cloud/pathInfo", HttpPathUtils.requestUri("/cloud" + "/pathInfo"));
        assertEquals("/cloud/x", HttpPathUtils.requestUri("cloud//x"));
    }
}
