// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.CustomAttributeType;

public class CustomAttributeDef {
	private int id;
	private String name;
	private CustomAttributeType type;
	private boolean buildIn;

	public CustomAttributeDef(int id, String name, CustomAttributeType type, boolean buildIn) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.buildIn = buildIn;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public CustomAttributeType getType() {
		return type;
	}

	public boolean isBuildIn() {
		return buildIn;
	}
}
