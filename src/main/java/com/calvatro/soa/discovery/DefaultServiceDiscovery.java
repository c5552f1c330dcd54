/*
 * Contract for a provider that builds the default Ribbon load balancer from client config and a
 * properties map, and releases its resources in destroy.
 */
package com.calvatro.soa.discovery;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;

import java.util.Map;

/**
 * 默认服务注册和发现的Provider :
 *  1. 用于管理 loadBalancer (ribbon default)
 *
 */

public interface DefaultServiceDiscovery {

    ILoadBalancer buildLoadBalancerFromConfig(IClientConfig config, Map<String, Object> propertiesMap) throws Exception;

    void destroy();
}
