/*
 * Wraps an array of PredefinedEventSettingData so it can travel as one bean; the array stays null
 * until setDataArray is called.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class PredefinedEventSettingDataArray extends BaseBean {

	private static final long serialVersionUID = 1L;

	PredefinedEventSettingData[] dataArray;

	public PredefinedEventSettingData[] getDataArray() {
		return dataArray;
	}

	public void setDataArray(PredefinedEventSettingData[] dataArray) {
		this.dataArray = dataArray;
	}

}
