/*
 * Checks which paths CloudRequestMappingHandlerMapping assigns, using a sample interface and two
 * implementations. Each exported method gets paths under /cloud, built from the interface name and
 * then any class-level extra path, followed by the version. Last comes the method name, or for an
 * overloaded name the MD5 of its simple signature, plus any method-level extra path. Ignored
 * methods, methods outside the interface, Object methods and classes marked ignoreExportSOA get no
 * mapping.
 */
package com.calvatro.soa.cloud.mvc.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvatro.soa.annotation.SoaMethodRegister;
import com.calvatro.soa.annotation.SoaServiceRegister;
import com.calvatro.soa.cloud.util.MD5Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

class CloudRequestMappingHandlerMappingTest {

    /**
     * The two hello overloads exercise hashed path segments; echo is unique and keeps its plain
     * name.
     */
    interface Greeter {
        String hello(String name);

        String hello(String name, int times);

        void hidden();

        String[] echo(String[] values);
    }

    @SoaServiceRegister(version = "2.0", path = "greet")
    static class GreeterImpl implements Greeter {
        @SoaMethodRegister(path = "hi/{name}")
        public String hello(String name) {
            return name;
        }

        public String hello(String name, int times) {
            return name;
        }

        @SoaMethodRegister(ignoreExportSOA = true)
        public void hidden() {
        }

        public String[] echo(String[] values) {
            return values;
        }

        public String notInInterface() {
            return "";
        }
    }

    /**
     * Class-level opt-out: none of its methods should be mapped, even though they implement the
     * interface.
     */
    @SoaServiceRegister(version = "1.0", ignoreExportSOA = true)
    static class IgnoredImpl implements Greeter {
        public String hello(String name) {
            return name;
        }

        public String hello(String name, int times) {
            return name;
        }

        public void hidden() {
        }

        public String[] echo(String[] values) {
            return values;
        }
    }

    private final CloudRequestMappingHandlerMapping mapping = new CloudRequestMappingHandlerMapping();

    /**
     * Returns null when the mapping declines the method, and otherwise returns its URL patterns.
     */
    private Set<String> paths(Class<?> type, String name, Class<?>... params) throws Exception {
        RequestMappingInfo info = mapping.getMappingForMethod(type.getMethod(name, params), type);
        return info == null ? null : info.getPatternsCondition().getPatterns();
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void exportsInterfaceMethodsUnderNameVersionAndExtraPaths() throws Exception {
        assertEquals(set("/cloud/Greeter/2.0/echo", "/cloud/greet/2.0/echo"), paths(GreeterImpl.class, "echo", String[].class));

        // hello is overloaded, so its segment is the MD5 of hello(String) rather than the name;
        // its extra hi/{name} path applies under both interface prefixes.
        String md5 = MD5Utils.md5Hex("hello(String)");
        assertEquals(set("/cloud/Greeter/2.0/" + md5, "/cloud/Greeter/2.0/hi/{name}",
                "/cloud/greet/2.0/" + md5, "/cloud/greet/2.0/hi/{name}"), paths(GreeterImpl.class, "hello", String.class));
        assertEquals(set("/cloud/Greeter/2.0/" + MD5Utils.md5Hex("hello(String,int)"),
                "/cloud/greet/2.0/" + MD5Utils.md5Hex("hello(String,int)")), paths(GreeterImpl.class, "hello", String.class, int.class));
    }

    @Test
    void leavesOutIgnoredObjectAndNonInterfaceMethods() throws Exception {
        assertNull(paths(GreeterImpl.class, "hidden"));
        assertNull(paths(GreeterImpl.class, "notInInterface"));
        // toString is inherited from Object and so gets no mapping.
        assertNull(paths(GreeterImpl.class, "toString"));
        assertNull(paths(IgnoredImpl.class, "echo", String[].class));
    }
}
