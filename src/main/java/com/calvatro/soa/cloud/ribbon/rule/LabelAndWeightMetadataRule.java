/*
 * Chooses a Ribbon server in three steps. It takes this load balancer's servers, or a separately
 * set default load balancer's servers when that list is empty. It then filters them with the
 * inherited zone-avoidance predicate and hands the eligible list to RibbonServerUtils for the
 * final pick.
 */
package com.calvatro.soa.cloud.ribbon.rule;

import com.google.common.collect.Lists;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.calvatro.soa.cloud.ribbon.util.RibbonServerUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class LabelAndWeightMetadataRule extends ZoneAvoidanceRule {

    private static final Logger log = LoggerFactory.getLogger(LabelAndWeightMetadataRule.class);
    /**
     * Optional fallback source set through the setter; while null the fallback yields an empty
     * list.
     */
    private ILoadBalancer defaultLoadBalancer;

    public void setDefaultLoadBalancer(ILoadBalancer lb) {
        this.defaultLoadBalancer = lb;
    }

    @Override
    public Server choose(Object key) {
        List<Server> serverList = getLoadBalancer().getAllServers();
        // fall back to the default load balancer's servers when this one has none
        if (CollectionUtils.isEmpty(serverList)) {
            serverList = getAllDefaultServers();
        }

        // Fallback servers pass through the same predicate filter, using the caller's key.
        serverList = getPredicate().getEligibleServers(serverList, key);

        if (CollectionUtils.isEmpty(serverList)) {
            // Reached when nothing is eligible, including when both server lists were empty.
            return null;
        }

        com.calvatro.soa.cloud.ribbon.util.Server result = new RibbonServerUtils().chooseServer(serverList);

        // The chosen wrapper exposes its original server as Object, so it is cast back to Ribbon's
        // Server for the caller.
        Server rawServer = (Server) result.getRawServer();

        if (log.isDebugEnabled()) {
            log.debug("target server: " + rawServer.getHost() + ":" + rawServer.getHostPort());
        }

        return rawServer;
    }

    private List<Server> getAllDefaultServers() {
        if (null != defaultLoadBalancer) {
            return defaultLoadBalancer.getAllServers();
        } else {
            // An empty list rather than null lets choose reach its empty check and return null.
            return Lists.newArrayList();
        }
    }

}
