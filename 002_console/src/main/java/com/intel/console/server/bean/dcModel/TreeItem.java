package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Common type of the group and device items of the device tree.
 */
public abstract class TreeItem extends BaseBean {

    private static final long serialVersionUID = 4303213669003547735L;

}
