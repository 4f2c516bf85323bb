// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import com.intel.dcm.intf.plugin.helpers.Property;

public class EntityDetailedInfo {
	private int entityId;
	private Property[] entityProperty;

	public EntityDetailedInfo(int entityId, Property[] entityProperty) {
		this.entityId = entityId;
		this.entityProperty = entityProperty;
	}

	public int getEntityId() {
		return entityId;
	}

	public Property[] getEntityProperty() {
		return entityProperty;
	}
}
