/*
 * Carries an array of IdType entries for a profile removal request; the array stays null until
 * setIdType is called.
 */
package com.intel.console.server.bean.powerProfile;

import com.intel.console.server.bean.BaseBean;

public class RemoveProfileRequest extends BaseBean {

	private static final long serialVersionUID = 2144952785653563556L;

	private IdType[] idType;

	public IdType[] getIdType() {
		return idType;
	}

	public void setIdType(IdType[] idType) {
		this.idType = idType;
	}

}
