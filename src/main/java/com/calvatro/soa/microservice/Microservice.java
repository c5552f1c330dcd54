/*
 * Contract that a microservice framework binding implements: register and deregister the
 * application, prepare environment properties, perform a remote call, and adapt a raw
 * load-balancer instance into a Server. Implementations are found through ServiceLoader, and
 * RibbonServerUtils uses the first one found to wrap raw instances.
 */
package com.calvatro.soa.microservice;

import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.ribbon.util.Server;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 微服务框架的注册、调用入口, 实现类通过 ServiceLoader 加载
 */
public interface Microservice {

    void registerService(ApplicationContext applicationContext, DiscoveryClientProperties properties);

    void deregisterService(ApplicationContext applicationContext, DiscoveryClientProperties properties);

    void setEnvironmentProperties(ConfigurableEnvironment environment);

    /**
     * Receives everything that describes one call: the target service, interface and version, the
     * reflected method and its arguments, the generic return type for decoding, the method,
     * argument and class-level configs, and the HTTP method.
     */
    Object invoke(String serviceId,
                  String interfaceName,
                  String serviceVersion,
                  Method method,
                  Object[] args,
                  Type genericReturnType,
                  AnnotationMethodConfig methodProxyConfig,
                  AnnotationArgumentsConfig argumentsConfig,
                  RequestMethod requestMethod,
                  AnnotationBaseConfig annotationBaseConfig) throws Exception;

    Server getServer(Object rawServer);
}
