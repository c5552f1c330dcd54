/*
 * Registers DefaultRibbonConfiguration as Ribbon's default client configuration, and adds a
 * request transformer for the load balancer to use.
 */
package com.calvatro.soa.spring.cloud.starter.autoconfigure;

import com.calvatro.soa.cloud.ribbon.DefaultRibbonConfiguration;
import com.calvatro.soa.cloud.ribbon.transformer.ContextPathLoadBalancerRequestTransformer;

import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.cloud.netflix.ribbon.RibbonClientSpecification;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RibbonAutoConfiguration {

    @Bean
    public RibbonClientSpecification ribbonClientSpecification() {
        Class<?>[] classes = {DefaultRibbonConfiguration.class};
        // A specification name starting with "default." makes Spring Cloud Netflix apply the
        // listed configuration classes to every Ribbon client rather than to one named client.
        return new RibbonClientSpecification("default.odyRibbonConfiguration", classes);
    }

    /**
     * Spring Cloud's load-balancer interceptor applies LoadBalancerRequestTransformer beans to
     * each request after an instance is chosen.
     */
    @Bean
    public LoadBalancerRequestTransformer contextPathLoadBalancerRequestTransformer() {
        return new ContextPathLoadBalancerRequestTransformer();
    }
}
