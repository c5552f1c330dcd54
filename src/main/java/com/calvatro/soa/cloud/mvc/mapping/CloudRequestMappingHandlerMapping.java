/*
 * Builds the Spring MVC mapping table for beans annotated with SoaServiceRegister. During the base
 * class scan, isHandler picks the beans, and getMappingForMethod filters each method and asks
 * mappingUrl for its URL patterns. getMappingForMethod reuses one ClassOverrideInfo per handler
 * class from a static cache. afterPropertiesSet runs that scan, then empties the cache and has a
 * CloudMappingExporter add its diagnostic endpoints to this same mapping. At request time every
 * matched HandlerMethod is wrapped in a CloudHandlerMethod.
 */
package com.calvatro.soa.cloud.mvc.mapping;

import com.google.common.annotations.VisibleForTesting;
import com.calvatro.soa.annotation.SoaMethodRegister;
import com.calvatro.soa.annotation.SoaServiceRegister;
import com.calvatro.soa.client.util.TypeUtils;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.mvc.handler.CloudHandlerMethod;
import com.calvatro.soa.cloud.mvc.mapping.export.CloudMappingExporter;
import com.calvatro.soa.cloud.util.MD5Utils;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import io.reactivex.Flowable;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 该类继承自 <code>org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping</code>
 * 用以把带有 com.calvatro.soa.annotation.SoaServiceRegister 注解的handler的方法映射到路径：/cloud/接口名/版本/方法名
 *
 */
public class CloudRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    private static final Logger log = LoggerFactory.getLogger(CloudRequestMappingHandlerMapping.class);
    /*
     定义了路径缓存表，避免扫描package时候反复运行
     映射初始化完成以后，该缓存表即被清空。
      */
    @VisibleForTesting
    static Map<Class, ClassOverrideInfo> classOverrideInfoMap = new ConcurrentHashMap<>(16);

    private static AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * Optional, so it stays null when no such bean exists; it is passed as is to the exporter,
     * whose ZooKeeper endpoint checks for null.
     */
    @Autowired(required = false)
    private ServiceDiscovery serviceDiscovery;
    @Autowired(required = false)
    private DiscoveryClientProperties properties;


    /**
     * A String gives a one-element stream, a String[] gives its elements, and any other type gives
     * null; an array of another element type fails the cast with ClassCastException.
     */
    private static Flowable<? extends Serializable> applyPath(Serializable x) {
        if (x instanceof String) {
            return Flowable.just(x);
        }
        if (x.getClass().isArray()) {
            String[] arr = (String[]) x;
            return Flowable.fromArray(arr);
        }
        return null;
    }

    /**
     * Folds the segments left to right through AntPathMatcher.combine, starting from an empty
     * string, so separators are added as needed and a null or empty segment is dropped; for
     * example ("/cloud","Foo",null,"get") gives /cloud/Foo/get, and with "1.0" as the version it
     * gives /cloud/Foo/1.0/get.
     */
    @VisibleForTesting
    private static String combineAll(String ...paths){
        if(paths.length<2){
            throw new IllegalArgumentException(" path[] need combined length must >= 2 ,current path[] is " + Arrays.toString(paths));
        }
        String result = "";
        for (String path : paths) {
            result = antPathMatcher.combine(result,path);
        }
        return result;
    }

    /**
     * findAnnotation also looks at superclasses, interfaces and meta-annotations, so a bean
     * qualifies when its class inherits the annotation from any of these.
     */
    @Override
    protected boolean isHandler(Class<?> beanType) {
        return (AnnotationUtils.findAnnotation(beanType, SoaServiceRegister.class) != null);
    }

    /**
     * Called by the base class for each method of a handler class; returning null leaves that
     * method unmapped.
     */
    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        if (SoaReflectionUtils.objectMethod(method)) {
            return null;
        }

        // The method-level opt-out is checked before the class cache is touched.
        SoaMethodRegister soaMethodRegister = AnnotatedElementUtils.findMergedAnnotation(method, SoaMethodRegister.class);
        if (soaMethodRegister != null && soaMethodRegister.ignoreExportSOA()) {
            return null;
        }
        // Double-checked creation under a lock on the map, so concurrent scans build one
        // ClassOverrideInfo per handler class that all its methods then share.
        ClassOverrideInfo classOverrideInfo = classOverrideInfoMap.get(handlerType);
        if (classOverrideInfo == null) {
            synchronized (classOverrideInfoMap) {
                classOverrideInfo = classOverrideInfoMap.get(handlerType);
                if (classOverrideInfo == null) {
                    classOverrideInfo = new ClassOverrideInfo(handlerType);
                    classOverrideInfoMap.put(handlerType, classOverrideInfo);
                }
            }
        }
        SoaServiceRegister soaServiceRegister = classOverrideInfo.soaServiceRegister;
        if (soaServiceRegister != null && soaServiceRegister.ignoreExportSOA()) {
            return null;
        }

        // A method whose signature is not in the class's exported signature set gets no mapping.
        if (!classOverrideInfo.allMethodSignatures.contains(SoaReflectionUtils.buildMethodSignature(method, true))) {
            return null;
        }

        // The check is by name only, so every method sharing an overloaded name, the first one
        // included, gets the hashed segment.
        boolean overrideMethod = classOverrideInfo.overrideMethod.contains(method.getName());

        return RequestMappingInfo.paths(mappingUrl(classOverrideInfo.interfaceClass, soaServiceRegister, method, soaMethodRegister, overrideMethod)).build();
    }

    /**
     * Returns every pairing of interface segments with method segments, each joined as
     * /cloud/interface/version/method. The interface segments are the TypeUtils.simpleType form of
     * the simple name plus each SoaServiceRegister path. The method segments are the name or MD5
     * plus each SoaMethodRegister path. For example, interface segments {A,u} with version 1.0 and
     * method segments {get,g} give four URLs, from /cloud/A/1.0/get to /cloud/u/1.0/g.
     */
    private String[] mappingUrl(Class interfaceClass, SoaServiceRegister soaServiceRegister, Method method, SoaMethodRegister soaMethodRegister, boolean overrideMethod) {
        String interfaceName = TypeUtils.simpleType(interfaceClass.getSimpleName());
        String methodName = "";
        String version = null;
        Flowable interfacePathStream = null;
        Flowable methodPathStream = null;
        if (!overrideMethod) {
            methodName = method.getName();
        } else {
            // 重载方法用方法签名的MD5区分路径
            String methodSign = SoaReflectionUtils.buildMethodSignature(method, true);
            methodName = MD5Utils.md5Hex(methodSign);

        }
        interfacePathStream = Flowable.just(interfaceName);
        if (soaServiceRegister != null) {
            version = soaServiceRegister.version();
            interfacePathStream = interfacePathStream.concatWith(Flowable.fromArray(soaServiceRegister.path()));
        }
        methodPathStream = Flowable.just(methodName);
        if (soaMethodRegister != null) {
            methodPathStream = methodPathStream.concatWith(Flowable.fromArray(soaMethodRegister.path()));
        }
        List<String> res = new ArrayList<>();
        Flowable finalMethodPathStream = methodPathStream;
        String finalVersion = version;
        // Flowable.just and fromArray emit synchronously on this thread, so res is complete before
        // toArray runs.
        interfacePathStream.forEach(x->{
            finalMethodPathStream.forEach(y->{
                res.add(combineAll("/cloud",(String)x,finalVersion,(String)y));
            });
        });
        return res.toArray(new String[res.size()]);
    }

    /**
     * do nothing
     */
    @Override
    protected void detectMappedInterceptors(List<HandlerInterceptor> mappedInterceptors) {

    }

    /**
     * A null lookup is returned as null so other mappings can be tried.
     */
    @Override
    protected HandlerMethod getHandlerInternal(HttpServletRequest request) throws Exception {
        HandlerMethod handlerMethod = super.getHandlerInternal(request);
        return handlerMethod == null?null:new CloudHandlerMethod(handlerMethod);
    }

    /**
     * The base scan fills classOverrideInfoMap through getMappingForMethod, so it must run before
     * the cache is cleared. The exporter adds its endpoints afterwards through registerMapping,
     * which does not use the cache.
     */
    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        clearCacheMap();
        new CloudMappingExporter(serviceDiscovery, this, properties).registerPathInfo();
    }

    private void clearCacheMap() {
        classOverrideInfoMap.clear();
    }
}
