/*
 * Declares no fields or methods of its own beyond its serial id.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetMetricsRequestData extends BaseBean {

    private static final long serialVersionUID = -4082326129070430403L;

}
