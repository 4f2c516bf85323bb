package com.intel.console.server.event;

import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Which predefined (built-in) event types the console records and forwards, and with which
 * severity; the settings are the rows of T_Predefined_Event_Settings.
 */
public class PredefinedEventSettingManager {
	private static PredefinedEventSettingManager instance = new PredefinedEventSettingManager();
	private LinkedList<PredefinedEventSettingData> settings = null;

	private PredefinedEventSettingManager() {
	}

	public static PredefinedEventSettingManager getInstance() {
		return instance;
	}

	/**
	 * @return the settings, read once from the database; empty while they cannot be read
	 */
	public synchronized LinkedList<PredefinedEventSettingData> getEventSettingList() {
		if (settings == null) {
			try {
				settings = DatabaseAccess.getInstance().getPredefinedEventSettings();
			} catch (ConsoleDbException e) {
				AppLogger.error("Failed to read the predefined event settings", e);
				return new LinkedList<PredefinedEventSettingData>();
			}
		}
		return new LinkedList<PredefinedEventSettingData>(settings);
	}

	/**
	 * Stores the register flag of each given event type.
	 */
	public synchronized void saveEventSettingList(PredefinedEventSettingData[] changed) throws ConsoleDbException {
		DatabaseAccess.getInstance().savePredefinedEventSettings(
				new LinkedList<PredefinedEventSettingData>(Arrays.asList(changed)));
		settings = null;
	}
}
