package com.intel.console.server.configuration;

import com.intel.console.server.event.NodeSensorType;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Which sensors the nodes of a connector (and model) carry. They are read from the class path file
 * node_sensor_types.properties: each key is a connector name, or "connector|model" for one model,
 * and its value lists NodeSensorType names separated by commas.
 */
public class NodeSensorTypeConfiguration {
	private static final String FILE_NAME = "node_sensor_types.properties";
	private static final Properties sensors = new Properties();

	static {
		try (InputStream in = NodeSensorTypeConfiguration.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
			if (in != null) {
				sensors.load(in);
			}
		} catch (Exception e) {
			AppLogger.error("Failed to read " + FILE_NAME, e);
		}
	}

	/**
	 * @return each sensor type with true when the node has it; empty when the connector and model
	 *         are not configured
	 */
	public static Hashtable<NodeSensorType, Boolean> getSensorConfiguration(String connector, String model) {
		Hashtable<NodeSensorType, Boolean> ret = new Hashtable<NodeSensorType, Boolean>();
		String value = sensors.getProperty(connector + "|" + model, sensors.getProperty(connector));
		if (value == null) {
			return ret;
		}
		for (NodeSensorType type : NodeSensorType.values()) {
			ret.put(type, false);
		}
		for (String name : value.split(",")) {
			if (name.trim().length() > 0) {
				ret.put(NodeSensorType.valueOf(name.trim()), true);
			}
		}
		return ret;
	}
}
