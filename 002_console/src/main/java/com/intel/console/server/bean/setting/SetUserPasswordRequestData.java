/*
 * Carries an old and a new password, readable only; the private fields stay null unless filled
 * reflectively, and each getter carries the two security annotations.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.NoLinkFilter;
import com.intel.console.server.infrastructure.security.NoScriptFilter;

public class SetUserPasswordRequestData extends BaseBean {

    private static final long serialVersionUID = -1074705244077096290L;

    private String newPwd;
    private String oldPwd;

    @NoScriptFilter
    @NoLinkFilter
    public String getNewPwd() {
        return newPwd;
    }

    @NoScriptFilter
    @NoLinkFilter
    public String getOldPwd() {
        return oldPwd;
    }

}
