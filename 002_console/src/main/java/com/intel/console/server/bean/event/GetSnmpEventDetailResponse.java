/*
 * Response bean that pairs one SNMP event configuration with an array of SnmpBinding entries. Both
 * are passed through by reference, without copying or checks.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class GetSnmpEventDetailResponse extends BaseBean {

    private static final long serialVersionUID = -3555183160955663888L;

    private SnmpBinding[] bindings;
    private SnmpEventConfiguration conf;

    public SnmpBinding[] getBindings() {
        return bindings;
    }

    public void setBindings(SnmpBinding[] bindings) {
        this.bindings = bindings;
    }

    public SnmpEventConfiguration getConf() {
        return conf;
    }

    public void setConf(SnmpEventConfiguration conf) {
        this.conf = conf;
    }
}
