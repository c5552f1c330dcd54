/*
 * Builds the load-balanced RestTemplate bean. Each request passes through any service-loaded
 * interceptors and then the load-balancer interceptor, and is sent by a dynamic-timeout request
 * factory, with responses checked by the cloud error handler. It also provides a SoaSpringContext
 * bean when none is defined.
 */
package com.calvatro.soa.spring.cloud.starter.autoconfigure;

import com.calvatro.soa.cloud.rest.CloudResponseErrorHandler;
import com.calvatro.soa.cloud.rest.DynamicTimeoutHttpRequestFactory;
import com.calvatro.soa.common.spring.SoaSpringContext;
import com.calvatro.soa.common.util.ServiceLoaderUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.loadbalancer.LoadBalancerInterceptor;
import org.springframework.cloud.client.loadbalancer.RetryLoadBalancerInterceptor;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RestTemplateAutoConfiguration.class);

    @Autowired
    SpringClientFactory springClientFactory;

    /**
     * Optional, so it stays null when no such bean exists; restTemplate uses it only if the retry
     * interceptor is absent.
     */
    @Autowired(required = false)
    LoadBalancerInterceptor loadBalancerInterceptor;

    /**
     * Optional, and preferred over loadBalancerInterceptor when present.
     */
    @Autowired(required = false)
    RetryLoadBalancerInterceptor retryLoadBalancerInterceptor;

    /**
     * Registered under the name loadBalancedRestTemplate. The interceptor is chosen in order: the
     * retry interceptor, else the plain one. If neither exists, the IllegalStateException fails
     * bean creation.
     */
    @Bean(value = "loadBalancedRestTemplate")
    RestTemplate restTemplate() {
        RestTemplate restTemplate = new RestTemplate();

        ClientHttpRequestInterceptor targetInterceptor = retryLoadBalancerInterceptor;
        if (targetInterceptor == null) {
            log.warn("can not found retryLoadBalancerInterceptor in spring context , will use loadBalancerInterceptor");
            targetInterceptor = loadBalancerInterceptor;
        }
        // 如果没有任何 interceptor 可用, 抛出异常
        if (targetInterceptor == null) {
            throw new IllegalStateException(" can not found any loadBalancerInterceptor in current spring context");
        }

        List<ClientHttpRequestInterceptor> interceptors =  ServiceLoaderUtil.load(ClientHttpRequestInterceptor.class);
        // Appended last, so RestTemplate runs the service-loaded interceptors first and the
        // load-balancer interceptor last, just before the request is sent.
        interceptors.add(targetInterceptor);
        restTemplate.setInterceptors(interceptors);

        restTemplate.setRequestFactory(new DynamicTimeoutHttpRequestFactory());
        restTemplate.setErrorHandler(new CloudResponseErrorHandler());

        return restTemplate;
    }

    /**
     * Created only if no other SoaSpringContext bean is defined.
     */
    @Bean
    @ConditionalOnMissingBean
    SoaSpringContext soaSpringContext() {
        return new SoaSpringContext();
    }
}
