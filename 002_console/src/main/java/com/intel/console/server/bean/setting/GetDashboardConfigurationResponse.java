/*
 * Answers a dashboard configuration query with the component list and the selected entity id, each
 * set and read through plain accessors.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.misc.DashboardConfigurationData;

public class GetDashboardConfigurationResponse extends BaseBean {

    private static final long serialVersionUID = 1454021575273372236L;

    private DashboardConfigurationData[] components;
    private int selectedEntityId;

    public DashboardConfigurationData[] getComponents() {
        return components;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show in the response; null is stored
     * as given.
     */
    public void setComponents(DashboardConfigurationData[] components) {
        this.components = components;
    }

    public int getSelectedEntityId() {
        return selectedEntityId;
    }

    public void setSelectedEntityId(int selectedEntityId) {
        this.selectedEntityId = selectedEntityId;
    }
}
