/*
 * Read-only description of one exported interface: its name, its exported methods and a manager
 * flag. The list is stored as passed, so later changes to it show through.
 */
package com.calvatro.soa.model.cloud.export;

import java.util.List;

public class ExportInterfaceInfo {

    private String interfaceName;
    private List<ExportMethodInfo> methods;
    private boolean manager;

    public ExportInterfaceInfo(String interfaceName, List<ExportMethodInfo> methods, boolean manager) {
        this.interfaceName = interfaceName;
        this.methods = methods;
        this.manager = manager;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public List<ExportMethodInfo> getMethods() {
        return methods;
    }

    public boolean isManager() {
        return manager;
    }
}
