// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class SensorData {
	private SensorRawData[] cpuTempSensorData;
	private SensorRawData[] memTempSensorData;
	private SensorRawData[] cpuTempMarginSensorData;
	private SensorRawData[] memTempMarginSensorData;
	private SensorRawData[] iohTempMarginSensorData;

	public SensorData(SensorRawData[] cpuTempSensorData, SensorRawData[] memTempSensorData, SensorRawData[] cpuTempMarginSensorData, SensorRawData[] memTempMarginSensorData, SensorRawData[] iohTempMarginSensorData) {
		this.cpuTempSensorData = cpuTempSensorData;
		this.memTempSensorData = memTempSensorData;
		this.cpuTempMarginSensorData = cpuTempMarginSensorData;
		this.memTempMarginSensorData = memTempMarginSensorData;
		this.iohTempMarginSensorData = iohTempMarginSensorData;
	}

	public SensorRawData[] getCpuTempSensorData() {
		return cpuTempSensorData;
	}

	public SensorRawData[] getMemTempSensorData() {
		return memTempSensorData;
	}

	public SensorRawData[] getCpuTempMarginSensorData() {
		return cpuTempMarginSensorData;
	}

	public SensorRawData[] getMemTempMarginSensorData() {
		return memTempMarginSensorData;
	}

	public SensorRawData[] getIohTempMarginSensorData() {
		return iohTempMarginSensorData;
	}
}
