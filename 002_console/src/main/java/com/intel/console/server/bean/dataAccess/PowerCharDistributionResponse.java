/*
 * Groups two independent arrays, per-model power data and per-age data, into one response. The
 * setters store the arrays by reference, and no length or content relation between them is
 * checked.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class PowerCharDistributionResponse extends BaseBean {
    private static final long serialVersionUID = 8709949580704708539L;
    /**
     * Null until set; the getter returns the stored array itself, not a copy.
     */
    private ServerModelData[] serverModelDatas;
    private ServerAgeData[] serverAgeDatas;

    public ServerModelData[] getServerModelDatas() {
        return serverModelDatas;
    }

    public void setServerModelDatas(ServerModelData[] serverModelDatas) {
        this.serverModelDatas = serverModelDatas;
    }

    public ServerAgeData[] getServerAgeDatas() {
        return serverAgeDatas;
    }

    public void setServerAgeDatas(ServerAgeData[] serverAgeDatas) {
        this.serverAgeDatas = serverAgeDatas;
    }
}
