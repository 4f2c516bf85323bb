/*
 * Bundles the arrays of LowUtilizationServer and PowerPattern entries for one analysis with the
 * Date it refers to; each part is set through its own setter.
 */
package com.intel.console.server.bean.dataMining;

import com.intel.console.server.bean.BaseBean;
import java.util.Date;

public class UtilAnalysisResponse extends BaseBean {

    private static final long serialVersionUID = 1325876510374006103L;

    /**
     * Both arrays and the Date are kept by reference and returned as is; each is null until its
     * setter is called.
     */
    private LowUtilizationServer[] lowUtilizationServer;
    private PowerPattern[] powerPattern;
    private Date timestamp;

    public LowUtilizationServer[] getLowUtilizationServer() {
        return lowUtilizationServer;
    }

    public void setLowUtilizationServer(LowUtilizationServer[] lowUtilizationServer) {
        this.lowUtilizationServer = lowUtilizationServer;
    }

    public PowerPattern[] getPowerPattern() {
        return powerPattern;
    }

    public void setPowerPattern(PowerPattern[] powerPattern) {
        this.powerPattern = powerPattern;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
