/*
 * Rewrites the URI of a load-balanced request so that its path starts with the chosen instance's
 * "contextPath" and "cloudContextPath" metadata values. Only ServiceRequestWrapper requests are
 * changed. The new URI is built as host[:port][/contextPath][/cloudContextPath] followed by the
 * raw path, query and fragment, then joined to the scheme through HttpPathUtils.requestUrl. It is
 * written by reflection into the wrapped request's private "uri" field. The same request object is
 * always returned, and on any exception the error is logged and the URI is left unchanged.
 */
package com.calvatro.soa.cloud.ribbon.transformer;

import com.google.common.base.Strings;
import com.calvatro.soa.cloud.util.HttpPathUtils;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.cloud.client.loadbalancer.ServiceRequestWrapper;
import org.springframework.http.HttpRequest;

public class ContextPathLoadBalancerRequestTransformer implements LoadBalancerRequestTransformer {
    private static final Logger log = LoggerFactory.getLogger(ContextPathLoadBalancerRequestTransformer.class);

    @Override
    public HttpRequest transformRequest(HttpRequest request, ServiceInstance instance) {
        URI original = null;
        if (request instanceof ServiceRequestWrapper) {
            try {
                ServiceRequestWrapper serviceRequestWrapper = (ServiceRequestWrapper) request;
                // Reads the inner request's URI, which holds the original path, query and fragment
                // to be carried over.
                original = serviceRequestWrapper.getRequest().getURI();
                String scheme = original.getScheme();
                String host = original.getHost();
                int port = original.getPort();
                // A null metadata map causes an exception that the catch below logs, and the
                // request is then left unchanged.
                Map<String, String> metadata = instance.getMetadata();
                String cloudContextPath = metadata.get("cloudContextPath");
                String remoteContextPath = metadata.get("contextPath");
                StringBuilder sb = new StringBuilder();
                sb.append(host);
                // Example: host a, port 8080, contextPath "app", cloudContextPath "cloud" and path
                // /x give a:8080/app/cloud/x before the scheme is joined.
                // A service-id URI has no port (-1), and then none is written.
                if (port != -1) {
                    sb.append(":").append(port);
                }
                // /context_path/cloud_context_path
                if (StringUtils.isNotBlank(remoteContextPath)) {
                    // A context path without a leading slash gets one. The cloud context path
                    // below always gets an added slash, whatever it starts with.
                    if (!remoteContextPath.startsWith("/")) {
                        sb.append("/");
                    }
                    sb.append(remoteContextPath);
                }
                if (StringUtils.isNotBlank(cloudContextPath)) {
                    sb.append("/").append(cloudContextPath);
                }
                // Raw, still-encoded parts are copied so the single-string URI constructor does
                // not encode them again.
                sb.append(original.getRawPath());
                if (!Strings.isNullOrEmpty(original.getRawQuery())) {
                    sb.append("?").append(original.getRawQuery());
                }
                if (!Strings.isNullOrEmpty(original.getRawFragment())) {
                    sb.append("#").append(original.getRawFragment());
                }
                URI newUri = new URI(HttpPathUtils.requestUrl(scheme + "://", sb.toString()));
                HttpRequest innerRequest = serviceRequestWrapper.getRequest();
                // getDeclaredField searches only the inner request's own class. If that class has
                // no "uri" field, the exception is logged and the URI is unchanged.
                Field field = innerRequest.getClass().getDeclaredField("uri");
                field.setAccessible(true);
                field.set(innerRequest, newUri);
            } catch (Exception e) {
                log.error(" reconstructURI catch exception , with url:{} , server :{} ", original, instance, e);
            }
        }
        return request;
    }
}
