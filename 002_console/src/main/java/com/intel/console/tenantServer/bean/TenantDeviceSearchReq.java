package com.intel.console.tenantServer.bean;

import com.intel.console.server.bean.dcModel.DeviceSearchReq;

/**
 * The tenant servlet's device search request; it reads it as a DeviceSearchReq.
 */
public class TenantDeviceSearchReq extends DeviceSearchReq {

    private static final long serialVersionUID = 7760383722219932045L;

}
