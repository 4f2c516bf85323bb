package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class DcModel {
	public static final SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private static final String[] processorList =
	{"iLO 3", "iLO 4", "IMM2", "iDRAC6", "iDRAC7", "iDRAC", "AMM", "iLO 2", "ILOM", "IMM", "iRMC", "RMM4 Lite"};

    private static Device[] deviceList = null;

    /**
     * Shorthand for a search with entity -1, meaning no entity filter, and the last flag false.
     */
    private static Device[] searchDevice(Device[] allDevices, DeviceSearchReq searchReq, int userId)
			throws ConsoleStubException {
		return searchDevice(allDevices, searchReq, userId, -1, false);
	}

    private static Device[] getDevicesInternalSimple(int excludeDevicesInGroup,
                                                     int dcEntityId,
                                                     boolean excludeGroupDevices,
                                                     boolean includeRackBreakdown,
			boolean loadFullPathString) throws ConsoleStubException {
		ArrayList<Device> deviceList = new ArrayList<Device>();
		EntityDetailedInfoEx[] unitNodes = null;
		EntityDetailedInfoEx[] chassisNodes = null;
		// When excludeGroupDevices is true, only direct children of dcEntityId are read. When it
		// is false, the whole subtree is read.
		if (excludeGroupDevices) {
			unitNodes = DcmStub.getSubEntityDetails(dcEntityId, EntityType.NODE,
					includeRackBreakdown, loadFullPathString);
			chassisNodes = DcmStub.getSubEntityDetails(dcEntityId, EntityType.ENCLOSURE,
					includeRackBreakdown, loadFullPathString);
		} else {
			unitNodes = DcmStub.getSubEntityDetailsRecursively(dcEntityId, EntityType.NODE,
					includeRackBreakdown, loadFullPathString);
			chassisNodes = DcmStub.getSubEntityDetailsRecursively(dcEntityId, EntityType.ENCLOSURE,
					includeRackBreakdown, loadFullPathString);
		}
		// A null result from the stub is treated as an empty list, so the merge below never has to
		// handle null.
		if (unitNodes == null)
			unitNodes = new EntityDetailedInfoEx[0];
		if (chassisNodes == null)
			chassisNodes = new EntityDetailedInfoEx[0];

		// Node entities fill the front of the array and enclosure entities follow, so each unit
		// index i maps to slot i and each chassis index i maps to slot unitNodes.length + i.
		EntityDetailedInfoEx[] nodes = new EntityDetailedInfoEx[unitNodes.length + chassisNodes.length];

		for (int i = 0; i < unitNodes.length; i++) {
			nodes[i] = unitNodes[i];
		}
		for (int i = 0; i < chassisNodes.length; i++) {
			nodes[i + unitNodes.length] = chassisNodes[i];
		}

		int[] excludeNodeDevices = null;
		int[] excludeChassisDevices = null;
		// A group id of 0 or less means nothing is excluded. Otherwise every node and enclosure in
		// that group is left out of the result.
		if (excludeDevicesInGroup > 0) {
			excludeNodeDevices = DcmStub.enumerateEntities(excludeDevicesInGroup, EntityType.NODE);
			excludeChassisDevices = DcmStub.enumerateEntities(excludeDevicesInGroup, EntityType.ENCLOSURE);
		} else {
			excludeNodeDevices = new int[0];
			excludeChassisDevices = new int[0];
		}

		int[] excludeDevices = new int[excludeNodeDevices.length + excludeChassisDevices.length];
		for (int i = 0; i < excludeNodeDevices.length; i++) {
			excludeDevices[i] = excludeNodeDevices[i];
		}
		for (int i = 0; i < excludeChassisDevices.length; i++) {
			excludeDevices[i + excludeNodeDevices.length] = excludeChassisDevices[i];
		}

		boolean exclude = false;
		String capabilityStr = null;

		for (int i = 0; i < nodes.length; i++) {
			exclude = false;
			for (int j = 0; j < excludeDevices.length; j++) {
				if (nodes[i].getEntityId() == excludeDevices[j]) {
					exclude = true;
					break;
				}
			}

			if (!exclude) {
				Property[] props = nodes[i].getEntityProperty();
				Device device = new Device();

				device.setDeviceId(nodes[i].getEntityId());
				Map<Integer, Object> customFields = nodes[i].getCustomeAttributes();
				if (customFields != null) {
					Map<String, String> customValues = new HashMap<String, String>();
					for (Map.Entry<Integer, Object> attr : customFields.entrySet()) {
						// Dates become yyyy-MM-dd. The shared SimpleDateFormat is not thread-safe,
						// so concurrent callers share its state.
						if (attr.getValue() != null && attr.getValue() instanceof Date) {
							String strValue = customAttrDateFormat.format(attr.getValue());
							customValues.put(attr.getKey().toString(), strValue);
						} else if (attr.getValue() != null && attr.getValue() instanceof Double) {
							String strValue = attr.getValue().toString();
							// Double.toString switches to scientific form at large or small
							// magnitudes; 1.0E7, for example, is rewritten through BigDecimal as
							// 10000000. BigDecimal(double) gives the exact binary value, so
							// fractions can gain many digits.
							if (strValue.indexOf("E") >= 0) {
								BigDecimal bigDecimal = new BigDecimal(((Double) attr.getValue()).doubleValue());
								strValue = bigDecimal.toString();
							}
							customValues.put(attr.getKey().toString(), strValue);
						} else {
							// Values that are neither Date nor Double fall through here; a null
							// value throws here.
							customValues.put(attr.getKey().toString(), attr.getValue().toString());
						}
					}
					device.setCustomValues(customValues);
				}

				// The connector is read before the property loop because several cases depend on
				// it. A null connector would throw in those equalsIgnoreCase calls.
				String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, props);
				for (int j = 0; j < props.length; j++) {
					switch (props[j].getName()) {
					case NAME:
						device.setName(props[j].getValue());
						break;
					case BMC_ADDRESS:
						device.setProtocol(ConsoleProtocolType.IPMI.name());
						device.setIpAddress(new IpString(props[j].getValue()));
						break;

					case SNMP_ADDRESS:
						device.setIpAddress(new IpString(props[j].getValue()));
						break;
					case SNMP_PROTOCOL:
						if (props[j].getValue().equalsIgnoreCase("v3")) {
							device.setProtocol(ConsoleProtocolType.SNMPv3.name());
						} else {
							device.setProtocol(ConsoleProtocolType.SNMPv1v2c.name());
						}
						break;
					case HTTPS_ADDRESS:
						// HTTPS_ADDRESS maps to HTTPS or WS-MAN depending on the plugin connector.
						// The protocol is set by whichever address property comes last in the
						// list.
						if (isHttpsProtocol(connector)) {
							device.setProtocol(ConsoleProtocolType.HTTPS.name());
						} else {
							device.setProtocol(ConsoleProtocolType.WS_MAN.name());
						}
						device.setIpAddress(new IpString(props[j].getValue()));
						break;
					case SSH_ADDRESS:
						device.setProtocol(ConsoleProtocolType.SSH.name());
						device.setIpAddress(new IpString(props[j].getValue()));
						break;
					case INBAND_ADDRESS:
						if (isSSHInband(connector)) {
							device.setProtocol(ConsoleProtocolType.SSH.name());
							device.setIpAddress(new IpString(props[j].getValue()));
						} else if (connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
							device.setProtocol(ConsoleProtocolType.WMI.name());
							device.setIpAddress(new IpString(props[j].getValue()));
						}
						break;
					case ASSET_TAG:
						device.setAssetTag(props[j].getValue());
						break;
					case CAPABILITIES:
						capabilityStr = props[j].getValue();
						device.setCapability(capabilityStr);
						device.setRawCapability(capabilityStr);

						if (capabilityStr.contains(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY.getDescription())) {
							device.setHasHealthCap(true);
						} else {
							device.setHasHealthCap(false);
						}
						break;
					case DERATED_PWR:
						device.setDeratedPower(Integer.parseInt(props[j].getValue()));
						break;
					case DESCRIPTION:
						device.setDescription(props[j].getValue());
						break;
					case DEVICE_MODEL:
						device.setModel(props[j].getValue());
						try {
							if (Pattern.matches(".*Dell( - (PowerEdge C(11|21)00|C6100)|" 
									+ " Inc. - PowerEdge C5220)", props[j]
											.getValue())) {
								//dells C Series
							}
						} catch (Exception e) {
						}
						break;
					case DEVICE_TYPE:
						if (connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
							device.setType(DeviceType.Unmanaged_chassis.getStrVal());
						} else {
							device.setType(props[j].getValue());
						}
						break;
					case MGMT_CONSOLE_URL:
						device.setConsoleURL(props[j].getValue());
						break;
					case MGMT_PROCESSOR_TYPE:
						device.setProcessorType(props[j].getValue());
						for (int k = 0; k < processorList.length; k++) {
							if (processorList[k].equalsIgnoreCase(props[j].getValue())) {
								//TODO : which kind to support.
								break;
							}
						}
						break;
					case ENTITY_TYPE:
						device.setEntityType(props[j].getValue());
						break;
					case CUSTOMIZED_CONSOLE_URL:
						device.setCustomConsoleURL(props[j].getValue());
						break;
					case BMC_GUID:
						String guid = props[j].getValue();
						final String superMicro = "373030314D53";
						final String superMicroAMI = "353030314D53";
						if (guid != null && !guid.startsWith(superMicro) && guid.startsWith(superMicroAMI)) {
							//TODO : which kind to support.
						}
						break;
					case NODE_STATUS:
						device.setPowerStatus(props[j].getValue());
						break;
					case CUSTOMIZED_INFO:
						device.setCustomizedInfo(props[j].getValue());
						break;
					case FIRMWARE_VERSION:
						device.setBmcVersion(props[j].getValue());
						break;
					case BIOS_FIRMWARE_VERSION:
						device.setBiosVersion(props[j].getValue());
						break;
					case SDR_FIRMWARE_VERSION:
						device.setSdrVersion(props[j].getValue());
						break;
					case ME_FIRMWARE_VERSION:
						device.setMeVersion(props[j].getValue());
						break;
					default:
						break;
					}
				}
				if (!isSSHInband(connector) && !connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")
						&& !connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyPlugin")
						&& !connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
					if (device.getCustomConsoleURL() == null || device.getCustomConsoleURL().length() == 0) {
						device.setCustomConsoleURL("https://" + device.getIpAddress() + ":443");
					}
				}
				DeviceType dType = null;
				try {
					dType = DeviceType.getEnumType(device.getType());
				} catch (IllegalArgumentException e) {
					AppLogger.warn("Unsupported device type: " + device.getType() + " (" + device.getIpAddress().getIp() + ")");
					// A device type that cannot be parsed is logged and the device is skipped, so
					// it is missing from the result instead of failing the whole call.
					continue;
				}
				// Unknown devices and unmanaged chassis take their type and model from the
				// customized info. If that type is unknown or cannot be parsed, the device is
				// treated as an unmanaged server.
				if (dType == DeviceType.Unknown || dType == DeviceType.Unmanaged_chassis) {
					String customInfo = getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props);
					String[] typeAndModel = getTypeModel(customInfo);
					try{
						dType = DeviceType.getEnumType(typeAndModel[0]);
					} catch(IllegalArgumentException e) {
						dType = DeviceType.Unknown;
					};
					if(dType == DeviceType.Unknown){
						dType = DeviceType.Unmanaged_server;
					}
					device.setModel(typeAndModel[1]);
				}
				device.setType(dType.getStrVal());
				if (includeRackBreakdown) {
					device.setGroup(nodes[i].getRack());
				}
				if (loadFullPathString) {
					String pathString = nodes[i].getPathString();
					// Drops the last " > " segment, so "DC > Room > Rack" gives "DC > Room". A
					// path with no separator is stored whole.
					if (pathString != null && pathString.contains(" > ")) {
						int last = pathString.lastIndexOf(" > ");
						if (last > 0 && last < pathString.length()) {
							device.setFullGroup(pathString.substring(0, last));
						}
					} else {
						device.setFullGroup(pathString);
					}
					device.setEntityPath(nodes[i].getIdPath());
					// With the full path loaded, the rack group is set even when
					// includeRackBreakdown is false.
					device.setGroup(nodes[i].getRack());
				}
				RawPtData latestPtData;
				// PDUs report their latest time from the instant-power query. Every other device
				// reports it from the IT equipment power metric.
				if (dType == DeviceType.PDU) {
					latestPtData = DcmStub.getLatestQueryData(nodes[i].getEntityId(), QueryType.INS_PWR);
				} else {
					latestPtData = DcmStub.getLatestMetricData(nodes[i].getEntityId(), MetricType.IT_EQPMNT_PWR);
				}
				if (latestPtData != null) {
					device.setLatestTime(latestPtData.getTime());
				}

				deviceList.add(device);
			}
		}

		return deviceList.toArray(new Device[0]);
	}

	/**
	 * old _RM version 
	 */
	private static DeviceStatusStatisticResponse statisticDeviceStatus_OldRm(Device[] allDevices, int selectedEntityId) throws ConsoleStubException {
		DeviceStatusStatisticResponse res = new DeviceStatusStatisticResponse();
		int notInHierarchy = 0;

		if (allDevices == null)
			return res;

		ArrayList<Device> filteredDevices = new ArrayList<Device>();
		for (int i = 0; i < allDevices.length; i++) {
			if (getEntityRelation(selectedEntityId, allDevices[i].getDeviceId())) {
				filteredDevices.add(allDevices[i]);
			}
		}

		res.setTotal(filteredDevices.size());

		int[] monitoredDevices = null;
		try {
			monitoredDevices = DcmStub.getMonitoredDevices(selectedEntityId);
		} catch (ConsoleStubException e) {
			monitoredDevices = new int[0];
		}
		// The monitored list is not narrowed to the related devices, so this difference is
		// related-device count minus the full monitored count.
		res.setNotBeingMonitered(filteredDevices.size() - monitoredDevices.length);

		int[] lostConnEntities = null;
		try {
			lostConnEntities = DcmStub.getUnreachableEntities();
		} catch (ConsoleStubException e) {
			lostConnEntities = new int[0];
		}

		int lostCount = 0;
		for (int i = 0; i < lostConnEntities.length; i++) {
			if (getEntityRelation(selectedEntityId, lostConnEntities[i]))
				lostCount++;
		}
		res.setDisconnected(lostCount);

		// Runs over allDevices, not filteredDevices, so this count is not narrowed to the selected
		// entity. A lookup that throws leaves the device uncounted.
		for (Device device : allDevices) {
			int parentId = -1;
			try {
				parentId = DcmStub.getPhysicalParent(device.getDeviceId());
				if (parentId <= 0) {
					notInHierarchy++;
				}
			} catch (ConsoleStubException e) {
			}
		}
		res.setNotInHierarchy(notInHierarchy);

		return res;
	}

	private static DeviceStatusStatisticResponse tenantStatisticDeviceStatus_OldRm(Device[] allDevices,
			int selectedEntityId, int userId) throws ConsoleStubException {
		DeviceStatusStatisticResponse res = new DeviceStatusStatisticResponse();
		int notInHierarchy = 0;
		if (allDevices == null)
			return res;

		ArrayList<Device> filteredDevices = new ArrayList<Device>();
		for (int i = 0; i < allDevices.length; i++) {
			if (TenantDcModel.getOwnerId(allDevices[i].getDeviceId()) == userId) // only this user	
			{
				if (getEntityRelation(selectedEntityId, allDevices[i].getDeviceId())) {
					filteredDevices.add(allDevices[i]);
				}
			}
		}

		res.setTotal(filteredDevices.size());

		int[] monitoredDevices = null;
		try {
			monitoredDevices = DcmStub.getMonitoredDevices(selectedEntityId);
		} catch (ConsoleStubException e) {
			monitoredDevices = new int[0];
		}
		//get current user monitored devices count
		int monitorCount = 0;
		for (int i = 0; i < monitoredDevices.length; i++) {
			if (TenantDcModel.getOwnerId(monitoredDevices[i]) == userId) {
				monitorCount++;
			}
		}
		res.setNotBeingMonitered(filteredDevices.size() - monitorCount);

		int[] lostConnEntities = null;
		try {
			lostConnEntities = DcmStub.getUnreachableEntities();
		} catch (ConsoleStubException e) {
			lostConnEntities = new int[0];
		}
		int lostCount = 0;
		for (int i = 0; i < lostConnEntities.length; i++) {
			if (getEntityRelation(selectedEntityId, lostConnEntities[i])) {
				if (TenantDcModel.getOwnerId(lostConnEntities[i]) == userId) {
					lostCount++;
				}
			}
		}

		res.setDisconnected(lostCount);

		// As in the non-tenant version, this runs over every device, whatever the owner or
		// relation.
		for (Device device : allDevices) {
			int parentId = -1;
			try {
				parentId = DcmStub.getPhysicalParent(device.getDeviceId());
				if (parentId <= 0) {
					notInHierarchy++;
				}
			} catch (ConsoleStubException e) {
			}
		}
		res.setNotInHierarchy(notInHierarchy);
		return res;
	}

	private static DeviceStatusStatisticResponse tenantStatisticDeviceStatus(Device[] allDevices, int selectedEntityId,
			int userId) throws ConsoleStubException {
		DeviceStatusStatisticResponse res = statisticDeviceStatus(allDevices, selectedEntityId, userId);
		return res;
	}

	private static DeviceStatusStatisticResponse statisticDeviceStatus(Device[] allDevices, int selectedEntityId,
			int userId) throws ConsoleStubException {
		DeviceStatusStatisticResponse res = new DeviceStatusStatisticResponse();
		if (allDevices == null)
			return res;

		ArrayList<Device> filteredDevices = new ArrayList<Device>();
		for (int i = 0; i < allDevices.length; i++) {
			//keep devices of this user that lie under the selected entity
			if (!filterByTenantUser(allDevices[i].getDeviceId(), userId)
					&& !filterByEntityRelation(allDevices[i].getDeviceId(), selectedEntityId)) {
				filteredDevices.add(allDevices[i]);
			}
		}

		res.setTotal(filteredDevices.size());

		int[] monitoredDevices = null;
		// Only devices that failed to be monitored are fetched here, so the tenant-filtered count
		// is used directly as the "not being monitored" figure, with no subtraction.
		try {
			monitoredDevices = DcmStub.getFailedToMonitoredDevices(selectedEntityId);
		} catch (ConsoleStubException e) {
			monitoredDevices = new int[0];
		}
		//get current user's count of devices that failed to be monitored
		int monitorCount = 0;
		for (int i = 0; i < monitoredDevices.length; i++) {
			if (!filterByTenantUser(monitoredDevices[i], userId)) {
				monitorCount++;
			}
		}
		// These ids are filtered by owner only, not by relation to the selected entity, beyond
		// what the stub call with selectedEntityId already returns.
		res.setNotBeingMonitered(monitorCount);

		int[] lostConnEntities = null;
		try {
			lostConnEntities = DcmStub.getUnreachableEntities();
		} catch (ConsoleStubException e) {
			lostConnEntities = new int[0];
		}
		int lostCount = 0;
		for (int i = 0; i < lostConnEntities.length; i++) {
			if (!filterByTenantUser(lostConnEntities[i], userId)
					&& !filterByEntityRelation(lostConnEntities[i], selectedEntityId)) {
				lostCount++;
			}

		}

		res.setDisconnected(lostCount);

		// 处理Unhealthy的数量
		HealthData[] healthData = null;
		try {
			healthData = DcmStub.getLatestUnhealthyEntityData();
		} catch (ConsoleStubException e) {
			healthData = new HealthData[0];
		}

		int unhealthyCount = 0;
		for (HealthData one : healthData) {
			if (!filterByTenantUser(one.getEntityId(), userId) && !filterByEntityRelation(one.getEntityId(), selectedEntityId)) {
				unhealthyCount++;
			}
		}
		res.setUnhealthy(unhealthyCount);

		int notInHierarchy = 0;
		int unmanagedCount = 0;
		int powerOffCount = 0;
		int noCapPower = 0;
		int noCapThermal = 0;
		int noCapHealth = 0;

		// The per-device counts below use only the devices kept by both filters.
		for (Device device : filteredDevices) {
			if (isDeviceNotInHierarchy(device))
				notInHierarchy++;
			if (isDevicePowerOff(device))
				powerOffCount++;
			if (isDeviceUnmanaged(device))
				unmanagedCount++;
			if (!hasPwrMonCapability(device.getCapability()))
				noCapPower++;
			if (!hasTempMonCapability(device.getCapability()))
				noCapThermal++;
			if (!hasHealthMonCapability(device.getCapability()))
				noCapHealth++;
		}

		res.setNotInHierarchy(notInHierarchy);
		res.setUnmanaged(unmanagedCount);
		res.setPowerOff(powerOffCount);
		res.setNoPowerCapability(noCapPower);
		res.setNoThermalCapability(noCapThermal);
		res.setNoHealthCapability(noCapHealth);

		return res;
	}

	private static boolean isDeviceUnmanaged(Device device) {
		// Parses the stored customized info using two separator characters. The device type
		// recorded there, not the type shown on the device, decides whether it counts as
		// unmanaged.
		CustomizedInfo ci = new CustomizedInfo(device.getCustomizedInfo(), "\u28FF", "\u2800");
		String dType = ci.GetValue(EntityProperty.DEVICE_TYPE.name());
		if (dType.equalsIgnoreCase(DeviceType.Unmanaged_chassis.getStrVal())
				|| dType.equalsIgnoreCase(DeviceType.Unmanaged_server.getStrVal())
				|| dType.equalsIgnoreCase(DeviceType.Unmanaged_network_device.getStrVal())
				|| dType.equalsIgnoreCase(DeviceType.Unmanaged_storage_device.getStrVal())) {
			return true;
		}
		return false;
	}

	private static boolean isDeviceNotInHierarchy(Device device) {
		return (device.getGroup() == null || device.getGroup().length() == 0) ? true : false;
	}

	private static boolean isDevicePowerOff(Device device) {
		return (device.getPowerStatus() != null && device.getPowerStatus().equalsIgnoreCase("off")) ? true : false;
	}

	/**
	 * Returns true when the device should be dropped, which is the reverse of getEntityRelation;
	 * callers negate it to keep related devices.
	 */
	private static boolean filterByEntityRelation(int deviceId, int selectedEntityId) {
		boolean ret = false;
		if (getEntityRelation(selectedEntityId, deviceId)) {
			return ret;
		}
		return !ret; //convert to filter value
	}

		/**
		 * Returns true when the device should be dropped. A negative userId turns tenant filtering
		 * off, so every device is kept; otherwise only devices whose owner id equals userId are
		 * kept.
		 */
		private static boolean filterByTenantUser(int deviceId, int userId) throws ConsoleStubException {
		boolean ret = false;
		if (userId < 0)
			return ret;
		if (TenantDcModel.getOwnerId(deviceId) == userId) {
			return ret;
		}
		return !ret; //convert to filter value
	}

		private static boolean getEntityRelation(int dcEntityId, int nodeEntityId) {
		// -1 stands for "no selection", so every entity counts as related.
		if (dcEntityId == -1) {
			return true;
		} else {
			// direct membership in a logical group
			try {
				int[] logicalGroups = DcmStub.getImmediateLogicalPredecessors(nodeEntityId);
				for (int i = 0; i < logicalGroups.length; i++) {
					if (logicalGroups[i] == dcEntityId) {
						return true;
					}
				}
			} catch (Exception e) {
			}

			// walk up the physical hierarchy
			int entityId = nodeEntityId;
			// Walks parent by parent until the selected entity is met, a parent id of 0 ends the
			// chain, or the lookup throws; the last two both count as not related.
			while (true) {
				try {
					entityId = DcmStub.getPhysicalParent(entityId);
				} catch (ConsoleStubException e) {
					return false;
				}
				if (entityId == 0) {
					return false;
				}

				if (entityId == dcEntityId)
					return true;

			}

		}

	}
}
