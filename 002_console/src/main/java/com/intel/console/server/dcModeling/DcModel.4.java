package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.dcModel.BladeSearchReq;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.Group;
import com.intel.console.server.bean.dcModel.GroupListResponse;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.datamanagement.RecordComparator;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DcModel {

	private static Device[] deviceList = null;
	private static AtomicBoolean isDeviceListDirty = new AtomicBoolean(false);
	private static Object deviceListLock = new Object();
	private static long lastUpdate = 0; // 0 means never updated; else means time stamp;

	private static Device[] searchDevice(Device[] allDevices, DeviceSearchReq searchReq, int userId, int groupId, boolean isTenant) throws ConsoleStubException {
		ArrayList<Device> deviceList = new ArrayList<>();
		int[] monitoredDevices = null;
		HealthData[] unhealthyDevices = null;
		boolean toAdd = false;

		// The monitoring and health lists are fetched once per call, not once per device. A
		// monitoring status other than "All" or "Monitored" selects the failed-to-monitor devices.
		if (searchReq instanceof DeviceSearchReqEx) {
			DeviceSearchReqEx dsre = (DeviceSearchReqEx) searchReq;
			if (dsre.getMonitoringStatus() != null) {
				if (!dsre.getMonitoringStatus().equalsIgnoreCase("All")) {
					if (dsre.getMonitoringStatus().equalsIgnoreCase("Monitored")) {
						monitoredDevices = DcmStub.getMonitoredDevices(groupId);
					} else {
						monitoredDevices = DcmStub.getFailedToMonitoredDevices(groupId);
					}
				}
			}

			if (dsre.getHealthStatus() != null) {
				if (dsre.getHealthStatus().equalsIgnoreCase("ERROR")) {
					unhealthyDevices = DcmStub.getLatestUnhealthyEntityData();
				}
			}
		}

		HashSet<String> columnSet = null;
		for (Device device : allDevices) {
			toAdd = false;
            if (searchReq instanceof DeviceSearchReqEx) {
            	if (filterDevice(device, (DeviceSearchReqEx) searchReq, monitoredDevices, unhealthyDevices)) {
            		toAdd = true;
					generateDeviceUnhealthyDesc(device, unhealthyDevices);
            	}
            } else {
                if (searchReq.getFieldNameAddress() != null && !searchReq.getFieldNameAddress().trim().isEmpty()) {
                	String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
                    // The user's column configuration is read at most once per search. It is only
                    // loaded when a search string is given and userId is not -1. If loading fails,
                    // columnSet stays null, and then only name, IP and the tenant full group can
                    // match.
                    if (userId != -1 && columnSet == null) {
                    	columnSet = new HashSet<>();
                    	try {
                    		String conf = DatabaseAccess.getInstance().getConfiguration(userId, "device_column");
							// The configuration is a ';'-separated list of ','-separated items.
							// Only items prefixed "name:" or "customId:" contribute a column key.
							// Tenants always get the default columns, but never "group".
							if (conf != null && !isTenant) {
								String[] columns = conf.split(";");
								for (String ele : columns) {
									String[] items = ele.split(",");
									for (String item : items) {
										if (item.startsWith("name:")) {
											columnSet.add(item.substring(5));
										}
										else if (item.startsWith("customId:")) { // customId prefix
											columnSet.add(item.substring(9));
										}
									}
								}
							} else {
								String[] defaultColumns = {"name", "ipAddress", "assetTag", "deviceType", "model", "protocol", "capability", "description", "deratedPower"};
								columnSet.addAll(Arrays.asList(defaultColumns));
								if (!isTenant) {
									columnSet.add("group");
								}
							}
						} catch (Exception e) {
                    		columnSet = null;
                    		AppLogger.error("fail to get configuration data" + e.getMessage());
						}
                    }

                    // Name and IP are always searched, whatever columns are configured. Every
                    // other field is searched only when its column is in columnSet.
                    if ((device.getName() != null && device.getName().toLowerCase().contains(searchStr)) ||
                        (device.getIpAddress() != null && device.getIpAddress().getIp() != null && device.getIpAddress().getIp().toLowerCase().contains(searchStr)) ||
                        (columnSet != null && columnSet.contains("assetTag") && device.getAssetTag() != null && device.getAssetTag().toLowerCase().contains(searchStr)) ||
                        (columnSet != null && columnSet.contains("deviceType") &&device.getType() != null && DeviceType.getLocalString(device.getType()).toLowerCase().contains(searchStr)) ||
						(columnSet != null && columnSet.contains("model") && device.getModel() != null && device.getModel().toLowerCase().contains(searchStr)) ||
						(columnSet != null && columnSet.contains("group") && device.getGroup() != null && device.getGroup().toLowerCase().contains(searchStr)) ||
						(columnSet != null && columnSet.contains("protocol") && device.getProtocol() != null && device.getProtocol().toLowerCase().contains(searchStr)) ||
						(columnSet != null && columnSet.contains("capability") && device.getCapability() != null && fmtCapabilityString(device.getCapability()).toLowerCase().contains(searchStr)) ||
						(columnSet != null && columnSet.contains("description") && device.getDescription() != null && device.getDescription().toLowerCase().contains(searchStr)) ||
						(columnSet != null && columnSet.contains("deratedPower") && Integer.toString(device.getDeratedPower()).toLowerCase().contains(searchStr)) ||
						(isTenant && device.getFullGroup() != null && device.getFullGroup().toLowerCase().contains(searchStr))) {
                		toAdd = true;
					}
                    // Custom values are searched even after a built-in field has matched. This
                    // assumes getCustomValues never returns null.
                    Map<String, String> customValues = device.getCustomValues();
                    for (Map.Entry<String, String> entry : customValues.entrySet()) {
                    	String key = entry.getKey();
                    	String value = entry.getValue();
						if (columnSet != null && columnSet.contains(key) && value != null && value.toLowerCase().contains(searchStr)) {
							toAdd = true;
                            break;
						}
					}
                } else {
                	toAdd = true;
                }
            }
            if (toAdd) {
				deviceList.add(device);
			}
        }

		return deviceList.toArray(new Device[0]);

	}

	private static void generateDeviceUnhealthyDesc(Device device, HealthData[] unhealthyDevices) {
		if (unhealthyDevices == null || unhealthyDevices.length == 0) {
			return;
		}
		HealthData found = null;
		for (HealthData data : unhealthyDevices) {
			// Only the first health record whose entity id matches is used.
			if (data.getEntityId() == device.getDeviceId()) {
				found = data;
				break;
			}
		}
		if (found != null) {
			String desc = null;
			// Only ERROR components are listed, as "component: desc" joined by "; ". If none are
			// found, desc stays null and clears any earlier text.
			for (HealthRawData one : found.getHealthRawData()) {
				if (one.getStatus() != null && one.getStatus().equalsIgnoreCase(ComponentFaultHelper.HEALTHSTATUS.ERROR.toString())) {
					String tmp = one.getComponentname() + ": " + one.getDesc();
					desc = (desc == null) ? tmp : desc + "; " + tmp;
				}
			}
			device.setUnhealthyDesc(desc);
		}
	}

	public static Device[] getDeviceList(int entityId, DeviceSearchReq searchReq, int userId, boolean isTenant) throws ConsoleStubException {
		Device[] ret;
		// All reads and writes of deviceList and lastUpdate happen under deviceListLock.
		// isDeviceListDirty is atomic, so it can be set from outside the lock.
		synchronized (deviceListLock) {
			boolean expired = false;
			Device[] tmpDeviceList = deviceList;
			boolean needFilter = false;
			int groupId = -1;
			// The cache lives for 300000 ms, which is 5 minutes. A lastUpdate of 0 means the list
			// has never been loaded, so it counts as expired.
			if (lastUpdate == 0 || (lastUpdate != 0 && (lastUpdate + 300000) < Calendar.getInstance().getTimeInMillis())) {
				expired = true;
			}
			if (searchReq instanceof DeviceSearchReqEx) {
				DeviceSearchReqEx req = (DeviceSearchReqEx) searchReq;
				// A dashboard request that names an entity is narrowed to that entity as a group.
				// A positive logical group id checked next takes precedence over it.
				if (entityId != -1 && req.getDashboard() == 1) {
					needFilter = true;
					groupId = entityId;
				}
			}
			if (searchReq instanceof DeviceSearchReqEx && ((DeviceSearchReqEx) searchReq).getLogicalGroupId() > 0) {
				needFilter = true;
				groupId = ((DeviceSearchReqEx) searchReq).getLogicalGroupId();
			}

			if (isDeviceListDirty.get() || deviceList == null || expired || needFilter) {
			    tmpDeviceList = getDevicesInternalSimple(-1, groupId, false, true, false);
				// only the unfiltered list is cached
				if (groupId == -1) {
					deviceList = tmpDeviceList;
					isDeviceListDirty.set(false);
					lastUpdate = Calendar.getInstance().getTimeInMillis();
				}
			}
			boolean deviceListCloned = false;
			Device[] targetList = tmpDeviceList;

			if (searchReq != null) {
				if (isTenant) {
					// Tenant searches set a path on each device, so they work on copies. Writing
					// the path into the cached array would leak it into later non-tenant results.
					targetList = Arrays.stream(targetList).map(Device::clone).map(Device.class::cast).toArray(Device[]::new);
					setDeviceListPath(targetList);
					deviceListCloned = true;
				}
		        targetList = searchDevice(targetList, searchReq, userId, groupId, isTenant);
			}

			ret = new Device[targetList.length];
			for (int i = 0; i < targetList.length; i++) {
				// Tenant lists were already cloned before searching, so only the shared cached
				// entries are cloned here. The type and capability fields are rewritten below, and
				// writing them on the cached objects would corrupt the cache for every later
				// caller.
				ret[i] = deviceListCloned ?  targetList[i] : (Device) targetList[i].clone(); // cloned in streams already
				ret[i].setDeviceType(targetList[i].getType());
				ret[i].setType(DeviceType.getLocalString(targetList[i].getType()));
				ret[i].setCapability(fmtCapabilityString(targetList[i].getCapability()));
			}
		}
		return ret;
	}

	public static Device[] getDeviceList(Set<Integer> deviceIds) throws ConsoleStubException {
		// A null or empty set returns an empty array without touching the cache.
		if (deviceIds == null || deviceIds.size() == 0) {
			return new Device[0];
		}
		Device[] ret;
		synchronized (deviceListLock) {
			boolean expired = false;
			Device[] tmpDeviceList = deviceList;
			if (lastUpdate == 0 || (lastUpdate != 0 && (lastUpdate + 300000) < Calendar.getInstance().getTimeInMillis())) {
				expired = true;
			}

			if (isDeviceListDirty.get() || deviceList == null || expired) {
				tmpDeviceList = getDevicesInternalSimple(-1, -1, false, true, false);
				deviceList = tmpDeviceList;
				isDeviceListDirty.set(false);
				lastUpdate = Calendar.getInstance().getTimeInMillis();
			}
			// Filters the refreshed cache directly, so results follow its order, not the order of
			// deviceIds.
			Device[] targetList = Arrays.stream(deviceList)
				.filter(device -> deviceIds.contains(device.getDeviceId()))
				.toArray(Device[]::new);

			ret = new Device[targetList.length];
			for (int i = 0; i < targetList.length; i++) {
				ret[i] = (Device) targetList[i].clone();
				ret[i].setDeviceType(targetList[i].getType());
				ret[i].setType(DeviceType.getLocalString(targetList[i].getType()));
				ret[i].setCapability(fmtCapabilityString(targetList[i].getCapability()));
			}
		}
		return ret;
	}

	// counts device statuses for 'selectedEntityId' using the cached device list
	public static DeviceStatusStatisticResponse statisticDeviceStatus(int selectedEntityId) throws ConsoleStubException {
		DeviceStatusStatisticResponse response;
        synchronized (deviceListLock) {
            boolean expired = false;
            if (lastUpdate == 0 || (lastUpdate != 0 && (lastUpdate + 300000) < Calendar.getInstance().getTimeInMillis())) {
                expired = true;
            }

            if (isDeviceListDirty.get() || deviceList == null || expired) {
				deviceList = getDevicesInternalSimple(-1, -1, false, true, false);
                isDeviceListDirty.set(false);
                lastUpdate = Calendar.getInstance().getTimeInMillis();
            }

            response = statisticDeviceStatus(deviceList, selectedEntityId, -1);
		}
		return response;
	}

	public static DeviceStatusStatisticResponse statisticGroupDeviceStatus(int groupId) throws ConsoleStubException {
		DeviceStatusStatisticResponse res = new DeviceStatusStatisticResponse();
		Set<Integer> childIds = new HashSet<>();
		String entityType = DcmStub.getEntityProperty(groupId, EntityProperty.ENTITY_TYPE);
		// A node has no children, so its counts stay at their defaults.
		if (EntityType.NODE.toString().equalsIgnoreCase(entityType)) {
			return res;
		}
		if (EntityType.ENCLOSURE.toString().equalsIgnoreCase(entityType)) {
			int[] allNodeIds = DcmStub.enumerateEntitiesRecursively(groupId, EntityType.NODE);
			for (int nodeId : allNodeIds) {
				childIds.add(nodeId);
			}
		} else {
			int[] allNodeIds = DcmStub.enumerateEntitiesRecursively(groupId, EntityType.NODE);
			int[] allChassisIds = DcmStub.enumerateEntitiesRecursively(groupId, EntityType.ENCLOSURE);
			for (int nodeId : allNodeIds) {
				childIds.add(nodeId);
			}
			for (int chassisId : allChassisIds) {
				childIds.add(chassisId);
			}

		}

		// Enclosures count only their nodes, while other groups count both nodes and enclosures.
		res.setTotal(childIds.size());
		int[] monitoredDevices = null;
		try {
			// If the monitoring lookup fails, the not-monitored count falls back to the total.
			monitoredDevices = DcmStub.getMonitoredDevices(groupId);
		} catch (ConsoleStubException e) {
			monitoredDevices = new int[0];
		}
		// This can go negative if the monitored list holds devices that are not in childIds.
		res.setNotBeingMonitered(childIds.size() - monitoredDevices.length);

		int[] lostConnEntities = null;
		try{
			lostConnEntities = DcmStub.getUnreachableEntities();
		} catch (ConsoleStubException e) {
			lostConnEntities = new int[0];
		}
		int lostCount = 0;
		for(int i = 0; i < lostConnEntities.length; i++) {
			if (childIds.contains(lostConnEntities[i])) {
				lostCount += 1;
			}
		}
		res.setDisconnected(lostCount);

		return res;
	}

	public static DeviceStatusStatisticResponse tenantStatisticDeviceStatus(int selectedEntityId, int userId) throws ConsoleStubException {
		DeviceStatusStatisticResponse response;
        synchronized (deviceListLock) {
            boolean expired = false;
            if (lastUpdate == 0 || (lastUpdate != 0 && (lastUpdate + 300000) < Calendar.getInstance().getTimeInMillis())) {
                expired = true;
            }

            if (isDeviceListDirty.get() || deviceList == null || expired) {
				deviceList = getDevicesInternalSimple(-1, -1, false, true, false);
                isDeviceListDirty.set(false);
                lastUpdate = Calendar.getInstance().getTimeInMillis();
            }
			response = tenantStatisticDeviceStatus(deviceList, selectedEntityId, userId);
		}

		return response;
	}

    public static Device[] getBladeList(BladeSearchReq searchReq) throws ConsoleStubException {
		return getBladeListInternal(-1, searchReq);
	}

	public static GroupListResponse getGroupList(String type) throws ConsoleStubException {
		EntityType entityType = EntityType.valueOf(type);
		EntityDetailedInfo[] entityInfoArray = DcmStub.enumerateEntitiesWithDetails(-1, entityType);

		ArrayList<Group> groupList = new ArrayList<Group>(entityInfoArray.length);

		for (EntityDetailedInfo entityInfo : entityInfoArray) {
			Group group = new Group();
			group.setId(entityInfo.getEntityId());

			for (Property prop : entityInfo.getEntityProperty()) {
				// Entities without a NAME property are left out of the result. The list is sorted
				// by name through the name accessor.
				if (prop.getName() == EntityProperty.NAME) {
					group.setName(prop.getValue());
					group.setPath(getFullPath(group.getId()).pathString);
					groupList.add(group);
					break;
				}
			}
		}
		Method fieldAccess = CriteriaObjHandler.getFieldAccessor(Group.class, "name");
		RecordComparator rc = new RecordComparator(fieldAccess, true);
		Group[] ret = groupList.toArray(new Group[0]);
		Arrays.sort(ret, rc);
		GroupListResponse response = new GroupListResponse();
		response.setGroupList(ret);
		return response;
	}

	public static EntityFullPath getFullPath(int id) {
		StringBuilder pathBuilder = new StringBuilder();
		List<Integer> entityPath = new LinkedList<>();
		List<String> entityNamePath = new LinkedList<>();
		String rackName = "";
		try {
			// The walk stops at the first parent id that is not positive. A stub failure ends it
			// early and keeps the partial path. rackName takes the nearest RACK ancestor.
			for (int physicalParent = DcmStub.getPhysicalParent(id); physicalParent > 0; physicalParent = DcmStub.getPhysicalParent(physicalParent)) {
				Property[] props = DcmStub.getEntityProperties(physicalParent);
				for (Property prop : props) {
					if (prop.getName() == EntityProperty.NAME) {
						// Parents are prepended, so the path reads from the root down and ends
						// with " > ". entityPath and entityNamePath list parents nearest first,
						// which is the reverse order.
						pathBuilder.insert(0, prop.getValue() + " > ");
						entityNamePath.add(prop.getValue());
						entityPath.add(physicalParent);
						if (rackName.isEmpty()) {
							if (getPropertyValue(EntityProperty.ENTITY_TYPE, props).equals(EntityType.RACK.name())) {
								rackName = prop.getValue();
							}
						}
						break;
					}
				}
			}
		} catch (ConsoleStubException ex) {
		}
		EntityFullPath entityFullPath = new EntityFullPath();
		entityFullPath.rackName = rackName;
		entityFullPath.pathString = pathBuilder.toString();
		entityFullPath.entityPath = entityPath.toArray(new Integer[entityPath.size()]);
		entityFullPath.entityNamePath = entityNamePath.toArray(new String[entityNamePath.size()]);
		return entityFullPath;
	}

	public static String getEntityFullPath(int id) {
		StringBuilder pathBuilder = new StringBuilder();
		try {
			int pid = id;
			while (pid > 0) {
				Property[] props = DcmStub.getEntityProperties(pid);
				for (Property prop : props) {
					if (prop.getName() == EntityProperty.NAME) {
						// The entity itself is written without a trailing separator, so the result
						// is "root > ... > name". If a lookup fails partway, the path stays
						// partial.
						if (id == pid) {
							pathBuilder.insert(0, prop.getValue());
						}
						else {
							pathBuilder.insert(0, prop.getValue() + " > ");
						}
						break;
					}
				}

				pid = DcmStub.getPhysicalParent(pid);
			}
		} catch (ConsoleStubException ex) {
		}

		return pathBuilder.toString();
	}

	public static String getPropertyValue(EntityProperty name, Property[] properties) {
		String value = "";

		// If a name repeats, the last match wins. The result is "" when nothing matches, while
		// getPropertyValueEx returns null instead.
		for (Property property: properties) {
			if (property.getName().equals(name)) {
				value = property.getValue();
			}
		}

		return value;
	}

	public static String getPropertyValueEx(EntityProperty name, Property[] properties) {
		String value = null;

		for (Property property: properties) {
			if (property.getName().equals(name)) {
				value = property.getValue();
			}
		}

		return value;
	}

	public static String[] getTypeModel(String customInfo) {
		String type = DeviceType.Unmanaged_server.name();
		String model = null;

        /**
         * split the string by '⣿' and '⠀' to get the type or model of device.
         */
		if (customInfo != null && !customInfo.trim().isEmpty()) {
			String[] parts = customInfo.split("\u28ff"); //char⣿ is the split for different items
			for (String part : parts) {
				String[] nameValue = part.split("\u2800"); //char⠀ is the split of name and value
				// Parts that do not split into exactly two pieces are skipped. The type defaults
				// to Unmanaged_server and the model to null.
				if (nameValue.length == 2) {
					if (nameValue[0].equals(EntityProperty.DEVICE_TYPE.name())) {
						type = nameValue[1];
					}
					else if (nameValue[0].equals(EntityProperty.DEVICE_MODEL.name())) {
						model = nameValue[1];
					}
				}
			}
		}

		return new String[] {type, model};
	}

	/**
	 * not same to java string compare, trailing numbers are compared by value: "Blade2" comes before "Blade10"
	 */
	private static int compareName(String name1, String name2) {
		String nameprefix1 = null;
		String nameprefix2 = null;
		String namesufix1 = null;
		String namesufix2 = null;
		// Only a run of digits at the very end splits the name. "Blade10" splits into "Blade" and
		// "10"; "Blade10a" has no numeric suffix and falls back to plain case-insensitive
		// comparison.
		Pattern pattern = Pattern.compile("\\d+$");
		Matcher matcher = pattern.matcher(name1);
		if (matcher.find()) {
			namesufix1	= matcher.group();
			nameprefix1 = name1.substring(0, name1.length() - namesufix1.length());

			matcher = pattern.matcher(name2);
			if (matcher.find()) {
				namesufix2 = matcher.group();
				nameprefix2 = name2.substring(0, name2.length() - namesufix2.length());
				// The numeric order applies only when both prefixes match, ignoring case. "Blade2"
				// vs "Blade10" compares "2" with "10" and returns negative; "Blade2" vs "Node10"
				// compares the whole strings.
				if (nameprefix1.equalsIgnoreCase(nameprefix2)) {
					return compareNumberString(namesufix1, namesufix2);
				}
				else {
					return name1.compareToIgnoreCase(name2);
				}
			}
			else {
				return name1.compareToIgnoreCase(name2);
			}
		}
		else {
			return name1.compareToIgnoreCase(name2);
		}
	}

	/***
	 * positive means num1 > num2; negative means num1 < num2
	 */
	private static int compareNumberString(String num1, String num2) {
		// Compares digit strings by value without parsing, so there is no overflow on long runs: a
		// longer string is larger, and equal lengths compare by character. For example "10" vs "9"
		// gives 1 by length, while "12" vs "19" is decided character by character. Leading zeros
		// break this, since "007" counts as larger than "10".
		if (num1.length() > num2.length()) {
			return 1;
		}
		else if (num1.length() < num2.length()) {
			return -1;
		}
		else {
			return num1.compareToIgnoreCase(num2);
		}
	}

	private static class EntityComparator implements Comparator<Entity> {
		@Override
		public int compare(Entity entity1, Entity entity2) {
			String name1 = entity1.getName();
			String name2 = entity2.getName();
			return compareName(name1, name2);
		}
	}
}
