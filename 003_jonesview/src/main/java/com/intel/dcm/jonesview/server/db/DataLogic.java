/*
 * Declares the storage operations the server calls for monitored servers, events, fired event
 * data, performance samples and topology. Because it extends MonitorObserver, one implementing
 * object both stores this data and receives monitor notifications.
 */
package com.intel.dcm.jonesview.server.db;

import com.intel.dcm.jonesview.server.entity.JvEntity;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventType;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;
import com.intel.dcm.jonesview.server.service.MonitorObserver;

import java.util.Date;
import java.util.List;

public interface DataLogic extends MonitorObserver{
	/**
	 * server function
	 * 
	 */
	void saveServer(JvEntity server);
	
	void deleteServer(int id);
	
	JvEntity[] getAllServers();
	
	void setAutoEventStatus(int id, int status);
	
	void delServerData(int id);
	
	/**
	 * event function
	 * 
	 */
	int saveEvent(JvEvent event);
	
	void removeEvent(int id);
	
	void removeAllEvents();
	
	JvEvent[] getAllEvents();
	
	/**
	 * Finds one event by the pair of device ids together with its event type.
	 */
	JvEvent getEvent(int device_id, int device_other, JvEventType type);
	
	/**
	 * event data function
	 * 
	 */
	void saveEventData(List<JvEventData> data);
	
	/**
	 * Returns the fired event data of one device recorded between the two times.
	 */
	JvEventData[] queryEventData(int device_id, Date startTime, Date endTime);
	
	/**
	 * Removes the fired events of the server, or of all servers when serverId is not positive.
	 */
	void removeEventData(int serverId);
	
	/**
	 * performance data function
	 * 
	 */
	PerformanceData[] getPerformanceData(int device, int client, Date start, Date end);
	void removeAllPerformanceData();
	
	/**
	 * topology function
	 * 
	 */
	int getEdgeThreshold(Date startTime, Date endTime);
	
	/**
	 * Returns topology node data, starting from the given server id, for the time window.
	 */
	NodeData[] getNodeData(int serverIdStart, Date startTime, Date endTime);
}
