/*
 * Serializable value holder for one entity's measurement readings: an id, a temperature, an IT
 * power figure and a status code, each read and written through plain getters and setters.
 */
package com.intel.console.server.bean.dataAccess;

import java.io.Serializable;

public class EntityMeasurementData implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int temp;
	private int itPower;
	private int status;

	public EntityMeasurementData() {
	}

	/**
	 * The status is not set here, so it stays at the int default 0 until setStatus is called.
	 */
	public EntityMeasurementData(int entityId, int temp, int itPower) {
		super();
		this.id = entityId;
		this.temp = temp;
		this.itPower = itPower;
	}

	public int getId() {
		return id;
	}

	public void setId(int entityId) {
		this.id = entityId;
	}

	public int getTemp() {
		return temp;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}

	public int getItPower() {
		return itPower;
	}

	public void setItPower(int itPower) {
		this.itPower = itPower;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Nothing here checks the value.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
}
