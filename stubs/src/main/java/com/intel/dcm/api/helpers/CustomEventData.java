// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;

public class CustomEventData {
	private int entityId;
	private CustomEventType eventType;
	private ConditionOperator conditionOperator;
	private int threshold;
	private int evalPeriod;
	private String eventDescription;

	public CustomEventData() {
	}

	public CustomEventData(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription) {
		this.entityId = entityId;
		this.eventType = eventType;
		this.conditionOperator = conditionOperator;
		this.threshold = threshold;
		this.evalPeriod = evalPeriod;
		this.eventDescription = eventDescription;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public CustomEventType getEventType() {
		return eventType;
	}

	public void setEventType(CustomEventType eventType) {
		this.eventType = eventType;
	}

	public ConditionOperator getConditionOperator() {
		return conditionOperator;
	}

	public void setConditionOperator(ConditionOperator conditionOperator) {
		this.conditionOperator = conditionOperator;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public int getEvalPeriod() {
		return evalPeriod;
	}

	public void setEvalPeriod(int evalPeriod) {
		this.evalPeriod = evalPeriod;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}
}
