/*
 * Wraps an array of VersionInfo entries, each pairing a model and version with a count. The array
 * starts null and is stored as given.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetAnomalyVersionResponse extends BaseBean {

    private static final long serialVersionUID = 2843119789742623848L;

    private VersionInfo[] versionInfo;

    public VersionInfo[] getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo[] versionInfo) {
        this.versionInfo = versionInfo;
    }
}
