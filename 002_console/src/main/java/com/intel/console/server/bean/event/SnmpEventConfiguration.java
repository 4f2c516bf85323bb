/*
 * Bean identifying an SNMP trap by its enterprise id together with its generic and specific trap
 * numbers, all of them settable.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class SnmpEventConfiguration extends BaseBean {

    private static final long serialVersionUID = 649503278804980909L;

    private String enterpriseId;
    /**
     * Both trap numbers are plain ints that default to 0, and no range check is made on them here.
     */
    private int genericTrap;
    private int specificTrap;

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public int getGenericTrap() {
        return genericTrap;
    }

    public void setGenericTrap(int genericTrap) {
        this.genericTrap = genericTrap;
    }

    public int getSpecificTrap() {
        return specificTrap;
    }

    public void setSpecificTrap(int specificTrap) {
        this.specificTrap = specificTrap;
    }
}
