/*
 * Contract for registering and deregistering the application, applying discovery settings to the
 * Spring environment, and reading a Ribbon server's metadata.
 */
package com.calvatro.soa.discovery;

import com.netflix.loadbalancer.Server;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

public interface ServiceDiscovery {

    void registerService(ApplicationContext applicationContext, DiscoveryClientProperties properties);

    void deregisterService(ApplicationContext applicationContext, DiscoveryClientProperties properties);

    void setEnvironmentProperties(ConfigurableEnvironment environment);

    Map<String, String> getMetadata(Server raw);
}
