/*
 * Pair of an SNMP OID and its data, both strings. They are fixed at construction, since no setter
 * is declared.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class SnmpBinding extends BaseBean {

    private static final long serialVersionUID = -3160099206412271621L;
    private String oid;
    private String data;

    public SnmpBinding(String oid, String data) {
        this.oid = oid;
        this.data = data;
    }


    public String getOid() {
        return oid;
    }

    public String getData() {
        return data;
    }
}
