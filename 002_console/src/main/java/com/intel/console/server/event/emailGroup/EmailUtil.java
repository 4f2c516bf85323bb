/*
 * Static helpers for the email grouping code. They build string keys that identify an event and
 * the group it is mailed in, and classify event types. For device-fault and threshold events they
 * compare lifecycle state, and they decide from receiver settings whether an event should be
 * mailed. They also sort events and location names, resolve an entity's display path, and convert
 * the repeat interval to milliseconds. Two static fields shared by every caller steer several
 * helpers: isDebug and defualtOwnerId.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.PredefinedEventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

public class EmailUtil {

	public static boolean isDebug = false;
	public static int defualtOwnerId = -1;

	/**
	 * The third key part depends on type: fault events use the faulty component, threshold events
	 * the notification id, and all others the description. Example: entity 7 with a threshold
	 * event and notification 3 gives "7|<type>|3".
	 */
	public static String getEventDataKey(EventData eventData) {
		String eventType = eventData.getEventType();
		String key = null;
		if (isDeviceComponentFaultEvent(eventType)) {
			key = eventData.getEntityId() + "|" + eventData.getEventType() + "|" + eventData.getFaultComponent();
		}
		else if (isThresholdEvent(eventType)) {
			key = eventData.getEntityId() + "|" + eventData.getEventType() + "|" + eventData.getNotificationId();
		}
		else {
			key = eventData.getEntityId() + "|" + eventData.getEventType() + "|" + eventData.getDescription();
		}
		return key;
	}

	/**
	 * The config value must exactly match an EmailGroupBy constant name, otherwise Enum.valueOf
	 * throws IllegalArgumentException. Any constant not handled below falls back to the full
	 * entity, type and description key.
	 */
	public static String getEmailGroupKey(EmailGroupConfig config, EventData eventData) {
		EmailGroupBy groupBy = EmailGroupBy.valueOf(config.getGroupBy());
		String key = null;
		if (groupBy == EmailGroupBy.All) {
			key = "All";
		}
		else if (groupBy == EmailGroupBy.Entity) {
			key = "" + eventData.getEntityId();
		}
		else if (groupBy == EmailGroupBy.Event_Type) {
			key = eventData.getEventType();
		}
		else if (groupBy == EmailGroupBy.Entity_Event_Type) {
			key = eventData.getEntityId() + "|" + eventData.getEventType();
		}
		else {
			key = eventData.getEntityId() + "|" + eventData.getEventType() + "|" + eventData.getDescription();
		}
		return key;
	}

	public static boolean isHasReturnToNormalEvent(String eventType) {
		if (isDeviceComponentFaultEvent(eventType)) {
			return true;
		}
		else if (isThresholdEvent(eventType)) {
			return true;
		}
		return false;
	}

	public static boolean isDeviceComponentFaultEvent(String eventType) {
		if (PredefinedEventType.DEVICE_COMPONENT_FAULT.toString().equalsIgnoreCase(eventType)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Matches the type against every CustomEventType constant name, case-sensitively, unlike the
	 * case-insensitive fault check above.
	 */
	public static boolean isThresholdEvent(String eventType) {
		for (CustomEventType one : CustomEventType.values()) {
			if (one.name().equals(eventType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any negative id maps to defualtOwnerId: -5 becomes -1, while 7 stays 7.
	 */
	public static int getOwnerId(int ownerId){
		ownerId = (ownerId < 0)? defualtOwnerId : ownerId;
		return ownerId;
	}

	/**
	 * Only fault and threshold events carry a lifecycle state. Fault events compare fault status
	 * strings, threshold events compare return-to-normal values, and any other type counts as
	 * unchanged.
	 */
	public static boolean isLifeCycleStatusSame(EventData latestEventData, EventData eventData) {
		String eventType = eventData.getEventType();
		if (isDeviceComponentFaultEvent(eventType)) {
			return isLifeCycleStatusSameForDeviceComponentFaultEvent(latestEventData, eventData);
		}
		else if (isThresholdEvent(eventType)) {
			return isLifeCycleStatusSameForThresholdEvent(latestEventData, eventData);
		}
		else {
			return true;
		}
	}

	private static boolean isLifeCycleStatusSameForThresholdEvent(EventData latestEventData, EventData eventData) {
		if (latestEventData.getReturnToNormal() == eventData.getReturnToNormal()) {
			return true;
		}
		else {
			return false;
		}
	}

	private static boolean isLifeCycleStatusSameForDeviceComponentFaultEvent(EventData latestEventData, EventData eventData) {
		if (latestEventData.getFaultStatus().equals(eventData.getFaultStatus())) {
			return true;
		}
		else {
			return false;
		}
	}


	/*
	 * customEventOnly
	 *      only custom event and threshold event need to send,
	 *      but snmp alerts from devices can send according to the option to relay device snmp alerts or not.
	 * non-customEventOnly
	 *      any native events need to send.
	 */
	public static boolean isNeedSend(int ownerId, EmailReceiverData receiver, EventData eventData) {
		// The global owner may also send SNMP events when the relay property parses as true.
		// Owner-specific receivers never get that extra path.
		if(ownerId == defualtOwnerId) {
			//global
			boolean relaySnmpAlert = Boolean.parseBoolean(Configuration.getProperty(InternalProperty.RELAY_DEVICE_SNMP_ALERT.name()));
			// An event is sent if the receiver accepts all events, or it has a positive custom
			// event id, or it has a positive notification id.
			if (!receiver.isCustomEventOnly()	|| 
				eventData.getCustomEventId() > 0 || 
				eventData.getNotificationId().intValue() > 0 || 
				(eventData.isSnmpEvent() && relaySnmpAlert)) {
				return true;
			}
		}
		else {
			//owner specific
			if (!receiver.isCustomEventOnly() || 
					eventData.getCustomEventId() > 0 || 
					eventData.getNotificationId().intValue() > 0) {
				return true;
			}
		}

		return false;
	}




	public static ArrayList<String> sortByString(ArrayList<String> list) {
		Comparator<String> comparator = new Comparator<String>(){     
			@Override  
			public int compare(String m1,String m2) {  
				return m1.compareTo(m2);
			}  
		};  
		Collections.sort(list,comparator);  
		return list;
	}

	public static ArrayList<EventData> sortByTimeStamp(ArrayList<EventData> list) {
		return sortByTimeStamp(list, true);
	}

	/**
	 * Sorts the list in place and returns the same list. With isDesc true, timestamps 100 and 200
	 * order as 200 then 100, newest first. If a comparison throws, for example on a null
	 * timestamp, it is logged and -1 is returned.
	 */
	public static ArrayList<EventData> sortByTimeStamp(ArrayList<EventData> list, final boolean isDesc) {
		Comparator<EventData> comparator = new Comparator<EventData>(){  
			@Override  
			public int compare(EventData m1, EventData m2) {  
				try {
					if (m1.getTimestamp().getTime() == m2.getTimestamp().getTime()) {
						return 0;
					}
					else if (m1.getTimestamp().getTime() < m2.getTimestamp().getTime()) {
						return isDesc ? 1 : -1;
					}
					else {
						return isDesc ? -1 : 1;
					}
				}
				catch(Throwable e) {
					AppLogger.error("sortByTimeStamp error=" + e, e);
					return -1;
				}
			}  
		};  
		Collections.sort(list,comparator);  
		return list;
	}

	/**
	 * When no path is stored, it asks EventReqHandler to fill in path info on the event, then
	 * reads it again. If the path is still null or empty, the entity name is used.
	 */
	public static String getFullPath(EventData one) {
		String path = one.getFullPath();
		if (path == null || path.length() == 0) {
			//try revert
			EventReqHandler.addEntityPathInfo(one);
			path = one.getFullPath();
			if (path == null || path.length() == 0) {
				path = one.getEntityName();
			}
		}
		return path;
	}
	
	/**
	 * Does nothing unless isDebug is set. Otherwise it writes to standard output with time and
	 * thread name, and also to the info log.
	 */
	public static void debug(String msg) {
		if (!isDebug) {
			return;
		}
		System.out.println(new Date() + "--Thread_" + Thread.currentThread().getName() + "--" + msg);
		AppLogger.info(msg);
	}
	
	//for debug
	public static String getEventsInfo(LinkedList<EventData> eventDatasToSend) {
		StringBuilder ret = new StringBuilder();
		for (EventData one:eventDatasToSend) {
			ret.append(one.toString());
		}
		return ret.toString();
	}

	/**
	 * Hours to milliseconds: an interval of 2 gives 2*60*60*1000 = 7,200,000. Debug mode overrides
	 * any configured value with ten minutes.
	 */
	public static long getRepeatInterval(EmailGroupConfig config){
		long interval = config.getRepeatInterval() *60L*60L*1000L; //milliseconds
		if(isDebug){
			interval = 10*60*1000L; //for debug,10 minutes; //milliseconds
		}
		return interval;
	}
}
