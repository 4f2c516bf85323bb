/*
 * Carries the fields of one trap between the database layer and its callers through paired getters
 * and setters that store values as given.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

/**
 * One received SNMP trap, a row of T_Snmp_Event.
 */
public class SnmpEventData extends BaseBean {

    private static final long serialVersionUID = 2817745092671260183L;

    private int id;
    /**
     * The generic and specific trap numbers are plain ints and read 0 until set.
     */
    private int genericTrap;
    private int specificTrap;
    private int entityId;
    /**
     * The Date is kept by reference, so changing the object passed to setTimestamp or returned by
     * getTimestamp changes this bean's time.
     */
    private Date timestamp;
    private String message;
    /**
     * enterpriseId is kept as text, not as a number.
     */
    private String enterpriseId;
    /** 1 once acknowledged */
    private int handled;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGenericTrap() {
        return genericTrap;
    }

    public void setGenericTrap(int genericTrap) {
        this.genericTrap = genericTrap;
    }

    public int getSpecificTrap() {
        return specificTrap;
    }

    public void setSpecificTrap(int specificTrap) {
        this.specificTrap = specificTrap;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public int getHandled() {
        return handled;
    }

    /**
     * Any int is accepted, and a new instance reads 0.
     */
    public void setHandled(int handled) {
        this.handled = handled;
    }
}
