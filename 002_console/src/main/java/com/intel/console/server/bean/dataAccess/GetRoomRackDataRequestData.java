/*
 * Carries a room id, a snapshot id, an analysis mode and a data name for a rack data query.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetRoomRackDataRequestData extends BaseBean {

    private static final long serialVersionUID = -833183724272062362L;

    private int analysisMode;
    private String dataName;
    private int roomId;
    private int snapshotId;

    public int getAnalysisMode() {
        return analysisMode;
    }

    public String getDataName() {
        return dataName;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getSnapshotId() {
        return snapshotId;
    }

    /**
     * The only setter; the three integer fields cannot be changed through this class.
     */
    public void setDataName(String dataName) {
        this.dataName = dataName;
    }
}
