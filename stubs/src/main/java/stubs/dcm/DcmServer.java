// Stand-in for the management server that the console drives through DcmStub (the server itself,
// which discovers, monitors and powers data-center devices, is not here). It keeps everything in
// memory. It measures nothing: power, temperature, health, inventory and sensor readings are only
// what a test or a try hands to it through the add/set methods of its own section below. It pushes
// the events of its notifications and custom events to the subscribers (see "event push").
package stubs.dcm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.constants.HistoryType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.constants.ProvisionResultCode;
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
import com.intel.dcm.api.helpers.FanFailureModelState;
import com.intel.dcm.api.helpers.FanFailureModelStatus;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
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
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.global.DcmConstants;

public class DcmServer {
	/** The server's error codes (the console maps them in ErrorCodeMsg). */
	public static final long INVALID_ENTITY_ID = 0x8F0A0700L;
	public static final long INVALID_ID = 0x8F0A0300L;
	public static final long ENTITY_ALREADY_MANAGED = 0x8F030201L;
	public static final long COMMUNICATION_FAILURE = 0x8F011001L;
	public static final long POWER_ON_FAILED = 0x8F152801L;
	public static final long POWER_OFF_FAILED = 0x8F152901L;
	public static final long INVALID_NOTIFICATION_ID = 0x8F0A2E00L;
	public static final long INVALID_CUSTOM_EVENT_ID = 0x8F0A2F00L;
	/** No reading has been handed in for what was asked (not in the console's map: generic error). */
	public static final long NO_DATA = 0x8F0A1000L;

	private static final int PAGE_SIZE = 500;
	private static final String SUM = "IT_EQPMNT_PWR";

	private static final DcmServer INSTANCE = new DcmServer();

	public static DcmServer get() {
		return INSTANCE;
	}

	private static class Entity {
		final int id;
		final EntityType type;
		final Map<EntityProperty, String> props = new EnumMap<EntityProperty, String>(EntityProperty.class);
		final Map<Integer, Object> custom = new HashMap<Integer, Object>();
		int parent;
		final Set<Integer> children = new LinkedHashSet<Integer>();
		final Set<Integer> members = new LinkedHashSet<Integer>();
		final Set<Integer> groups = new LinkedHashSet<Integer>();
		boolean failedToMonitor;
		boolean unreachable;
		final Map<String, String> biosOptions = new LinkedHashMap<String, String>();

		Entity(int id, EntityType type) {
			this.id = id;
			this.type = type;
		}
	}

	private static class Device {
		final ProtocolType protocol;
		final String address;
		final Property[] credentials;
		final EntityDiscoverInfo info;

		Device(ProtocolType protocol, String address, Property[] credentials, EntityDiscoverInfo info) {
			this.protocol = protocol;
			this.address = address;
			this.credentials = credentials;
			this.info = info;
		}
	}

	private int nextId = 1;
	private final Map<Integer, Entity> entities = new LinkedHashMap<Integer, Entity>();
	private final List<CustomAttributeDef> attributeDefs = new ArrayList<CustomAttributeDef>();
	private final Map<GlobalProperty, String> globals = new EnumMap<GlobalProperty, String>(GlobalProperty.class);
	private final Map<Integer, CustomEventData> notifications = new LinkedHashMap<Integer, CustomEventData>();
	private final Map<Integer, CustomEventData> customEvents = new LinkedHashMap<Integer, CustomEventData>();
	private final List<Device> devices = new ArrayList<Device>();
	private final Map<Integer, List<PtData>> pages = new HashMap<Integer, List<PtData>>();
	private final Map<Integer, ServerPowerProfile> serverProfiles = new LinkedHashMap<Integer, ServerPowerProfile>();
	private final Map<Integer, NetworkDevicePowerProfile> networkProfiles = new LinkedHashMap<Integer, NetworkDevicePowerProfile>();
	private final Map<Integer, StorageDevicePowerProfile> storageProfiles = new LinkedHashMap<Integer, StorageDevicePowerProfile>();
	private final Map<Integer, PolicyDataEx> policies = new LinkedHashMap<Integer, PolicyDataEx>();

	// readings handed in by a test or a try
	private final Map<Integer, Map<String, TreeMap<Long, Long>>> samples = new HashMap<Integer, Map<String, TreeMap<Long, Long>>>();
	private final Map<Integer, HealthData> health = new LinkedHashMap<Integer, HealthData>();
	private final Map<Integer, InventoryInformation> inventory = new HashMap<Integer, InventoryInformation>();
	private final Map<Integer, SensorData> sensorData = new HashMap<Integer, SensorData>();
	private final Map<Integer, GenericSensorData[]> genericSensors = new HashMap<Integer, GenericSensorData[]>();
	private final Map<Integer, TemperatureHealthSensorData[]> temperatureHealth = new HashMap<Integer, TemperatureHealthSensorData[]>();
	private final Map<Integer, RealTimePduData> pduData = new HashMap<Integer, RealTimePduData>();
	private final Map<Integer, RealTimeSmartData[]> smartData = new HashMap<Integer, RealTimeSmartData[]>();
	private final Map<Integer, String[]> outletStates = new HashMap<Integer, String[]>();
	private final Map<Integer, EnclosureBladeInfo> bladeInfo = new HashMap<Integer, EnclosureBladeInfo>();
	private final Map<Integer, PredictiveFanFailureInfo> fanPredictions = new LinkedHashMap<Integer, PredictiveFanFailureInfo>();
	private final Map<Integer, FanFailureModelStatus> fanModels = new HashMap<Integer, FanFailureModelStatus>();
	private final Map<String, FailureStatisticData[]> failureStatistics = new HashMap<String, FailureStatisticData[]>();
	private boolean fanFailureEnabled;

	// ---- what a test or a try hands to the stand-in (the readings the real server would measure)

	/** Registers a device that discovery and identification can find at the address. */
	public synchronized void registerDevice(ProtocolType protocol, String address, Property[] credentials,
			EntityDiscoverInfo info) {
		devices.add(new Device(protocol, address, credentials == null ? new Property[0] : credentials, info));
	}

	/** A sample of a QueryType, MetricType or HistoryType series of an entity. */
	public synchronized void addSample(int entityId, Enum<?> type, Date time, long value) throws DcmException {
		entity(entityId);
		Map<String, TreeMap<Long, Long>> series = samples.get(entityId);
		if (series == null) {
			samples.put(entityId, series = new HashMap<String, TreeMap<Long, Long>>());
		}
		TreeMap<Long, Long> s = series.get(type.name());
		if (s == null) {
			series.put(type.name(), s = new TreeMap<Long, Long>());
		}
		s.put(time.getTime(), value);
		raiseEvents(entityId, type.name(), time, value);
	}

	public synchronized void setHealth(HealthData data) throws DcmException {
		entity(data.getEntityId());
		health.put(data.getEntityId(), data);
	}

	public synchronized void setInventory(InventoryInformation info) throws DcmException {
		entity(info.getEntityId());
		inventory.put(info.getEntityId(), info);
	}

	public synchronized void setSensorData(int entityId, SensorData data, GenericSensorData[] sensors,
			TemperatureHealthSensorData[] temperatures) throws DcmException {
		entity(entityId);
		sensorData.put(entityId, data);
		genericSensors.put(entityId, sensors);
		temperatureHealth.put(entityId, temperatures);
	}

	public synchronized void setPduData(int pduId, RealTimePduData data, String[] outlets) throws DcmException {
		entity(pduId);
		pduData.put(pduId, data);
		outletStates.put(pduId, outlets);
		entity(pduId).props.put(EntityProperty.OUTLET_NUM, "" + outlets.length);
	}

	/** The SMART data of a server's disks, one element a disk. */
	public synchronized void setSmartData(int entityId, RealTimeSmartData[] disks) throws DcmException {
		entity(entityId);
		smartData.put(entityId, disks);
	}

	public synchronized void setEnclosureBlades(int enclosureId, EnclosureBladeInfo info) throws DcmException {
		entity(enclosureId);
		bladeInfo.put(enclosureId, info);
	}

	/** Marks a device as failed to monitor and/or unreachable (both false: monitored normally). */
	public synchronized void setMonitorState(int entityId, boolean failedToMonitor, boolean unreachable)
			throws DcmException {
		Entity e = entity(entityId);
		e.failedToMonitor = failedToMonitor;
		e.unreachable = unreachable;
	}

	public synchronized void setGlobalProperty(GlobalProperty key, String value) {
		globals.put(key, value);
	}

	public synchronized void setFanFailureEnabled(boolean enabled) {
		fanFailureEnabled = enabled;
	}

	public synchronized void addPredictiveFanFailure(PredictiveFanFailureInfo info) throws DcmException {
		entity(info.getEntityId());
		fanPredictions.put(info.getEntityId(), info);
	}

	public synchronized void setFailureStatistics(FailureIndicatorBasedOn basedOn, FailureType type,
			FailureStatisticData[] data) {
		failureStatistics.put(basedOn.name() + "/" + type.name(), data);
	}

	// ---- entity tree, properties, associations

	private Entity entity(int id) throws DcmException {
		Entity e = entities.get(id);
		if (e == null) {
			throw new DcmException(INVALID_ENTITY_ID, "Invalid entity id " + id);
		}
		return e;
	}

	private static Property[] properties(Entity e) {
		List<Property> list = new ArrayList<Property>();
		for (Map.Entry<EntityProperty, String> p : e.props.entrySet()) {
			list.add(new Property(p.getKey(), p.getValue()));
		}
		return list.toArray(new Property[list.size()]);
	}

	public synchronized String getEntityProperty(int id, EntityProperty prop) throws DcmException {
		return entity(id).props.get(prop);
	}

	public synchronized Property[] getEntityProperties(int id) throws DcmException {
		return properties(entity(id));
	}

	public synchronized void setEntityProperties(int id, Property[] props, boolean force,
			Map<Integer, Object> customAttrs) throws DcmException {
		Entity e = entity(id);
		if (!force) {
			checkCredentials(props);
		}
		for (Property p : props) {
			if (p.getValue() == null) {
				e.props.remove(p.getName());
			} else if (p.getName() != EntityProperty.ENTITY_TYPE) {
				e.props.put(p.getName(), p.getValue());
			}
		}
		putCustom(e, customAttrs);
	}

	private void putCustom(Entity e, Map<Integer, Object> customAttrs) throws DcmException {
		if (customAttrs == null) {
			return;
		}
		for (Map.Entry<Integer, Object> a : customAttrs.entrySet()) {
			attributeDef(a.getKey());
			if (a.getValue() == null) {
				e.custom.remove(a.getKey());
			} else {
				e.custom.put(a.getKey(), a.getValue());
			}
		}
	}

	public synchronized int addEntity(EntityType type, Property[] props, boolean force,
			Map<Integer, Object> customAttrs) throws DcmException {
		for (Property p : props) {
			if (p.getName() == EntityProperty.PLATFORM_ID && p.getValue() != null && !p.getValue().isEmpty()
					&& !find(EntityProperty.PLATFORM_ID, p.getValue(), true).isEmpty()) {
				throw new DcmException(ENTITY_ALREADY_MANAGED, "Entity already managed: " + p.getValue());
			}
		}
		if (!force) {
			checkCredentials(props);
		}
		Entity e = new Entity(nextId++, type);
		entities.put(e.id, e);
		e.props.put(EntityProperty.ENTITY_TYPE, type.name());
		setEntityProperties(e.id, props, true, null);
		try {
			putCustom(e, customAttrs);
		} catch (DcmException ex) {
			entities.remove(e.id);
			throw ex;
		}
		try {
			rediscoverEntity(e.id); // takes over what the identified device reports
		} catch (DcmException ex) {
			// no device answers at its address: kept as given
		}
		return e.id;
	}

	public synchronized void removeEntity(int id, boolean recursive) throws DcmException {
		Entity e = entity(id);
		if (recursive) {
			for (int child : new ArrayList<Integer>(e.children)) {
				removeEntity(child, true);
			}
		} else {
			for (int child : e.children) {
				entities.get(child).parent = 0;
			}
		}
		if (e.parent > 0) {
			entities.get(e.parent).children.remove(id);
		}
		for (int g : e.groups) {
			entities.get(g).members.remove(id);
		}
		for (int m : e.members) {
			entities.get(m).groups.remove(id);
		}
		entities.remove(id);
		for (Map<Integer, ?> readings : Arrays.asList(samples, health, inventory, sensorData, genericSensors,
				temperatureHealth, pduData, smartData, outletStates, bladeInfo, fanPredictions, fanModels)) {
			readings.remove(id);
		}
		notifications.values().removeIf(d -> d.getEntityId() == id);
		customEvents.values().removeIf(d -> d.getEntityId() == id);
	}

	public synchronized void associateEntity(int parentId, int childId) throws DcmException {
		Entity parent = entity(parentId);
		Entity child = entity(childId);
		if (parent.type == EntityType.LOGICAL_GROUP) {
			parent.members.add(childId);
			child.groups.add(parentId);
			return;
		}
		for (int p = parentId; p > 0; p = entities.get(p).parent) {
			if (p == childId) {
				throw new DcmException(INVALID_ID, "Entity " + childId + " cannot be placed under " + parentId);
			}
		}
		if (child.parent > 0) {
			entities.get(child.parent).children.remove(childId);
		}
		child.parent = parentId;
		parent.children.add(childId);
	}

	public synchronized void disassociateEntity(int parentId, int childId) throws DcmException {
		Entity parent = entity(parentId);
		Entity child = entity(childId);
		if (parent.members.remove(childId)) {
			child.groups.remove(parentId);
		} else if (parent.children.remove(childId)) {
			child.parent = 0;
		} else {
			throw new DcmException(INVALID_ID, "Entity " + childId + " is not associated with " + parentId);
		}
	}

	public synchronized int getPhysicalParent(int id) throws DcmException {
		return entity(id).parent;
	}

	public synchronized int[] getImmediateLogicalPredecessors(int id) throws DcmException {
		return ints(entity(id).groups);
	}

	/** Direct children (members of a logical group); a parent of 0 or less means every entity. */
	private List<Integer> below(int parentId, EntityType type, boolean recursive) throws DcmException {
		List<Integer> found = new ArrayList<Integer>();
		if (parentId <= 0) {
			for (Entity e : entities.values()) {
				if (type == null || e.type == type) {
					found.add(e.id);
				}
			}
			return found;
		}
		Set<Integer> seen = new LinkedHashSet<Integer>();
		collect(entity(parentId), recursive, seen);
		for (int id : seen) {
			if (type == null || entities.get(id).type == type) {
				found.add(id);
			}
		}
		return found;
	}

	/** The physical children and the logical-group members of an entity. */
	private static Set<Integer> parts(Entity e) {
		Set<Integer> parts = new LinkedHashSet<Integer>(e.children);
		parts.addAll(e.members);
		return parts;
	}

	private void collect(Entity e, boolean recursive, Set<Integer> seen) {
		for (int id : parts(e)) {
			if (seen.add(id) && recursive) {
				collect(entities.get(id), true, seen);
			}
		}
	}

	public synchronized int[] enumerateEntities(int parentId, EntityType type, boolean recursive)
			throws DcmException {
		return ints(below(parentId, type, recursive));
	}

	public synchronized EntityDetailedInfo[] enumerateEntitiesWithDetails(int parentId, EntityType type,
			boolean recursive) throws DcmException {
		return details(below(parentId, type, recursive));
	}

	private EntityDetailedInfo[] details(List<Integer> ids) {
		EntityDetailedInfo[] infos = new EntityDetailedInfo[ids.size()];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new EntityDetailedInfo(ids.get(i), properties(entities.get(ids.get(i))));
		}
		return infos;
	}

	public synchronized EntityDetailedInfoEx[] getSubEntityDetails(int rootId, EntityType type,
			boolean recursive, boolean includeRackBreakdown, boolean loadFullPathString) throws DcmException {
		List<EntityDetailedInfoEx> list = new ArrayList<EntityDetailedInfoEx>();
		for (int id : below(rootId, type, recursive)) {
			Entity e = entities.get(id);
			EntityDetailedInfoEx ex = new EntityDetailedInfoEx(id, properties(e));
			ex.setCustomeAttributes(new HashMap<Integer, Object>(e.custom));
			List<Entity> path = ancestors(e);
			if (includeRackBreakdown || loadFullPathString) {
				for (Entity a : path) {
					String name = a.props.get(EntityProperty.NAME);
					switch (a.type) {
					case DATACENTER: ex.setDc(name); break;
					case ROOM: ex.setRoom(name); break;
					case ROW: ex.setRow(name); break;
					case RACK: ex.setRack(name); break;
					case ENCLOSURE: ex.setEnclosure(name); break;
					default: break;
					}
				}
			}
			if (loadFullPathString) {
				ex.setPathString(pathString(path));
				ex.setIdPath(idPath(path));
			}
			list.add(ex);
		}
		return list.toArray(new EntityDetailedInfoEx[list.size()]);
	}

	/** Physical ancestors, the root first. */
	private List<Entity> ancestors(Entity e) {
		List<Entity> path = new ArrayList<Entity>();
		for (int p = e.parent; p > 0; p = entities.get(p).parent) {
			path.add(0, entities.get(p));
		}
		return path;
	}

	private static String pathString(List<Entity> path) {
		StringBuilder sb = new StringBuilder();
		for (Entity a : path) {
			sb.append(sb.length() > 0 ? " > " : "").append(a.props.get(EntityProperty.NAME));
		}
		return sb.toString();
	}

	private static Integer[] idPath(List<Entity> path) {
		Integer[] ids = new Integer[path.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = path.get(i).id;
		}
		return ids;
	}

	public synchronized EntityDetailedInfo[] getEntityPropertyRecursively(int rootId, EntityType type,
			EntityProperty prop) throws DcmException {
		List<EntityDetailedInfo> list = new ArrayList<EntityDetailedInfo>();
		for (int id : below(rootId, type, true)) {
			String value = entities.get(id).props.get(prop);
			list.add(new EntityDetailedInfo(id, value == null ? new Property[0]
					: new Property[] { new Property(prop, value) }));
		}
		return list.toArray(new EntityDetailedInfo[list.size()]);
	}

	private List<Integer> find(EntityProperty prop, String value, boolean exact) {
		List<Integer> found = new ArrayList<Integer>();
		for (Entity e : entities.values()) {
			String v = e.props.get(prop);
			if (v != null && (exact ? v.equals(value) : v.toLowerCase().contains(value.toLowerCase()))) {
				found.add(e.id);
			}
		}
		return found;
	}

	public synchronized int[] findEntities(EntityProperty prop, String value, boolean exact) {
		return ints(find(prop, value, exact));
	}

	public synchronized EntityDetailedInfo[] findEntitiesWithDetails(EntityProperty prop, String value,
			boolean exact) {
		return details(find(prop, value, exact));
	}

	public synchronized EnclosureBladeInfo getEnclosureAndBladeInfo(int enclosureId) throws DcmException {
		entity(enclosureId);
		return reading(bladeInfo.get(enclosureId), enclosureId);
	}

	private static <T> T reading(T value, int entityId) throws DcmException {
		if (value == null) {
			throw new DcmException(NO_DATA, "No data for entity " + entityId);
		}
		return value;
	}

	private static int[] ints(java.util.Collection<Integer> ids) {
		int[] a = new int[ids.size()];
		int i = 0;
		for (int id : ids) {
			a[i++] = id;
		}
		return a;
	}

	// ---- custom attributes, global properties

	private CustomAttributeDef attributeDef(int id) throws DcmException {
		for (CustomAttributeDef d : attributeDefs) {
			if (d.getId() == id) {
				return d;
			}
		}
		throw new DcmException(INVALID_ID, "Invalid custom attribute id " + id);
	}

	public synchronized Map<Integer, Object> getEntityCustomAttributes(int id) throws DcmException {
		return new HashMap<Integer, Object>(entity(id).custom);
	}

	public synchronized CustomAttributeDef[] enumerateCustomAttributes(boolean includeBuiltIn) {
		List<CustomAttributeDef> list = new ArrayList<CustomAttributeDef>();
		for (CustomAttributeDef d : attributeDefs) {
			if (includeBuiltIn || !d.isBuildIn()) {
				list.add(d);
			}
		}
		return list.toArray(new CustomAttributeDef[list.size()]);
	}

	public synchronized void addCustomAttribute(String name, CustomAttributeType type) throws DcmException {
		for (CustomAttributeDef d : attributeDefs) {
			if (d.getName().equalsIgnoreCase(name)) {
				throw new DcmException(INVALID_ID, "Custom attribute exists: " + name);
			}
		}
		attributeDefs.add(new CustomAttributeDef(nextId++, name, type, false));
	}

	public synchronized void updateCustomAttribute(int id, String name) throws DcmException {
		CustomAttributeDef d = attributeDef(id);
		attributeDefs.set(attributeDefs.indexOf(d), new CustomAttributeDef(id, name, d.getType(), d.isBuildIn()));
	}

	public synchronized void removeCustomAttribute(int[] ids) throws DcmException {
		for (int id : ids) {
			attributeDefs.remove(attributeDef(id));
			for (Entity e : entities.values()) {
				e.custom.remove(id);
			}
		}
	}

	public synchronized String getGlobalProperty(GlobalProperty key) {
		return globals.get(key);
	}

	/**
	 * This stub returns a fixed version text, where the real management server reports the version
	 * it runs.
	 */
	public String getVersion() {
		return "Management server stand-in 1.0";
	}

	// ---- monitoring and health

	public synchronized int[] getMonitoredDevices(int groupId, boolean failed) throws DcmException {
		List<Integer> found = new ArrayList<Integer>();
		for (int id : below(groupId, EntityType.NODE, true)) {
			if (entities.get(id).failedToMonitor == failed) {
				found.add(id);
			}
		}
		return ints(found);
	}

	public synchronized int[] getUnreachableEntities() {
		List<Integer> found = new ArrayList<Integer>();
		for (Entity e : entities.values()) {
			if (e.unreachable) {
				found.add(e.id);
			}
		}
		return ints(found);
	}

	/** A component is healthy only with the status NORMAL. */
	private static boolean unhealthy(HealthData d) {
		for (HealthRawData r : d.getHealthRawData()) {
			if (r.getStatus() != null && !r.getStatus().equalsIgnoreCase("NORMAL")) {
				return true;
			}
		}
		return false;
	}

	public synchronized HealthData[] getLatestUnhealthyEntityData() {
		List<HealthData> list = new ArrayList<HealthData>();
		for (HealthData d : health.values()) {
			if (unhealthy(d)) {
				list.add(d);
			}
		}
		return list.toArray(new HealthData[list.size()]);
	}

	public synchronized int[] getLatestUnhealthyEntities() {
		HealthData[] data = getLatestUnhealthyEntityData();
		int[] ids = new int[data.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = data[i].getEntityId();
		}
		return ids;
	}

	public synchronized HealthData[] getLatestHealthDataById(int[] ids) throws DcmException {
		List<HealthData> list = new ArrayList<HealthData>();
		for (int id : ids) {
			entity(id);
			if (health.containsKey(id)) {
				list.add(health.get(id));
			}
		}
		return list.toArray(new HealthData[list.size()]);
	}

	public synchronized HealthData getRealtimeHealthDataById(int id) throws DcmException {
		entity(id);
		return reading(health.get(id), id);
	}

	public synchronized TemperatureHealthSensorData[] getServerComponentTemperatureHealthStatus(int id)
			throws DcmException {
		entity(id);
		return reading(temperatureHealth.get(id), id);
	}

	public synchronized FailureStatisticData[] getFailureIndicator(FailureIndicatorBasedOn basedOn, FailureType type) {
		FailureStatisticData[] data = failureStatistics.get(basedOn.name() + "/" + type.name());
		return data == null ? new FailureStatisticData[0] : data;
	}

	// ---- sampled series, power and utilization

	private TreeMap<Long, Long> series(int id, String type) {
		Map<String, TreeMap<Long, Long>> s = samples.get(id);
		TreeMap<Long, Long> t = s == null ? null : s.get(type);
		return t == null ? new TreeMap<Long, Long>() : t;
	}

	/**
	 * The average of an entity's samples in [from, to), or their sum for energy; an entity without samples
	 * of its own rolls up its parts' values. Null when nothing was handed in.
	 */
	private Long average(Entity e, String type, long from, long to) {
		Map<Long, Long> in = series(e.id, type).subMap(from, to);
		if (!in.isEmpty()) {
			long sum = 0;
			for (long v : in.values()) {
				sum += v;
			}
			return type.endsWith("_ENERGY") ? sum : sum / in.size();
		}
		long[] r = rollUp(e, type, p -> {
			Long v = average(p, type, from, to);
			return v == null ? null : new long[] { 0, v };
		});
		return r == null ? null : r[1];
	}

	/** The latest sample {time, value}; an entity without samples rolls up its parts' latest. */
	private long[] latest(Entity e, String type) {
		TreeMap<Long, Long> s = series(e.id, type);
		if (!s.isEmpty()) {
			return new long[] { s.lastKey(), s.lastEntry().getValue() };
		}
		return rollUp(e, type, p -> latest(p, type));
	}

	/**
	 * A group's {time, value} from its parts' (the latest time): the sum of IT power and energy, the
	 * highest maximum inlet temperature, the mean of the average inlet and outlet temperatures. Null for
	 * other types or when no part has a value.
	 */
	private long[] rollUp(Entity e, String type, java.util.function.Function<Entity, long[]> value) {
		boolean max = type.equals("MAX_INLET_TEMP");
		boolean mean = type.equals("AVG_INLET_TEMP") || type.equals("AVG_OUTLET_TEMP");
		if (!max && !mean && !type.equals(SUM) && !type.endsWith("_ENERGY")) {
			return null;
		}
		long[] r = null;
		int n = 0;
		for (int id : parts(e)) {
			long[] v = value.apply(entities.get(id));
			if (v != null) {
				n++;
				r = r == null ? v : new long[] { Math.max(r[0], v[0]), max ? Math.max(r[1], v[1]) : r[1] + v[1] };
			}
		}
		if (r != null && mean) {
			r[1] /= n;
		}
		return r;
	}

	/** The latest sample; its period is the gap to the entity's sample before it. */
	public synchronized RawPtData getLatestData(int id, Enum<?> type) throws DcmException {
		long[] l = latest(entity(id), type.name());
		if (l == null) {
			return null;
		}
		Long before = series(id, type.name()).lowerKey(l[0]);
		return new RawPtData(new Date(l[0]), (int) l[1], before == null ? 0 : (int) ((l[0] - before) / 1000));
	}

	/** Samples averaged into buckets of granularity seconds, one page at a time (getNextData). */
	public synchronized EnumerationData getData(int id, Enum<?> type, AggregationLevel level, Date begin,
			Date end, int granularity) throws DcmException {
		List<Integer> ids = new ArrayList<Integer>();
		if (level == AggregationLevel.DATACENTER && id <= 0) {
			ids.addAll(below(-1, EntityType.DATACENTER, false));
		} else if (level == AggregationLevel.NODE || level == AggregationLevel.ENCLOSURE) {
			ids.addAll(below(id, EntityType.valueOf(level.name()), true));
		} else {
			entity(id);
			ids.add(id);
		}
		List<PtData> points = new ArrayList<PtData>();
		long step = Math.max(1, granularity) * 1000L;
		for (int each : ids) {
			Entity e = entities.get(each);
			for (long from = begin.getTime(); from < end.getTime(); from += step) {
				Long v = average(e, type.name(), from, from + step);
				if (v != null) {
					points.add(new PtData(each, new Date(from + step), v));
				}
			}
		}
		return page(points);
	}

	public synchronized EnumerationData getPolicyHistory(int id, HistoryType type, Date begin, Date end)
			throws DcmException {
		entity(id);
		List<PtData> points = new ArrayList<PtData>();
		for (Map.Entry<Long, Long> s : series(id, type.name()).subMap(begin.getTime(), true, end.getTime(), true)
				.entrySet()) {
			points.add(new PtData(id, new Date(s.getKey()), s.getValue()));
		}
		return page(points);
	}

	private EnumerationData page(List<PtData> points) {
		if (points.size() <= PAGE_SIZE) {
			return new EnumerationData(0, points.toArray(new PtData[points.size()]));
		}
		int handle = nextId++;
		pages.put(handle, new ArrayList<PtData>(points.subList(PAGE_SIZE, points.size())));
		return new EnumerationData(handle, points.subList(0, PAGE_SIZE).toArray(new PtData[PAGE_SIZE]));
	}

	public synchronized EnumerationData getNextData(int handle) throws DcmException {
		List<PtData> rest = pages.remove(handle);
		if (rest == null) {
			throw new DcmException(INVALID_ID, "Invalid enumeration handle " + handle);
		}
		return page(rest);
	}

	/**
	 * The granularity the samples of a type come at: the shortest gap between two samples of one
	 * entity, ending at the latest sample (up to end when given).
	 */
	public synchronized AggregationPeriod[] getQueryAggegationPeriodList(Date begin, Date end, QueryType type) {
		long gap = Long.MAX_VALUE;
		Long latest = null;
		for (Map<String, TreeMap<Long, Long>> s : samples.values()) {
			TreeMap<Long, Long> t = s.get(type.name());
			if (t == null) {
				continue;
			}
			Map<Long, Long> in = t.subMap(begin == null ? Long.MIN_VALUE : begin.getTime(), true,
					end == null ? Long.MAX_VALUE : end.getTime(), true);
			Long previous = null;
			for (long time : in.keySet()) {
				if (previous != null) {
					gap = Math.min(gap, time - previous);
				}
				previous = time;
			}
			if (previous != null && (latest == null || previous > latest)) {
				latest = previous;
			}
		}
		if (latest == null || gap == Long.MAX_VALUE) {
			return new AggregationPeriod[0];
		}
		return new AggregationPeriod[] { new AggregationPeriod((int) Math.max(1, gap / 1000), new Date(latest)) };
	}

	/** The highest average IT power in [begin, end): of the entity itself (type null) or its devices. */
	public synchronized PtData[] getTopITEquipmentPower(EntityType type, int topN, Date begin, Date end,
			int entityId) throws DcmException {
		List<PtData> list = new ArrayList<PtData>();
		if (type == null && entityId <= 0) {
			Long total = null;
			for (int dc : below(-1, EntityType.DATACENTER, false)) {
				Long v = average(entities.get(dc), SUM, begin.getTime(), end.getTime());
				if (v != null) {
					total = (total == null ? 0 : total) + v;
				}
			}
			if (total != null) {
				list.add(new PtData(entityId, end, total));
			}
		} else {
			List<Integer> ids = new ArrayList<Integer>();
			if (type == null) {
				entity(entityId);
				ids.add(entityId);
			} else {
				ids.addAll(below(entityId, type, true));
			}
			for (int id : ids) {
				Long v = average(entities.get(id), SUM, begin.getTime(), end.getTime());
				if (v != null) {
					list.add(new PtData(id, end, v));
				}
			}
		}
		list.sort((a, b) -> Long.compare(b.getValue64(), a.getValue64()));
		return list.subList(0, Math.min(topN, list.size())).toArray(new PtData[0]);
	}

	/** Per id, the highest (max true) or lowest positive IT power sample; 0 without samples. */
	public synchronized int[] getObservedPower(int[] ids, boolean max) throws DcmException {
		int[] result = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			entity(ids[i]);
			for (long v : series(ids[i], SUM).values()) {
				if (v > 0 && (result[i] == 0 || (max ? v > result[i] : v < result[i]))) {
					result[i] = (int) v;
				}
			}
		}
		return result;
	}

	public synchronized int getTemperatureRise(int id) throws DcmException {
		RawPtData in = getLatestData(id, QueryType.AVG_INLET_TEMP);
		RawPtData out = getLatestData(id, QueryType.AVG_OUTLET_TEMP);
		if (in == null || out == null) {
			throw new DcmException(NO_DATA, "No inlet and outlet temperature for entity " + id);
		}
		return out.getValue() - in.getValue();
	}

	public synchronized SensorData getSensorData(int id) throws DcmException {
		entity(id);
		return reading(sensorData.get(id), id);
	}

	public synchronized GenericSensorData[] getRealTimeSensorData(int id) throws DcmException {
		entity(id);
		return reading(genericSensors.get(id), id);
	}

	/** The SMART data of a server's disks; none when none was handed in. */
	public synchronized RealTimeSmartData[] getRealTimeSmartData(int id) throws DcmException {
		entity(id);
		RealTimeSmartData[] disks = smartData.get(id);
		return disks == null ? new RealTimeSmartData[0] : disks;
	}

	public synchronized RealTimePduData getRTPDUData(int pduId) throws DcmException {
		entity(pduId);
		return reading(pduData.get(pduId), pduId);
	}

	public synchronized String[] getOutletState(int pduId) throws DcmException {
		entity(pduId);
		return reading(outletStates.get(pduId), pduId);
	}

	/** A power cap (watts) on an entity; the stand-in keeps it but cannot enforce it. */
	public synchronized int addPolicy(int entityId, String description, int powerLimit, boolean enabled)
			throws DcmException {
		entity(entityId);
		int id = nextId++;
		policies.put(id, new PolicyDataEx(entityId, description, powerLimit, enabled));
		return id;
	}

	public synchronized void updatePolicy(int policyId, String description, int powerLimit) throws DcmException {
		PolicyDataEx p = getPolicyDataEx(policyId);
		policies.put(policyId, new PolicyDataEx(p.getEntityId(), description, powerLimit, p.isEnabled()));
	}

	public synchronized void setPolicyState(int policyId, boolean enabled) throws DcmException {
		PolicyDataEx p = getPolicyDataEx(policyId);
		policies.put(policyId, new PolicyDataEx(p.getEntityId(), p.getPolicyDescription(), p.getPowerLimit(), enabled));
	}

	public synchronized void removePolicy(int policyId) throws DcmException {
		getPolicyDataEx(policyId);
		policies.remove(policyId);
	}

	public synchronized int[] enumeratePolicies(int entityId) throws DcmException {
		entity(entityId);
		List<Integer> ids = new ArrayList<Integer>();
		for (Map.Entry<Integer, PolicyDataEx> p : policies.entrySet()) {
			if (p.getValue().getEntityId() == entityId) {
				ids.add(p.getKey());
			}
		}
		return ints(ids);
	}

	public synchronized PolicyDataEx getPolicyDataEx(int policyId) throws DcmException {
		PolicyDataEx p = policies.get(policyId);
		if (p == null) {
			throw new DcmException(INVALID_ID, "Invalid policy id " + policyId);
		}
		return p;
	}

	private static double number(String value) {
		try {
			return value == null ? 0 : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public synchronized GroupUtilization aggregateGroupUtilization(int groupId) throws DcmException {
		GroupUtilizationEx u = utilization(entity(groupId), 0);
		return new GroupUtilization(u.getSpaceCapacity(), u.getSpaceUsed(), u.getPowerCapacity(), u.getPowerUsed());
	}

	/** Mode 0: power and space, 1: power only, 2: space only; parent -1: every group of the type. */
	public synchronized GroupUtilizationEx[] aggregateGroupUtilizationBatch(int parentId, EntityType type,
			int mode, boolean recursive) throws DcmException {
		List<GroupUtilizationEx> list = new ArrayList<GroupUtilizationEx>();
		for (int id : below(parentId, type, recursive)) {
			list.add(utilization(entities.get(id), mode));
		}
		return list.toArray(new GroupUtilizationEx[list.size()]);
	}

	/**
	 * Space: the racks' DIMENSION (in U) against the DIMENSION of the devices in them. Power: the
	 * group's PDU_PWR_LIMIT (else its racks') against the measured IT power, the devices' observed
	 * maximum and their DERATED_PWR.
	 */
	private GroupUtilizationEx utilization(Entity group, int mode) {
		Set<Integer> inside = new LinkedHashSet<Integer>();
		collect(group, true, inside);
		inside.add(group.id);
		double spaceCapacity = 0, spaceUsed = 0, derated = 0, observedMax = 0;
		long rackLimits = 0;
		for (int id : inside) {
			Entity e = entities.get(id);
			if (e.type == EntityType.RACK) {
				spaceCapacity += number(e.props.get(EntityProperty.DIMENSION));
				rackLimits += (long) number(e.props.get(EntityProperty.PDU_PWR_LIMIT));
			} else if ((e.type == EntityType.NODE || e.type == EntityType.ENCLOSURE)
					&& (e.parent <= 0 || entities.get(e.parent).type != EntityType.ENCLOSURE)) {
				spaceUsed += number(e.props.get(EntityProperty.DIMENSION));
			}
			if (e.type == EntityType.NODE) {
				derated += number(e.props.get(EntityProperty.DERATED_PWR));
				for (long v : series(id, SUM).values()) {
					observedMax = Math.max(observedMax, v);
				}
			}
		}
		String limit = group.props.get(EntityProperty.PDU_PWR_LIMIT);
		long powerCapacity = limit != null ? (long) number(limit) : rackLimits;
		long[] latest = latest(group, SUM);
		long powerUsed = latest == null ? 0 : latest[1];

		GroupUtilizationEx u = new GroupUtilizationEx();
		u.setGroupId(group.id);
		u.setName(group.props.get(EntityProperty.NAME));
		List<Entity> path = ancestors(group);
		for (Entity a : path) {
			String name = a.props.get(EntityProperty.NAME);
			if (a.type == EntityType.DATACENTER) {
				u.setDc(name);
			} else if (a.type == EntityType.ROOM) {
				u.setRoom(name);
			} else if (a.type == EntityType.ROW) {
				u.setRow(name);
			}
		}
		u.setFullPath(pathString(path));
		u.setEntityPath(idPath(path));
		if (mode != 1) {
			u.setSpaceCapacity(spaceCapacity);
			u.setSpaceUsed(spaceUsed);
			u.setSpaceAvailable(spaceCapacity - spaceUsed);
			u.setMaxContinuousSpaceAvailable(spaceCapacity - spaceUsed);
			u.setSpaceUtilization(spaceCapacity > 0 ? spaceUsed / spaceCapacity : 0);
		}
		if (mode != 2) {
			u.setPowerCapacity(powerCapacity);
			u.setPowerUsed(powerUsed);
			u.setPowerAvailable(powerCapacity - powerUsed);
			u.setMaxPowerAvailable(powerCapacity - (long) observedMax);
			u.setDeratedPowerAvailable(powerCapacity - (long) derated);
			u.setPowerUtilization(powerCapacity > 0 ? (double) powerUsed / powerCapacity : 0);
			u.setMaxPowerUtilization(powerCapacity > 0 ? observedMax / powerCapacity : 0);
			u.setDeratedPowerUtilization(powerCapacity > 0 ? derated / powerCapacity : 0);
		}
		return u;
	}

	// ---- predictive fan failure, inventory

	public synchronized boolean isFanFailureEnabled() {
		return fanFailureEnabled;
	}

	public synchronized void rebuildFanFailureModel(int id) throws DcmException {
		entity(id);
		if (!fanFailureEnabled) {
			throw new DcmException(INVALID_ID, "Predictive fan failure is disabled");
		}
		fanModels.put(id, new FanFailureModelStatus(FanFailureModelState.AVAILABLE, new Date()));
	}

	public synchronized PredictiveFanFailureInfo[] getLatestPredictiveFanFailureData() {
		return fanPredictions.values().toArray(new PredictiveFanFailureInfo[0]);
	}

	public synchronized FanFailureModelStatus getFanFailureModelStatus(int id) throws DcmException {
		entity(id);
		return reading(fanModels.get(id), id);
	}

	public synchronized InventoryInformation[] getLatestInventoryInformationById(int[] ids) throws DcmException {
		List<InventoryInformation> list = new ArrayList<InventoryInformation>();
		for (int id : ids) {
			entity(id);
			if (inventory.containsKey(id)) {
				list.add(inventory.get(id));
			}
		}
		return list.toArray(new InventoryInformation[list.size()]);
	}

	// ---- notifications and custom events

	private Map<Integer, CustomEventData> events(boolean notification) {
		return notification ? notifications : customEvents;
	}

	private CustomEventData event(boolean notification, int id) throws DcmException {
		CustomEventData d = events(notification).get(id);
		if (d == null) {
			throw new DcmException(notification ? INVALID_NOTIFICATION_ID : INVALID_CUSTOM_EVENT_ID,
					"Invalid " + (notification ? "notification" : "custom event") + " id " + id);
		}
		return d;
	}

	public synchronized int[] enumerateEvents(boolean notification, int entityId) throws DcmException {
		entity(entityId);
		List<Integer> ids = new ArrayList<Integer>();
		for (Map.Entry<Integer, CustomEventData> d : events(notification).entrySet()) {
			if (d.getValue().getEntityId() == entityId) {
				ids.add(d.getKey());
			}
		}
		return ints(ids);
	}

	public synchronized CustomEventData getEventData(boolean notification, int id) throws DcmException {
		CustomEventData d = event(notification, id);
		return new CustomEventData(d.getEntityId(), d.getEventType(), d.getConditionOperator(), d.getThreshold(),
				d.getEvalPeriod(), d.getEventDescription());
	}

	public synchronized int defineEvent(boolean notification, int entityId, CustomEventType type,
			ConditionOperator op, int threshold, int evalPeriod, String description) throws DcmException {
		entity(entityId);
		int id = nextId++;
		events(notification).put(id, new CustomEventData(entityId, type, op, threshold, evalPeriod, description));
		return id;
	}

	public synchronized void updateEvent(boolean notification, int id, int threshold, int evalPeriod,
			String description) throws DcmException {
		CustomEventData d = event(notification, id);
		d.setThreshold(threshold);
		d.setEvalPeriod(evalPeriod);
		d.setEventDescription(description);
	}

	public synchronized void removeEvent(boolean notification, int id) throws DcmException {
		event(notification, id);
		events(notification).remove(id);
	}

	// ---- event push: a notification or custom event is raised when a sample of its type meets its
	// condition (the evaluation period is not waited for) and, for a notification, ends when a
	// sample no longer does. Each raise or end is sent as one XML message over TCP to every
	// subscriber, signed with the subscriber's key (HMAC-SHA256 of the message before the signature).
	// Its Info reads "Notification ID: TYPE of NAME is VALUE, OPERATOR THRESHOLD[: DESCRIPTION]"
	// ("Custom event ID: ..." for a custom event).

	private final Map<String, String> subscribers = new LinkedHashMap<String, String>();
	private final Set<Integer> raised = new HashSet<Integer>();
	private final ExecutorService pusher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "DcmServer event push");
		t.setDaemon(true);
		return t;
	});

	/** Subscribes host:port to the event messages; returns the key that signs them. */
	public synchronized String subscribeEvents(String host, int port) {
		String key = UUID.randomUUID().toString();
		subscribers.put(host + ":" + port, key);
		return key;
	}

	private void raiseEvents(int entityId, String type, Date time, long value) {
		for (boolean notification : new boolean[] { true, false }) {
			for (Map.Entry<Integer, CustomEventData> e : events(notification).entrySet()) {
				CustomEventData d = e.getValue();
				if (d.getEntityId() != entityId || !d.getEventType().name().equals(type)) {
					continue;
				}
				boolean holds = d.getConditionOperator() == ConditionOperator.GREATER_THAN ? value > d.getThreshold()
						: value < d.getThreshold();
				if (holds == raised.contains(e.getKey()) || (!holds && !notification)) {
					continue;
				}
				if (holds) {
					raised.add(e.getKey());
				} else {
					raised.remove(e.getKey());
				}
				String name = entities.get(entityId).props.get(EntityProperty.NAME);
				String info = String.format("%s %d: %s of %s is %d, %s %d%s", notification ? "Notification" : "Custom event",
						e.getKey(), type, name, value, d.getConditionOperator(), d.getThreshold(),
						d.getEventDescription() == null || d.getEventDescription().isEmpty() ? ""
								: ": " + d.getEventDescription());
				StringBuilder m = new StringBuilder("<dcm:EventMessage xmlns:dcm=\"urn:dcm:event\">");
				element(m, notification ? "Notification" : "Event", e.getKey());
				element(m, "EntityID", entityId);
				element(m, notification ? "NotificationTime" : "EventTime",
						((SimpleDateFormat) DcmConstants.DATE_FORMAT.clone()).format(time));
				element(m, notification ? "NotificationType" : "SeverityLevel",
						notification ? (holds ? "Start" : "Stop") : SeverityLevel.CUSTOM);
				element(m, "Info", info);
				push(m.toString());
			}
		}
	}

	/**
	 * Pushes a predefined event of the entity (as the server raises one, e.g. SNMP_EVENT for a trap a
	 * device sent) to every subscriber; data is the event's data (for SNMP_EVENT the trap: a line
	 * "enterpriseId genericTrap specificTrap", then one "oid=value" a variable), or null.
	 */
	public synchronized void pushPredefinedEvent(int entityId, com.intel.dcm.api.constants.PredefinedEventType type,
			SeverityLevel severity, Date time, String info, String data) throws DcmException {
		entity(entityId);
		StringBuilder m = new StringBuilder("<dcm:EventMessage xmlns:dcm=\"urn:dcm:event\">");
		element(m, "PredefinedEventType", type);
		element(m, "EntityID", entityId);
		element(m, "EventTime", ((SimpleDateFormat) DcmConstants.DATE_FORMAT.clone()).format(time));
		element(m, "SeverityLevel", severity);
		element(m, "Info", info);
		if (data != null) {
			element(m, "Data", data);
		}
		push(m.toString());
	}

	private static void element(StringBuilder m, String name, Object value) {
		m.append("<dcm:").append(name).append('>').append(String.valueOf(value).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;")).append("</dcm:").append(name).append('>');
	}

	private void push(final String body) {
		for (final Map.Entry<String, String> s : new ArrayList<Map.Entry<String, String>>(subscribers.entrySet())) {
			pusher.execute(() -> {
				String[] address = s.getKey().split(":");
				try (Socket socket = new Socket(address[0], Integer.parseInt(address[1]))) {
					Mac mac = Mac.getInstance("HmacSHA256");
					mac.init(new SecretKeySpec(s.getValue().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
					String signature = Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
					OutputStream out = socket.getOutputStream();
					out.write((body + "<dcm:Signature>" + signature + "</dcm:Signature></dcm:EventMessage>")
							.getBytes(StandardCharsets.UTF_8));
				} catch (IOException | GeneralSecurityException ex) {
					synchronized (DcmServer.this) {
						subscribers.remove(s.getKey());
					}
				}
			});
		}
	}

	// ---- power

	private static boolean capable(Entity e, NodeCapabilityType cap) {
		String caps = e.props.get(EntityProperty.CAPABILITIES);
		return caps != null && caps.contains(cap.getDescription());
	}

	/**
	 * In this stub, power on only records NODE_STATUS "on" in memory, where the real server has
	 * the device itself powered on.
	 */
	public synchronized void powerOnServer(int id) throws DcmException {
		Entity e = entity(id);
		if (e.type != EntityType.NODE || e.unreachable) {
			throw new DcmException(POWER_ON_FAILED, "Power on failed for entity " + id);
		}
		e.props.put(EntityProperty.NODE_STATUS, "on");
	}

	/**
	 * In this stub, power off only records NODE_STATUS "off" after the capability check, where the
	 * real server has the device itself powered off.
	 */
	public synchronized void powerOffServer(int id, PowerOffOption option) throws DcmException {
		Entity e = entity(id);
		NodeCapabilityType cap = option == PowerOffOption.SOFT_OFF ? NodeCapabilityType.SOFT_POWER_OFF
				: NodeCapabilityType.HARD_POWER_OFF;
		if (e.type != EntityType.NODE || e.unreachable || !capable(e, cap)) {
			throw new DcmException(POWER_OFF_FAILED, "Power off failed for entity " + id);
		}
		e.props.put(EntityProperty.NODE_STATUS, "off");
	}

	// ---- discovery

	private static EntityProperty addressKey(ProtocolType protocol) {
		switch (protocol) {
		case IPMI: return EntityProperty.BMC_ADDRESS;
		case SNMPv1v2c:
		case SNMPv3: return EntityProperty.SNMP_ADDRESS;
		case SSH: return EntityProperty.SSH_ADDRESS;
		case INBAND_PROTOCOL: return EntityProperty.INBAND_ADDRESS;
		default: return EntityProperty.HTTPS_ADDRESS;
		}
	}

	private static String value(Property[] props, EntityProperty key) {
		for (Property p : props) {
			if (p.getName() == key) {
				return p.getValue();
			}
		}
		return null;
	}

	/** Whether every credential the device was registered with is given, with the same value. */
	private static boolean accepts(Device d, Property[] props) {
		for (Property c : d.credentials) {
			if (c.getValue() != null && !c.getValue().equals(value(props, c.getName()))) {
				return false;
			}
		}
		return true;
	}

	/** Rejects props that address a registered device with credentials it does not accept. */
	private void checkCredentials(Property[] props) throws DcmException {
		for (Device d : devices) {
			if (d.address.equals(value(props, addressKey(d.protocol))) && !accepts(d, props)) {
				throw new DcmException(COMMUNICATION_FAILURE, "Device " + d.address + " refused the credentials");
			}
		}
	}

	private static long ip(String address) {
		long v = 0;
		for (String part : address.trim().split("\\.")) {
			v = v * 256 + Integer.parseInt(part);
		}
		return v;
	}

	/**
	 * This stub finds only devices given to registerDevice and sends nothing over the network,
	 * where the real server probes the address range over the protocol.
	 */
	public synchronized EntityDiscoverInfo[] discoverEntities(String startIp, String endIp, String netMask,
			ProtocolType protocol, Property[] credentials) {
		long from = ip(startIp), to = ip(endIp), mask = netMask == null || netMask.isEmpty() ? 0 : ip(netMask);
		List<EntityDiscoverInfo> found = new ArrayList<EntityDiscoverInfo>();
		for (Device d : devices) {
			long a = ip(d.address);
			if (d.protocol == protocol && a >= from && a <= to && (a & mask) == (from & mask)
					&& accepts(d, credentials)) {
				found.add(d.info);
			}
		}
		return found.toArray(new EntityDiscoverInfo[found.size()]);
	}

	public synchronized EntityDiscoverInfo identifyEntityByProtocol(ProtocolType protocol, Property[] props)
			throws DcmException {
		String address = value(props, addressKey(protocol));
		for (Device d : devices) {
			if (d.protocol == protocol && d.address.equals(address) && accepts(d, props)) {
				return d.info;
			}
		}
		throw new DcmException(COMMUNICATION_FAILURE, "No device answers at " + address + " over " + protocol);
	}

	/** Identifies the entity's device again and takes over what it reports. */
	public synchronized void rediscoverEntity(int id) throws DcmException {
		Entity e = entity(id);
		Property[] props = properties(e);
		for (Device d : devices) {
			if (d.address.equals(e.props.get(addressKey(d.protocol))) && accepts(d, props)) {
				put(e, EntityProperty.CONNECTOR_NAME, d.info.getConnectorName());
				put(e, EntityProperty.DEVICE_TYPE, d.info.getDeviceType());
				put(e, EntityProperty.DEVICE_MODEL, d.info.getModel());
				put(e, EntityProperty.CAPABILITIES, d.info.getNodeCaps());
				put(e, EntityProperty.PLATFORM_ID, d.info.getPlatformId());
				put(e, EntityProperty.ASSET_TAG, d.info.getAssetTag());
				return;
			}
		}
		throw new DcmException(COMMUNICATION_FAILURE, "No device answers for entity " + id);
	}

	private static void put(Entity e, EntityProperty key, String value) {
		if (value != null) {
			e.props.put(key, value);
		}
	}

	// ---- firmware and BIOS

	public synchronized EntityProvisioningResult[] provisionFirmware(EntityProvisioningOption[] options,
			String directoryPath) throws DcmException {
		EntityProvisioningResult[] results = new EntityProvisioningResult[options.length];
		boolean packageThere = directoryPath != null && new File(directoryPath).isDirectory();
		for (int i = 0; i < options.length; i++) {
			Entity e = entity(options[i].getEntityId());
			if (!capable(e, NodeCapabilityType.FIRMWARE_PROVISIONING)) {
				results[i] = new EntityProvisioningResult(e.id, false, ProvisionResultCode.UNSUPPORTED,
						"Firmware provisioning is not supported");
			} else {
				results[i] = new EntityProvisioningResult(e.id, packageThere, ProvisionResultCode.NONE,
						packageThere ? "" : "No firmware package at " + directoryPath);
			}
		}
		return results;
	}

	/** Writes the entity's BIOS options to the file, one name=value a line. */
	public synchronized EntityExportIniResult getIni(int id, String iniFileName) throws DcmException {
		Entity e = entity(id);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> o : e.biosOptions.entrySet()) {
			sb.append(o.getKey()).append('=').append(o.getValue()).append('\n');
		}
		try {
			Files.write(new File(iniFileName).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			return new EntityExportIniResult(true, "");
		} catch (IOException ex) {
			return new EntityExportIniResult(false, ex.getMessage());
		}
	}

	/**
	 * This stub keeps the file's options on each entity in memory, where the real server deploys
	 * them to the devices' BIOS.
	 */
	public synchronized EntityProvisioningResult[] deployBiosOptions(int[] ids, String iniFileName)
			throws DcmException {
		Map<String, String> options = new LinkedHashMap<String, String>();
		String failure = null;
		try {
			for (String line : Files.readAllLines(new File(iniFileName).toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					options.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException ex) {
			failure = ex.getMessage();
		}
		return setBios(ids, options, failure);
	}

	public synchronized EntityProvisioningResult[] setBiosOption(int[] ids, String name, String value)
			throws DcmException {
		return setBios(ids, java.util.Collections.singletonMap(name, value), null);
	}

	private EntityProvisioningResult[] setBios(int[] ids, Map<String, String> options, String failure)
			throws DcmException {
		EntityProvisioningResult[] results = new EntityProvisioningResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			Entity e = entity(ids[i]);
			if (failure == null) {
				e.biosOptions.putAll(options);
			}
			results[i] = new EntityProvisioningResult(ids[i], failure == null, ProvisionResultCode.NONE,
					failure == null ? "" : failure);
		}
		return results;
	}

	// ---- power profiles

	public synchronized ServerPowerProfile[] enumerateServerPowerProfiles() {
		return serverProfiles.values().toArray(new ServerPowerProfile[0]);
	}

	public synchronized NetworkDevicePowerProfile[] enumerateNetworkDevicePowerProfiles() {
		return networkProfiles.values().toArray(new NetworkDevicePowerProfile[0]);
	}

	public synchronized StorageDevicePowerProfile[] enumerateStorageDevicePowerProfiles() {
		return storageProfiles.values().toArray(new StorageDevicePowerProfile[0]);
	}

	public synchronized int addServerPowerProfile(ServerPowerProfile p) {
		p.setId(nextId++);
		serverProfiles.put(p.getId(), p);
		return p.getId();
	}

	public synchronized int addNetworkDevicePowerProfile(NetworkDevicePowerProfile p) {
		p.setId(nextId++);
		networkProfiles.put(p.getId(), p);
		return p.getId();
	}

	public synchronized int addStorageDevicePowerProfile(StorageDevicePowerProfile p) {
		p.setId(nextId++);
		storageProfiles.put(p.getId(), p);
		return p.getId();
	}

	public synchronized void updateServerPowerProfile(ServerPowerProfile p) throws DcmException {
		profile(serverProfiles, p.getId());
		serverProfiles.put(p.getId(), p);
	}

	public synchronized void updateNetworkDevicePowerProfile(NetworkDevicePowerProfile p) throws DcmException {
		profile(networkProfiles, p.getId());
		networkProfiles.put(p.getId(), p);
	}

	public synchronized void updateStorageDevicePowerProfile(StorageDevicePowerProfile p) throws DcmException {
		profile(storageProfiles, p.getId());
		storageProfiles.put(p.getId(), p);
	}

	public synchronized void removeServerPowerProfile(int id) throws DcmException {
		profile(serverProfiles, id);
		serverProfiles.remove(id);
	}

	public synchronized void removeNetworkDevicePowerProfile(int id) throws DcmException {
		profile(networkProfiles, id);
		networkProfiles.remove(id);
	}

	public synchronized void removeStorageDevicePowerProfile(int id) throws DcmException {
		profile(storageProfiles, id);
		storageProfiles.remove(id);
	}

	/** Fails unless the profiles of one kind hold the id. */
	private static void profile(Map<Integer, ?> kind, int id) throws DcmException {
		if (!kind.containsKey(id)) {
			throw new DcmException(INVALID_ID, "Invalid power profile id " + id);
		}
	}
}
