/*
 * Holds a set of dashboard component configurations with a selected entity id and a type; only
 * getters exist, so the private fields stay null and 0 unless filled reflectively.
 */
package com.intel.console.server.bean.misc;

import com.intel.console.server.bean.BaseBean;

public class DashboardConfigurations extends BaseBean {

    private static final long serialVersionUID = 1693589077173781188L;

    private DashboardConfigurationData[] datas;
    private int selectedEntityId;
    private int type;

    public DashboardConfigurationData[] getDatas() {
        return datas;
    }

    public int getSelectedEntityId() {
        return selectedEntityId;
    }

    public int getType() {
        return type;
    }
}
