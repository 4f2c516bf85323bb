/*
 * Response bean that groups the dashboard's component list, the detailed-info entries for
 * datacenters and the id of the selected entity; callers may fill it through the setters or the
 * public fields and read it back through the getters.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.misc.DashboardComponentData;
import com.intel.dcm.api.helpers.EntityDetailedInfo;

import java.util.LinkedList;

public class GetDashboardComponentsResponse extends BaseBean {

	private static final long serialVersionUID = -8319008171342481717L;

	public LinkedList<DashboardComponentData> components;

	public EntityDetailedInfo[] datacenters;

    /**
     * Stays 0 unless set, since an int field defaults to 0.
     */
    public int selectedEntityId;
    
	public LinkedList<DashboardComponentData> getComponents() {
		return components;
	}

	public void setComponents(LinkedList<DashboardComponentData> components) {
		this.components = components;
	}

	public EntityDetailedInfo[] getDatacenters() {
		return datacenters;
	}

	public void setDatacenters(EntityDetailedInfo[] datacenters) {
		this.datacenters = datacenters;
	}

	public int getSelectedEntityId() {
		return selectedEntityId;
	}

	public void setSelectedEntityId(int selectedEntityId) {
		this.selectedEntityId = selectedEntityId;
	}
}
