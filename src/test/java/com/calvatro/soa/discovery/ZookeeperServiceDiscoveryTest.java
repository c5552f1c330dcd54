/*
 * Tests the ZooKeeper side of discovery against the running example application: deregistering and
 * registering the instance, turning a registration into a Server, and choosing a server by label
 * and then by weight. Live registrations are read through the Curator ServiceDiscovery bean. The
 * context and port are the static ones from ExampleTestSupport, so a label set on the shared
 * DiscoveryClientProperties bean is reset before the test ends.
 */
package com.calvatro.soa.discovery;

import static com.calvatro.soa.example.ExampleApplication.MICROSERVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.ribbon.rule.LabelAndWeightMetadataRule;
import com.calvatro.soa.cloud.ribbon.util.RibbonServerUtils;
import com.calvatro.soa.cloud.ribbon.util.Server;
import com.calvatro.soa.example.ExampleTestSupport;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.x.discovery.ServiceInstance;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperServer;

class ZookeeperServiceDiscoveryTest extends ExampleTestSupport {

    @SuppressWarnings("unchecked")
    private Collection<ServiceInstance<ZookeeperInstance>> registered() throws Exception {
        // Queries ZooKeeper for the instances registered under the name example, the name the
        // tests' application registers as.
        return context.getBean(org.apache.curator.x.discovery.ServiceDiscovery.class).queryForInstances("example");
    }

    @Test
    void registersWithContextPathMetadataAndDeregisters() throws Exception {
        DiscoveryClientProperties properties = context.getBean(DiscoveryClientProperties.class);
        // Deregisters first so the registry is known to be empty before registration is checked.
        MICROSERVICE.deregisterService(context, properties);
        assertTrue(registered().isEmpty());

        MICROSERVICE.registerService(context, properties);
        // Started with no servlet context path, the instance carries an empty contextPath next to
        // the cloud path /cloud.
        Map<String, String> metadata = registered().iterator().next().getPayload().getMetadata();
        assertEquals("", metadata.get("contextPath"));
        assertEquals("/cloud", metadata.get("cloudContextPath"));
    }

    @Test
    void serverAdapterGivesHostPortAndMetadata() throws Exception {
        // Wraps the live registration and checks that the adapter reads host, port and metadata
        // from it.
        Server server = MICROSERVICE.getServer(new ZookeeperServer(registered().iterator().next()));
        assertEquals("127.0.0.1", server.getHost());
        assertEquals(port, server.getPort());
        assertEquals("/cloud", server.getMetadata().get("cloudContextPath"));
    }

    /**
     * Builds a server named other that is never registered; a null label or weight is stored as a
     * null value in its metadata map.
     */
    private static ZookeeperServer server(int port, String label, String weight) throws Exception {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("label", label);
        metadata.put("weight", weight);
        return new ZookeeperServer(ServiceInstance.<ZookeeperInstance>builder().name("other").address("127.0.0.1")
                .port(port).payload(new ZookeeperInstance("id" + port, "other", metadata)).build());
    }

    private static void assertChosen(ZookeeperServer expected, ZookeeperServer... servers) {
        // Repeats the choice 50 times, so a pick made by chance among several candidates is
        // unlikely to pass every round.
        for (int i = 0; i < 50; i++) {
            assertEquals(expected, new RibbonServerUtils().chooseServer(Arrays.asList(servers)).getRawServer());
        }
    }

    @Test
    void choosesByLabelThenWeight() throws Exception {
        ZookeeperServer blue = server(1, "blue", null);
        ZookeeperServer green = server(2, "green", null);
        ZookeeperServer plain = server(3, null, null);
        DiscoveryClientProperties properties = context.getBean(DiscoveryClientProperties.class);
        // Sets the caller's own label on the shared properties bean; the finally block clears it
        // so later tests see no label.
        properties.setLabel("blue");
        try {
            // With label blue, the blue server wins over green and the unlabelled one.
            assertChosen(blue, blue, green, plain);
            // When no server carries blue, the unlabelled server is chosen over green.
            assertChosen(plain, green, plain);
        } finally {
            properties.setLabel(null);
        }
        // With no label of its own, the caller prefers the unlabelled server, yet still takes a
        // labelled one when it is the only candidate.
        assertChosen(plain, blue, plain);
        assertChosen(green, green);
        // Weights 0 and 10: the server with weight 0 is never chosen in any of the 50 rounds.
        assertChosen(server(5, null, "10"), server(4, null, "0"), server(5, null, "10"));
    }

    @Test
    void ruleFallsBackToBalancerUnderRoot() throws Exception {
        IClientConfig config = DefaultClientConfigImpl.getClientConfigWithDefaultValues("example");
        Map<String, Object> root = new HashMap<>();
        root.put("root", "/services");
        DefaultServiceDiscovery discovery = ServiceDiscoveryProvider.getDefaultServiceDiscovery();
        // Builds a balancer that reads instances under the root /services; the test expects the
        // application's own registration as its first server.
        ILoadBalancer fallback = discovery.buildLoadBalancerFromConfig(config, root);
        try {
            assertEquals(port, fallback.getAllServers().get(0).getPort());
            LabelAndWeightMetadataRule rule = new LabelAndWeightMetadataRule();
            rule.initWithNiwsConfig(config);
            // An empty BaseLoadBalancer leaves the rule nothing to pick, so the server it returns
            // must come from the fallback balancer.
            rule.setLoadBalancer(new BaseLoadBalancer());
            rule.setDefaultLoadBalancer(fallback);
            assertEquals(port, rule.choose(null).getPort());
        } finally {
            // Destroys the discovery even when an assertion fails.
            discovery.destroy();
        }
    }
}
