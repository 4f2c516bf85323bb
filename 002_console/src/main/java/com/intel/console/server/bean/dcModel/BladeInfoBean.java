package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;

/**
 * A blade of a chassis as the console returns it: its service tag and MAC address.
 */
public class BladeInfoBean extends BaseBean {

    private static final long serialVersionUID = -2651829350462740914L;

    private String serviceTag;
    private String macAddress;

    public BladeInfoBean(BladeInfo bladeInfo) {
        this.serviceTag = bladeInfo.serviceTag;
        this.macAddress = bladeInfo.MACAddress;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
