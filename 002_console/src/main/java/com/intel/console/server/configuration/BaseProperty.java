package com.intel.console.server.configuration;

/**
 * A configuration key with the value that stands when the configuration file does not set it.
 */
public interface BaseProperty {
    String getDefaultValue();
}
