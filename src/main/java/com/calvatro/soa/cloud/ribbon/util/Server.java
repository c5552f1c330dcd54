/*
 * Abstraction over a load-balancer instance: subclasses supply host, port and metadata, and the
 * original object is kept and exposed through getRawServer.
 */
package com.calvatro.soa.cloud.ribbon.util;

import java.util.Map;

/**
 * 与具体负载均衡实现无关的服务实例
 */
public abstract class Server {

    private final Object rawServer;

    public Server(Object rawServer) {
        this.rawServer = rawServer;
    }

    public Object getRawServer() {
        return rawServer;
    }

    public abstract String getHost();

    public abstract int getPort();

    public abstract Map<String, String> getMetadata();
}
