/*
 * Spring Boot properties bound under soa.cloud.discovery: the registry root, the export path
 * prefix, the mapping-info path name and this application's routing label.
 * ZookeeperServiceDiscovery binds them to write instance metadata, and RibbonServerUtils reads the
 * label when it filters instances.
 */
package com.calvatro.soa.cloud.discovery.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = DiscoveryClientProperties.PREFIX)
public class DiscoveryClientProperties {

    public static final String PREFIX = "soa.cloud.discovery";

    /**
     * zookeeper 中服务注册的根路径
     */
    private String root = "/services";

    /**
     * 导出服务的路径前缀
     */
    private String cloudContextPath = "/cloud";

    /**
     * A relative name with no leading slash, unlike root and cloudContextPath.
     */
    private String cloudMappingInfoPath = "mappingInfo";

    /**
     * 当前应用的标签, 用于标签路由
     */
    private String label;

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public String getCloudContextPath() {
        return cloudContextPath;
    }

    public void setCloudContextPath(String cloudContextPath) {
        this.cloudContextPath = cloudContextPath;
    }

    public String getCloudMappingInfoPath() {
        return cloudMappingInfoPath;
    }

    public void setCloudMappingInfoPath(String cloudMappingInfoPath) {
        this.cloudMappingInfoPath = cloudMappingInfoPath;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
