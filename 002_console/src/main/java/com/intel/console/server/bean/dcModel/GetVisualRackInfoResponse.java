/*
 * Describes one rack with an id, a name, a description, a space value and its devices as
 * VisualRackDeviceInfo entries. It parallels the telemetry rack response but has name and desc in
 * place of maxAirflow, and it shares no code with that class. Values are stored unchanged, and the
 * devices array is returned as the same reference.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GetVisualRackInfoResponse extends BaseBean {

    private static final long serialVersionUID = -2912029990798343615L;

    private int space;
    private VisualRackDeviceInfo[] devices;
    private int id;
    private String desc;
    private String name;

    public int getSpace() {
        return space;
    }

    public VisualRackDeviceInfo[] getDevices() {
        return devices;
    }

    public void setDevices(VisualRackDeviceInfo[] devices) {
        this.devices = devices;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSpace(int space) {
        this.space = space;
    }
}
