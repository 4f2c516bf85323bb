package com.intel.console.server.snmpEvent;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.bean.event.SnmpEventData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.datamanagement.ClassTableMapping;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * The SNMP alerts (traps) that devices send to the management server, which hands each on as an
 * SNMP_EVENT predefined event. They are stored in T_Snmp_Event and T_Snmp_Binding. A trap kind
 * (enterprise id, generic and specific trap) can be disabled: its stored alerts are deleted and new
 * ones are dropped until its rule is saved again. The disabled kinds are kept in the configuration
 * value snmp_event_disabled.
 */
public class SnmpEventHandler {
	private static final String DISABLED_CFG = "snmp_event_disabled";

	/**
	 * Stores an alert. eventData is the trap as text: a first line "enterpriseId genericTrap
	 * specificTrap", then one line "oid=value" per variable binding; eventInfo is its message.
	 */
	public static void handleNewEvent(int entityId, Date eventTime, String eventData, SeverityLevel severityLevel,
			String eventType, String eventInfo) {
		try {
			String[] lines = eventData.split("\r?\n");
			String[] trap = lines[0].trim().split("\\s+");
			if (getDisabled().contains(key(trap[0], Integer.parseInt(trap[1]), Integer.parseInt(trap[2])))) {
				return;
			}
			ArrayList<String> oids = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			for (int i = 1; i < lines.length; i++) {
				int eq = lines[i].indexOf('=');
				if (eq > 0) {
					oids.add(lines[i].substring(0, eq).trim());
					values.add(lines[i].substring(eq + 1));
				}
			}
			DatabaseAccess.getInstance().storeSnmpEvent(trap[0], Integer.parseInt(trap[1]), Integer.parseInt(trap[2]),
					entityId, eventTime == null ? new Date() : eventTime, eventInfo, oids, values);
		} catch (Exception e) {
			AppLogger.error("Failed to store snmp event of entity " + entityId + ": " + e.getMessage(), e);
		}
	}

	public static JobBaseResponse enumerateSnmpEventData(CriteriaDescriptor crDes) throws ConsoleDbException {
		ClassTableMapping classMap = new ClassTableMapping();
		classMap.uid = "id";
		classMap.tName = "T_Snmp_Event";
		String columns[] = { "id", "genericTrap", "specificTrap", "entityId", "timestamp", "message", "enterpriseId", "handled" };
		classMap.tableColumns.addAll(Arrays.asList(columns));
		classMap.classMembers.addAll(Arrays.asList(columns));
		return CriteriaObjHandler.handleCriteriaObj(SnmpEventData.class, crDes, classMap);
	}

	public static GetSnmpEventDetailResponse getSnmpEventDetail(int id) throws ConsoleDbException {
		return DatabaseAccess.getInstance().getSnmpEventDetail(id);
	}

	/**
	 * Acknowledges the alerts.
	 */
	public static void handleSnmpEvent(int[] ids) throws ConsoleDbException {
		DatabaseAccess.getInstance().handleSnmpEvent(ids);
	}

	public static ArrayList<Integer> getAllEntitiesWithSNMPAlerts() throws ConsoleDbException {
		return DatabaseAccess.getInstance().getAllEntityIdWithSNMPEvent();
	}

	public static synchronized void disableSnmpEvent(SnmpEventConfiguration conf)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		LinkedHashSet<String> disabled = getDisabled();
		disabled.add(key(conf.getEnterpriseId(), conf.getGenericTrap(), conf.getSpecificTrap()));
		setDisabled(disabled);
		DatabaseAccess.getInstance().disableSnmpEvent(conf);
	}

	/**
	 * Saves the rule of a trap kind: its alerts are stored again.
	 */
	public static synchronized void modifySnmpEventRule(SnmpEventConfiguration conf)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		LinkedHashSet<String> disabled = getDisabled();
		if (disabled.remove(key(conf.getEnterpriseId(), conf.getGenericTrap(), conf.getSpecificTrap()))) {
			setDisabled(disabled);
		}
	}

	private static String key(String enterpriseId, int genericTrap, int specificTrap) {
		return enterpriseId + " " + genericTrap + " " + specificTrap;
	}

	private static LinkedHashSet<String> getDisabled()
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		LinkedHashSet<String> ret = new LinkedHashSet<String>();
		String value = DatabaseAccess.getInstance().getConfiguration(0, DISABLED_CFG);
		if (value != null && value.length() > 0) {
			ret.addAll(Arrays.asList(value.split(";")));
		}
		return ret;
	}

	private static void setDisabled(LinkedHashSet<String> disabled)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		StringBuilder value = new StringBuilder();
		for (String one : disabled) {
			value.append(value.length() == 0 ? "" : ";").append(one);
		}
		DatabaseAccess.getInstance().setConfiguration(0, DISABLED_CFG, value.toString());
	}
}
