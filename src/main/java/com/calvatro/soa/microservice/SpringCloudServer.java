/*
 * Adapts a Ribbon Server to the project's Server type. Host and port are read directly from it,
 * and metadata is fetched on every call from the ServiceLoader-selected ServiceDiscovery.
 */
package com.calvatro.soa.microservice;

import com.calvatro.soa.cloud.ribbon.util.Server;
import com.calvatro.soa.discovery.ServiceDiscoveryProvider;

import java.util.Map;

public class SpringCloudServer extends Server {

    private com.netflix.loadbalancer.Server ribbonServer;

    public SpringCloudServer(Object rawServer) {
        super(rawServer);
        // Throws ClassCastException at construction for anything that is not a Ribbon Server.
        this.ribbonServer = (com.netflix.loadbalancer.Server)rawServer;
    }


    @Override
    public String getHost() {
        return ribbonServer.getHost();
    }

    @Override
    public int getPort() {
        return ribbonServer.getPort();
    }

    @Override
    public Map<String, String> getMetadata() {

        return ServiceDiscoveryProvider.getServiceDiscovery().getMetadata(this.ribbonServer);

    }
}
