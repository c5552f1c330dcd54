/*
 * Picks one instance for a call. Raw load-balancer servers are wrapped through the Microservice
 * implementation, filtered by label, and then one is drawn at random in proportion to its weight
 * metadata. The Microservice is loaded once and shared by all calls, while the label is read from
 * the DiscoveryClientProperties bean on every call.
 */
package com.calvatro.soa.cloud.ribbon.util;

import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.common.spring.SoaSpringContext;
import com.calvatro.soa.common.util.ServiceLoaderUtil;
import com.calvatro.soa.microservice.Microservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 标签路由 + 按权重随机
 */
public class RibbonServerUtils {

    public static final String LABEL = "label";
    public static final String WEIGHT = "weight";
    public static final int DEFAULT_WEIGHT = 100;

    /**
     * 只加载一次, 不在每次选择实例时扫描 ServiceLoader
     */
    private static final Microservice MICROSERVICE = ServiceLoaderUtil.load(Microservice.class).get(0);

    public Server chooseServer(List<com.netflix.loadbalancer.Server> rawServers) {
        List<Server> servers = new ArrayList<>();
        for (com.netflix.loadbalancer.Server rawServer : rawServers) {
            servers.add(MICROSERVICE.getServer(rawServer));
        }
        return chooseByWeight(chooseByLabel(servers));
    }

    /**
     * 有同标签的实例时只用它们, 否则用无标签的实例, 都没有时用全部
     */
    private List<Server> chooseByLabel(List<Server> servers) {
        String label = SoaSpringContext.getBean(DiscoveryClientProperties.class).getLabel();
        List<Server> sameLabel = new ArrayList<>();
        List<Server> noLabel = new ArrayList<>();
        for (Server server : servers) {
            String serverLabel = server.getMetadata().get(LABEL);
            // Servers with a different non-blank label fall into neither list and are used only in
            // the all-servers fallback.
            if (StringUtils.isNotBlank(label) && label.equals(serverLabel)) {
                sameLabel.add(server);
            } else if (StringUtils.isBlank(serverLabel)) {
                noLabel.add(server);
            }
        }
        if (!sameLabel.isEmpty()) {
            return sameLabel;
        }
        return noLabel.isEmpty() ? servers : noLabel;
    }

    private Server chooseByWeight(List<Server> servers) {
        int[] weights = new int[servers.size()];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            // A missing or non-numeric weight counts as 100, and a negative weight counts as 0.
            weights[i] = Math.max(0, NumberUtils.toInt(servers.get(i).getMetadata().get(WEIGHT), DEFAULT_WEIGHT));
            total += weights[i];
        }
        // When all weights are zero, an instance is picked uniformly instead, since nextInt(0)
        // throws.
        if (total == 0) {
            return servers.get(ThreadLocalRandom.current().nextInt(servers.size()));
        }
        int random = ThreadLocalRandom.current().nextInt(total);
        // Walks the cumulative weights: with weights 100 and 50 and random 120, the subtraction
        // gives 20 and then -30, choosing index 1. Because total is above zero, the loop always
        // ends inside the array.
        for (int i = 0; ; i++) {
            random -= weights[i];
            if (random < 0) {
                return servers.get(i);
            }
        }
    }
}
