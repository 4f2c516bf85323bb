package com.intel.console.server.configuration;

import com.intel.console.server.configuration.validator.PropertyValidator;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Class provides access to configuration properties used by library.
 * Configuration properties are read from an XML properties file
 * and stored in internal cache.
 * After modification of property, changes are made persistent in
 * the user Properties file.
 */
public class ConfigurationAccessor {

	
	private static final String CONFIG_FILE_FOLDER = "conf";

	/**
	 * Guards theProperties and theUserProperties; readers take the read lock and all mutation
	 * after loading takes the write lock.
	 */
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	/**
	 * Holds only the values from the user file plus values set later; this is what gets written
	 * back to disk.
	 */
	private final Properties theUserProperties;

	/**
	 * Merged view of defaults overlaid by user values; all lookups read from here.
	 */
	private final Properties theProperties;

	private final String configFileProperty;

	private final String configFileName;

	/**
	 * Location the user file was read from, reused as the write target when properties are stored.
	 */
	private URI configFileUri;

	/**
	 * Creates an accessor with empty property caches.
	 */
	public ConfigurationAccessor(final String configFileProperty,
			final String configFileName) {
		this.configFileProperty = configFileProperty;
		this.configFileName = configFileName;

		theUserProperties = new Properties();
		theProperties = new Properties();
	}

	protected void handleException(final String message,
			final Exception exception,
			final boolean throwException,
			final int errorCode) throws ConsoleConfigException {
		AppLogger.error(message, exception);
		if (throwException) {
			throw new ConsoleConfigException(message,errorCode);
		}
	}

	protected void handleError(final String message, final boolean throwException, int errorCode)
			throws ConsoleConfigException {
		AppLogger.error(message);
		if (throwException) {
			throw new ConsoleConfigException(message,errorCode);
		}
	}

	/**
	 * Only rejects empty keys; values are not checked here.
	 */
	protected void checkDataInConfigFilesIsLegal() throws ConsoleConfigException {

		// check keys do not have empty key
		for (String key : this.theProperties.stringPropertyNames()) {
			if (key.length() == 0) {
				handleError("Configuration error due to empty property", true,
						-1911291879);
			}
		}
	}

	/**
	 * Loads default properties from enumerated default properties instances.
	 * 
	 * @param defaultProperties
	 *            array with default property enumerated instances.
	 */
	public void loadDefaultProperties(BaseProperty[] defaultProperties) {
		final Properties theDefaultProperties = new Properties();

		for (BaseProperty defaultProperty : defaultProperties) {
			theDefaultProperties.setProperty(defaultProperty.toString(),
					defaultProperty.getDefaultValue());
		}

		rwLock.writeLock().lock();
		try{
			// Runs under the write lock so readers never see a half-merged cache.
			theProperties.putAll(theDefaultProperties);
		}finally{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Loads properties from property file
	 * 
	 * @throws ConsoleConfigException
	 *             with specific error code
	 */
	public void loadUserConfiguration() throws ConsoleConfigException {

		File configFile = null;
		// read property from system property
		String configFilePath = System.getProperty(configFileProperty);
		if (configFilePath != null) {
			configFile = new File(configFilePath);
			configFileUri  = configFile.toURI();
		}

		// A system property pointing at a missing file falls through to the conf folder instead of
		// failing.
		if ((configFile == null || (configFile != null && !configFile.exists()))) {
			configFile = new File(CONFIG_FILE_FOLDER+File.separator+configFileName); // look-up in current dir
			configFileUri  = configFile.toURI();
		}

		if (!configFile.exists()) {
			URL configFileUrl = ConfigurationAccessor.class
					.getClassLoader()
					.getResource(configFileName); // look into classpath
			if (configFileUrl != null) {
				try {
					configFileUri = configFileUrl.toURI();
					// new File(URI) only accepts file: URIs, so a resource inside a jar throws
					// IllegalArgumentException here, which is reported as ConsoleConfigException.
					configFile = new File(configFileUri);
				} catch (URISyntaxException e) {
					handleException(String.format("Configuration error, could not load user config file: %1$s",
							configFileName), e, true,-1911291902);
				} catch (IllegalArgumentException e) {
					handleException(String.format("Configuration error, could not load user config file: %1$s",
							configFileName), e, true,-1911291902);
				}
			}
		}
		// Both handleError and handleException are called with throwException true, so every
		// failure path in this method throws.
		if (configFileUri == null || (configFile==null || !configFile.exists()) ) {
			handleError("Configuration error, no user configuration file", true,
				-1911291902);
		}
		AppLogger.debug("Loading user configuration ["+configFileUri+"]");
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(new File(configFileUri));
			theUserProperties.loadFromXML(fi);
		} catch (IOException e) {
			handleException(String.format("Configuration error, could not load user config file: %1$s",
					configFileName), e, true,-1911291900);
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Not done under the write lock, so this method relies on running before any concurrent
		// access.
		theProperties.putAll(theUserProperties);
		checkDataInConfigFilesIsLegal();
	}

	/**
	 * Gets property from the internal property cache.
	 * 
	 * @param key
	 *            key of property.
	 * @return current value of property or null, if key was not found or error
	 *         occurred.
	 */
	public String getProperty(String key) {
		try {
			checkKey(key);
		} catch (ConsoleConfigException e) {
			return null;
		}

		rwLock.readLock().lock();
		try{
			return theProperties.getProperty(key);
		}finally{
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Dumps theProperties via print stream, masking the values of
	 * write-only properties.
	 * 
	 * @param ps
	 */
	public void dumpState(PrintStream ps) {
		rwLock.readLock().lock();
		try{
			// Builds a Properties that uses theProperties as its defaults, so masked values
			// override without changing the cache; list() also prints the defaults.
			Properties props = new Properties(theProperties);
			InternalProperty[] properties = InternalProperty.values();
			for (int i=0; i<properties.length; i++) {
				if (properties[i].getPropertyValidator().getAccessRight() ==
						PropertyValidator.AccessRight.WRITE_ONLY &&
						props.getProperty(properties[i].toString()) != null) {
					// Masks only write-only properties that have a value, so missing ones do not
					// appear as "******".
					props.setProperty(properties[i].toString(), "******");
				}
			}
			props.list(ps);
		}finally{
			rwLock.readLock().unlock();
		}
	}

	private void checkKey(String key) throws ConsoleConfigException {
		if (key == null || key.length() == 0) {
			handleError(String.format(
					"Configuration error, key: \"%1$s\" is bad, it is null or \"\"",
					key), true,-1911291877);
		}
	}
	private void storeChangesToUserConfigFile() throws ConsoleConfigException, IOException {
		FileOutputStream fos  = null;
		try {
			fos  = new FileOutputStream(new File(configFileUri));
			theUserProperties.storeToXML(fos, null);
		} catch (FileNotFoundException e) {
			handleException(String.format(
					"Configuration error, could not find config file: %1$s",
					configFileUri), e, false,-1911291874);
			// handleException is called with throwException false, so it only logs, and the
			// original exception is rethrown to the caller.
			throw e;
		} catch (IOException e) {
			handleException(String.format(
					"Configuration error, could not write to config file: %1$s",
					configFileUri), e, false,-1911291873);
			throw e;
		}finally{
			if(fos!=null){
				// An IOException from close is not caught here and propagates after the stream was
				// already written.
				fos.close();
			}
		}
	}

	private void checkPropertiesToSet(Properties props) throws ConsoleConfigException {
		for (String property : props.stringPropertyNames()) {
			checkKey(property);
		}
	}

	/**
	 * Returns the previous values of keys that had one; keys that were new are absent from the
	 * result.
	 */
	protected Properties setMultipleProperties(final Properties props) throws ConsoleConfigException, IOException {
        if(props == null){
            return null;
        }
		Properties oldProperties;
		oldProperties = new Properties();
		String property;
		LinkedList<String> changedProps = new LinkedList<String>();
		
		rwLock.writeLock().lock();
		try{
			// Every key is validated before anything is changed, so one bad key leaves both caches
			// untouched.
			checkPropertiesToSet(props);
			// Full copies of both caches are taken so a failed write can restore the exact earlier
			// state.
			Properties backupAllProperties = new Properties();
			backupAllProperties.putAll(theProperties);
			Properties backupUserProperties = new Properties();
			backupUserProperties.putAll(theUserProperties);
			for (String property1 : props.stringPropertyNames()) {
				property = property1;
				// A null value makes setProperty throw NullPointerException; setProperty rejects
				// null before reaching here.
				String newVal = props.getProperty(property);
				theUserProperties.setProperty(property,newVal);
				// The old value comes from the merged cache, so for a key set only by defaults it
				// returns the default.
				String oldVal = (String) theProperties.setProperty(property, newVal);
				if (oldVal != null) {
					oldProperties.setProperty(property,oldVal);
				}
				// changedProps is filled but not read within this method.
				if (!newVal.equals(oldVal)) {
					changedProps.addLast(property);
				}
				
			}
			try {
				// The whole user set is rewritten on every call, not just the changed keys.
				storeChangesToUserConfigFile();
			} catch (IOException e) {
				// restore both caches when the file could not be written
				theProperties.clear();
				theProperties.putAll(backupAllProperties);
				
				theUserProperties.clear();
				theUserProperties.putAll(backupUserProperties);
				
				throw e;
			}
			return oldProperties;
			
		}finally{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * 
	 * Sets property to value provided as parameter. If value for the key was
	 * not stored earlier, then value in enumerated default properties is taken
	 * as default value for property. If this value does not exist, null is
	 * returned. <br>
	 * The new value is stored in the internal cache and persisted in the
	 * user config file.
	 * 
	 * @param key
	 *            key of property to change
	 * @param value
	 *            value to set
	 * @return old value of property
	 * @throws ConsoleConfigException
	 *             with specific error code
	 * @throws IOException
	 */
	public String setProperty(final String key, final String value)
			throws ConsoleConfigException, IOException {

		// Value is checked before key, so when both are null the value error is reported.
		if (value == null) {
			handleError("Configuration error, value is null", true,-1911291872);
		}
		// An empty key passes this check and is rejected later by checkKey in
		// setMultipleProperties.
		if (key == null) {
			handleError("Configuration error, key is null", true,-1911291872);
		}
		Properties props = new Properties();
		props.setProperty(key, value);
		Properties oldProps = setMultipleProperties(props);
		// Returns null when the key had no earlier user value and no default.
		return oldProps.getProperty(key);
	}
}
