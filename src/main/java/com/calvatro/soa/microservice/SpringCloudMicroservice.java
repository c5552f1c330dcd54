/*
 * Implements Microservice on Spring Cloud. Register, deregister and environment setup are
 * delegated to the ServiceLoader-selected ServiceDiscovery. invoke builds the URL
 * serviceId/interface/[version/]path, sets a read timeout in TimeoutContext, JSON-encodes the
 * arguments and dispatches on the HTTP method through the "loadBalancedRestTemplate" bean. The
 * byte response is decoded into the generic return type. TimeoutContext is cleared in a finally
 * block, so it is reset on every exit from the try, including exceptions.
 */
package com.calvatro.soa.microservice;

import com.calvatro.soa.client.annotation.data.AnnotationArgumentConfig;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.util.JsonCallSerializUtils;
import com.calvatro.soa.cloud.constant.RestHeaderConstants;
import com.calvatro.soa.cloud.context.TimeoutContext;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.ribbon.util.Server;
import com.calvatro.soa.cloud.util.HttpPathUtils;
import com.calvatro.soa.common.spring.SoaSpringContext;
import com.calvatro.soa.discovery.ServiceDiscovery;
import com.calvatro.soa.discovery.ServiceDiscoveryProvider;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

/**
 * spring cloud 微服务框架的调用
 *
 */
public class SpringCloudMicroservice implements Microservice{

    private static final Logger log = LoggerFactory.getLogger(SpringCloudMicroservice.class);


    @Override
    public void registerService(ApplicationContext applicationContext, DiscoveryClientProperties properties) {
        // The provider is looked up on each call and throws a RuntimeException if no
        // ServiceDiscovery is registered.
        ServiceDiscovery serviceDiscovery = ServiceDiscoveryProvider.getServiceDiscovery();
        serviceDiscovery.registerService(applicationContext,properties);
    }

    @Override
    public void deregisterService(ApplicationContext applicationContext, DiscoveryClientProperties properties) {
        ServiceDiscovery serviceDiscovery = ServiceDiscoveryProvider.getServiceDiscovery();
        serviceDiscovery.deregisterService(applicationContext,properties);
    }

    @Override
    public void setEnvironmentProperties(ConfigurableEnvironment environment) {
        ServiceDiscovery serviceDiscovery = ServiceDiscoveryProvider.getServiceDiscovery();
        serviceDiscovery.setEnvironmentProperties(environment);
    }

    @Override
    public Object invoke(String serviceId,
                         String interfaceName,
                         String serviceVersion,
                         Method method,
                         Object[] args,
                         Type genericReturnType,
                         AnnotationMethodConfig methodProxyConfig,
                         AnnotationArgumentsConfig argumentsConfig,
                         RequestMethod requestMethod,
                         AnnotationBaseConfig annotationBaseConfig) throws Exception {

        byte[] result = null;
        // Runs before the try, so a failure here never reaches the TimeoutContext cleanup.
        String url = resolveUrl(methodProxyConfig.getPath(), serviceId, interfaceName, serviceVersion);
        try {
            // The URL's first segment is the service id in host position, which this load-balanced
            // template resolves to an instance.
            RestTemplate restTemplate = (RestTemplate)SoaSpringContext.getBean("loadBalancedRestTemplate");
            Integer methodTimeout = methodProxyConfig.getTimeout();// 直接取方法上的超时时间
            Integer classTimeout = annotationBaseConfig.getSoaServiceClient().timeout(); //类上的超时时间
            // Must run before the request so the timeout applies to this call. The finally block
            // clears it so it does not carry into the next invoke.
            prepareTimeout(methodTimeout, classTimeout);

            // The JSON body is sent only by POST and PUT. GET and DELETE pass args as URI
            // variables instead.
            String params = JsonCallSerializUtils.encodeParams2String(args);
            switch (requestMethod) {
                case POST:
                    // args also fill any {placeholders} in the URL.
                    ResponseEntity<byte[]> responseEntity = restTemplate.postForEntity(url,
                            new HttpEntity<>(params, RestHeaderConstants.DEFAULT_HEADER), byte[].class, args);
                    result = responseEntity.getBody();
                    HttpStatus statusCode = responseEntity.getStatusCode();
                    // For a 4xx or 5xx status, the raw body is returned as a String in the
                    // platform charset instead of being decoded.
                    if (statusCode.series() == HttpStatus.Series.SERVER_ERROR || statusCode.series() == HttpStatus.Series.CLIENT_ERROR) {
                        return new String(result);
                    }
                    break;
                case PUT:
                    // PUT and DELETE leave result null, so decodeParams receives null for them.
                    restTemplate.put(url, params, args);
                    break;
                case GET:
                    // The query string is appended only for GET, and only when argument configs
                    // exist.
                    // The path is expanded from args first, so the encoded query is not expanded or
                    // encoded again.
                    String queryString = getQueryString(args, argumentsConfig);
                    URI uri = restTemplate.getUriTemplateHandler().expand(url, args);
                    if (!StringUtils.isEmpty(queryString)) {
                        uri = URI.create(uri + "?" + queryString);
                    }
                    ResponseEntity<byte[]> getEntity = restTemplate.getForEntity(uri, byte[].class);
                    result = getEntity.getBody();
                    HttpStatus statusCodeForGet = getEntity.getStatusCode();
                    if (statusCodeForGet.series() == HttpStatus.Series.SERVER_ERROR || statusCodeForGet.series() == HttpStatus.Series.CLIENT_ERROR) {
                        return new String(result);
                    }
                    break;
                case DELETE:
                    restTemplate.delete(url, args);
                    break;
            }
            return JsonCallSerializUtils.decodeParams(result, genericReturnType);
        } finally {
            TimeoutContext.remove();
        }
    }

    @Override
    public Server getServer(Object rawServer) {
        // The raw object must be a Ribbon Server, or the SpringCloudServer constructor cast fails.
        return new SpringCloudServer(rawServer);
    }

    /**
     * A positive method timeout wins, otherwise a positive class timeout is used, otherwise
     * nothing is set. For example, method 0 and class 3000 set 3000, while a null method timeout
     * with class 0 leaves TimeoutContext untouched.
     */
    private void prepareTimeout(Integer methodTimeout, Integer classTimeout) {
        if (methodTimeout != null && methodTimeout > 0) {
            TimeoutContext.setReadTimeout(methodTimeout);
        } else if (classTimeout > 0) {
            TimeoutContext.setReadTimeout(classTimeout);
        }
    }

    /**
     * Pairs argument config i with args[i], so args must hold at least as many entries as there
     * are configs. Values are percent-encoded after String.valueOf, so null becomes "null".
     * Example: names id and name with args 7 and "a" give id=7&name=a.
     */
    private String getQueryString(Object[] args, AnnotationArgumentsConfig argumentsConfig) {
        if (argumentsConfig != null) {
            StringBuilder queryStringBuilder = new StringBuilder();
            List<AnnotationArgumentConfig> argumentConfigs = argumentsConfig.getArgumentConfigs();
            for (int i = 0; i < argumentConfigs.size(); i++) {
                String requestParamName = argumentConfigs.get(i).getName();
                String requestParamValue = UriUtils.encode(String.valueOf(args[i]), StandardCharsets.UTF_8);
                if (i == 0) {
                    queryStringBuilder.append(requestParamName).append("=").append(requestParamValue);
                } else {
                    queryStringBuilder.append("&").append(requestParamName).append("=").append(requestParamValue);
                }
            }
            return queryStringBuilder.toString();
        }
        return "";
    }

    /**
     * For example, serviceId order, interface com.x.Api, a blank version and path get build
     * "order/com.x.Api/get" before HttpPathUtils.requestUrl. A whitespace-only version is skipped
     * because hasText needs a non-blank character.
     */
    private String resolveUrl(String path, String serviceId, String interfaceName, String serviceVersion) {
        // serviceId/interfaceName/[serviceVersion/]path
        StringBuilder urlBuilder = new StringBuilder().append(serviceId).append("/");
        urlBuilder.append(interfaceName).append("/");
        if (StringUtils.hasText(serviceVersion)) {
            urlBuilder.append(serviceVersion).append("/");
        }
        urlBuilder.append(path);
        return HttpPathUtils.requestUrl(urlBuilder.toString());
    }

}
