/*
 * Carries an array of PropertyBean entries together with a currentUser flag, set together through
 * the two-argument constructor or separately through the setters.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.PropertyBean;

public class ConfigurationDatas extends BaseBean {

	public ConfigurationDatas(){
	}

	public ConfigurationDatas(PropertyBean[] datas,boolean currentUser){
		this.datas = datas;
		this.currentUser = currentUser;
	}

	private static final long serialVersionUID = 1L;
	
	/**
	 * The array reference is stored and returned as given, and stays null after the no-argument
	 * constructor.
	 */
	private PropertyBean[] datas;
	
	private boolean currentUser = false;

	public PropertyBean[] getDatas() {
		return datas;
	}

	public void setDatas(PropertyBean[] datas) {
		this.datas = datas;
	}

	public boolean isCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(boolean currentUser) {
		this.currentUser = currentUser;
	}

}
