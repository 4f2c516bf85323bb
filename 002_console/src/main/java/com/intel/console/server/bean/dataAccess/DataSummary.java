/*
 * Holds an integer value for a time span from begin to end, together with two arrays of
 * ServerPtData readings, one for servers and one for enclosures.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import java.util.Date;

public class DataSummary extends BaseBean {

    private static final long serialVersionUID = 4296845620033088731L;

    private Date begin;
    /**
     * Both arrays start null and are stored and returned by reference, without copying.
     */
    private ServerPtData[] enclosureDatas;
    private Date end;
    private ServerPtData[] serverDatas;
    /**
     * Set on its own; nothing in this class derives it from the arrays or checks it against them.
     */
    private int value;

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public ServerPtData[] getEnclosureDatas() {
        return enclosureDatas;
    }

    public void setEnclosureDatas(ServerPtData[] enclosureDatas) {
        this.enclosureDatas = enclosureDatas;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public ServerPtData[] getServerDatas() {
        return serverDatas;
    }

    public void setServerDatas(ServerPtData[] serverDatas) {
        this.serverDatas = serverDatas;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
