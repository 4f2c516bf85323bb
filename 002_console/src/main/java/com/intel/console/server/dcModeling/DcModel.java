package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.IdArrayResponse;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.dcModel.BladeSearchReq;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskRequest;
import com.intel.console.server.bean.dcModel.GroupSearchReq;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Entry points for the data-center model: connector classification, task delegation, capability
 * formatting and device, blade and group listing built on DcmStub entity queries.
 */
public class DcModel {
    private static final String DUMMY_PLUGIN = "com.intel.dcm.plugin.DummyPlugin";
    private static final String DUMMY_ENCLOSURE_PLUGIN = "com.intel.dcm.plugin.DummyEnclosurePlugin";
    public static final String WMI_WINDOWS_CONNECTOR = "com.intel.dcm.plugin.WMIWindowsPlugin";
    public static final String UCS_CHASSIS_PLUGIN = "com.intel.dcm.plugin.ciscoUCSChassisPlugin";
    public static final String UCS_BLADE_PLUGIN = "com.intel.dcm.plugin.ciscoUCSPlugin";

    private static final String IP_PATTERN = "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])"
            + "(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){2}"
            + "(\\.([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5]))$";

    private static final double eps = 1e-6;
    private static final String POWER_MONITOR_1 = "power monitoring";

    public static final String CUPS_MONITOR = "cups monitoring";
    public static final String OUTLET_MONITOR = "outlet temperature monitoring";
    public static final String AIRFLOW_MONITOR = "airflow monitoring";
    public static final String CPU_UTIL_MONITOR = "cpu utilization monitoring";

    private static final String POWER_MONITOR_2 = "instant power monitoring";
    private static final String TEMPERATURE_MONITOR = "inlet temperature monitoring";
    private static final String HEALTH_MONITOR = "Health monitoring";
    public static final String PDU_MONITOR_OUTLET = "Real-time outlet monitoring";
    private static final String POWER_CTL = "power control";
    private static final String POWER_ESTIMATOR_PDU = "PDUOutletEstimator:";
    public static final String HUMIDITY_MONITORING = "Humidity monitoring";
    public static final String INVENTORY_REDFISH = "Inventory information monitoring via redfish";
    /**
     * The separators are for customized info
     */
    public static final String COUPLE_SEPARATOR = "\u28FF";
    public static final String FIELD_SEPARATOR = "\u2800";
    public static final String GROUP_SEPARATOR = ":";
    public static final String CAPACITY_STRING_SEPARATOR = ";";
    /**
     * Constants of grid info
     */
    public static final String GRID_COUNT_X = "GridCountX";
    public static final String GRID_COUNT_Y = "GridCountY";
    public static final String START_GRID_X = "StartGridX";
    public static final String START_GRID_Y = "StartGridY";
    public static final String WA_MAN_CHASSIS_REQUESTED_TIMEOUT = "60";
    public static final String SSH_CHASSIS_REQUESTED_TIMEOUT = "60";
    public static final String IPMI_CHASSIS_REQUESTED_TIMEOUT = "3";
    public static final String OWNER_ID = "ownerid";

    /**
     * Dates of custom attributes are day-only, e.g. "yyyy-MM-dd" with no time part.
     */
    public static final SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Up to ten fraction digits and no trailing zeros, e.g. 1.5000 gives "1.5" and 2.0 gives "2".
     */
    public static final DecimalFormat customAttrNumberFormat = new DecimalFormat("#.##########");

    private static final String[] INBAND_SSH_CONNECTOR = new String[]{
            "com.intel.dcm.plugin.SSHLinuxPlugin",
            "com.intel.dcm.plugin.SSHESXPlugin",
            "com.intel.dcm.plugin.SSHXenPlugin"
    };

    private static final String[] HTTPS_CONNECTOR = new String[]{
            "com.intel.dcm.plugin.ciscoUCSPlugin",
            "com.intel.dcm.plugin.ciscoUCSChassisPlugin",
            "com.intel.dcm.plugin.redfishPlugin"
    };

    public static boolean isSSHInband(String connector) {
        for (String ctor : INBAND_SSH_CONNECTOR) {
            // equalsIgnoreCase returns false for null, so a null connector is neither SSH in-band
            // nor HTTPS.
            if (ctor.equalsIgnoreCase(connector)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHttpsProtocol(String connector) {
        for (String ctor : HTTPS_CONNECTOR) {
            if (ctor.equalsIgnoreCase(connector)) {
                return true;
            }
        }
        return false;
    }

    public static String getInbandSSHOSType(String connector) {
        for (String ctor : INBAND_SSH_CONNECTOR) {
            if (ctor.equalsIgnoreCase(connector)) {
                // Returns the text between "SSH" and "Plugin" in the connector class name, e.g.
                // "com.intel.dcm.plugin.SSHLinuxPlugin" gives "Linux". The search is
                // case-sensitive, so the lowercase package name never matches "SSH".
                return ctor.substring(ctor.indexOf("SSH") + "SSH".length(), ctor.indexOf("Plugin"));
            }
        }
        return "Unknown";
    }

    private static final String[] processorList = new String[]{
            "iLO 3",
            "iLO 4",
            "IMM2",
            "iDRAC6",
            "iDRAC7",
            "iDRAC",
            "AMM",
            "iLO 2",
            "ILOM",
            "IMM",
            "iRMC",
            "RMM4 Lite"
    };

    private static final String powerEdgeCModelRegex = ".*Dell( - (PowerEdge C(11|21)00|C6100)| Inc. - PowerEdge C5220)";

    public static IdResponse addDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleSecurityException {
        // The creation time is stamped before submission, so the stored task carries it.
        task.setCreate_date(new Date());
        int taskId = DiscoveryManager.getInstance().submitTask(task);
        IdResponse ret = new IdResponse();
        ret.setId(taskId);
        return ret;
    }

    public static void deleteGeneralTask(GeneralTaskRequest req) throws ConsoleDbException, ConsoleSecurityException {
        // Tasks are deleted by id together with their type, as mapped by GeneralTaskType.getType.
        GeneralTaskManager.getInstance().deleteTask(req.getId(), GeneralTaskType.getType(req.getType()));
    }


    public static void restartDiscoveryTask(IdRequest id) throws ConsoleDbException, ConsoleSecurityException {
        DiscoveryManager.getInstance().startTask(id.getId());
    }

    public static GeneralTaskInfo[] getGeneralTaskList() throws ConsoleDbException, ConsoleSecurityException {
        return GeneralTaskManager.getInstance().getTaskList();
    }

    public static GeneralTaskInfo[] getGeneralTaskList(int userId) throws ConsoleDbException, ConsoleSecurityException {
        return GeneralTaskManager.getInstance().getTaskList(userId);
    }

    public static String fmtCapabilityString(String capability) {
        StringBuilder sb = new StringBuilder();
        if (capability == null || capability.isEmpty()) {
        } else {
            // Entries are split on ";" without trimming, so an entry with surrounding spaces
            // matches none of the names and is dropped. Matching ignores case.
            String[] caps = capability.split(";");
            for (String cap : caps) {
                if (cap.equalsIgnoreCase(POWER_MONITOR_1) || cap.equalsIgnoreCase(POWER_MONITOR_2)) {
                    sb.append(ConsoleResource.getMessage("DM_PW_MONITOR"));
                    sb.append("; ");
                } else if (cap.equalsIgnoreCase(POWER_CTL)) {
                    sb.append(ConsoleResource.getMessage("DM_PW_CTL"));
                    sb.append("; ");
                } else if (cap.equalsIgnoreCase(TEMPERATURE_MONITOR)) {
                    sb.append(ConsoleResource.getMessage("DM_TEMPERATURE_MONITOR"));
                    sb.append("; ");
                } else {
                    continue;
                }
            }
        }
        String ret = sb.toString();
        if (ret.isEmpty()) {
            return "N/A";
        } else {
            // Every recognised entry appends "; ", so the last two characters are cut, e.g. "A; B;
            // " becomes "A; B".
            return ret.substring(0, ret.length() - 2);
        }
    }

    /**
     * ISO 8601 timestamp with the zone offset written as "+08:00", or "Z" for UTC.
     */
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssXXX");

    public static final int MAX_DEVICE_AGE = 10000;

    protected static Object memoryLock = new Object();

    private static Device[] deviceList = null;

    private static AtomicBoolean isDeviceListDirty = new AtomicBoolean(false);

    private static Object deviceListLock = new Object();

    private static long lastUpdate = 0L;

    private static Lock set_layout_lock = new ReentrantLock();

    public static void removeTenantEntity(int userId, String user) throws ConsoleStubException {
        // The whole removal holds memoryLock, so device and group deletion happen as one step for
        // other holders of the lock. Devices are deleted before groups.
        synchronized (memoryLock) {
            ArrayList<Integer> ids = new ArrayList<>();
            for (int i = 0; i < deviceList.length; ++i) {
                Device device = deviceList[i];
                CustomizedInfo ci = new CustomizedInfo(device.getCustomizedInfo(), COUPLE_SEPARATOR, FIELD_SEPARATOR);
                // Ownership is the "ownerid" field of the customized info, compared as text with
                // the numeric user id.
                if (ci.GetValue(OWNER_ID).equalsIgnoreCase(userId + "")) {
                    ids.add(device.getDeviceId());
                }
            }
            int[] entityIds = new int[ids.size()];
            for (int i = 0; i < ids.size(); ++i) {
                entityIds[i] = ids.get(i);
            }
            // Each removal is logged per entity before the batch delete runs.
            for (int i = 0; i < entityIds.length; ++i) {
                ActionLogger.logAction(user, "remove", entityIds[i]);
            }
            DcModel.deleteDevices(entityIds);
            ids = new ArrayList<>();
            EntityDetailedInfo[] details;
            try {
                details = DcmStub.enumerateEntitiesWithDetails(0, EntityType.LOGICAL_GROUP);
                for (int i = 0; i < details.length; ++i) {
                    Property[] ep = details[i].getEntityProperty();
                    for (int j = 0; j < ep.length; ++j) {
                        // EntityProperty values are enum constants, so identity comparison is
                        // exact here.
                        if (ep[j].getName() == EntityProperty.CUSTOMIZED_INFO) {
                            CustomizedInfo ci = new CustomizedInfo(ep[j].getValue());
                            if (ci.GetValue(OWNER_ID).equalsIgnoreCase(userId + "")) {
                                ids.add(details[i].getEntityId());
                                // One matching property is enough; the group is recorded once and
                                // the remaining properties are skipped.
                                break;
                            }
                        }
                    }
                }
            } catch (ConsoleStubException e1) {
                // If group enumeration fails, only the devices are removed, and the method still
                // goes on to delete an empty group list.
                AppLogger.warn("fail to enumerate logical group details with exception: " + e1.getMessage());
            }
            entityIds = new int[ids.size()];
            for (int i = 0; i < ids.size(); ++i) {
                entityIds[i] = ids.get(i);
            }
            for (int i = 0; i < entityIds.length; ++i) {
                ActionLogger.logAction(user, "remove", entityIds[i]);
            }
            DcModel.deleteGroups(entityIds);
        }
    }

    public static Device[] getDirectDevicesInGroup(int groupId) throws ConsoleStubException {
        Device[] allDevices = getDevicesInternalSimple(-1, groupId, true, true, true);
        return searchDevice(allDevices, new DeviceSearchReq(), -1);
    }

    public static boolean isAllDirectDevicesInGroupPdu(int groupId) throws ConsoleStubException {
        Device[] devices = getDirectDevicesInGroup(groupId);
        for (Device device : devices) {
            if (!device.getType().equalsIgnoreCase("PDU")) {
                return false;
            }
        }
        // An empty group also returns true.
        return true;
    }

    public static Device[] getDirectDevicesInGroup(int groupIds[]) throws ConsoleStubException {
        Hashtable<Integer, Device> ret = new Hashtable<>();
        for (int groupId : groupIds) {
            Device[] allDevices = getDevicesInternalSimple(-1, groupId, true, true, true);
            for (Device device : searchDevice(allDevices, new DeviceSearchReq(), -1)) {
                ret.put(device.getDeviceId(), device);
            }
        }
        // Keyed by device id, so a device reachable from several groups appears once. Hashtable
        // gives no order guarantee.
        return ret.values().toArray(new Device[ret.size()]);
    }

    public static Device[] getDevicesInGroupWithoutEnclosureNodes(int groupId) throws ConsoleStubException {
        Device[] devices = getDevicesListInternal(groupId, true, new DeviceSearchReq());
        Set<Integer> nodeIds = new HashSet<>();
        for (Device device : devices) {
            // Nodes under an enclosure or chassis in this list are collected, and then left out of
            // the result, so only the top-level hardware remains.
            if ("ENCLOSURE".equalsIgnoreCase(device.getType()) || "CHASSIS".equalsIgnoreCase(device.getType())) {
                int[] nodes = DcmStub.enumerateEntities(device.getDeviceId(), EntityType.NODE);
                for (int id : nodes) {
                    nodeIds.add(id);
                }
            }
        }
        LinkedList<Device> ret = new LinkedList<>();
        for (Device device : devices) {
            if (!nodeIds.contains(device.getDeviceId())) {
                ret.add(device);
            }
        }
        return ret.toArray(new Device[0]);
    }

    public static Device[] getDevicesInGroup(int groupId) throws ConsoleStubException {
        return getDevicesListInternal(groupId, true, new DeviceSearchReq());
    }

    public static IdArrayResponse getDevicesInGroups(int[] groupIds) throws ConsoleStubException {
        ArrayList<Integer> entityList = new ArrayList<>();
        for (Integer groupId : groupIds) {
            Object[] subEntityDetailsRecursively = DcmStub.getSubEntityDetailsRecursively(groupId,
                    EntityType.NODE, false, false);
            Object[] subEntityDetailsRecursively1 = DcmStub.getSubEntityDetailsRecursively(groupId,
                    EntityType.ENCLOSURE, false, false
            );

            // A null result from the stub is treated as no entities, so one empty group does not
            // stop the loop.
            if (subEntityDetailsRecursively == null) {
                subEntityDetailsRecursively = new EntityDetailedInfo[] {};
            }
            if (subEntityDetailsRecursively1 == null) {
                subEntityDetailsRecursively1 = new EntityDetailedInfo[] {};
            }

            // Node ids come before enclosure ids for each group. Ids are not de-duplicated across
            // groups.
            for (int i = 0; i < subEntityDetailsRecursively.length; i++) {
                entityList.add(((EntityDetailedInfo) subEntityDetailsRecursively[i]).getEntityId());
            }
            for (int i = 0; i < subEntityDetailsRecursively1.length; i++) {
                entityList.add(((EntityDetailedInfo) subEntityDetailsRecursively1[i]).getEntityId());
            }
        }

        IdArrayResponse ret = new IdArrayResponse();
        ret.setIds(entityList.toArray(new Integer[0]));
        return ret;
    }

    private static Device[] getBladeListInternal(int groupId, BladeSearchReq searchReq)
            throws ConsoleStubException {
        ArrayList<Device> deviceList = new ArrayList<>();
        EntityDetailedInfo[] nodes = DcmStub.enumerateEntitiesWithDetailsRecursively(groupId, EntityType.NODE);
        if (nodes == null) {
            nodes = new EntityDetailedInfo[0];
        }
        String typeStr = null;

        int enclosureId = searchReq.getEnclosureEntityId();
        EnclosureBladeInfo encloseInfo = null;
        // An enclosure id of 0 means no enclosure filter. The blade list is fetched only when the
        // entity's type is "enclosure".
        if(enclosureId != 0) {
            typeStr = DcmStub.getEntityProperty(enclosureId, EntityProperty.ENTITY_TYPE);
            if(typeStr.isEmpty() == false && typeStr.equalsIgnoreCase("enclosure")) {
                try {
                    encloseInfo = DcmStub.getEnclosureAndBladeInfo(enclosureId);
                }
                catch(Exception e) {
                    // Any failure while fetching enclosure data leaves encloseInfo null, which
                    // turns the filter off, so every blade is kept instead of none.
                    encloseInfo = null;
                }
            }
        }

        boolean toAdd = false;
        for (int i = 0; i < nodes.length; ++i) {
            Device device = new Device();
            device.setDeviceId(nodes[i].getEntityId());
            Property[] props = nodes[i].getEntityProperty();

            DeviceType dType = null;
            try {
                dType = DeviceType.getEnumType(getPropertyValue(EntityProperty.DEVICE_TYPE, props));
                // Only blades are listed. A type that DeviceType cannot parse is logged and
                // skipped, and so is any other type.
                if(dType != DeviceType.Blade) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                AppLogger.warn("Unsupported device type: " + device.getType() + " (" + device.getIpAddress().getIp() + ")");
                continue;
            }

            device.setType(DeviceType.getLocalString(dType));
            String assetTag = getPropertyValue(EntityProperty.PLATFORM_ID, props);
            // A node with no platform id is skipped entirely, even when no enclosure filter
            // applies.
            if(assetTag != null) {
                if(encloseInfo != null) {
                    boolean isInEnclosure = false;
                    for(BladeInfo bladeInfo : encloseInfo.blades) {
                        // A blade belongs to the enclosure when its platform id equals either the
                        // blade's service tag or its MAC address, ignoring case.
                        if(assetTag.equalsIgnoreCase(bladeInfo.serviceTag) ||
                                assetTag.equalsIgnoreCase(bladeInfo.MACAddress)) {
                            isInEnclosure = true;
                            break;
                        }
                    }

                    if(!isInEnclosure) {
                        continue;
                    }
                }

                String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, props);

                // Properties are applied in array order. When several address properties exist,
                // the last one read decides both the IP and the protocol. DEVICE_TYPE here
                // overwrites the localized type set above with the raw value.
                for (int j = 0; j < props.length; ++j) {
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
                            if(props[j].getValue().equalsIgnoreCase("v3")) {
                                device.setProtocol(ConsoleProtocolType.SNMPv3.name());
                            }
                            else {
                                device.setProtocol(ConsoleProtocolType.SNMPv1v2c.name());
                            }
                            break;
                        case HTTPS_ADDRESS:
                            if(isHttpsProtocol(connector)) {
                                device.setProtocol(ConsoleProtocolType.HTTPS.name());
                            }
                            else {
                                device.setProtocol(ConsoleProtocolType.WS_MAN.name());
                            }
                            device.setIpAddress(new IpString(props[j].getValue()));
                            break;
                        case SSH_ADDRESS:
                            device.setProtocol(ConsoleProtocolType.SSH.name());
                            device.setIpAddress(new IpString(props[j].getValue()));
                            break;
                        case INBAND_ADDRESS:
                            // For other in-band connectors, the protocol and IP stay as set by
                            // earlier properties.
                            if(isSSHInband(connector)) {
                               device.setProtocol(ConsoleProtocolType.SSH.name());
                               device.setIpAddress(new IpString(props[j].getValue()));
                            }
                            else if(connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                               device.setProtocol(ConsoleProtocolType.WMI.name());
                               device.setIpAddress(new IpString(props[j].getValue()));
                            }
                            break;
                        case ASSET_TAG:
                            device.setAssetTag(props[j].getValue());
                            break;
                        case CAPABILITIES:
                            device.setCapability(fmtCapabilityString(props[j].getValue()));
                            break;
                        case DERATED_PWR:
                            device.setDeratedPower(Integer.parseInt(props[j].getValue()));
                            break;
                        case DESCRIPTION:
                            device.setDescription(props[j].getValue());
                            break;
                        case DEVICE_MODEL:
                            device.setModel(props[j].getValue());
                            break;
                        case DEVICE_TYPE:
                            device.setType(props[j].getValue());
                            break;
                        case MGMT_CONSOLE_URL:
                            device.setConsoleURL(props[j].getValue());
                            break;
                        case MGMT_PROCESSOR_TYPE:
                            device.setProcessorType(props[j].getValue());

                            break;
                    }
                }

                toAdd = false;
                // A null or blank search string matches every blade. Otherwise the trimmed text
                // must be a case-insensitive prefix of the name or the IP.
                if(searchReq.getFieldNameAddress() != null && searchReq.getFieldNameAddress().trim().isEmpty() == false) {
                    String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
                    if((device.getName() != null && device.getName().toLowerCase().startsWith(searchStr)) ||
                       (device.getIpAddress() != null && device.getIpAddress().getIp() != null &&
                        device.getIpAddress().getIp().toLowerCase().startsWith(searchStr))) {
                        toAdd = true;
                    }
                }
                else {
                    toAdd = true;
                }

                if(toAdd) {
                    final EntityFullPath entityFullPath = getFullPath(device.getDeviceId());
                    // The path ends with the device itself, so the part before the last " > " is
                    // its group path, e.g. "DC > Room > Rack > Node" gives "DC > Room > Rack". A
                    // path with no separator is used whole.
                    if(entityFullPath.pathString.contains(" > ")) {
                        int last = entityFullPath.pathString.lastIndexOf(" > ");
                        if(last > 0 && last < entityFullPath.pathString.length()) {
                            device.setFullGroup(entityFullPath.pathString.substring(0, last));
                        }
                    } else {
                        device.setFullGroup(entityFullPath.pathString);
                    }
                    device.setEntityPath(entityFullPath.entityPath);
                    device.setGroup(entityFullPath.rackName);

                    deviceList.add(device);
                }

            }
        }
        return deviceList.toArray(new Device[0]);
    }

    private static Device[] getDevicesListInternal(int groupId, boolean setFullPath,
                                                   DeviceSearchReq searchReq) throws ConsoleStubException {
        Device[] allDevices = getDevicesInternalSimple(-1, groupId, false, true, setFullPath);
        return searchDevice(allDevices, searchReq, -1);
    }

    public static Device[] getOrphanDevice(GroupSearchReq searchReq) throws ConsoleStubException {
        Device[] allDevices = getDevicesInternalSimple(searchReq.getGroupId(), -1, false, true, false);
        return searchDevice(allDevices, searchReq, -1);
    }

}
