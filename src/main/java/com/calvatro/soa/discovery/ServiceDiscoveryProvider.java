/*
 * Loads every DefaultServiceDiscovery and ServiceDiscovery implementation through ServiceLoader
 * once, during class initialization, and keeps each kind in a map keyed by class name. The getters
 * hand out one implementation of each kind.
 */
package com.calvatro.soa.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class ServiceDiscoveryProvider {

    /**
     * Keys are implementation class names, so two entries of the same class keep only the last one
     * loaded. Nothing here changes the maps after the static block.
     */
    private static Map<String, DefaultServiceDiscovery> defaultServiceDiscoveryMap = new HashMap<>();
    private static Map<String, ServiceDiscovery> serviceDiscoveryMap = new HashMap<>();

    static {
        ServiceLoader<DefaultServiceDiscovery> defaultServiceLoaders = ServiceLoader.load(DefaultServiceDiscovery.class);
        for (DefaultServiceDiscovery discovery : defaultServiceLoaders) {
            defaultServiceDiscoveryMap.put(discovery.getClass().getName(), discovery);
        }
        ServiceLoader<ServiceDiscovery> serviceLoaders = ServiceLoader.load(ServiceDiscovery.class);
        for (ServiceDiscovery discovery : serviceLoaders) {
            serviceDiscoveryMap.put(discovery.getClass().getName(), discovery);
        }
    }

    public static DefaultServiceDiscovery getDefaultServiceDiscovery() {
        if (defaultServiceDiscoveryMap.size() > 0) {
            // When several implementations are loaded, which one is returned follows HashMap
            // iteration order, not load order.
            return defaultServiceDiscoveryMap.values().iterator().next();
        }
        throw new RuntimeException("找不到DefaultServiceDiscovery");
    }

    public static ServiceDiscovery getServiceDiscovery() {
        if (serviceDiscoveryMap.size() > 0) {
            return serviceDiscoveryMap.values().iterator().next();
        }
        throw new RuntimeException("找不到ServiceDiscovery");
    }
}
