// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.core;

import java.util.logging.Logger;

public class PluginLogger {
	private static final Logger LOG = Logger.getLogger(PluginLogger.class.getName());

	public static void warn(String message) {
		LOG.warning(message);
	}
}
