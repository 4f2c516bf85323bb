/*
 * Static gateway from the console to the management server. Each public method passes its
 * arguments to the server object that DcmServer.get() returns and gives back the server's result
 * unchanged. All methods except isFanFailureEnabled go through the private call helper, either
 * directly or through run. As a result, a DcmException is turned into a ConsoleStubException in
 * one place, and callers deal with a single checked exception type. Several public methods come in
 * pairs that reach the same server method and differ only in a fixed boolean or in the enum type
 * that picks the overload. The class has no fields, so it keeps no state between calls.
 */
package com.intel.console.server.infrastructure;

import java.util.Date;
import java.util.Map;

import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.constants.HistoryType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.AggregationPeriod;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.api.helpers.CustomEventData;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.api.helpers.EntityExportIniResult;
import com.intel.dcm.api.helpers.EntityProvisioningOption;
import com.intel.dcm.api.helpers.EntityProvisioningResult;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.FailureStatisticData;
import com.intel.dcm.api.helpers.FanFailureModelStatus;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.InventoryInformation;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.PolicyDataEx;
import com.intel.dcm.api.helpers.PredictiveFanFailureInfo;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.api.helpers.RealTimePduData;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.SensorData;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;
import com.intel.dcm.api.helpers.TemperatureHealthSensorData;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmException;
import stubs.dcm.DcmServer;

/**
 * The console's access to the management server. Each call is handed to the server (here its
 * in-memory stand-in, stubs.dcm.DcmServer) and a server failure becomes a ConsoleStubException with
 * the console code that ErrorCodeMsg gives for the server's code.
 */
public class DcmStub {

	/**
	 * Body of a server request that yields a value. It may throw DcmException, which only call
	 * catches and converts.
	 */
	private interface Call<T> {
		T run(DcmServer server) throws DcmException;
	}

	/**
	 * Body of a server request that has no result; the void wrappers pass it to run.
	 */
	private interface Action {
		void run(DcmServer server) throws DcmException;
	}

	/**
	 * Fetches the server through DcmServer.get() on every invocation rather than holding it in a
	 * field. Only DcmException is caught, so any unchecked exception from the server, or from the
	 * code mapping, leaves this method unchanged.
	 */
	private static <T> T call(Call<T> call) throws ConsoleStubException {
		try {
			return call.run(DcmServer.get());
		} catch (DcmException e) {
			// The message is kept as it is. The same e.getErrorCode() value is used twice: mapped
			// by ErrorCodeMsg.getConsoleErrorCode into the console code, and passed raw as the
			// third argument. For example, a server code c yields getConsoleErrorCode(c) together
			// with c.
			throw new ConsoleStubException(e.getMessage(), ErrorCodeMsg.getConsoleErrorCode(e.getErrorCode()),
					e.getErrorCode());
		}
	}

	/**
	 * Adapts an Action to a Call, so void requests share call's exception mapping instead of
	 * repeating the try/catch.
	 */
	private static void run(Action action) throws ConsoleStubException {
		call(server -> {
			action.run(server);
			// The null satisfies Call's return type; run discards it.
			return null;
		});
	}

	// entity tree, properties, associations

	public static String getEntityProperty(int entityId, EntityProperty prop) throws ConsoleStubException {
		// Returns the server's value for one property of the entity, passed through untouched.
		return call(s -> s.getEntityProperty(entityId, prop));
	}

	public static Property[] getEntityProperties(int entityId) throws ConsoleStubException {
		// Returns the whole property array. ConsoleUtility.getProperty can pick one value out of
		// it and accepts a null array.
		return call(s -> s.getEntityProperties(entityId));
	}

	public static int getPhysicalParent(int entityId) throws ConsoleStubException {
		return call(s -> s.getPhysicalParent(entityId));
	}

	public static int[] getImmediateLogicalPredecessors(int entityId) throws ConsoleStubException {
		return call(s -> s.getImmediateLogicalPredecessors(entityId));
	}

	public static int[] enumerateEntities(int parentId, EntityType type) throws ConsoleStubException {
		// The only difference from enumerateEntitiesRecursively is the third server argument:
		// false here, true there.
		return call(s -> s.enumerateEntities(parentId, type, false));
	}

	public static int[] enumerateEntitiesRecursively(int parentId, EntityType type) throws ConsoleStubException {
		// Same server method as enumerateEntities, with the flag set to true.
		return call(s -> s.enumerateEntities(parentId, type, true));
	}

	public static EntityDetailedInfo[] enumerateEntitiesWithDetails(int parentId, EntityType type)
			throws ConsoleStubException {
		// Pairs with enumerateEntitiesWithDetailsRecursively through the third argument, which is
		// false here and true there.
		return call(s -> s.enumerateEntitiesWithDetails(parentId, type, false));
	}

	public static EntityDetailedInfo[] enumerateEntitiesWithDetailsRecursively(int parentId, EntityType type)
			throws ConsoleStubException {
		return call(s -> s.enumerateEntitiesWithDetails(parentId, type, true));
	}

	public static EntityDetailedInfoEx[] getSubEntityDetails(int rootId, EntityType type,
			boolean includeRackBreakdown, boolean loadFullPathString) throws ConsoleStubException {
		// Inserts false as the third server argument, between the type and the caller's two flags.
		// getSubEntityDetailsRecursively puts true in that slot, and the other arguments keep
		// their order.
		return call(s -> s.getSubEntityDetails(rootId, type, false, includeRackBreakdown, loadFullPathString));
	}

	public static EntityDetailedInfoEx[] getSubEntityDetailsRecursively(int rootId, EntityType type,
			boolean includeRackBreakdown, boolean loadFullPathString) throws ConsoleStubException {
		// Same server method as getSubEntityDetails, with true in the third slot.
		return call(s -> s.getSubEntityDetails(rootId, type, true, includeRackBreakdown, loadFullPathString));
	}

	public static EntityDetailedInfo[] getEntityPropertyRecursively(int rootId, EntityType type,
			EntityProperty prop) throws ConsoleStubException {
		return call(s -> s.getEntityPropertyRecursively(rootId, type, prop));
	}

	public static int[] findEntities(EntityProperty prop, String value, boolean exact) throws ConsoleStubException {
		// The exact flag is forwarded unchanged, and the matching rules are the server's.
		return call(s -> s.findEntities(prop, value, exact));
	}

	public static EntityDetailedInfo[] findEntitiesWithDetails(EntityProperty prop, String value, boolean exact)
			throws ConsoleStubException {
		return call(s -> s.findEntitiesWithDetails(prop, value, exact));
	}

	public static int addEntity(EntityType type, Property[] props, boolean force) throws ConsoleStubException {
		// Short form that passes null for the custom attribute map, which the four-argument
		// overload forwards from its caller.
		return call(s -> s.addEntity(type, props, force, null));
	}

	public static int addEntity(EntityType type, Property[] props, boolean force, Map<Integer, Object> customAttrs)
			throws ConsoleStubException {
		// customAttrs is keyed by Integer, the same key type that getEntityCustomAttributes
		// returns, so a map read there can be sent back here.
		return call(s -> s.addEntity(type, props, force, customAttrs));
	}

	public static void removeEntity(int entityId, boolean recursive) throws ConsoleStubException {
		run(s -> s.removeEntity(entityId, recursive));
	}

	public static void associateEntity(int parentId, int childId) throws ConsoleStubException {
		// Argument order is parent first, child second, the same order disassociateEntity uses.
		run(s -> s.associateEntity(parentId, childId));
	}

	public static void disassociateEntity(int parentId, int childId) throws ConsoleStubException {
		run(s -> s.disassociateEntity(parentId, childId));
	}

	public static void setEntityProperties(int entityId, Property[] props, boolean force)
			throws ConsoleStubException {
		// Like addEntity's short form, this sends null as the custom attribute map.
		run(s -> s.setEntityProperties(entityId, props, force, null));
	}

	public static void setEntityProperties(int entityId, Property[] props, boolean force,
			Map<Integer, Object> customAttrs) throws ConsoleStubException {
		run(s -> s.setEntityProperties(entityId, props, force, customAttrs));
	}

	public static EnclosureBladeInfo getEnclosureAndBladeInfo(int enclosureId) throws ConsoleStubException {
		return call(s -> s.getEnclosureAndBladeInfo(enclosureId));
	}

	// custom attributes, global properties

	public static Map<Integer, Object> getEntityCustomAttributes(int entityId) throws ConsoleStubException {
		// The returned map has the Integer key type that addEntity and setEntityProperties accept.
		return call(s -> s.getEntityCustomAttributes(entityId));
	}

	public static CustomAttributeDef[] enumerateCustomAttributes(boolean includeBuiltIn) throws ConsoleStubException {
		return call(s -> s.enumerateCustomAttributes(includeBuiltIn));
	}

	public static void addCustomAttribute(String name, CustomAttributeType type) throws ConsoleStubException {
		run(s -> s.addCustomAttribute(name, type));
	}

	public static void updateCustomAttribute(int id, String name) throws ConsoleStubException {
		run(s -> s.updateCustomAttribute(id, name));
	}

	public static void removeCustomAttribute(int[] ids) throws ConsoleStubException {
		// Takes an array, so several ids go to the server in one request and any failure is mapped
		// once.
		run(s -> s.removeCustomAttribute(ids));
	}

	public static String getGlobalProperty(GlobalProperty key) throws ConsoleStubException {
		return call(s -> s.getGlobalProperty(key));
	}

	public static String getVersion() throws ConsoleStubException {
		return call(s -> s.getVersion());
	}

	// monitoring and health

	public static int[] getMonitoredDevices(int groupId) throws ConsoleStubException {
		// Passes false as the second argument. getFailedToMonitoredDevices makes the same server
		// call with true.
		return call(s -> s.getMonitoredDevices(groupId, false));
	}

	public static int[] getFailedToMonitoredDevices(int groupId) throws ConsoleStubException {
		// Same server method as getMonitoredDevices, with the flag set to true.
		return call(s -> s.getMonitoredDevices(groupId, true));
	}

	public static int[] getUnreachableEntities() throws ConsoleStubException {
		return call(s -> s.getUnreachableEntities());
	}

	public static HealthData[] getLatestUnhealthyEntityData() throws ConsoleStubException {
		// Returns full HealthData records. getLatestUnhealthyEntities is the separate server call
		// that gives ids only.
		return call(s -> s.getLatestUnhealthyEntityData());
	}

	public static int[] getLatestUnhealthyEntities() throws ConsoleStubException {
		return call(s -> s.getLatestUnhealthyEntities());
	}

	public static HealthData[] getLatestHealthDataById(int[] entityIds, String query) throws ConsoleStubException {
		return call(s -> s.getLatestHealthDataById(entityIds));
	}

	public static HealthData getRealtimeHealthDataById(int entityId) throws ConsoleStubException {
		return call(s -> s.getRealtimeHealthDataById(entityId));
	}

	public static TemperatureHealthSensorData[] getServerComponentTemperatureHealthStatus(int entityId)
			throws ConsoleStubException {
		return call(s -> s.getServerComponentTemperatureHealthStatus(entityId));
	}

	public static FailureStatisticData[] getFailureIndicator(FailureIndicatorBasedOn basedOn, FailureType type)
			throws ConsoleStubException {
		return call(s -> s.getFailureIndicator(basedOn, type));
	}

	// measured series, power, utilization

	public static RawPtData getLatestQueryData(int entityId, QueryType type) throws ConsoleStubException {
		// Calls a server method named getLatestData. The compiler picks its overload from the
		// static type of type: QueryType here, MetricType in getLatestMetricData.
		return call(s -> s.getLatestData(entityId, type));
	}

	public static RawPtData getLatestMetricData(int entityId, MetricType type) throws ConsoleStubException {
		// Same server method name as getLatestQueryData; the MetricType argument selects the other
		// overload.
		return call(s -> s.getLatestData(entityId, type));
	}

	public static EnumerationData getQueryData(int entityId, QueryType type, AggregationLevel level, Date begin,
			Date end, int granularity) throws ConsoleStubException {
		// The QueryType argument chooses the getData overload, as in getLatestQueryData. level,
		// begin, end and granularity keep their order.
		return call(s -> s.getData(entityId, type, level, begin, end, granularity));
	}

	public static EnumerationData getMetricData(int entityId, MetricType type, AggregationLevel level, Date begin,
			Date end, int granularity) throws ConsoleStubException {
		// MetricType counterpart of getQueryData, reaching the other getData overload.
		return call(s -> s.getData(entityId, type, level, begin, end, granularity));
	}

	public static EnumerationData getPolicyHistory(int entityId, HistoryType type, AggregationLevel level,
			Date begin, Date end) throws ConsoleStubException {
		return call(s -> s.getPolicyHistory(entityId, type, begin, end));
	}

	public static EnumerationData getNextData(int handle) throws ConsoleStubException {
		// The handle is forwarded unchanged; this class holds no paging state of its own.
		return call(s -> s.getNextData(handle));
	}

	public static AggregationPeriod[] getQueryAggegationPeriodList(Date begin, Date end, QueryType type)
			throws ConsoleStubException {
		return call(s -> s.getQueryAggegationPeriodList(begin, end, type));
	}

	public static PtData[] getTopITEquipmentPower(EntityType type, int topN, Date begin, Date end, int entityId)
			throws ConsoleStubException {
		// entityId comes last, after the period, and it is passed to the server in that same
		// position.
		return call(s -> s.getTopITEquipmentPower(type, topN, begin, end, entityId));
	}

	public static GroupUtilization aggregateGroupUtilization(int groupId) throws ConsoleStubException {
		return call(s -> s.aggregateGroupUtilization(groupId));
	}

	public static GroupUtilizationEx[] aggregateGroupUtilizationBatch(int parentId, EntityType type, int mode,
			boolean recursive) throws ConsoleStubException {
		// mode and recursive reach the server unchanged, in the order given.
		return call(s -> s.aggregateGroupUtilizationBatch(parentId, type, mode, recursive));
	}

	public static int[] getAllObservedMaxPower(int[] entityIds) throws ConsoleStubException {
		// Passes true as the second argument to getObservedPower; getAllActiveIdlePowerEstimation
		// passes false.
		return call(s -> s.getObservedPower(entityIds, true));
	}

	public static int[] getAllActiveIdlePowerEstimation(int[] entityIds) throws ConsoleStubException {
		// Same server method as getAllObservedMaxPower, with the flag set to false.
		return call(s -> s.getObservedPower(entityIds, false));
	}

	public static int getTemperatureRise(int entityId) throws ConsoleStubException {
		return call(s -> s.getTemperatureRise(entityId));
	}

	public static SensorData getSensorData(int entityId) throws ConsoleStubException {
		return call(s -> s.getSensorData(entityId));
	}

	public static GenericSensorData[] getRealTimeSensorData(int entityId) throws ConsoleStubException {
		return call(s -> s.getRealTimeSensorData(entityId));
	}

	public static RealTimeSmartData[] getRealTimeSmartData(int entityId) throws ConsoleStubException {
		return call(s -> s.getRealTimeSmartData(entityId));
	}

	public static RealTimePduData getRTPDUData(int pduId) throws ConsoleStubException {
		return call(s -> s.getRTPDUData(pduId));
	}

	public static String[] getOutletState(int pduId) throws ConsoleStubException {
		return call(s -> s.getOutletState(pduId));
	}

	public static PolicyDataEx getPolicyDataEx(int policyId) throws ConsoleStubException {
		return call(s -> s.getPolicyDataEx(policyId));
	}

	public static int addPolicy(int entityId, String description, int powerLimit, boolean enabled)
			throws ConsoleStubException {
		// The enabled flag is sent when the policy is created. An existing policy changes state
		// only through setPolicyState, since updatePolicy takes no such flag.
		return call(s -> s.addPolicy(entityId, description, powerLimit, enabled));
	}

	public static void updatePolicy(int policyId, String description, int powerLimit) throws ConsoleStubException {
		run(s -> s.updatePolicy(policyId, description, powerLimit));
	}

	public static void setPolicyState(int policyId, boolean enabled) throws ConsoleStubException {
		// Forwards the enabled flag as given.
		run(s -> s.setPolicyState(policyId, enabled));
	}

	public static void removePolicy(int policyId) throws ConsoleStubException {
		run(s -> s.removePolicy(policyId));
	}

	public static int[] enumeratePolicies(int entityId) throws ConsoleStubException {
		return call(s -> s.enumeratePolicies(entityId));
	}

	// predictive fan failure, inventory

	public static Boolean isFanFailureEnabled() {
		// The only method that calls the server directly, without call. No exception is mapped
		// here, and the method declares no ConsoleStubException. The Boolean is returned boxed as
		// the server gives it, so a caller that unboxes it gets a NullPointerException if it is
		// null.
		return DcmServer.get().isFanFailureEnabled();
	}

	public static void rebuildFanFailureModel(int entityId) throws ConsoleStubException {
		// Goes through run like the other void requests, so a failure is reported as
		// ConsoleStubException.
		run(s -> s.rebuildFanFailureModel(entityId));
	}

	public static PredictiveFanFailureInfo[] getLatestPredictiveFanFailureData() throws ConsoleStubException {
		return call(s -> s.getLatestPredictiveFanFailureData());
	}

	public static FanFailureModelStatus getFanFailureModelStatus(int entityId) throws ConsoleStubException {
		return call(s -> s.getFanFailureModelStatus(entityId));
	}

	public static InventoryInformation[] getLatestInventoryInformationById(int[] entityIds)
			throws ConsoleStubException {
		return call(s -> s.getLatestInventoryInformationById(entityIds));
	}

	// notifications and custom events

	public static int[] enumerateNotifications(int entityId) throws ConsoleStubException {
		// Notifications and custom events share the server's event methods. The first argument is
		// true in each notification method and false in the matching custom event method further
		// down.
		return call(s -> s.enumerateEvents(true, entityId));
	}

	public static CustomEventData getNotificationData(int id) throws ConsoleStubException {
		// Same getEventData call as getCustomEventData, with true first.
		return call(s -> s.getEventData(true, id));
	}

	public static int defineNotification(int entityId, CustomEventType type, ConditionOperator op, int threshold,
			int evalPeriod, String description, boolean enabled) throws ConsoleStubException {
		// Same defineEvent call as defineCustomEvent, with true first; the following arguments
		// keep their order.
		return call(s -> s.defineEvent(true, entityId, type, op, threshold, evalPeriod, description));
	}

	public static void updateNotification(int id, int threshold, int evalPeriod, String description)
			throws ConsoleStubException {
		// Notification form of updateEvent; only threshold, evalPeriod and description are sent
		// for change.
		run(s -> s.updateEvent(true, id, threshold, evalPeriod, description));
	}

	public static void removeNotification(int id) throws ConsoleStubException {
		// Notification form of removeEvent, marked by true.
		run(s -> s.removeEvent(true, id));
	}

	/**
	 * Has the server send its event messages to host:port; returns the key that signs them.
	 */
	public static String subscribeEvents(String host, int port) throws ConsoleStubException {
		return call(s -> s.subscribeEvents(host, port));
	}

	public static int[] enumerateCustomEvents(int entityId) throws ConsoleStubException {
		// Custom event form of enumerateEvents, marked by false.
		return call(s -> s.enumerateEvents(false, entityId));
	}

	public static CustomEventData getCustomEventData(int id) throws ConsoleStubException {
		// Custom event form of getEventData, marked by false.
		return call(s -> s.getEventData(false, id));
	}

	public static int defineCustomEvent(int entityId, CustomEventType type, ConditionOperator op, int threshold,
			int evalPeriod, String description, boolean enabled) throws ConsoleStubException {
		// Custom event form of defineEvent, marked by false.
		return call(s -> s.defineEvent(false, entityId, type, op, threshold, evalPeriod, description));
	}

	public static void updateCustomEvent(int id, int threshold, int evalPeriod, String description)
			throws ConsoleStubException {
		// Custom event form of updateEvent, marked by false.
		run(s -> s.updateEvent(false, id, threshold, evalPeriod, description));
	}

	public static void removeCustomEvent(int id) throws ConsoleStubException {
		// Custom event form of removeEvent, marked by false.
		run(s -> s.removeEvent(false, id));
	}

	// power

	public static void powerOnServer(int entityId) throws ConsoleStubException {
		run(s -> s.powerOnServer(entityId));
	}

	public static void powerOffServer(int entityId, PowerOffOption option) throws ConsoleStubException {
		// The power-off option is forwarded as given.
		run(s -> s.powerOffServer(entityId, option));
	}

	// discovery

	public static EntityDiscoverInfo[] discoverEntities(String startIp, String endIp, String netMask,
			ProtocolType protocol, Property[] credentials) throws ConsoleStubException {
		// The address range, mask, protocol and credentials go to the server as given; this method
		// neither parses nor checks them.
		return call(s -> s.discoverEntities(startIp, endIp, netMask, protocol, credentials));
	}

	public static EntityDiscoverInfo identifyEntityByProtocol(ProtocolType protocol, Property[] props)
			throws ConsoleStubException {
		// Identifies one device from the given properties using the chosen protocol, without a
		// range scan.
		return call(s -> s.identifyEntityByProtocol(protocol, props));
	}

	public static void rediscoverEntity(int entityId) throws ConsoleStubException {
		run(s -> s.rediscoverEntity(entityId));
	}

	// firmware and BIOS

	public static EntityProvisioningResult[] provisionFirmware(EntityProvisioningOption[] options,
			String directoryPath) throws ConsoleStubException {
		// Sends every option and the directory in one request and returns one result array for the
		// whole batch.
		return call(s -> s.provisionFirmware(options, directoryPath));
	}

	public static EntityExportIniResult getIni(int entityId, String iniFileName) throws ConsoleStubException {
		return call(s -> s.getIni(entityId, iniFileName));
	}

	public static EntityProvisioningResult[] deployBiosOptions(int[] entityIds, String iniFileName)
			throws ConsoleStubException {
		// Applies one INI file to several entities in one request and returns the server's result
		// array.
		return call(s -> s.deployBiosOptions(entityIds, iniFileName));
	}

	public static EntityProvisioningResult[] setBiosOption(int[] entityIds, String name, String value)
			throws ConsoleStubException {
		// Same batch shape as deployBiosOptions, but with one name and value instead of a file.
		return call(s -> s.setBiosOption(entityIds, name, value));
	}

	// power profiles

	public static ServerPowerProfile[] enumerateServerPowerProfiles() throws ConsoleStubException {
		// Power profiles come in three families, server, network device and storage device, each
		// with list, add, update and remove calls of the same shape.
		return call(s -> s.enumerateServerPowerProfiles());
	}

	public static NetworkDevicePowerProfile[] enumerateNetworkDevicePowerProfiles() throws ConsoleStubException {
		return call(s -> s.enumerateNetworkDevicePowerProfiles());
	}

	public static StorageDevicePowerProfile[] enumerateStorageDevicePowerProfiles() throws ConsoleStubException {
		return call(s -> s.enumerateStorageDevicePowerProfiles());
	}

	/**
	 * Returns the int that the server gives for the new server profile.
	 */
	public static int addServerPowerProfile(ServerPowerProfile profile) throws ConsoleStubException {
		return call(s -> s.addServerPowerProfile(profile));
	}

	public static int addNetworkDevicePowerProfile(NetworkDevicePowerProfile profile) throws ConsoleStubException {
		return call(s -> s.addNetworkDevicePowerProfile(profile));
	}

	public static int addStorageDevicePowerProfile(StorageDevicePowerProfile profile) throws ConsoleStubException {
		return call(s -> s.addStorageDevicePowerProfile(profile));
	}

	public static void updateServerPowerProfile(ServerPowerProfile profile) throws ConsoleStubException {
		// The whole profile object is sent, with no separate id argument.
		run(s -> s.updateServerPowerProfile(profile));
	}

	public static void updateNetworkDevicePowerProfile(NetworkDevicePowerProfile profile)
			throws ConsoleStubException {
		run(s -> s.updateNetworkDevicePowerProfile(profile));
	}

	public static void updateStorageDevicePowerProfile(StorageDevicePowerProfile profile)
			throws ConsoleStubException {
		run(s -> s.updateStorageDevicePowerProfile(profile));
	}

	public static void removeServerPowerProfile(int id) throws ConsoleStubException {
		// Removal takes only the int id, unlike update, which takes the profile.
		run(s -> s.removeServerPowerProfile(id));
	}

	public static void removeNetworkDevicePowerProfile(int id) throws ConsoleStubException {
		run(s -> s.removeNetworkDevicePowerProfile(id));
	}

	public static void removeStorageDevicePowerProfile(int id) throws ConsoleStubException {
		// Last of the three removal calls, one per profile family.
		run(s -> s.removeStorageDevicePowerProfile(id));
	}
}
