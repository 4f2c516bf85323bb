/*
 * Holds one entity's result as an entity id, a numeric code and a message, all set once by the
 * constructor and only read back through getters.
 */
package com.intel.console.server.dcModeling;


public class FirmwareTaskResult {

    private int code;
    private int entityId;
    private String msg;

    public FirmwareTaskResult(int entityId, int code, String msg) {
        this.entityId = entityId;
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getMsg() {
        return msg;
    }
}
