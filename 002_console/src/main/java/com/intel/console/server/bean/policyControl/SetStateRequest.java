/*
 * Carries an id and a new state, readable only; the private fields stay 0 unless filled
 * reflectively.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

public class SetStateRequest extends BaseBean {

    private static final long serialVersionUID = 1847695065823069667L;

    private int id;
    private int state;

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }
}
