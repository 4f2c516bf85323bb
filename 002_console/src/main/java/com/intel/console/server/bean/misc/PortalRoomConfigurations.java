/*
 * Holds an array of portal room configurations and a type, readable only; the private fields stay
 * null and 0 unless filled reflectively.
 */
package com.intel.console.server.bean.misc;

import com.intel.console.server.bean.BaseBean;

public class PortalRoomConfigurations extends BaseBean {

    private static final long serialVersionUID = -4367536362874813783L;

    private PortalRoomConfigurationData[] datas;
    private int type;

    public PortalRoomConfigurationData[] getDatas() {
        return datas;
    }

    public int getType() {
        return type;
    }
}
