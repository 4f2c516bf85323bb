/*
 * Names one device by a single name-or-IP string within a firmware update task id.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class FirmwareUpdateDeviceRequest extends BaseBean {

    private static final long serialVersionUID = 4368956216173890168L;

    private String nameOrIP;
    private int taskId;

    public FirmwareUpdateDeviceRequest() {
    }

    /**
     * Sets both fields at once. taskId has no setter, so this constructor is the only method here
     * that assigns it.
     */
    public FirmwareUpdateDeviceRequest(int taskId, String nameOrIP) {
        this.taskId = taskId;
        this.nameOrIP = nameOrIP;
    }

    public String getNameOrIP() {
        return nameOrIP;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setNameOrIP(String nameOrIP) {
        this.nameOrIP = nameOrIP;
    }
}
