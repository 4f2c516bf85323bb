/*
 * Holds the two strings of a failure indicator request; both are stored as given, with no check
 * against a fixed set of values, and read null until set.
 */
package com.intel.console.server.bean.failureIndicator;

import com.intel.console.server.bean.BaseBean;

public class FailureIndicatorRequest extends BaseBean {

    private static final long serialVersionUID = 3830708541107741354L;

    private String basedOn;
    private String failureType;

    public String getBasedOn() {
        return basedOn;
    }

    public String getFailureType() {
        return failureType;
    }

    public void setBasedOn(String basedOn) {
        this.basedOn = basedOn;
    }

    public void setFailureType(String failureType) {
        this.failureType = failureType;
    }
}
