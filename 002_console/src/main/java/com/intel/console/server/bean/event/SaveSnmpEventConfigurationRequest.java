/*
 * Request bean wrapping one SNMP event configuration. This class only reads the field and never
 * assigns it.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class SaveSnmpEventConfigurationRequest extends BaseBean {

    private static final long serialVersionUID = -3598864308872875485L;

    private SnmpEventConfiguration conf;

    public SnmpEventConfiguration getConf() {
        return conf;
    }
}
