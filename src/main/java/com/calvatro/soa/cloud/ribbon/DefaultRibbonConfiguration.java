/*
 * Builds the Ribbon IRule bean for a client. When no client name is bound it returns null, and
 * when a rule is configured for that client through PropertiesFactory that rule is used. Otherwise
 * it creates a LabelAndWeightMetadataRule and gives it a default load balancer built by the
 * ServiceLoader-selected DefaultServiceDiscovery. The discovery found in ribbonRule is stored in a
 * field, and the shutdown hook registered in afterPropertiesSet destroys it when the JVM exits.
 */
package com.calvatro.soa.cloud.ribbon;

import com.google.common.collect.Maps;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IRule;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.ribbon.rule.LabelAndWeightMetadataRule;
import com.calvatro.soa.discovery.DefaultServiceDiscovery;
import com.calvatro.soa.discovery.ServiceDiscoveryProvider;

import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.netflix.ribbon.PropertiesFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

/***
 * 默认负载均衡算法: 支持标签路由,按比例分配请求流量.
 * 若已配置自定义的 IRule, 则优先使用自定义配置.
 */
public class DefaultRibbonConfiguration implements InitializingBean {

    /**
     * Resolves to null when the property is absent, which makes ribbonRule return null.
     */
    @Value("${ribbon.client.name:#{null}}")
    private String name;
    @Autowired(required = false)
    private IClientConfig config;
    @Autowired(required = false)
    private DiscoveryClientProperties properties;
    @Autowired
    private PropertiesFactory propertiesFactory;

    /**
     * Set only by ribbonRule and read by the shutdown hook; it stays null if the provider lookup
     * throws.
     */
    private DefaultServiceDiscovery serviceDiscovery;

    @Bean
    public IRule ribbonRule() {
        if(StringUtils.isEmpty(name)) {
            //unable to find ribbon config.
            return null;
        }
        if (propertiesFactory.isSet(IRule.class, name)) {
            // user custom
            return propertiesFactory.get(IRule.class, config, name);
        }
        LabelAndWeightMetadataRule rule = new LabelAndWeightMetadataRule();
        rule.initWithNiwsConfig(config);
        // Any failure here is swallowed, including no registered provider, a null properties bean
        // or a builder exception. The rule is still returned, just without a default load
        // balancer.
        try {
            serviceDiscovery = ServiceDiscoveryProvider.getDefaultServiceDiscovery();
            Map<String, Object> propertiesMap = Maps.newHashMap();
            // The builder receives the discovery root from DiscoveryClientProperties under the key
            // "root".
            propertiesMap.put("root", properties.getRoot());
            rule.setDefaultLoadBalancer(serviceDiscovery.buildLoadBalancerFromConfig(config, propertiesMap));
        } catch (Exception e) {
            // unable to create default loadBalancer;
        }
        return rule;
    }

    @Override
    public void afterPropertiesSet()  {
        // The lambda reads the field at shutdown rather than at registration, so it still sees a
        // discovery that ribbonRule assigns later.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if(null != serviceDiscovery) {
                serviceDiscovery.destroy();
            }
        }));
    }
}
