package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class SetUserPasswordRequestData extends BaseBean {

    private static final long serialVersionUID = -1074705244077096290L;

    private String newPwd;
    private String oldPwd;

    public String getNewPwd() {
        return newPwd;
    }

    public String getOldPwd() {
        return oldPwd;
    }
}
