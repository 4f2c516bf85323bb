package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Carries a single int num with a getter and setter; it defaults to 0.
 */
public class OutletInfo extends BaseBean {

    private static final long serialVersionUID = -1702683217889733514L;

    private int num;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
