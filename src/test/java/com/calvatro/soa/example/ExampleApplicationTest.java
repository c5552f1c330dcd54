/*
 * Drives the example application end to end through invoke: each request method, overloaded
 * methods, method and class timeouts, error bodies, a second application under its own context
 * path, the Ribbon rule chosen for each client and the management endpoints. All tests share the
 * context and port started by ExampleTestSupport. Calls address the service by the name example.
 * The second application is closed in a finally block, and the shared context is handed back to
 * SoaSpringContext.
 */
package com.calvatro.soa.example;

import static com.calvatro.soa.example.ExampleApplication.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.RandomRule;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentConfig;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.cloud.context.TimeoutContext;
import com.calvatro.soa.cloud.ribbon.rule.LabelAndWeightMetadataRule;
import com.calvatro.soa.cloud.util.MD5Utils;
import com.calvatro.soa.common.spring.SoaSpringContext;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.cloud.client.loadbalancer.ServiceRequestWrapper;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

class ExampleApplicationTest extends ExampleTestSupport {

    private static Method method(String name, Class<?>... types) throws Exception {
        return ExampleService.class.getMethod(name, types);
    }

    /**
     * Builds an argument config that names a single parameter; GET calls use it so the value is
     * sent under that name.
     */
    private static AnnotationArgumentsConfig arguments(String name) {
        AnnotationArgumentConfig config = new AnnotationArgumentConfig();
        config.setName(name);
        AnnotationArgumentsConfig arguments = new AnnotationArgumentsConfig();
        arguments.setArgumentConfigs(Collections.singletonList(config));
        return arguments;
    }

    /**
     * Reads a stored value with a GET whose only argument is named id; a missing key gives null.
     */
    private static Object get(Long id) throws Exception {
        return invoke("example", "get", null, RequestMethod.GET, arguments("id"), method("get", Long.class), id);
    }

    /**
     * Calls a management endpoint under /cloud on the application's own port with a plain
     * RestTemplate, without going through discovery.
     */
    private static String management(String path) {
        return new RestTemplate().getForObject("http://127.0.0.1:" + port + "/cloud/" + path, String.class);
    }

    @Test
    void exportedMethodsAnswerEveryRequestMethod() throws Exception {
        Greeting greeting = (Greeting) invoke("example", "greet", null, RequestMethod.POST, null,
                method("greet", String.class, int.class), "bob", 3);
        assertEquals("hello bob", greeting.getText());
        assertEquals(3, greeting.getTimes());

        // put and get share the implementation's map, so the value written by PUT is the one GET
        // reads back.
        invoke("example", "put", null, RequestMethod.PUT, null, method("put", Long.class, String.class), 7L, "seven");
        assertEquals("seven", get(7L));
        // The path template remove/{id} matches the path registered on the implementation's remove
        // method.
        invoke("example", "remove/{id}", null, RequestMethod.DELETE, null, method("remove", Long.class), 7L);
        assertNull(get(7L));

        // The two describe overloads are reached by the MD5 hex of their signature strings, giving
        // each overload its own path.
        assertEquals("number 5", invoke("example", MD5Utils.md5Hex("describe(int)"), null, RequestMethod.POST, null,
                method("describe", int.class), 5));
        assertEquals("text x", invoke("example", MD5Utils.md5Hex("describe(String)"), null, RequestMethod.POST, null,
                method("describe", String.class), "x"));
        // The ampersand checks that a GET argument holding a separator character reaches the
        // service intact.
        assertEquals("text fish & chips", invoke("example", MD5Utils.md5Hex("describe(String)"), null, RequestMethod.GET,
                arguments("text"), method("describe", String.class), "fish & chips"));
    }

    @Test
    void methodTimeoutThenClassTimeoutAndNoneLeft() throws Exception {
        Method sleep = method("sleep", long.class);
        // A method timeout of 200 ms ends a 1000 ms sleep with ResourceAccessException.
        assertThrows(ResourceAccessException.class,
                () -> invoke("example", "sleep", 200, RequestMethod.POST, null, sleep, 1000L));
        // A timeout of 0 falls back to the class timeout of 3000 ms: 1000 ms finishes, while 3500
        // ms exceeds it and fails.
        assertEquals("slept", invoke("example", "sleep", 0, RequestMethod.POST, null, sleep, 1000L));
        assertThrows(ResourceAccessException.class,
                () -> invoke("example", "sleep", 0, RequestMethod.POST, null, sleep, 3500L));
        // No read timeout may remain set on the thread once the calls are over.
        assertNull(TimeoutContext.getReadTimeout());
    }

    @Test
    void failingMethodAnswersWithErrorBody() throws Exception {
        // The failure comes back as a response body holding the exception class and message, not
        // as a thrown exception.
        String body = (String) invoke("example", "fail", null, RequestMethod.POST, null, method("fail", String.class), "boom");
        assertTrue(body.contains("java.lang.IllegalStateException") && body.contains("boom"), body);
    }

    @Test
    void callReachesServiceUnderContextPath() throws Exception {
        // Starts a second application named example-app under context path /app, against the same
        // ZooKeeper.
        ConfigurableApplicationContext other = start("--spring.application.name=example-app", "--server.servlet.context-path=/app");
        try {
            Greeting greeting = (Greeting) invoke("example-app", "greet", null, RequestMethod.POST, null,
                    method("greet", String.class, int.class), "ann", 1);
            assertEquals("hello ann", greeting.getText());

            Map<String, String> metadata = new HashMap<>();
            metadata.put("contextPath", "/app");
            metadata.put("cloudContextPath", "/cloud");
            // The transformer puts contextPath and then cloudContextPath from the instance
            // metadata in front of the request path, so /x becomes /app/cloud/x.
            ServiceInstance instance = new DefaultServiceInstance("1", "example-app", "127.0.0.1", 8080, false, metadata);
            MockClientHttpRequest request = new MockClientHttpRequest(HttpMethod.POST, URI.create("http://example-app/x"));
            context.getBean(LoadBalancerRequestTransformer.class).transformRequest(new ServiceRequestWrapper(request, instance, null), instance);
            assertEquals("http://example-app/app/cloud/x", request.getURI().toString());
        } finally {
            other.close();
            // Hands the shared context back to SoaSpringContext after the second application
            // closes, for the tests that follow.
            context.getBean(SoaSpringContext.class).setApplicationContext(context);
        }
    }

    @Test
    void everyRibbonClientGetsTheLabelRuleUnlessPropertiesSetOne() {
        SpringClientFactory clientFactory = context.getBean(SpringClientFactory.class);
        assertTrue(clientFactory.getInstance("example", IRule.class) instanceof LabelAndWeightMetadataRule);
        // custom gets RandomRule from the property passed in ExampleTestSupport, which takes the
        // place of the label rule.
        assertTrue(clientFactory.getInstance("custom", IRule.class) instanceof RandomRule);
    }

    @Test
    void managementEndpoints() throws Exception {
        get(1L);
        assertTrue(management("pathInfo").contains("\"interfaceName\":\"com.calvatro.soa.example.ExampleService\""));
        assertTrue(management("instance/names").contains("\"example\""));
        assertTrue(management("instance/info/memory?serviceId=example").contains("127.0.0.1:" + port));
        // An unknown serviceId gives the fixed not-found message in a normal reply.
        assertEquals("当前服务未初始化，或不存在:unknown", management("instance/info/memory?serviceId=unknown"));
        // An empty serviceId with force=true reloads the instances, and the reply lists this
        // application's address.
        assertTrue(management("instance/reload?serviceId=&force=true").contains("127.0.0.1:" + port));
        assertTrue(management("instance/info/zk?serviceId=").contains("\"example\":[{\"address\":\"127.0.0.1\""));
        // A bean lookup answers with the bean's toString, here the default form of class name, @
        // and hash.
        assertTrue(management("env/bean?name=exampleServiceImpl").startsWith(ExampleServiceImpl.class.getName() + "@"));
        assertTrue(management("env/bean?name=systemProperties").startsWith("java.util.Properties@"));
        // An unknown class name gives the fixed missing-bean message.
        assertEquals("当前 bean 不存在或未初始化：no.Such", management("env/bean?clazz=no.Such"));
    }
}
