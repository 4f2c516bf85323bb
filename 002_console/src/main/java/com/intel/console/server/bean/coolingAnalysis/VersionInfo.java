/*
 * Records how many items share one model and version. The constructor fixes all three values,
 * since the class has no setters.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class VersionInfo extends BaseBean {

    private static final long serialVersionUID = -635010710882536977L;
    private String model;
    private String version;
    private int count;

    /**
     * Stores the strings as given, without null checks.
     */
    public VersionInfo(String model, String version, int count) {
        this.model = model;
        this.version = version;
        this.count = count;
    }


    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public int getCount() {
        return count;
    }
}
