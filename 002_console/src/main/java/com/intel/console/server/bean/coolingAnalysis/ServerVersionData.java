/*
 * Describes one server and the firmware version it reports: name, path, entity path array, entity
 * id and version string. The constructor fills all of these except the IP address, which stays
 * null until setIpAddress is called. The string getters carry the AntiXSSIt annotation, while the
 * array and int getters do not.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class ServerVersionData extends BaseBean {

    private static final long serialVersionUID = 6832235666110008764L;

    private String name;
    private String path;
    private String ipAddress;
    /**
     * Stored as passed, with no copy, so later changes to the caller's array show through
     * getEntityPath.
     */
    private Integer[] entityPath;
    private int entityId;

    private String version;

    public ServerVersionData(String name,String path,Integer[] entityPath,int entityId,
                             String version){
        this.name=name;
        this.path=path;
        this.entityPath =entityPath;
        this.entityId=entityId;
        this.version=version;
    }

    @AntiXSSIt
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @AntiXSSIt
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @AntiXSSIt
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(Integer[] entityPath) {
        this.entityPath = entityPath;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    @AntiXSSIt
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
