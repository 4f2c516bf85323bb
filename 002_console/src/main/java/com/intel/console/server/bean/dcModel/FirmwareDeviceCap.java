/*
 * Holds two boolean flags, sameModel and sameBiosVersion, that change only through their setters.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class FirmwareDeviceCap extends BaseBean {

    private static final long serialVersionUID = 7974523807634692380L;
    private boolean sameModel;
    private boolean sameBiosVersion;

    /**
     * Both flags start true instead of Java's default false, so an instance left untouched reports
     * both as true.
     */
    public FirmwareDeviceCap() {
        sameModel = true;
        sameBiosVersion = true;
    }

    public boolean isSameModel() {
        return sameModel;
    }

    public void setSameModel(boolean sameModel) {
        this.sameModel = sameModel;
    }

    public boolean isSameBiosVersion() {
        return sameBiosVersion;
    }

    public void setSameBiosVersion(boolean sameBiosVersion) {
        this.sameBiosVersion = sameBiosVersion;
    }

}
