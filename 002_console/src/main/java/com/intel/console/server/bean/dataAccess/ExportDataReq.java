/*
 * Carries an export request: a start time, an end time and the entity ids to include. It has
 * getters only, and nothing here checks that start precedes end.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;

public class ExportDataReq extends BaseBean {

    private static final long serialVersionUID = -2374935165854223480L;

    private Date endTime;
    private int[] entityIds;
    private Date startTime;

    public Date getEndTime() {
        return endTime;
    }

    public int[] getEntityIds() {
        return entityIds;
    }

    public Date getStartTime() {
        return startTime;
    }
}
