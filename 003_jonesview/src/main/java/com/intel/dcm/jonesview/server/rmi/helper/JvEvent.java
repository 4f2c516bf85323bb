package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

/*
 * This class defines the property of event based on the events pre-defined in the server
 * This class defines the event condition by the combination of event type, operator, and a threshold value 
 * This class defines in what way to check the event condition - 'mode'
 */
public class JvEvent implements Serializable 
{
    /**
     * Fixed serialVersionUID; objects of this class cross the RMI boundary.
     */
    private static final long serialVersionUID = 2775852936568060910L;
    private int eventId; //the ID of an event
    private int serverId; //the ID of server that generates the event
    private int otherServerId; //the ID of server that involved in the event
    private JvEventType type;
    private JvConditionOperator operator;
    private int threshold;     // the threshold value
    /**
     * Only 0 and 1 are given a meaning; the int itself accepts any value.
     */
    private int mode;      // 0: one shot   1: continue
    
    @Override
    public String toString() {
        return "JvEvent [eventId=" + eventId + ", serverId=" + serverId + ", otherServerId=" + otherServerId + ", type=" + type + ", operator=" + operator + ", threshold=" + threshold + ", mode=" + mode + "]";
    }

    /**
     * Uses the same seven fields as equals, so equal events always hash alike. Enum fields that
     * are null add 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + eventId;
        result = (prime * result) + mode;
        result = (prime * result) + ((operator == null) ? 0 : operator.hashCode());
        result = (prime * result) + serverId;
        result = (prime * result) + otherServerId;
        result = (prime * result) + threshold;
        result = (prime * result) + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance never equals a JvEvent.
        if (getClass() != obj.getClass()) {
            return false;
        }
        JvEvent other = (JvEvent) obj;
        if (eventId != other.eventId) {
            return false;
        }
        if (mode != other.mode) {
            return false;
        }
        // Enum constants are singletons, so reference comparison is enough here and also handles
        // null.
        if (operator != other.operator) {
            return false;
        }
        if (serverId != other.serverId) {
            return false;
        }
        if (otherServerId != other.otherServerId) {
            return false;
        }
        if (threshold != other.threshold) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        return true;
    }

    public int getEventId() { return eventId; }

    public void setEventId(int eventId) { this.eventId = eventId; }

    public int getServerId() { return serverId; }

    public void setServerId(int serverId) { this.serverId = serverId; }

    public int getOtherServerId() { return otherServerId; }

    public void setOtherServerId(int otherServerId) { this.otherServerId = otherServerId; }

    public JvEventType getType() { return type; }

    public void setType(JvEventType type) { this.type = type; }

    public JvConditionOperator getOperator() { return operator; }

    public void setOperator(JvConditionOperator operator) { this.operator = operator; }

    public int getThreshold() { return threshold; }

    public void setThreshold(int threshold) { this.threshold = threshold; }

    public int getMode() { return mode; }

    public void setMode(int mode) { this.mode = mode; }

    /**
     * There is no no-argument constructor, so every field must be supplied when the object is
     * built.
     */
    public JvEvent(int eId, int sId, int otherSId, JvEventType type, JvConditionOperator operator, int threshold, int mode) {
        this.eventId = eId;
        this.serverId = sId;
        this.otherServerId = otherSId;
        this.type = type;
        this.operator = operator;
        this.threshold = threshold;
        this.mode = mode;
    }

}
