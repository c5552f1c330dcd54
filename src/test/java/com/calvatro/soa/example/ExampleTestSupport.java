/*
 * Each test class gets a fresh in-process ZooKeeper and application from @BeforeAll, held in
 * static fields its tests share. @AfterAll closes both.
 */
package com.calvatro.soa.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts an in-process ZooKeeper and the example application on a random port against it.
 */
public abstract class ExampleTestSupport {

    protected static TestingServer zookeeper;
    protected static ConfigurableApplicationContext context;
    protected static int port;

    @BeforeAll
    static void startExample() throws Exception {
        zookeeper = new TestingServer(true);
        // Sets RandomRule for the Ribbon client custom, so a test can check that a per-client rule
        // setting is kept.
        context = start("--custom.ribbon.NFLoadBalancerRuleClassName=com.netflix.loadbalancer.RandomRule");
        // server.port=0 makes the server bind a free port; the real port is read back from
        // local.server.port.
        port = context.getEnvironment().getProperty("local.server.port", Integer.class);
    }

    protected static ConfigurableApplicationContext start(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList("--server.port=0",
                "--spring.cloud.zookeeper.connect-string=127.0.0.1:" + zookeeper.getPort()));
        all.addAll(Arrays.asList(args));
        return ExampleApplication.start(all.toArray(new String[0]));
    }

    @AfterAll
    static void stopExample() throws Exception {
        // The context closes first, so deregistration on close can still reach ZooKeeper.
        context.close();
        zookeeper.close();
    }
}
