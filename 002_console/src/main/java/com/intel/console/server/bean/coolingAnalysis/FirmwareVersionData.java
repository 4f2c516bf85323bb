/*
 * Groups the servers that report one firmware version for one model, together with an anomaly
 * flag. The constructor starts an empty server list, which AddServer appends to and count
 * measures. The Detectable methods setAnomaly(), setNormally() and IsAnomaly() read and write the
 * same flag as isAnomaly and setAnomaly(boolean).
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.firmwareAnalysis.Detectable;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.ArrayList;

public class FirmwareVersionData extends BaseBean implements Detectable {

    private static final long serialVersionUID = -3119899465963424220L;

    private String model;
    private String version;
    private boolean anomaly;
    /**
     * Public and replaceable through setServers, so it can be null after setServers(null); count
     * checks for that case and returns 0.
     */
    public ArrayList<ServerVersionData> servers;

    public FirmwareVersionData(String model,String version){
        this.model=model;
        this.version = version;
        this.servers = new ArrayList<>();
    }

    @AntiXSSIt
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isAnomaly() {
        return anomaly;
    }

    public void setAnomaly(boolean anomaly) {
        this.anomaly = anomaly;
    }

    public Object[] getServers() {
        // Returns a new array snapshot each call, so later AddServer calls do not show up in an
        // array already handed out.
        return servers.toArray();
    }

    public void setServers(ArrayList<ServerVersionData> servers) {
        this.servers = servers;
    }

    public void AddServer(ServerVersionData server){
        this.servers.add(server);
    }

    @Override
    public int count(){
        if (servers==null)
            return 0;
        return servers.size();
    }

    @Override
    public void setAnomaly() {
        this.anomaly=true;
    }

    @Override
    public void setNormally() {
        this.anomaly=false;
    }

    @Override
    public boolean IsAnomaly() {
        return this.anomaly;
    }

    @AntiXSSIt
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
