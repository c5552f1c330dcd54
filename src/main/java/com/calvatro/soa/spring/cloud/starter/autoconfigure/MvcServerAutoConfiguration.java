/*
 * Wires Spring MVC so requests go through the cloud handler mapping and adapter, and splices the
 * cloud argument resolver and return value handler into the front of each cloud adapter's internal
 * lists. The resolver and handler bean methods take the adapters as an injected list, so Spring
 * builds and initializes the adapters before either method runs. Both methods then reach the
 * adapters' private composites by reflection and insert at index 0, so the cloud components are
 * consulted before the built-in ones. The mapping bean reads the application context captured by
 * setApplicationContext, which Spring calls before it invokes this class's bean methods.
 */
package com.calvatro.soa.spring.cloud.starter.autoconfigure;

import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.mvc.adaptor.CloudRequestMappingHandlerAdapter;
import com.calvatro.soa.cloud.mvc.mapping.CloudRequestMappingHandlerMapping;
import com.calvatro.soa.cloud.mvc.resolver.CloudHandlerMethodArgumentResolver;
import com.calvatro.soa.cloud.mvc.resolver.CloudHandlerMethodReturnValueHandler;
import com.calvatro.soa.common.util.ServiceLoaderUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolverComposite;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.HandlerMethodReturnValueHandlerComposite;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
@EnableConfigurationProperties(DiscoveryClientProperties.class)
public class MvcServerAutoConfiguration implements ApplicationContextAware {

    /**
     * Used only by cloudRequestMappingHandlerMapping to report whether the trace interceptor bean
     * was found.
     */
    private static final Logger log = LoggerFactory.getLogger(MvcServerAutoConfiguration.class);

    /**
     * Set through the ApplicationContextAware callback and read in
     * cloudRequestMappingHandlerMapping to look up the trace interceptor bean by name.
     */
    private ApplicationContext applicationContext;


    /**
     * Returns a separate CloudHandlerMethodArgumentResolver instance from the ones inserted into
     * the adapters, so the bean itself is not the object the adapters consult. Adapters of any
     * other RequestMappingHandlerAdapter type are skipped untouched.
     */
    @Bean
    public HandlerMethodArgumentResolver handlerMethodArgumentResolver(List<RequestMappingHandlerAdapter> requestMappingHandlerAdapterList) {
        HandlerMethodArgumentResolver argumentResolver = new CloudHandlerMethodArgumentResolver();
        // The try wraps the whole loop, so the first reflection failure ends the loop and later
        // cloud adapters get no inserted resolver; the error is printed and the bean is still
        // returned.
        try {
            for (RequestMappingHandlerAdapter requestMappingHandlerAdapter : requestMappingHandlerAdapterList) {
                if (!(requestMappingHandlerAdapter instanceof CloudRequestMappingHandlerAdapter)) {
                    continue;
                }
                // put the cloud resolver in front of the adapter's internal resolver list
                Field adapterField = RequestMappingHandlerAdapter.class.getDeclaredField("argumentResolvers");
                // setAccessible is needed because the field is private to
                // RequestMappingHandlerAdapter.
                adapterField.setAccessible(true);
                HandlerMethodArgumentResolverComposite composite = (HandlerMethodArgumentResolverComposite) adapterField.get(requestMappingHandlerAdapter);
                // The composite holds its resolvers in its own private list, which is read the
                // same way and then changed in place.
                Field compositeField = HandlerMethodArgumentResolverComposite.class.getDeclaredField("argumentResolvers");
                compositeField.setAccessible(true);
                List<HandlerMethodArgumentResolver> resolverList = (List<HandlerMethodArgumentResolver>) compositeField.get(composite);
                // At index 0 the cloud resolver is the first one asked whether it supports a
                // parameter; if it were appended, it would only see parameters that no built-in
                // resolver claims.
                resolverList.add(0, new CloudHandlerMethodArgumentResolver());
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return argumentResolver;
    }

    /**
     * Unlike the resolver method, the try sits inside the loop, so a failure on one cloud adapter
     * is printed and the loop moves on to the next. The returned bean is again a separate instance
     * from those inserted.
     */
    @Bean
    public HandlerMethodReturnValueHandler handlerMethodReturnValueHandler(List<RequestMappingHandlerAdapter> requestMappingHandlerAdapterList) {
        HandlerMethodReturnValueHandler returnValueHandler = new CloudHandlerMethodReturnValueHandler();
        for (RequestMappingHandlerAdapter requestMappingHandlerAdapter : requestMappingHandlerAdapterList) {
            if (!(requestMappingHandlerAdapter instanceof CloudRequestMappingHandlerAdapter)) {
                continue;
            }
            // Also registers a cloud argument resolver as the adapter's custom resolver, in
            // addition to the one that handlerMethodArgumentResolver inserts.
            requestMappingHandlerAdapter.setCustomArgumentResolvers(Arrays.asList(new CloudHandlerMethodArgumentResolver()));
            try {
                // put the cloud return value handler in front of the adapter's internal handler list
                Field adapterField = RequestMappingHandlerAdapter.class.getDeclaredField("returnValueHandlers");
                adapterField.setAccessible(true);
                HandlerMethodReturnValueHandlerComposite composite = (HandlerMethodReturnValueHandlerComposite) adapterField.get(requestMappingHandlerAdapter);
                Field compositeField = HandlerMethodReturnValueHandlerComposite.class.getDeclaredField("returnValueHandlers");
                compositeField.setAccessible(true);
                List<HandlerMethodReturnValueHandler> handlerList = (List<HandlerMethodReturnValueHandler>) compositeField.get(composite);
                // At index 0 the cloud handler is asked first whether it handles a return type,
                // ahead of the built-in handlers.
                handlerList.add(0, new CloudHandlerMethodReturnValueHandler());
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnValueHandler;
    }


    /**
     * Interceptors found by ServiceLoaderUtil are set first; then the trace interceptor bean named
     * cloudMvcInterceptor is looked up and passed in a second setInterceptors call.
     */
    @Bean
    public RequestMappingHandlerMapping cloudRequestMappingHandlerMapping() {
        CloudRequestMappingHandlerMapping cloudRequestMappingHandlerMapping = new CloudRequestMappingHandlerMapping();
        List<HandlerInterceptor> interceptorChains = ServiceLoaderUtil.load(HandlerInterceptor.class);
        cloudRequestMappingHandlerMapping.setInterceptors(interceptorChains.toArray());
        // add HandlerInterceptor record server trace log
        try {
            Object cloudMvcInterceptor = applicationContext.getBean("cloudMvcInterceptor");
            log.info("get bean with record trace log");
            cloudRequestMappingHandlerMapping.setInterceptors(new Object[]{cloudMvcInterceptor});
        } catch (Exception e) {
            // A missing or failing cloudMvcInterceptor bean is only logged, so the mapping is
            // still returned with the service-loaded interceptors alone.
            log.warn("getBean error beanName={}, The trace log may not be record", "cloudMvcInterceptor");
        }

        // Handler mappings are consulted in ascending order, and Spring's default request mapping
        // uses order 0, so -1 puts this mapping ahead of it.
        cloudRequestMappingHandlerMapping.setOrder(-1);
        return cloudRequestMappingHandlerMapping;
    }

    /**
     * This adapter type is the one the resolver and handler bean methods above look for and
     * modify.
     */
    @Bean
    public RequestMappingHandlerAdapter cloudRequestMappingHandlerAdapter() {
        return new CloudRequestMappingHandlerAdapter();
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
