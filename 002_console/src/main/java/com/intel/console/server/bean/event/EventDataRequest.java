/*
 * Carries an integer id and a gotoLoginPage flag for an event data request. Until their setters
 * run, these stay at the Java defaults of 0 and false.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class EventDataRequest extends BaseBean {

	private static final long serialVersionUID = 7385407811781740678L;

	private int id;

	private boolean gotoLoginPage;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isGotoLoginPage() {
		return gotoLoginPage;
	}

	public void setGotoLoginPage(boolean gotoLoginPage) {
		this.gotoLoginPage = gotoLoginPage;
	}

}
