/*
 * Adds diagnostic HTTP endpoints to the cloud handler mapping, with this object as their handler.
 * They give a JSON listing of all mappings grouped by export interface, service instances from
 * Curator ServiceDiscovery, Ribbon client names and per-group server lists, a server-list refresh
 * and a bean lookup. registerPathInfo() is called from the mapping's afterPropertiesSet; it
 * resolves each public endpoint method by reflection and maps it under the cloud context path.
 * Handlers return plain objects or strings, and several failure cases come back as Response
 * messages rather than exceptions.
 */
package com.calvatro.soa.cloud.mvc.mapping.export;

import static com.netflix.loadbalancer.AbstractLoadBalancer.ServerGroup.ALL;
import static com.netflix.loadbalancer.AbstractLoadBalancer.ServerGroup.STATUS_NOT_UP;
import static com.netflix.loadbalancer.AbstractLoadBalancer.ServerGroup.STATUS_UP;

import com.alibaba.fastjson.JSON;
import com.netflix.loadbalancer.AbstractLoadBalancer.ServerGroup;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.mvc.mapping.ClassOverrideInfo;
import com.calvatro.soa.cloud.mvc.mapping.CloudRequestMappingHandlerMapping;
import com.calvatro.soa.cloud.util.HttpPathUtils;
import com.calvatro.soa.common.spring.SoaSpringContext;
import com.calvatro.soa.model.cloud.export.ExportInterfaceInfo;
import com.calvatro.soa.model.cloud.export.ExportMethodInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public class CloudMappingExporter {

    private static final Logger log = LoggerFactory.getLogger(CloudMappingExporter.class);

    /**
     * May be null because the mapping injects it optionally; only instanceInfoForZk reads it, and
     * that method checks for null first.
     */
    private ServiceDiscovery serviceDiscovery;
    private CloudRequestMappingHandlerMapping handlerMapping;
    private DiscoveryClientProperties properties;

    public CloudMappingExporter(ServiceDiscovery serviceDiscovery, CloudRequestMappingHandlerMapping handlerMapping, DiscoveryClientProperties properties) {
        this.serviceDiscovery = serviceDiscovery;
        this.handlerMapping = handlerMapping;
        this.properties = properties;
    }

    /**
     * Each call names a public method of this class, its exact parameter types and its paths; the
     * mapping-info endpoint answers on both the configured path and /pathInfo.
     */
    public void registerPathInfo(){
        registerPathInfo("handleMethodMap", null,"/"+properties.getCloudMappingInfoPath(),"/pathInfo");
        registerPathInfo("instanceInfoForZk", new Class[]{String.class},"/instance/info/zk");
        registerPathInfo("instanceNames", null,"/instance/names");
        registerPathInfo("instanceInfoForMemory", new Class[]{String.class},"/instance/info/memory");
        registerPathInfo("instanceInfoReload", new Class[]{String.class,boolean.class},"/instance/reload");
        registerPathInfo("getBeans", new Class[]{String.class,String.class},"/env/bean");
    }
    /**
     * getMethod finds public methods only, so the name and parameter types must match a
     * declaration exactly. Each path is rewritten in place as the cloud context path plus the
     * path, passed through HttpPathUtils.requestUri, and then all paths become patterns of one
     * mapping.
     */
    private void registerPathInfo(String methodName,Class<?>[] paramTypes, String... paths) {
        Method method = null;
        try {
            if(paramTypes==null){
                method = getClass().getMethod(methodName);
            }else{
                method = getClass().getMethod(methodName, paramTypes);
            }
            if(ArrayUtils.isNotEmpty(paths)){
                for (int i = 0; i < paths.length; i++) {
                    paths[i] = HttpPathUtils.requestUri(properties.getCloudContextPath()+paths[i]);
                }
            }
            // This exporter instance is the handler bean, so requests invoke the methods on it.
            handlerMapping.registerMapping(RequestMappingInfo.paths(paths).build(),this,  method);
        } catch (NoSuchMethodException e) {
            // A missing method is only printed; that endpoint stays unregistered and the remaining
            // registrations still run.
            e.printStackTrace();
        }
    }

    public Object handleMethodMap() {
        return JSON.toJSONString(handleMapToString(handlerMapping.getHandlerMethods()),true);
    }

    /**
     * An empty or null table yields an empty string, which handleMethodMap then serializes as a
     * JSON string; otherwise it returns one ExportInterfaceInfo per export interface name.
     */
    private Object handleMapToString(Map<RequestMappingInfo, HandlerMethod> handlerMethods) {
        if(CollectionUtils.isEmpty(handlerMethods)){
            return "";
        }
        Map<String,List<ExportMethodInfo>> applicationResult = new HashMap();
        handlerMethods.forEach((info, handlerMethod)->{
            // The declaring class of the method is used rather than the bean class, so the
            // exporter's own endpoints resolve to CloudMappingExporter.
            Class<?> handlerType = handlerMethod.getMethod().getDeclaringClass();
            Class<?> interfaceClass = ClassOverrideInfo.getExportInterfaceClass(handlerType);
            // True for the exporter's own endpoints, whose declaring class is
            // CloudMappingExporter.
            boolean isManager = handlerType.isAssignableFrom(CloudMappingExporter.class);
            // A list is created and stored when the first method of an interface is seen, so every
            // list in the map holds at least one entry.
            List<ExportMethodInfo> methodInfoList = applicationResult.get(interfaceClass.getName());
            if(CollectionUtils.isEmpty(methodInfoList)){
                methodInfoList = new ArrayList<>();
                applicationResult.put(interfaceClass.getName(),methodInfoList);
            }
            methodInfoList.add(new ExportMethodInfo(handlerMethod.getMethod().getName(),
                    handlerMethod.getMethod().toString(),
                    handlerType.getName(),
                    info.getPatternsCondition().getPatterns(),
                    isManager));
        });
        List<ExportInterfaceInfo> interfaceInfos = new ArrayList<>();
        applicationResult.forEach((k,v)->{
            // The interface-level manager flag copies that of the first method in the group.
            interfaceInfos.add(new ExportInterfaceInfo(k,v,CollectionUtils.isEmpty(v)?false:v.get(0).isManager()));
        });
        return interfaceInfos;
    }

    /**
     * Without a discovery client this returns the Response.error message. An empty serviceId lists
     * the instances of every registered name, and a name whose query throws is printed and
     * skipped. Any other id returns the raw instance collection unwrapped.
     */
    public Object instanceInfoForZk(@RequestParam("serviceId") String serviceId) throws Exception {
        if(serviceDiscovery==null){
            return Response.error("");
        }
        if(StringUtils.isEmpty(serviceId)){
            Map<String,Collection<ServiceInstance>> result = new HashMap<>();
            serviceDiscovery.queryForNames().forEach(name->{
                try {
                    result.put((String) name,serviceDiscovery.queryForInstances((String) name));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            return Response.ok(result);
        }
        return serviceDiscovery.queryForInstances(serviceId);
    }


    public Object instanceNames() throws Exception {
        SpringClientFactory springClientFactory = SoaSpringContext.getBean(SpringClientFactory.class);
        return springClientFactory.getContextNames();
    }

    /**
     * A non-blank id unknown to the client factory gets the disabledService message. A known id
     * gives a one-entry map of its server groups, and a blank id gives one entry per context name.
     */
    public Object instanceInfoForMemory(@RequestParam("serviceId") String serviceId){
        SpringClientFactory springClientFactory = SoaSpringContext.getBean(SpringClientFactory.class);
        if(StringUtils.hasText(serviceId) && !springClientFactory.getContextNames().contains(serviceId)){
            return Response.disabledService(serviceId);
        }
        Map<String,Object> instanceInfoList = new HashMap<>();
        if(StringUtils.hasText(serviceId)){
            instanceInfoList.put(serviceId,instanceListForName(serviceId, springClientFactory));
            return instanceInfoList;
        }
        springClientFactory.getContextNames().forEach(name->{
            instanceInfoList.put(name,instanceListForName(name, springClientFactory));
        });
        return instanceInfoList;
    }

    public Map<ServerGroup, List<Server>> instanceListForName(String serviceId, SpringClientFactory springClientFactory) {
        // Capacity 4 with the default load factor holds the three entries put here without
        // resizing.
        Map<ServerGroup, List<Server>> instanceInfo = new HashMap<>(4);
        ILoadBalancer iLoadBalancer = springClientFactory.getLoadBalancer(serviceId);
        if(iLoadBalancer instanceof BaseLoadBalancer){
            BaseLoadBalancer baseLoadBalancer = (BaseLoadBalancer)iLoadBalancer;
            instanceInfo.put(ALL,baseLoadBalancer.getServerList(ALL));
            instanceInfo.put(STATUS_UP,baseLoadBalancer.getServerList(STATUS_UP));
            instanceInfo.put(STATUS_NOT_UP,baseLoadBalancer.getServerList(STATUS_NOT_UP));
        }else{
            // 非BaseLoadBalancer只能取全部实例和可达实例
            instanceInfo.put(ALL,iLoadBalancer.getAllServers());
            instanceInfo.put(STATUS_UP,iLoadBalancer.getReachableServers());
        }
        return instanceInfo;
    }

    /**
     * force is a primitive, so Spring binds it as false when the parameter is absent. A blank id
     * needs force to refresh every context. A non-blank id is refreshed when known, or with force
     * even when unknown. A whitespace-only id fails every branch, since isEmpty is false and
     * hasText is also false, so it yields null.
     */
    public Object instanceInfoReload(@RequestParam("serviceId") String serviceId, @RequestParam(value = "force", required = false) boolean force){
        SpringClientFactory springClientFactory = SoaSpringContext.getBean(SpringClientFactory.class);
        if(StringUtils.isEmpty(serviceId) && !force){
            return Response.disabledService("serviceId can't be null");
        }
        if(StringUtils.hasText(serviceId) && !springClientFactory.getContextNames().contains(serviceId) && !force){
            return Response.disabledService(serviceId);
        }
        if(StringUtils.hasText(serviceId)){
            return refreshServiceInstance(serviceId, springClientFactory);
        }

        if(StringUtils.isEmpty(serviceId) && force){
            List<Map<ServerGroup, List<Server>>> result  = new ArrayList<>();
            springClientFactory.getContextNames().forEach(name->{
                result.add(refreshServiceInstance(name, springClientFactory));
            });
            return result;
        }
        return null;
    }

    /**
     * Other balancer types only log an error; in both cases the server lists are read back through
     * instanceListForName and returned.
     */
    public Map<ServerGroup, List<Server>> refreshServiceInstance(String serviceId, SpringClientFactory springClientFactory) {
        ILoadBalancer iLoadBalancer = springClientFactory.getLoadBalancer(serviceId);
        if(iLoadBalancer instanceof DynamicServerListLoadBalancer){
            // 动态列表负载均衡器可主动更新服务列表
            DynamicServerListLoadBalancer dynamicServerListLoadBalancer = (DynamicServerListLoadBalancer)iLoadBalancer;
            dynamicServerListLoadBalancer.updateListOfServers();
        }else{
            if(log.isErrorEnabled()){
                log.error("can not refresh load balancer class : {}", iLoadBalancer.getClass());
            }
        }
        return instanceListForName(serviceId, springClientFactory);
    }

    /**
     * Looks up by bean name first and then by class name. When both are given, the class result
     * replaces the name result. With neither, the initial empty string is returned.
     */
    public Object getBeans(@RequestParam(value = "name", required = false)String name,@RequestParam(value = "clazz", required = false)String clazz ){
        Object bean = "";
        try {
            // 只回 bean 的类名与标识, 不回其 toString 内容; 类只加载不初始化
            if (StringUtils.hasText(name)) {
                bean = ObjectUtils.identityToString(SoaSpringContext.getBean(name));
            }
            if (StringUtils.hasText(clazz)) {
                Map<String, String> beans = new HashMap<>();
                SoaSpringContext.getBeansOfType(Class.forName(clazz, false, getClass().getClassLoader()))
                        .forEach((beanName, value) -> beans.put(beanName, ObjectUtils.identityToString(value)));
                bean = beans;
            }
        }catch (Exception e){
            // Any failure, such as an unknown bean name or class, becomes a message naming the
            // bean name if one was given, otherwise the class.
            return "当前 bean 不存在或未初始化："+(StringUtils.hasText(name)?name:clazz);
        }
        return bean.toString();
    }


    /**
     * ok passes the data through unchanged, while error and disabledService put fixed text before
     * the message.
     */
    static class Response{
        public static Object ok(Object data){
            return data;
        }

        public static String error(String msg){
            return "系统异常，请稍候重试: "+msg;
        }

        public static String disabledService(String msg){
            return "当前服务未初始化，或不存在:"+msg;
        }
    }
}
