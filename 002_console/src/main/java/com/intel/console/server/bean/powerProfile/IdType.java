package com.intel.console.server.bean.powerProfile;

import com.intel.console.server.bean.BaseBean;

/**
 * A power profile to remove: its id and its type (1 network device, 2 server, 3 storage device).
 */
public class IdType extends BaseBean {

	private static final long serialVersionUID = -3176524437049391213L;

	private int id;
	private int type;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}
}
