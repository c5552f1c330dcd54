/*
 * Read-only record of one exported method: its name, its signature, the implementing class name,
 * the URL paths it is mapped to, and a manager flag.
 */
package com.calvatro.soa.model.cloud.export;

import java.util.Set;

public class ExportMethodInfo {

    private String methodName;
    private String methodSignature;
    private String handlerClass;
    /**
     * Stored as passed without copying; each element is one full request path.
     */
    private Set<String> paths;
    private boolean manager;

    public ExportMethodInfo(String methodName, String methodSignature, String handlerClass, Set<String> paths, boolean manager) {
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.handlerClass = handlerClass;
        this.paths = paths;
        this.manager = manager;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public Set<String> getPaths() {
        return paths;
    }

    public boolean isManager() {
        return manager;
    }
}
