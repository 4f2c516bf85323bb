/*
 * Event management operations that the RMI core calls; extending MonitorObserver lets the monitor
 * register an implementation to receive its sample batches.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;

public interface EventInterface extends MonitorObserver {

    public int defineEvent(JvEvent event);

    public void removeEvent(int eventId);

    public void removeServerEvent(int serverId);

    public JvEvent[] enumerateEvents(int serverId);

    public void setAutoEventStatus(int serverId, boolean status);

    public boolean getAutoEventStatus(int serverId);
}
