package com.intel.console.server.event;

import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Which predefined (built-in) event types the console records and forwards, and with which
 * severity; the settings are the rows of T_Predefined_Event_Settings.
 */
public class PredefinedEventSettingManager {
	private static PredefinedEventSettingManager instance = new PredefinedEventSettingManager();

	private PredefinedEventSettingManager() {
	}

	public static PredefinedEventSettingManager getInstance() {
		return instance;
	}

	public LinkedList<PredefinedEventSettingData> getEventSettingList() throws ConsoleDbException {
		return DatabaseAccess.getInstance().getPredefinedEventSettings();
	}

	/**
	 * Stores the register flag of each given event type.
	 */
	public void saveEventSettingList(PredefinedEventSettingData[] settings) throws ConsoleDbException {
		DatabaseAccess.getInstance().savePredefinedEventSettings(
				new LinkedList<PredefinedEventSettingData>(Arrays.asList(settings)));
	}
}
