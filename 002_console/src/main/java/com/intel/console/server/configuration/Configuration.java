package com.intel.console.server.configuration;

import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Configuration provides static access to the console configuration
 * properties. Properties are read from an XML file and cached internally;
 * changes made through setProperty are persisted to the user config file.
 */
public class Configuration {

    private static final String CONFIG_FILE_NAME = "console.config.xml";
    private static final String CONFIG_FILE_PROPERTY = "console.config.file";

    private static ConfigurationAccessor configurationAccessor = null;

    private Configuration() {
    }

    /**
     * Stores properties from properties file into internal cache.
     */
    static {
        // Initialisation failure is only logged, so the class still loads; configurationAccessor
        // may then be partly loaded, and if construction itself fails it stays null and every
        // later call throws NullPointerException.
        try {
            init();
        } catch (ConsoleConfigException e) {
            AppLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Init configuration accessor
     * 
     * @throws ConsoleConfigException when configuration accessor throws ConsoleConfigException
     */
    private static void init() throws ConsoleConfigException {
        // Defaults are loaded before the user file so that user values overwrite them in the
        // shared cache.
        configurationAccessor = new ConfigurationAccessor(CONFIG_FILE_PROPERTY, CONFIG_FILE_NAME);
        configurationAccessor.loadDefaultProperties(InternalProperty.values());
        configurationAccessor.loadUserConfiguration();
    }

    /**
     * Gets property from internal cache.
     * 
     * @param key full name of the property.
     * @return value of the property or null if property is not found or error
     *         occurs.
     */
    public static String getProperty(String key) {
        // Returns null for a null or empty key instead of throwing.
        return configurationAccessor.getProperty(key);
    }

    /**
     * Get Library Client Configurations and dump them as a string out.
     * 
     * @param ps
     *            PrintStream or FileOutputStream to accept the Library Client
     *            Configurations.
     */
    public static void dumpState(PrintStream ps) {
        configurationAccessor.dumpState(ps);
    }

    /**
     * Sets property to value provided as parameter. If value for the key was
     * not stored earlier, then value in enumerated default properties is taken
     * as default value for property. If this value does not exist, null is
     * returned.
     * 
     * Function changes property in internal and user cache.
     * 
     * @param key full name of the property.
     * @param value new value for the property.
     * @return old value of the property.
     * @throws ConsoleConfigException in case of validation or accessing user config file exceptions.
     * @throws IOException when accessing user config file fails
     */
    public static String setProperty(String key, String value) throws ConsoleConfigException, IOException {
        // Persists to the user config file; on a write failure the in-memory caches are rolled
        // back before the IOException is rethrown.
        return configurationAccessor.setProperty(key, value);
    }
}
