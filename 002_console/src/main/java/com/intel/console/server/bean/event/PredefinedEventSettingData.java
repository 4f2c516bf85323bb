/*
 * Pairs an event type string with a severity string and a register flag. It can be built empty and
 * filled by setters, or filled at once through the three-argument constructor.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class PredefinedEventSettingData extends BaseBean {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields are package-private rather than private, so code in this package can read and
	 * write them without the accessors.
	 */
	String eventType;
	String serverity;
	boolean register;

	public PredefinedEventSettingData() {
		super();
	}

	public PredefinedEventSettingData(String eventType, String serverity,
			boolean register) {
		super();
		this.eventType = eventType;
		this.serverity = serverity;
		this.register = register;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public boolean isRegister() {
		return register;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}

	public String getServerity() {
		return serverity;
	}

	public void setServerity(String serverity) {
		this.serverity = serverity;
	}

}
