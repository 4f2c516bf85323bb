// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class RealTimePduData {
	private PduSensorData[] temperatureSensorReading;
	private PduSensorData[] humiditySensorReading;

	public RealTimePduData(PduSensorData[] temperatureSensorReading, PduSensorData[] humiditySensorReading) {
		this.temperatureSensorReading = temperatureSensorReading;
		this.humiditySensorReading = humiditySensorReading;
	}

	public PduSensorData[] getTemperatureSensorReading() {
		return temperatureSensorReading;
	}

	public PduSensorData[] getHumiditySensorReading() {
		return humiditySensorReading;
	}
}
