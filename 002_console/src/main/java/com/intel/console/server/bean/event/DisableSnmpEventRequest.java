/*
 * Request bean that carries one SNMP event configuration. Only a getter is declared, so this class
 * never assigns the field.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class DisableSnmpEventRequest extends BaseBean {

    private static final long serialVersionUID = -1004186475781139703L;

    private SnmpEventConfiguration event;

    public SnmpEventConfiguration getEvent() {
        return event;
    }
}
