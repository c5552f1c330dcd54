/*
 * Registers, deregisters and discovers services through Spring Cloud Zookeeper and Curator.
 * Registration uses the ZookeeperServiceRegistry and ZookeeperRegistration beans from the context,
 * and setEnvironmentProperties adds instance metadata properties to the environment.
 * buildLoadBalancerFromConfig starts a Curator discovery under the configured root and wraps it in
 * a polling Ribbon load balancer. Each discovery and refresh task it opens is tracked in a shared
 * list, which destroy closes in order.
 */
package com.calvatro.soa.discovery;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.DummyPing;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.PollingServerListUpdater;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.common.spring.SoaSpringContext;

import java.io.Closeable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperServer;
import org.springframework.cloud.zookeeper.discovery.ZookeeperServerList;
import org.springframework.cloud.zookeeper.serviceregistry.ZookeeperRegistration;
import org.springframework.cloud.zookeeper.serviceregistry.ZookeeperServiceRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.StringUtils;

/**
 * 基于 Spring Cloud Zookeeper 的服务注册和发现
 */
public class ZookeeperServiceDiscovery implements ServiceDiscovery, DefaultServiceDiscovery {

    /**
     * Prefix of the Spring Cloud Zookeeper metadata map; entries are added as indexed keys such as
     * the label key.
     */
    private static final String METADATA = "spring.cloud.zookeeper.discovery.metadata";

    /**
     * buildLoadBalancerFromConfig 打开的资源, destroy 时关闭
     */
    private final List<Closeable> opened = new CopyOnWriteArrayList<>();

    @Override
    public void registerService(ApplicationContext applicationContext, DiscoveryClientProperties properties) {
        // Both beans are looked up from the given context, so the context must already contain
        // them, or getBean throws.
        applicationContext.getBean(ZookeeperServiceRegistry.class).register(applicationContext.getBean(ZookeeperRegistration.class));
    }

    @Override
    public void deregisterService(ApplicationContext applicationContext, DiscoveryClientProperties properties) {
        // Deregisters the same registration bean that registerService registered.
        applicationContext.getBean(ZookeeperServiceRegistry.class).deregister(applicationContext.getBean(ZookeeperRegistration.class));
    }

    /**
     * 实例元数据 contextPath, cloudContextPath, label, 排在应用自己的配置之后
     */
    @Override
    public void setEnvironmentProperties(ConfigurableEnvironment environment) {
        // Binds directly from the environment rather than reading a bean; when nothing is bound,
        // the defaults apply, such as cloudContextPath /cloud.
        DiscoveryClientProperties properties = Binder.get(environment)
                .bind(DiscoveryClientProperties.PREFIX, DiscoveryClientProperties.class).orElseGet(DiscoveryClientProperties::new);
        Map<String, Object> metadata = new HashMap<>();
        // An unset servlet context path is stored as an empty string.
        metadata.put(METADATA + "[contextPath]", environment.getProperty("server.servlet.context-path", ""));
        metadata.put(METADATA + "[cloudContextPath]", properties.getCloudContextPath());
        String label = properties.getLabel();
        // A blank label is left out, so the instance carries no label metadata and counts as
        // unlabeled in RibbonServerUtils.
        if (StringUtils.hasText(label)) {
            metadata.put(METADATA + "[label]", label);
        }
        // addLast gives this source the lowest precedence, so any metadata the application
        // configures under the same keys wins.
        environment.getPropertySources().addLast(new MapPropertySource("soaDiscoveryMetadata", metadata));
    }

    @Override
    public Map<String, String> getMetadata(Server raw) {
        // Only ZookeeperServer instances with a payload carry metadata; anything else gets an
        // empty immutable map.
        if (raw instanceof ZookeeperServer && ((ZookeeperServer) raw).getInstance().getPayload() != null) {
            return ((ZookeeperServer) raw).getInstance().getPayload().getMetadata();
        }
        return Collections.emptyMap();
    }

    @Override
    public ILoadBalancer buildLoadBalancerFromConfig(IClientConfig config, Map<String, Object> propertiesMap) throws Exception {
        // The base path comes from the root key of propertiesMap, and the Curator client is the
        // shared CuratorFramework bean.
        org.apache.curator.x.discovery.ServiceDiscovery<ZookeeperInstance> discovery = ServiceDiscoveryBuilder.builder(ZookeeperInstance.class)
                .client(SoaSpringContext.getBean(CuratorFramework.class))
                .basePath((String) propertiesMap.get("root"))
                .serializer(new JsonInstanceSerializer<>(ZookeeperInstance.class))
                .build();
        // The discovery must be started before the server list queries it.
        discovery.start();
        ZookeeperServerList serverList = new ZookeeperServerList(discovery);
        // Takes the service id to list from the client name in config.
        serverList.initWithNiwsConfig(config);
        // DummyPing treats every instance as alive, and PollingServerListUpdater refreshes the
        // server list periodically in the background.
        DynamicServerListLoadBalancer<ZookeeperServer> loadBalancer = new DynamicServerListLoadBalancer<>(config,
                new RoundRobinRule(), new DummyPing(), serverList, null, new PollingServerListUpdater(config));
        // Added before the discovery, so destroy stops polling before it closes the discovery that
        // polling reads.
        opened.add(loadBalancer::stopServerListRefreshing);
        opened.add(discovery);
        return loadBalancer;
    }

    @Override
    public void destroy() {
        // closeQuietly swallows close errors, so one failure does not stop the rest; clearing
        // afterwards keeps a second destroy from closing the same resources again.
        opened.forEach(CloseableUtils::closeQuietly);
        opened.clear();
    }
}
