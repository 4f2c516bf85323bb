package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;
import java.util.Date;

/* one fired event: the event whose condition held, the value that met it and the time of the sample */
public class JvEventData implements Serializable
{
    private static final long serialVersionUID = 5206978154362339327L;
    private JvEvent event;
    private int value;
    private Date timestamp;

    public JvEventData(final JvEvent event, final int value, final Date timestamp)
    {
        this.event = event;
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * The event is built from the stored columns; the mode is not stored with the data, so it is 0.
     */
    public JvEventData(final int eventId, final int serverId, final int otherServerId, final JvEventType type,
            final JvConditionOperator operator, final int threshold, final int value, final Date timestamp)
    {
        this(new JvEvent(eventId, serverId, otherServerId, type, operator, threshold, 0), value, timestamp);
    }

    public JvEvent getEvent() { return event; }

    public int getValue() { return value; }

    public Date getTimestamp() { return timestamp; }
}
