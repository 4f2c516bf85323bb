/*
 * Query bean for QReqHandler's ranged calls. Start and end may arrive null. checkRange there
 * refuses a null or reversed range, while start equal to end passes.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

/**
 * A query over one monitored server's data between start and end.
 */
public class QSearch extends BaseBean {

    private static final long serialVersionUID = 6754520167349217707L;

    private int id;
    private Date start;
    private Date end;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getStart() {
        return start;
    }

    /**
     * Stores the caller's Date itself, so later changes to it show here.
     */
    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
