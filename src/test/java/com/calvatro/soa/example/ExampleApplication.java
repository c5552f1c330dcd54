/*
 * Boots the example application with one shared SpringCloudMicroservice, registers it with
 * discovery once it has started and deregisters it when its root context closes. Calls to
 * ExampleService go through the same object. The tests start their contexts through start as well,
 * so each context gets the microservice's environment properties before it refreshes. main shows a
 * round trip: start, then call greet on the service named by spring.application.name and log the
 * result.
 */
package com.calvatro.soa.example;

import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.microservice.Microservice;
import com.calvatro.soa.microservice.SpringCloudMicroservice;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * An application that hosts the starter: it exports ExampleService and calls it through invoke.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    /**
     * One instance is used by main, start, the listeners, invoke and the tests, so registration,
     * calls and deregistration go through the same object.
     */
    public static final Microservice MICROSERVICE = new SpringCloudMicroservice();

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = start(args);
        // Looks greet up by its exact parameter types, because invoke reads the return type from
        // the reflective Method.
        Method greet = ExampleService.class.getMethod("greet", String.class, int.class);
        // A null timeout and a null argument config leave both to defaults; the result comes back
        // as a Greeting, greet's return type, hence the casts.
        Object result = invoke(context.getEnvironment().getProperty("spring.application.name"),
                "greet", null, RequestMethod.POST, null, greet, "world", 2);
        log.info("greet returned text={} times={}", ((Greeting) result).getText(), ((Greeting) result).getTimes());
    }

    public static ConfigurableApplicationContext start(String... args) {
        // The initializer runs before the context refreshes, so the properties the microservice
        // sets on the environment are in place when beans are created.
        return new SpringApplicationBuilder(ExampleApplication.class)
                .initializers(context -> MICROSERVICE.setEnvironmentProperties(context.getEnvironment()))
                .run(args);
    }

    @EventListener
    public void onStarted(ApplicationStartedEvent event) {
        // Registers on ApplicationStartedEvent, after the context has refreshed, rather than while
        // beans are still being created.
        MICROSERVICE.registerService(event.getApplicationContext(), event.getApplicationContext().getBean(DiscoveryClientProperties.class));
    }

    /**
     * Only for this application's own context, not for the Ribbon client contexts beneath it.
     */
    @EventListener(condition = "#root.event.applicationContext.parent == null")
    public void onClosed(ContextClosedEvent event) {
        MICROSERVICE.deregisterService(event.getApplicationContext(), event.getApplicationContext().getBean(DiscoveryClientProperties.class));
    }

    /**
     * Calls serviceId's ExampleService at path as a client of it would.
     */
    public static Object invoke(String serviceId, String path, Integer timeout, RequestMethod requestMethod,
                                AnnotationArgumentsConfig argumentsConfig, Method method, Object... args) throws Exception {
        // The method config carries the path and the optional timeout for this one call.
        AnnotationMethodConfig methodConfig = new AnnotationMethodConfig();
        methodConfig.setPath(path);
        methodConfig.setTimeout(timeout);
        AnnotationBaseConfig baseConfig = new AnnotationBaseConfig();
        // The base config carries the interface's SoaServiceClient annotation, so the call can use
        // the settings declared there.
        baseConfig.setSoaServiceClient(ExampleService.class.getAnnotation(SoaServiceClient.class));
        // Passes the simple name ExampleService and version 1.0, matching the version on
        // @SoaServiceRegister in the implementation, plus the generic return type that the
        // response is converted to.
        return MICROSERVICE.invoke(serviceId, ExampleService.class.getSimpleName(), "1.0", method, args,
                method.getGenericReturnType(), methodConfig, argumentsConfig, requestMethod, baseConfig);
    }
}
