/*
 * Holds one notification: its id, a notification flag and a CustomEventData, plus display fields
 * (entity name, path and type, event type text, full group) that callers set separately. The full
 * constructor packs the entity and condition arguments into the CustomEventData. All other state
 * is read and written through plain accessors.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.helpers.CustomEventData;

public class NotificationData extends BaseBean {

	private static final long serialVersionUID = -7931722413673352726L;

	private int notificationId;
	/**
	 * Starts as an empty CustomEventData, so an object from the no-argument constructor never
	 * returns null here unless setEventData is given null.
	 */
	private CustomEventData eventData = new CustomEventData();
	private String entityName = "";
	private String eventType = "";
	/**
	 * entityPath, entityType and fullGroup have no initializer, so they stay null until set,
	 * unlike entityName and eventType, which start as "".
	 */
	private Integer entityPath[];
	private String entityType;

	private String fullGroup;
	private boolean notification;

	public NotificationData() {
		super();
	}

	/**
	 * entityId, eventType, conditionOperator, threshold, evalPeriod and eventDescription go only
	 * into the new CustomEventData. The String eventType field keeps its "" default, and
	 * entityName is not filled from entityId.
	 */
	public NotificationData(int entityId, int notificationId,
			CustomEventType eventType, ConditionOperator conditionOperator,
			int threshold, int evalPeriod, String eventDescription,
			boolean notification) {
		super();
		this.notificationId = notificationId;
		this.notification = notification;
		eventData = new CustomEventData(entityId, eventType,
				conditionOperator, threshold, evalPeriod, eventDescription);
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public CustomEventData getEventData() {
		return eventData;
	}

	public void setEventData(CustomEventData eventData) {
		this.eventData = eventData;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityPath(Integer entityPath[]) {
		this.entityPath = entityPath;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getFullGroup() {
		return fullGroup;
	}

	public void setFullGroup(String fullGroup) {
		this.fullGroup = fullGroup;
	}

	public boolean isNotification() {
		return notification;
	}

	public void setNotification(boolean notification) {
		this.notification = notification;
	}

}
