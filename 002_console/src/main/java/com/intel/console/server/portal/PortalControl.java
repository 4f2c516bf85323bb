/*
 * Manages the console's portal mode and its list of managed instances, and builds a
 * datacenter-and-room tree with current readings. Portal mode is a global configuration string,
 * "1" or "0", stored under user id 0. isPortal, getPortalConfig and getInstances read it, and
 * setPortalConfig writes it. Adding or editing an instance first passes through one validator that
 * trims, length-checks and rejects duplicate URLs. getDCs asks the DCM stub for datacenters and
 * then each datacenter's rooms, and fills every node with its latest inlet temperature and IT
 * equipment power, or -1.
 */
package com.intel.console.server.portal;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.portal.PortalConfig;
import com.intel.console.server.bean.portal.PortalInstance;
import com.intel.console.server.bean.portal.PortalTiDC;
import com.intel.console.server.bean.portal.PortalTiRoom;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PortalControl {
	/** configuration keys **/
	private static final String KEY_IS_PORTAL = "is_portal";
	private static final String KEY_PORTAL_NAME = "protal_name";
	/**
	 * Every configuration read and write here uses this single user id.
	 */
	private static final int USER_ID_GLOBAL = 0;

	public static final int IS_A_PORTAL = 1;
	public static final int NOT_A_PORTAL = 0;
	/**
	 * These are the stored forms of IS_A_PORTAL and NOT_A_PORTAL. Only an exact "1" means portal
	 * mode, so a missing or null value reads as not a portal.
	 */
	private static final String STR_IS_A_PORTAL = "1";
	private static final String STR_NOT_A_PORTAL = "0";

	/**
	 * Upper bound on the portal name, instance name and URL lengths, checked after trimming.
	 */
	private static final int MAX_LENGTH = 255;

	/**
	 * Any exception while reading the flag is logged and treated as not a portal, so callers never
	 * see a failure.
	 */
	public static boolean isPortal(HttpServletRequest req) {
		try {
			String isPortalConfig = DatabaseAccess.getInstance().getConfiguration(USER_ID_GLOBAL, KEY_IS_PORTAL);
			if (!STR_IS_A_PORTAL.equals(isPortalConfig))
				return false;
			else
				return true;
		} catch (Exception e) {
			AppLogger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Builds the fallback name from the local host name, so host "node7" gives "Portal - node7".
	 * An unresolvable host yields an empty string.
	 */
	private static String getDefaultName() {
		try {
			String hostName = InetAddress.getLocalHost().getHostName();
			return "Portal - " + hostName;
		} catch (UnknownHostException e) {
			return "";
		}
	}

	/**
	 * Unlike isPortal, database errors propagate here. Outside portal mode the stored name is
	 * ignored and the host-based default is reported.
	 */
	public static PortalConfig getPortalConfig() throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
		String isPortalConfig = DatabaseAccess.getInstance().getConfiguration(USER_ID_GLOBAL, KEY_IS_PORTAL);
		PortalConfig portalConfig = new PortalConfig();
		if (STR_IS_A_PORTAL.equals(isPortalConfig)) {
			portalConfig.setIsPortal(IS_A_PORTAL);
			portalConfig.setPortalName(DatabaseAccess.getInstance().getConfiguration(USER_ID_GLOBAL, KEY_PORTAL_NAME));
		} else {
			portalConfig.setIsPortal(NOT_A_PORTAL);
			portalConfig.setPortalName(getDefaultName());
		}
		return portalConfig;

	}

	public static PortalConfig setPortalConfig(PortalConfig pcfg) throws ConsoleIllegalArgumentException, ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
		PropertyBean[] pb = null;
		if (pcfg.getIsPortal() == PortalControl.NOT_A_PORTAL) {
			// Switching off removes all managed instances before the flag is written. Only the
			// flag is rewritten, so any stored name stays in the database, and the returned config
			// shows the default name instead.
			DatabaseAccess.getInstance().deleteAllManagedInstance();
			pb = new PropertyBean[1];
			pb[0] = new PropertyBean(KEY_IS_PORTAL, STR_NOT_A_PORTAL);
			pcfg.setPortalName(getDefaultName());
		} else {
			String pn = pcfg.getPortalName();
			if (pn != null) {
				pn = pn.trim();
			}

			// The name must be 1 to 255 characters after trimming, so a name of only spaces is
			// rejected. The trimmed value is what gets stored, while pcfg keeps the caller's
			// original text.
			if (pn == null || pn.isEmpty() || pn.length() > MAX_LENGTH) {
				throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("settings_invalid_portal_name"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
						-1911750645);
			}
			pb = new PropertyBean[2];
			pb[0] = new PropertyBean(KEY_IS_PORTAL, STR_IS_A_PORTAL);
			pb[1] = new PropertyBean(KEY_PORTAL_NAME, pn);
		}
		// One property is written when disabling and two when enabling.
		DatabaseAccess.getInstance().setConfiguration(USER_ID_GLOBAL, pb);

		return pcfg;
	}

	public static PortalInstance[] getInstances() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		String isPortalConfig = DatabaseAccess.getInstance().getConfiguration(USER_ID_GLOBAL, KEY_IS_PORTAL);
		// Instances are listed only in portal mode. Otherwise an empty array is returned without
		// reading the instance table.
		if (STR_IS_A_PORTAL.equals(isPortalConfig)) {
			List<PortalInstance> pi = DatabaseAccess.getInstance().getManagedInstances();
			return pi.toArray(new PortalInstance[] {});
		}
		return new PortalInstance[] {};
	}

	/**
	 * Writes the trimmed url and name back into the caller's instance, so the later save or update
	 * stores the trimmed values. A duplicate is an exact URL match against a stored instance. When
	 * editing, a match with the same id is the instance itself and passes: editing id 5 to keep
	 * its own URL succeeds, while taking id 3's URL throws.
	 */
	private static void validateInstanceData(PortalInstance instance, boolean isEdit) throws ConsoleIllegalArgumentException {
		String url = instance.getUrl();
		String name = instance.getName();
		if (null == url || null == name) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("settings_invalid_instance_data"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1911750640);
		}
		url = url.trim();
		name = name.trim();
		if (url.isEmpty() || url.length() > MAX_LENGTH || name.isEmpty() || name.length() > MAX_LENGTH) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("settings_invalid_instance_data"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1911750640);
		}
		instance.setUrl(url);
		instance.setName(name);
		try {
			List<PortalInstance> pil = DatabaseAccess.getInstance().getManagedInstances();
			for (PortalInstance pi : pil) {
				if (url.equals(pi.getUrl())) {
					if (isEdit && (instance.getId() == pi.getId())) {
						continue;
					} else{
						throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("settings_dup_instance_data"), 
								ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,	-1911750639);
					}
				 
				}
			}
		} catch (ConsoleDbException e) {
			// the duplicate check is skipped when the instances cannot be read
		}

	}

	public static void addInstance(PortalInstance instance) throws ConsoleIllegalArgumentException, ConsoleDbException {
		validateInstanceData(instance, false);

		// Saving happens only after validation passes, so invalid or duplicate data leaves the
		// database unchanged.
		DatabaseAccess.getInstance().saveManagedInstance(instance);
	}

	public static void editInstance(PortalInstance instance) throws ConsoleIllegalArgumentException, ConsoleDbException {
		validateInstanceData(instance, true);
		DatabaseAccess.getInstance().updateManagedInstance(instance);
	}

	public static void deleteInstance(int id) throws ConsoleDbException {
		DatabaseAccess.getInstance().deleteManagedInstance(id);
	}

	/**
	 * Takes the last sample of the average inlet temperature query and narrows its 64-bit value to
	 * int. If there are no samples or the stub fails, the result is -1, which callers store
	 * directly.
	 */
	private static int getLatestTemperature(int entityId) {
		try {
			PtData[] datas = DataAccess.getCurrentData(entityId, QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
			if (datas.length <= 0)
				return -1;
			return (int) datas[datas.length - 1].getValue64();
		} catch (ConsoleStubException e) {
			return -1;
		}
	}

	private static int getLatestPower(int entityId) {
		try {
			// Follows the same pattern as the temperature lookup, but asks for the IT equipment
			// power metric with the flag set to true instead of passing a query type.
			PtData[] datas = DataAccess.getCurrentData(entityId, null, MetricType.IT_EQPMNT_PWR, true, AggregationLevel.SELF);
			if (datas.length <= 0)
				return -1;
			return (int) datas[datas.length - 1].getValue64();
		} catch (ConsoleStubException e) {
			return -1;
		}
	}

	public static PortalTiDC[] getDCs() throws ConsoleStubException {
		// A failure while listing datacenters or rooms propagates as ConsoleStubException. A
		// failed reading only sets -1 on the affected node.
		EntityDetailedInfo[] dcEi = DcmStub.enumerateEntitiesWithDetails(-1, EntityType.DATACENTER);
		PortalTiDC[] dcs = new PortalTiDC[dcEi.length];
		for (int i = 0; i < dcEi.length; i++) {
			dcs[i] = new PortalTiDC();
			dcs[i].setId(dcEi[i].getEntityId());
			dcs[i].setTitle(DcModel.getPropertyValue(EntityProperty.NAME, dcEi[i].getEntityProperty()));
			dcs[i].setTooltip(dcs[i].getTitle());
			dcs[i].setTemperature(getLatestTemperature(dcEi[i].getEntityId()));
			dcs[i].setPower(getLatestPower(dcEi[i].getEntityId()));

			// Rooms are fetched per datacenter by passing its id, which gives a two-level tree. A
			// datacenter with no rooms gets an empty children array.
			EntityDetailedInfo[] roomEi = DcmStub.enumerateEntitiesWithDetails(dcEi[i].getEntityId(), EntityType.ROOM);
			PortalTiRoom[] rooms = new PortalTiRoom[roomEi.length];
			for (int j = 0; j < roomEi.length; j++) {
				rooms[j] = new PortalTiRoom();
				rooms[j].setId(roomEi[j].getEntityId());
				rooms[j].setTitle(DcModel.getPropertyValue(EntityProperty.NAME, roomEi[j].getEntityProperty()));
				rooms[j].setTooltip(rooms[j].getTitle());
				rooms[j].setTemperature(getLatestTemperature(roomEi[j].getEntityId()));
				rooms[j].setPower(getLatestPower(roomEi[j].getEntityId()));
			}
			dcs[i].setChildren(rooms);
		}

		return dcs;
	}
}
