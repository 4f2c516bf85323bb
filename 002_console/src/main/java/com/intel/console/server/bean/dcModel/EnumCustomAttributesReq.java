/*
 * Carries one boolean request flag, readable only through isIncludeBuildIn. No setter is declared,
 * and the flag reads false by default.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class EnumCustomAttributesReq extends BaseBean {

    private static final long serialVersionUID = 1363771816792462823L;

    private boolean includeBuildIn;

    public boolean isIncludeBuildIn() {
        return includeBuildIn;
    }
}
