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
import com.intel.console.server.bean.dcModel.DeviceCustomSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.dcm.api.helpers.HealthData;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.regex.Pattern;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.Group;
import com.intel.console.server.bean.dcModel.GroupListResponse;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.datamanagement.RecordComparator;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.CapacityInfo;
import com.intel.console.server.bean.dcModel.IdProperty;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.SubEntityListResponse;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.powercontrol.PowerControl;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.console.server.bean.dcModel.AddDeviceResponse;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason;
import com.intel.dcm.core.PluginLogger;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.dataAccess.DataAccessUtil;
import java.io.IOException;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.VisualRackDeviceInfo;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.helpers.PtData;
import com.intel.console.server.bean.dcModel.GetTelemetrylRackViewInfoResponse;
import com.intel.console.server.bean.dcModel.TelemetryRackDeviceInfo;
import com.intel.console.server.bean.dcModel.VisualRackBladeInfo;
import com.intel.console.server.exception.ConsoleException;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.console.server.bean.dcModel.AssociateDisAssociateGroupRequest;
import com.intel.console.server.bean.dcModel.BladeInfoBean;
import com.intel.console.server.bean.dcModel.DeviceOnOutlet;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.bean.dcModel.DevicevGatewayItem;
import com.intel.console.server.bean.dcModel.GetChassisAndBladeInfoResponse;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.OutletInfo;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;
import com.intel.console.server.bean.dcModel.DeviceTree;
import com.intel.console.server.bean.dcModel.GroupvGatewayItem;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.TreeItem;
import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.license.LicenseManager;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dcModel.CabinetPDUInfo;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingRequset;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingResponse;
import com.intel.console.server.bean.dcModel.EntityCapabilityInfo;
import com.intel.console.server.bean.dcModel.EnumRackForCabinetPDUReq;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.dcModel.SSDDetailData;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import java.util.Iterator;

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
    //custom attributes
    public static final SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Up to ten fraction digits and no trailing zeros, e.g. 1.5000 gives "1.5" and 2.0 gives "2".
     */
    /**
     * Prints up to ten fraction digits and drops trailing zeros, so 2.0 becomes "2" and 1.50
     * becomes "1.5".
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
    /**
     * SimpleDateFormat is not thread-safe, and this shared static instance is used by every
     * addDevice call, so concurrent calls can interleave inside format(). XXX writes the offset as
     * "+08:00", or "Z" for UTC.
     */
    /**
     * SimpleDateFormat is not thread-safe, so sharing this static instance across concurrent
     * getDeviceEditInfo calls can corrupt a parse; XXX accepts an ISO offset such as +08:00 or Z.
     */
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssXXX");

    public static final int MAX_DEVICE_AGE = 10000;

    protected static Object memoryLock = new Object();

    private static Device[] deviceList = null;

    private static AtomicBoolean isDeviceListDirty = new AtomicBoolean(false);

    private static Object deviceListLock = new Object();

    private static long lastUpdate = 0L; // 0 means never updated; else means time stamp;

    private static Lock set_layout_lock = new ReentrantLock();

    public static void removeTenantEntity(int userId, String user) throws ConsoleStubException {
        // The whole removal holds memoryLock, so device and group deletion happen as one step for
        // other holders of the lock. Devices are deleted before groups.
        synchronized (memoryLock) {
            ArrayList<Integer> ids = new ArrayList<>();
            Device[] deviceList = getDeviceList(-1, null, userId, false);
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

/**
 * All filters are combined with AND and the checks return early, so the first failing check
 * decides the result.
 */
    /**
     * Text filters compare substrings without regard to case. A null or empty request field
     * disables its filter.
     */
    public static boolean filterDevice(Device device, DeviceSearchReqEx searchReq, int[] monitoredDevices, HealthData[] unhealthyDevices) {
        String deviceModelReq = searchReq.getDeviceModel();
        String capabilities = null;
        String assetTagReq = searchReq.getAssetTag();

        if (assetTagReq != null && !assetTagReq.isEmpty()) {
            String assetTag = device.getAssetTag();
            if (assetTag == null || !assetTag.toLowerCase().contains(assetTagReq.toLowerCase()))
                return false;
        }


        if (searchReq.getFieldNameAddress() != null && !searchReq.getFieldNameAddress().trim().isEmpty()) {
            String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
            // One search string is matched against both name and IP, and the device is kept if
            // either contains it. A missing name or IP counts as no match for that field.
            if ((device.getName() == null || !device.getName().toLowerCase().contains(searchStr)) &&
                    (device.getIpAddress() == null || device.getIpAddress().getIp() == null || !device.getIpAddress().getIp().toLowerCase().contains(searchStr)))
                return false;
        }

        // The capability text is reduced to lower case, or to "N/A" when it names none of the four
        // features. Only the capability filter further down reads this value.
        capabilities = device.getCapability();
        if (capabilities != null && !capabilities.isEmpty()) {
            capabilities = capabilities.toLowerCase();
            // The "power monitoring" check also matches "instant power monitoring", since one
            // contains the other.
            if (!capabilities.toLowerCase().contains("power monitoring") &&
                    !capabilities.toLowerCase().contains("instant power monitoring") &&
                    !capabilities.toLowerCase().contains("power control") &&
                    !capabilities.toLowerCase().contains("inlet temperature monitoring")) {
                capabilities = "N/A";
            }
        } else {
            capabilities = "N/A";
        }

        // An empty type array rejects every device, and a null array accepts all. Entries must not
        // be null, because each entry is the receiver of the comparison.
        String[] deviceType = searchReq.getDeviceType();
        if (deviceType != null) {
            int i;
            for (i = 0; i < deviceType.length; i++) {
                if (deviceType[i].equalsIgnoreCase(device.getType()))
                    break;
            }
            if (i == deviceType.length)
                return false;
        }

        String inHierarchy = searchReq.getInHierarchy();
        // The device passes whenever the request is neither "yes" nor "no". A parent id above zero
        // means the device sits under a physical parent.
        if (inHierarchy != null && !inHierarchy.isEmpty() && !inHierarchy.equalsIgnoreCase("all")) {
            int parentId = -1;
            try {
                parentId = DcmStub.getPhysicalParent(device.getDeviceId());
                if(parentId > 0 && inHierarchy.equalsIgnoreCase("no")) 
                    return false;
                if(parentId <= 0 && inHierarchy.equalsIgnoreCase("yes")) 
                    return false;
            } catch (ConsoleStubException ex) {
                // a failed parent lookup does not filter the device out
            }
        }

        String monitoringStatus = searchReq.getMonitoringStatus();
        // Any value other than "All" keeps only monitored devices. There is no option for keeping
        // only unmonitored ones.
        if (monitoringStatus != null && !monitoringStatus.equalsIgnoreCase("All")) {
            boolean found = false;
            // The scan runs to the end of the array without stopping at a match. A duplicate id
            // gives the same result.
            for (int id : monitoredDevices) {
                if (id == device.getDeviceId()) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }

        if (deviceModelReq != null && !deviceModelReq.isEmpty()) {
            String model = device.getModel();
            if (model == null || !model.toLowerCase().contains(deviceModelReq.toLowerCase()))
                return false;
        }

        String desCondition = searchReq.getDescription();
        if (desCondition != null && !desCondition.isEmpty()) {
            String description = device.getDescription();
            if (description == null || !description.toLowerCase().contains(desCondition.toLowerCase()))
                return false;
        }

        // The unreachable list is fetched for every device, even when no communication status is
        // requested. A failed lookup is treated as an empty list, so every device then counts as
        // connected.
        int[] lostConnEntities = null;
        try {
            lostConnEntities = DcmStub.getUnreachableEntities();
        } catch (ConsoleStubException ex) {
            lostConnEntities = new int[0];
        }

        // Besides filtering, this block sets the communication status shown for the device. A
        // request value other than "connected", "lost connections" or "all" leaves the status
        // unchanged and filters nothing.
        String communicationStatusReq = searchReq.getCommunicationStatus();
        if (communicationStatusReq != null && !communicationStatusReq.isEmpty()) {
            boolean foundInDisconnected = false;
            for (int i : lostConnEntities) {
                if (device.getDeviceId() == i) {
                    foundInDisconnected = true;
                }
            }

            // The power status is overwritten before the power-status filter runs. A disconnected
            // device therefore matches only a power-status request of "unknown" or "all".
            if (foundInDisconnected) {
                device.setPowerStatus("unknown");
            }

            if (communicationStatusReq.equalsIgnoreCase("connected")) {
                if (foundInDisconnected) {
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Lost"));
                    return false;
                }
                device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));

            }

            if (communicationStatusReq.equalsIgnoreCase("lost connections")) {
                if (!foundInDisconnected) {
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));
                    return false;
                }
                device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Lost"));
            }

            if (communicationStatusReq.equalsIgnoreCase("all")) {
                if (foundInDisconnected) {
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Lost"));
                } else {
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));
                }
            }
        }

        String powerStatus = searchReq.getPowerStatus();
        if (powerStatus != null && !powerStatus.isEmpty() && !powerStatus.equalsIgnoreCase("all")
                && !powerStatus.equalsIgnoreCase(device.getPowerStatus()))
            return false;

        if (!filterByCustomAttr(device, searchReq))
            return false;

        String capabilityReq = searchReq.getCapability();
        if (capabilityReq != null && !capabilityReq.isEmpty()) {
            String capSearch = null;
            String[] capSearchList = capabilityReq.split(",");

            // Each comma-separated entry is compared whole and ignoring case, so an entry with
            // spaces around the comma, such as "None, Power Control", matches no group. The first
            // entry the device fits returns true.
            for (String s : capSearchList) {
                capSearch = s;
                if (capSearch.equalsIgnoreCase("None")) {
                    // A device whose capability text was empty or named none of the four features
                    // holds "N/A" at this point, so it passes this check.
                    if (!(capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring")
                            || capabilities.contains("power control") || capabilities.contains("inlet temperature monitoring")))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power Monitoring")) {
                    // Each group requires an exact combination: the named features present and the
                    // others absent. A device with power monitoring and power control therefore
                    // matches only "Power Monitoring and power control", not "Power Monitoring".
                    if ((capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && !capabilities.contains("inlet temperature monitoring") && !capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Temperature Monitoring")) {
                    if (!(capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && capabilities.contains("inlet temperature monitoring") && !capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power Control")) {
                    if (!(capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && !capabilities.contains("inlet temperature monitoring") && capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power and Temperature Monitoring")) {
                    if ((capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && capabilities.contains("inlet temperature monitoring") && !capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power Monitoring and power control")) {
                    if ((capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && !capabilities.contains("inlet temperature monitoring") && capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power and Temperature Monitoring and Power Control")) {
                    if ((capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && capabilities.contains("inlet temperature monitoring") && capabilities.contains("power control"))
                        return true;
                }
            }

            // The capability filter ends the whole method, so the health, managed and
            // no-capability filters below apply only when no capability is requested. A device
            // matching none of the listed groups is rejected here.
            return false;

        }

        String healthStatus = searchReq.getHealthStatus();
        // "NORMAL" keeps devices absent from the unhealthy list, and "ERROR" keeps devices present
        // in it. Other values filter nothing.
        if (healthStatus != null && healthStatus.length() > 0) {
            HealthData found = null;
            for (HealthData data : unhealthyDevices) {
                if (data.getEntityId() == device.getDeviceId()) {
                    found = data;
                }
            }

            if (healthStatus.equalsIgnoreCase("NORMAL")) {
                if (found != null) {
                    return false;
                }
            } else if (healthStatus.equalsIgnoreCase("ERROR")) {
                if (found == null) {
                    return false;
                }
            }
        }

        String managedStatus = searchReq.getManagedStatus();
        if (managedStatus != null && managedStatus.length() > 0) {
            if (managedStatus.equalsIgnoreCase("MANAGED")) {
                if (isDeviceUnmanaged(device)) {
                    return false;
                }
            } else if (managedStatus.equalsIgnoreCase("UNMANAGED")) {
                if (!isDeviceUnmanaged(device)) {
                    return false;
                }
            }
        }

        String noCapabilityType = searchReq.getNoCapabilityType();
        if (noCapabilityType != null && noCapabilityType.length() > 0) {
            if (noCapabilityType.equalsIgnoreCase("POWER")) {
                if (hasPwrMonCapability(device.getCapability())) {
                    return false;
                }
            } else if (noCapabilityType.equalsIgnoreCase("THERMAL")) {
                if (hasTempMonCapability(device.getCapability())) {
                    return false;
                }
            } else if (noCapabilityType.equalsIgnoreCase("HEALTH")) {
                if (hasHealthMonCapability(device.getCapability())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This method checks the warranty window first, then each custom condition in turn. Every
     * condition must hold for the device to pass.
     */
    private static boolean filterByCustomAttr(Device device, DeviceSearchReqEx searchReq) {
        Map<String, String> customValues = device.getCustomValues();
        int warrantyDays = searchReq.getWarrantyDays();
        // A negative day count disables the warranty filter. Otherwise the device passes only if
        // its warranty end date falls no later than today plus that many days. For example, with a
        // value of 30 and an end date 10 days ahead, the device is kept.
        if (warrantyDays >= 0) {
        	int warrantyAttrId = 4; // custom attribute holding the warranty end date
            if (customValues == null || customValues.size() == 0)
                return false;

            // Custom values are keyed by the attribute id written as a string, for example "4".
            String warraty = customValues.get(warrantyAttrId + "");
            if (warraty == null)
                return false;

            // The window is measured from the current time of day, not from midnight. An end date
            // parsed as midnight on the boundary day therefore still counts as inside the window.
            Calendar current = Calendar.getInstance();
            current.setTime(new Date());
            current.add(Calendar.DAY_OF_YEAR, warrantyDays);

            try {
                Date warrayDate = customAttrDateFormat.parse(warraty);
                if (warrayDate == null || (warrayDate != null && warrayDate.after(current.getTime())))
                    return false;
            } catch (ParseException ex) {
                AppLogger.warn(ex);
                return false;
            }
        }

        DeviceCustomSearchReq[] customConditions = searchReq.getCustomConditions();
        if (customConditions != null && customConditions.length != 0) {
            for (DeviceCustomSearchReq customSearchReq : customConditions) {
                if ("Text".equalsIgnoreCase(customSearchReq.getType())) {
                    if (customSearchReq.getValue() != null) {
                        // Text conditions with a null value are skipped. An attribute missing on
                        // the device fails the condition.
                        String textValue = customValues.get(customSearchReq.getAttrId() + "");
                        if (textValue == null || (textValue != null && !textValue.toLowerCase().contains(customSearchReq.getValue().toLowerCase()))) {
                            return false;
                        }
                    }
                } else if ("Number".equalsIgnoreCase(customSearchReq.getType())) {
                    // A number condition without a value or operator is skipped. An operator other
                    // than the five listed accepts any device value.
                    if (customSearchReq.getValue() == null || customSearchReq.getSelectedOperator() == null)
                        continue;

                    String textValue = customValues.get(customSearchReq.getAttrId() + "");
                    if (textValue == null) {
                        return false;
                    }

                    // Both values must parse as doubles, or Double.parseDouble throws
                    // NumberFormatException. That exception is not caught here.
                    double searchValue = Double.parseDouble(customSearchReq.getValue());
                    double deviceValue = Double.parseDouble(textValue);
                    if ("=".equals(customSearchReq.getSelectedOperator())) {
                        // Equality is exact double comparison, so "2" and "2.0" match, but values
                        // differing in the last decimal place do not.
                        if (searchValue != deviceValue)
                            return false;
                    } else if (">".equals(customSearchReq.getSelectedOperator())) {
                        if (deviceValue <= searchValue)
                            return false;
                    } else if ("<".equals(customSearchReq.getSelectedOperator())) {
                        if (deviceValue >= searchValue)
                            return false;
                    } else if (">=".equals(customSearchReq.getSelectedOperator())) {
                        if (deviceValue < searchValue)
                            return false;
                    } else if ("<=".equals(customSearchReq.getSelectedOperator())) {
                        if (deviceValue > searchValue)
                            return false;
                    }
                } else if ("Date".equalsIgnoreCase(customSearchReq.getType())) {
                    // Start and end bounds are inclusive, and either one can be given alone. The
                    // stored value is parsed as yyyy-MM-dd, so it starts at midnight of that day.
                    if (customSearchReq.isStartSelected() && customSearchReq.getStart() != null) {
                        String textValue = customValues.get(customSearchReq.getAttrId() + "");
                        if (textValue == null) {
                            return false;
                        }
                        try {
                            Date deviceValue = customAttrDateFormat.parse(textValue);
                            if (deviceValue != null) {
                                // If the requested start carries a time later than midnight, a
                                // device date on that same day fails.
                                if (deviceValue.before(customSearchReq.getStart()))
                                    return false;
                            } else
                                return false;
                        } catch (ParseException ex) {
                            AppLogger.warn(ex);
                            return false;
                        }
                    }
                    if (customSearchReq.isEndSelected() && customSearchReq.getEnd() != null) {
                        String textValue = customValues.get(customSearchReq.getAttrId() + "");
                        if (textValue == null) {
                            return false;
                        }
                        try {
                            Date deviceValue = customAttrDateFormat.parse(textValue);
                            if (deviceValue != null) {
                                if (deviceValue.after(customSearchReq.getEnd()))
                                    return false;
                            } else
                                return false;
                        } catch (ParseException ex) {
                            AppLogger.warn(ex);
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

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
				ret[i] = deviceListCloned ?  targetList[i] : targetList[i].clone(); // cloned in streams already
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
				ret[i] = targetList[i].clone();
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

    /**
     * Orders entities by name using compareName, which all listings use for a stable, name-based
     * order.
     */
    private static class EntityComparator implements Comparator<Entity> {
        @Override
        public int compare(Entity o1, Entity o2) {
            String name1 = o1.getName();
            String name2 = o2.getName();
            return compareName(name1, name2);
        }
    }

    public static SubEntityListResponse getFilteredRackList(int rowId, int entityId) throws ConsoleStubException {
        int entityDeratedPwr = Integer.parseInt(DcmStub.getEntityProperty(entityId, EntityProperty.DERATED_PWR));
        // The dimension is parsed as a double and truncated, so 4.9 becomes 4.
        int entitySize = (int) Double.parseDouble(DcmStub.getEntityProperty(entityId, EntityProperty.DIMENSION));
        LinkedList<Entity> entityList = new LinkedList<Entity>();
        try {
            GroupUtilizationEx[] groups = DcmStub.aggregateGroupUtilizationBatch(rowId, EntityType.RACK, 0, true);
            for (int i = 0; i < groups.length; i++) {
                GroupUtilizationEx data = groups[i];
                // A rack qualifies only if both its available derated power and its largest
                // continuous free space cover the entity; equal values qualify.
                if ((data.getDeratedPowerAvailable() >= entityDeratedPwr) &&
                        (data.getMaxContinuousSpaceAvailable() >= entitySize)) {
                    Entity entity = new Entity();
                    entity.setId(data.getGroupId());
                    entity.setName(data.getName());
                    entity.setType(EntityType.RACK.name());
                    entityList.add(entity);
                }
            }
        } catch (ConsoleStubException e) {
            AppLogger.error("fail to get aggrated group utilization data with " + e.getMessage());
        }
        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());
        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);

        return response;
    }

    public static SubEntityListResponse enumerateDirectChildren(IdProperty[] parentIds) throws ConsoleStubException {
        LinkedList<Entity> entityList = new LinkedList<Entity>();

        for (IdProperty id : parentIds) {

            // A null type asks the stub for children of any type; a prop that is not an EntityType
            // name throws IllegalArgumentException.
            EntityType type = null;

            if (id.getProp() != null) {
                type = EntityType.valueOf(id.getProp());
            }

            EntityDetailedInfoEx[] subEntityDetails = DcmStub.getSubEntityDetails(id.getId(), type, false, false);
            for (EntityDetailedInfo entityInfo : subEntityDetails) {
                Entity entity = new Entity();
                entity.setId(entityInfo.getEntityId());
                Property[] props = entityInfo.getEntityProperty();
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                entity.setConnector(getPropertyValue(EntityProperty.CONNECTOR_NAME, props));
                // An entity type property that is missing or not an EntityType name aborts the
                // whole listing.
                EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, props));
                setHealthCap(entity, props, entityType);
                switch(entityType) {
                    case NODE:
                        entity.setEntityType("Device");
                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityInfo.getEntityProperty());
                        DeviceType dType = DeviceType.getEnumType(deviceType);
                        // The device type property is tried first; only when it yields Unknown is
                        // the first field of the customized info parsed, and a value that
                        // getEnumType rejects with IllegalArgumentException leaves the type
                        // Unknown.
                        if (dType == DeviceType.Unknown) {
                            String[] typeAndModel =
                                    getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO,
                                            entityInfo.getEntityProperty()));
                            try {
                                dType = DeviceType.getEnumType(typeAndModel [0]);
                            } catch (IllegalArgumentException e) {
                                dType = DeviceType.Unknown;
                            }
                        }
                        entity.setDeviceType(dType.getStrVal());
                        entity.setType(dType.toString());
                        entity.setModel(getPropertyValue(EntityProperty.DEVICE_MODEL, entityInfo.getEntityProperty()));
                        break;
                    case LOGICAL_GROUP:
                        entity.setEntityType("Logical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        entity.setCustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        break;
                    case RACK:
                        CustomizedInfo ci = new CustomizedInfo(
                                getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        String rackType = ci.GetValue("rackType");
                        // An empty rackType leaves the rack type unset; a non-empty value that is
                        // not an integer makes parseInt throw NumberFormatException and aborts the
                        // whole listing.
                        if (!"".equals(rackType)) {
                            entity.setRackType(Integer.parseInt(rackType));
                        }
                    // RACK has no break, so after reading rackType it falls through to default and
                    // is also labelled "Physical Group" with its entity type name and an empty
                    // model.
                    default:
                        entity.setEntityType("Physical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        break;
                }
                entityList.add(entity);
            }
        }
        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());
        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);

        return response;
    }

    public static SubEntityListResponse enumerateTenantDirectChildren(IdProperty[] parentIds)
            throws ConsoleStubException {
        LinkedList<Entity> entityList = new LinkedList<Entity>();

        for (IdProperty id : parentIds) {

            EntityType type = null;

            if (id.getProp() != null) {
                type = EntityType.valueOf(id.getProp());
            }

            EntityDetailedInfoEx[] subEntityDetails = DcmStub.getSubEntityDetails(id.getId(), type, false, false);
            for (EntityDetailedInfo entityInfo : subEntityDetails) {
                Entity entity = new Entity();
                entity.setId(entityInfo.getEntityId());
                Property[] props = entityInfo.getEntityProperty();
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                entity.setConnector(getPropertyValue(EntityProperty.CONNECTOR_NAME, props));
                EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, props));
                setHealthCap(entity, props, entityType);
                switch(entityType) {
                    case NODE:
                        entity.setEntityType("Device");
                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityInfo.getEntityProperty());
                        DeviceType dType = DeviceType.getEnumType(deviceType);
                        // The device type property wins; the customized info is read only when it
                        // maps to Unknown, and a rejected value falls back to Unknown again.
                        if (dType == DeviceType.Unknown) {
                            String[] typeAndModel =
                                    getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO,
                                            entityInfo.getEntityProperty()));
                            try {
                                dType = DeviceType.getEnumType(typeAndModel [0]);
                            } catch (IllegalArgumentException e) {
                                dType = DeviceType.Unknown;
                            }
                        }
                        entity.setType(dType.toString());
                        entity.setModel(getPropertyValue(EntityProperty.DEVICE_MODEL, entityInfo.getEntityProperty()));
                        break;
                    case LOGICAL_GROUP:
                        entity.setEntityType("Logical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        entity.setCustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        break;
                    case RACK:
                        CustomizedInfo ci = new CustomizedInfo(
                                getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        String rackType = ci.GetValue("rackType");
                        if (!"".equals(rackType)) {
                            entity.setRackType(Integer.parseInt(rackType));
                        }
                    // RACK has no break, so a rack takes its rackType here and then also gets the
                    // "Physical Group" labels below; only ENCLOSURE gets a device type in this
                    // branch.
                    default:
                        entity.setEntityType("Physical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        if (entityType == EntityType.ENCLOSURE) {
                            // The connector name is compared ignoring case; an enclosure whose
                            // connector matches gets the unmanaged chassis type, and any other
                            // enclosure, including one with a null connector, gets the plain
                            // chassis type.
                            if ("com.intel.dcm.plugin.DummyEnclosurePlugin".equalsIgnoreCase(entity.getConnector())) {
                                entity.setDeviceType(DeviceType.Unmanaged_chassis.getStrVal());
                            }else {
                                entity.setDeviceType(DeviceType.Chassis.getStrVal());
                            }
                        }
                        break;
                }
                entityList.add(entity);
            }
        }
        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());
        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);

        return response;
    }

    private static void setHealthCap(Entity entity, Property[] props, EntityType entityType) {
        switch (entityType) {
            case ENCLOSURE:
            case NODE:
                // Health capability is a substring match on the capabilities text, applied only to
                // enclosures and nodes; other types keep the entity's default.
                String capStr = getPropertyValue(EntityProperty.CAPABILITIES, props);
                entity.setHasHealthCap(capStr
                        .contains(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY.getDescription()));
                break;
            default:
                break;
        }
    }

    public static SubEntityListResponse resortEntityList(int[] parentIds) throws ConsoleStubException {
        LinkedList<Entity> entityList = new LinkedList<Entity>();

        for (int id : parentIds) {
            EntityDetailedInfo[] entityInfoArray = DcmStub.enumerateEntitiesWithDetails(id, null);
            for (EntityDetailedInfo entityInfo : entityInfoArray) {
                Entity entity = new Entity();
                entity.setId(entityInfo.getEntityId());
                entity.setName(getPropertyValue(EntityProperty.NAME, entityInfo.getEntityProperty()));
                entityList.add(entity);
            }
        }
        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());
        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);

        return response;
    }

    public static CapacityInfo getCapacityInfo(int entityId) throws ConsoleStubException {
        CapacityInfo capacityInfo = new CapacityInfo();
        int[] ret = DcmStub.enumerateEntities(entityId, EntityType.ROOM);
        // A null room list leaves the room capacity unset instead of zero.
        if (ret != null) {
            capacityInfo.setRoomCapacity(ret.length);
        }

        ret = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.RACK);
        if (ret != null) {
            // Racks that are cabinet PDUs are subtracted, so 10 racks of which 2 are cabinet PDUs
            // give a capacity of 8.
            int rackNum = ret.length;
            for (int rack : ret) {
                if (isCabinetPDU(rack)) {
                    rackNum--;
                }
            }
            capacityInfo.setRackCapacity(rackNum);
        }

        int deviceCount = 0;
        // The rack list is fetched again without a null check, so a null result here throws; each
        // rack's whole subtree is counted, of any entity type.
        for (int rackId : DcmStub.enumerateEntitiesRecursively(entityId, EntityType.RACK)) {
            deviceCount += DcmStub.enumerateEntitiesRecursively(rackId, null).length;
        }
        capacityInfo.setServerCapacity(deviceCount);

        return capacityInfo;

    }

    public static void deleteDevices(int[] ids) {

        try {
            // Each cleanup step catches its own errors so that a failure in policies, disks or
            // selections never blocks the entity removals below.
            PolicyControl.deleteEPRPolicies(ids, false);
            DatabaseAccess.getInstance().deleteEPRActionInfo(ids);
        } catch (ConsoleDbException e) {
            AppLogger.error("fail to delete EPR Policy or EPR Actions with  " + e.getMessage());
        } catch (ConsoleStubException ee) {
            AppLogger.error("fail to delete EPR Policy or EPR Actions with  " + ee.getMessage());
        }

        try {
            SmartMonitorManager.getInstance().deleteDisks(ids);
        } catch (ConsoleDbException e) {
            AppLogger.error("fail to delete disks with  " + e.getMessage());
        }

        try {
            DatabaseAccess.getInstance().removeSelectedEntity(ids);
        } catch (ConsoleDbException e) {
            AppLogger.error("failed to remove selected entities with exception:" + e.getMessage());
        }

        for (int id : ids) {
            try {
                String deviceType = DcmStub.getEntityProperty(id, EntityProperty.DEVICE_TYPE);
                if (DeviceType.PDU.getStrVal().equals(deviceType)) {
                    // The estimator is detached while the PDU still has a physical parent; a
                    // parent id of zero or less is skipped.
                    int rackId = DcmStub.getPhysicalParent(id);
                    if (rackId > 0)
                        removePDUPwrEstimator(rackId, id);
                }
                DcmStub.removeEntity(id, true);
                // The flag is set only after a successful removal, so a batch where every delete
                // fails leaves the list unmarked.
                isDeviceListDirty.set(true);
            } catch (ConsoleStubException e) {
                AppLogger.error("fail to delete device " + id + ", " + e.getMessage());
            }
        }
    }

    private static int[] getSubNodeList(int[] groups) {

        // Null or empty input gives an empty array, never null.
        if ((groups == null) || (groups.length == 0)) {
            return new int[0];
        }
        ArrayList<Integer> subNodeList = new ArrayList<Integer>();
        for (int group : groups) {
            int[] ids = null;
            // A node stands for itself; any other group is expanded to the nodes beneath it, and a
            // group whose enumeration fails is skipped silently. Overlapping groups can add the
            // same node twice.
            if (getEntityType(group).equalsIgnoreCase(EntityType.NODE.name())) {
                ids = new int[1];
                ids[0] = group;
            } else {
                try {
                    ids = DcmStub.enumerateEntitiesRecursively(group, EntityType.NODE);
                } catch (Exception e) {
                    continue;
                }
            }
            for (int i : ids) {
                subNodeList.add(i);
            }
        }

        int[] ret = new int[subNodeList.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = subNodeList.get(i);
        }
        return ret;
    }

    private static synchronized void deleteEPRActionsByRoom(int[] rooms) {
        if ((rooms == null) || (rooms.length == 0)) {
            return;
        }

        for (int room : rooms) {
            try {
                // A stub failure for one room is ignored and the next room is tried; database
                // failures are logged per room.
                int[] nodes = DcmStub.enumerateEntitiesRecursively(room, EntityType.NODE);
                DatabaseAccess.getInstance().deleteEPRActionInfo(nodes);
            } catch (ConsoleStubException ee) {
                // ignore
            } catch (ConsoleDbException ee) {
                AppLogger.error("fail to delete device ERP action for room " + room + ", " + ee.getMessage());
            }
        }
    }

    public static ManageGroupResponse deleteGroups(int[] ids) throws ConsoleStubException {
        ManageGroupResponse resp = new ManageGroupResponse();
        LinkedList<Integer> failedIdList = new LinkedList<Integer>();
        // memoryLock serialises group deletion so concurrent deletes do not interleave cleanup and
        // removal.
        synchronized (memoryLock) {
            EntityType entityType = null;
            int[] nodes;

            // An empty array returns a response with no type and no failed ids, without calling
            // the stub or touching the dirty flag.
            if (ids.length <= 0) {
                return resp;
            }

            // The type of the first id decides which cleanup runs before the loop, so callers are
            // expected to pass ids of a single type; a mixed batch only gets the group-level
            // cleanup for the first id's type.
            Property[] entityProp = DcmStub.getEntityProperties(ids[0]);
            entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
            resp.setType(entityType.toString());
            if (EntityType.LOGICAL_GROUP != entityType) {
                if (entityType == EntityType.NODE) {
                    try {
                        PolicyControl.deleteEPRPolicies(ids, false);
                        DatabaseAccess.getInstance().deleteEPRActionInfo(ids);
                        SmartMonitorManager.getInstance().deleteDisks(ids);
                    } catch (ConsoleDbException e) {
                        // ignore
                    }
                }
            } else {
                try
                {
                    PowerControl.getInstance().removePowerControlTaskByGroup(ids);
                } catch (ConsoleDbException e) {
                    AppLogger.warn("Failed to remove power control task with exception:"
                            + e.getMessage());
                }
            }

            List<PropertyBean> roomGlobalConfList = new LinkedList<PropertyBean>();
            List<PropertyBean> roomUserConfList = new LinkedList<PropertyBean>();
            List<PropertyBean> rowConfList = new LinkedList<PropertyBean>();
            int[] rooms;
            // Each id is removed on its own; a stub failure records the id as failed and moves on,
            // so one bad id does not stop the rest of the batch.
            for (int id : ids) {
                try {
                    Property[] entityProp1 = DcmStub.getEntityProperties(id);
                    entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp1));
                    if (entityType != EntityType.NODE) {
                        // For racks, rows and enclosures the policies, actions and disks of every
                        // node beneath are deleted before the group is removed, because the
                        // subtree cannot be enumerated after removeEntity.
                        if (entityType == EntityType.RACK ||
                                entityType == EntityType.ROW || entityType == EntityType.ENCLOSURE) {
                            nodes = DcmStub.enumerateEntitiesRecursively(id, EntityType.NODE);
                            try {
                                PolicyControl.deleteEPRPolicies(nodes, false);
                                DatabaseAccess.getInstance().deleteEPRActionInfo(nodes);
                                SmartMonitorManager.getInstance().deleteDisks(nodes);
                            } catch (ConsoleDbException e) {
                                // ignore
                            }
                        }
                        else if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
                            rooms = new int[1];
                            rooms[0] = id;
                            if (entityType == EntityType.DATACENTER) {
                                rooms = DcmStub.enumerateEntitiesRecursively(id, EntityType.ROOM);
                            }
                            nodes = DcmStub.enumerateEntitiesRecursively(id, EntityType.NODE);
                            try {
                                PolicyControl.deleteEPRPolicies(rooms, true);
                                deleteEPRActionsByRoom(rooms);
                                SmartMonitorManager.getInstance().deleteDisks(nodes);
                            } catch (ConsoleDbException e) {
                                // ignore
                            }
                        }
                        // Per-room and per-row settings are collected here and removed in one
                        // batch after the loop; their keys are built from the id, so room 7 gives
                        // "room_7_origin" and "room_7_view_data".
                        if (entityType == EntityType.ROOM) {
                            roomGlobalConfList.add(
                                    new PropertyBean("room_" + id + "_origin", ""));
                            roomUserConfList.add(
                                    new PropertyBean("room_" + id + "_view_data", ""));
                        } else if (entityType == EntityType.ROW) {
                            rowConfList.add(
                                    new PropertyBean("row_" + id + "_reverse", ""));
                        }
                    } else {
                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp1);
                        // A PDU's power estimator is detached from its rack before the PDU is
                        // removed, since the physical parent cannot be looked up once the entity
                        // is gone; a parent id of zero or less is skipped.
                        if (DeviceType.PDU.getStrVal().equals(deviceType)) {
                            int rackId = DcmStub.getPhysicalParent(id);
                            if (rackId > 0)
                                removePDUPwrEstimator(rackId, id);
                        }
                    }
                    DcmStub.removeEntity(id, true);
                } catch (ConsoleStubException e) {
                    failedIdList.add(id);
                }
            }

            try {
                if (roomGlobalConfList.size() > 0) {
                    // Room origins and row settings go to scope 0 while room view data goes to
                    // scope -1; one failure in this block skips the remaining removals here.
                    DatabaseAccess.getInstance().removeConfigurations(0,
                            roomGlobalConfList.toArray(new PropertyBean[roomGlobalConfList.size()]));
                    DatabaseAccess.getInstance().removeRoomBackground(ids);
                }
                if (roomUserConfList.size() > 0) {
                    DatabaseAccess.getInstance().removeConfigurations(-1,
                            roomUserConfList.toArray(new PropertyBean[roomUserConfList.size()]));
                }
                if (rowConfList.size() > 0) {
                    DatabaseAccess.getInstance().removeConfigurations(0,
                            rowConfList.toArray(new PropertyBean[rowConfList.size()]));
                }
            } catch (ConsoleDbException e) {
                AppLogger.error("fail to remove group configuration with exception:" + e.getMessage());
            }

            try {
                // entityType now holds the type of the last id the loop read, not the first, so
                // room shadows and cabinet PDU mappings are removed only when that last id is a
                // room or a rack.
                if (entityType == EntityType.ROOM) {
                    DatabaseAccess.getInstance().delRoomShadow(ids);
                }
            } catch (ConsoleDbException e) {
                AppLogger.error("fail to remove room shadows with exception:" + e.getMessage());
            }
            try {
                if (entityType == EntityType.RACK) {
                    DatabaseAccess.getInstance().deleteCabinetPDU(ids);
                }
            } catch (ConsoleDbException e) {
                AppLogger.error("fail to remove cabinet PDU mapping with exception:" + e.getMessage());
            }

            try {
                DatabaseAccess.getInstance().removeSelectedEntity(ids);
            } catch (ConsoleDbException e) {
                AppLogger.error("failed to remove selected entities with exception:" + e.getMessage());
            }
            // mark the device list as changed
            isDeviceListDirty.set(true);
        }

        resp.addIds(failedIdList);

        return resp;
    }

    private static boolean isInbandTypeMatch(ConsoleProtocolType pType, String connector) {
        if (pType == ConsoleProtocolType.WMI) {
            return "com.intel.dcm.plugin.WMIWindowsPlugin".equalsIgnoreCase(connector);
        }
        if (pType == ConsoleProtocolType.SSH_ON_LINUX) {
            return isSSHInband(connector);
        }
        // Protocols other than WMI and SSH on Linux match any connector.
        return true;
    }

    /*
     * Adds a device (discovered entity) into model
     *
     * @reqData: request data
     * @return: entity identifier with its related information
     */
    public static AddDeviceResponse addDevice(AddEditDeviceInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException {

        validateAddDeviceRequest(reqData);

        // IP takes precedence; the hostname is used only when the IP is null or blank, and the
        // result may still be null.
        String address = reqData.getIp();
        if (address == null || address.trim().isEmpty()) {
            address = reqData.getHostname();
        }

        EntityType entityType = EntityType.NODE;
        DeviceType dType;

        try {
            dType = DeviceType.getEnumType(reqData.getType());
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_1"),
                    ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    -1895890944);
        }

        ConsoleProtocolType protocolType = null;
        // Unsupported and unmanaged types carry no protocol, so protocolType stays null for them.
        // A null protocol string from the request would throw NullPointerException on trim(),
        // which is not caught here.
        if (dType != DeviceType.Unsupported
                && dType != DeviceType.Unmanaged_server
                && dType != DeviceType.Unmanaged_network_device
                && dType != DeviceType.Unmanaged_storage_device
                && dType != DeviceType.Unmanaged_chassis){
            try {
                protocolType = ConsoleProtocolType.valueOf(reqData.getProtocolType().trim());
            } catch (IllegalArgumentException e) {
                throw new ConsoleIllegalArgumentException(
                        ConsoleResource.getMessage("DM_ERROR_3"),
                        ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        -1895890944);
            }
        }

        LinkedList<Property> properties = new LinkedList<Property>();
        PropertyBean[] pBean = reqData.getProtocolInfo();

        // The two characters are passed as CustomizedInfo constructor arguments and are kept as
        // they stand; every key written below goes into this one object.
        CustomizedInfo ci = new CustomizedInfo(null, "\u28ff", "\u2800");

        if (reqData.isHasTenantOwner()) {
        	int userid = reqData.getTenantOwnerId();
        	ci.SetValue("ownerid", String.format("%d", userid)); // set owner id
        }

        WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
        // Each case builds the connection properties that identifyEntityByProtocol needs to reach
        // the device. The first property added is the address under the protocol's own key.
        switch(dType) {
        case Server:
            if(protocolType == ConsoleProtocolType.IPMI){
                properties.add(new Property(EntityProperty.BMC_ADDRESS, address));
                addProperty(properties, EntityProperty.BMC_USER, pBean, true);
                addProperty(properties, EntityProperty.BMC_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.BMC_KEY, pBean, true);
                if (!addAdditionalInbandOSType(properties, pBean)) {
                    addProperty(properties, EntityProperty.INBAND_ADDRESS, pBean, true);
                    addProperty(properties, EntityProperty.INBAND_USERNAME, pBean, true);
                    addProperty(properties, EntityProperty.INBAND_PASSWORD, pBean, true);
                    addProperty(properties, EntityProperty.INBAND_SSH_PORT, pBean, true);
                }
            }else if(protocolType == ConsoleProtocolType.SSH_ON_LINUX || protocolType == ConsoleProtocolType.WMI){
                properties.add(new Property(EntityProperty.INBAND_ADDRESS, address));
                addProperty(properties, EntityProperty.INBAND_USERNAME, pBean, false);
                addProperty(properties, EntityProperty.INBAND_PASSWORD, pBean, false);
                addProperty(properties, EntityProperty.INBAND_SSH_PORT, pBean, true);
                if (protocolType == ConsoleProtocolType.WMI) {
                    boolean needAuth =
                            "true".equalsIgnoreCase(Configuration.getProperty(
                                    InternalProperty.VALIDATE_AUTH_IN_DISCOVERY.toString()));
                    if (needAuth) {
                        properties.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, "true"));
                    }
                }
            }else if(protocolType == ConsoleProtocolType.HTTPS){
                properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                addProperty(properties, EntityProperty.HTTP_BASIC_USER, pBean, true);
                addProperty(properties, EntityProperty.HTTP_BASIC_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.HTTPS_PORT, pBean, true);
                addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
            }
            
            if (reqData.getGridCountX() > 0) {
                ci.SetValue("GridCountX", String.format("%d", reqData.getGridCountX()));
            }
            if (reqData.getGridCountY() > 0) {
                ci.SetValue("GridCountY", String.format("%d", reqData.getGridCountY()));
            }
            if (reqData.getStartGridX() > 0) {
                ci.SetValue("StartGridX", String.format("%d", reqData.getStartGridX()));
            }
            if (reqData.getStartGridY() > 0) {
                ci.SetValue("StartGridY", String.format("%d", reqData.getStartGridY()));
            }

            break;
        case PDU:
        case UPS:
        case Network_device:
        case Storage_device:
            if(protocolType == ConsoleProtocolType.SNMPv1v2c){
                properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                addProperty(properties, EntityProperty.SNMP_COMMUNITY_STRING, pBean, false);
            }else if(protocolType == ConsoleProtocolType.SNMPv3){
                properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                properties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V3"));
                addProperty(properties, EntityProperty.SNMP_USER, pBean, false);
                addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, pBean, true);
                addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PROTOCOL, pBean, true);
            }else if(protocolType == ConsoleProtocolType.SSH){
                properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
                addProperty(properties, EntityProperty.SSH_PORT, pBean, true);
                addProperty(properties, EntityProperty.SSH_USER, pBean, true);
                addProperty(properties, EntityProperty.SSH_PASSWORD, pBean, true);
            }else{
                throw new ConsoleIllegalArgumentException(
                        ConsoleResource.getMessage("DM_ERROR_4"),
                        ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        -1895890944);
            }
            break;
        case Chassis:
            if(protocolType == ConsoleProtocolType.IPMI){
                // IPMI chassis get a requested timeout of 3, every other protocol 60; the value is
                // a string property.
                properties.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "3"));
            }else{ // WSMAN, SSH, SNMP and other none-IPMI cases
                properties.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
            }

            // A chassis with a protocol not listed here, such as HTTPS, gets only the timeout and
            // no address. Unlike the PDU/UPS branch, it does not throw.
            if(protocolType == ConsoleProtocolType.WS_MAN){
                properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                addProperty(properties, EntityProperty.HTTPS_PORT, pBean, true);
                addProperty(properties, EntityProperty.HTTP_BASIC_USER, pBean, true);
                addProperty(properties, EntityProperty.HTTP_BASIC_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
            }else if(protocolType == ConsoleProtocolType.SSH){
                properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
                addProperty(properties, EntityProperty.SSH_PORT, pBean, true);
                addProperty(properties, EntityProperty.SSH_USER, pBean, true);
                addProperty(properties, EntityProperty.SSH_PASSWORD, pBean, true);
            }else if(protocolType == ConsoleProtocolType.SNMPv1v2c){
                properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                addProperty(properties, EntityProperty.SNMP_COMMUNITY_STRING, pBean, false);
            }else if(protocolType == ConsoleProtocolType.SNMPv3){
                properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                properties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V3"));
                addProperty(properties, EntityProperty.SNMP_USER, pBean, false);
                addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, pBean, true);
                addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PROTOCOL, pBean, true);
            }else if(protocolType == ConsoleProtocolType.IPMI){
                properties.add(new Property(EntityProperty.BMC_ADDRESS, address));
                addProperty(properties, EntityProperty.BMC_USER, pBean, true);
                addProperty(properties, EntityProperty.BMC_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.BMC_KEY, pBean, true);
            }

            if (reqData.getGridCountX() > 0) {
                ci.SetValue("GridCountX", String.format("%d", reqData.getGridCountX()));
            }
            if (reqData.getGridCountY() > 0) {
                ci.SetValue("GridCountY", String.format("%d", reqData.getGridCountY()));
            }

            entityType = EntityType.ENCLOSURE;
            break;
        case Unsupported:
        case Unmanaged_server:
        case Unmanaged_network_device:
        case Unmanaged_storage_device:
            ci.SetValue(EntityProperty.DEVICE_TYPE.name(), dType.getStrVal());
            ci.SetValue(EntityProperty.DEVICE_MODEL.name(), reqData.getModel());

            if (reqData.getGridCountX() > 0) {
                ci.SetValue("GridCountX", String.format("%d", reqData.getGridCountX()));
            }
            if (reqData.getGridCountY() > 0) {
                ci.SetValue("GridCountY", String.format("%d", reqData.getGridCountY()));
            }
            if (reqData.getStartGridX() > 0) {
                ci.SetValue("StartGridX", String.format("%d", reqData.getStartGridX()));
            }
            if (reqData.getStartGridY() > 0) {
                ci.SetValue("StartGridY", String.format("%d", reqData.getStartGridY()));
            }
            break;
        case Unmanaged_chassis:
            ci.SetValue(EntityProperty.DEVICE_TYPE.name(), dType.getStrVal());
            ci.SetValue(EntityProperty.DEVICE_MODEL.name(), reqData.getModel());
            if (reqData.getGridCountX() > 0) {
                ci.SetValue("GridCountX", String.format("%d", reqData.getGridCountX()));
            }
            if (reqData.getGridCountY() > 0) {
                ci.SetValue("GridCountY", String.format("%d", reqData.getGridCountY()));
            }
            properties.add(new Property(EntityProperty.AGGREGATION_MULTIPLIER, "1.0"));
            entityType = EntityType.ENCLOSURE;
            break;
        default:
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_1"),
                    ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    -1895890944);
        }

        // CUSTOMIZED_INFO is added only when ci holds at least one key, so a device with no owner,
        // weight or grid values gets none.
        if (!ci.isEmpty()) {
            properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
        }

        String caps = "";
        String model = "";
        // Only managed types are probed. Unmanaged and unsupported devices skip discovery and get
        // a dummy connector, so caps and model stay empty strings.
        if (dType != DeviceType.Unsupported
                && dType != DeviceType.Unmanaged_server
                && dType != DeviceType.Unmanaged_network_device
                && dType != DeviceType.Unmanaged_storage_device
                && dType != DeviceType.Unmanaged_chassis){
            EntityDiscoverInfoExtend discoverInfo = DcModel.identifyEntityByProtocol(protocolType, properties.toArray(new Property[0]));

            model = discoverInfo.getModel();
            caps = discoverInfo.getNodeCaps();
            String discoverredType = discoverInfo.getDeviceType();
            // The type found by probing must agree with the requested one. A discovered Blade is
            // accepted only for a Server request, an Enclosure only for a Chassis request, and any
            // other discovered type must equal the requested type's string, ignoring case. The
            // connector must also pass isInbandTypeMatch. A null discovered type is always
            // rejected.
            if (discoverredType == null
                    || (discoverredType.equalsIgnoreCase(DeviceType.Blade.getStrVal()) && dType != DeviceType.Server)
                    || (discoverredType.equalsIgnoreCase(DeviceType.Enclosure.getStrVal()) && dType != DeviceType.Chassis)
                    || (!discoverredType.equalsIgnoreCase(DeviceType.Blade.getStrVal())
                            && !discoverredType.equalsIgnoreCase(DeviceType.Enclosure.getStrVal())
                            && !discoverredType.equalsIgnoreCase(dType.getStrVal()))
                    || !isInbandTypeMatch(protocolType, discoverInfo.getConnectorName())) {
                throw new ConsoleIllegalArgumentException(
                        ConsoleResource.getMessage("DM_ERROR_5"),
                        ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        -1895890944);
            }

            // The connector, the SNMP version and the platform id reported by discovery are stored
            // with the entity. For SNMPv1v2c, SNMP_PROTOCOL comes from the device, because the
            // request does not fix the version.
            properties.add(new Property(EntityProperty.CONNECTOR_NAME, discoverInfo.getConnectorName()));
            if(protocolType == ConsoleProtocolType.SNMPv1v2c){
                properties.add(new Property(EntityProperty.SNMP_PROTOCOL, discoverInfo.getSnmpVersion()));
            }
            if (discoverInfo.getPlatformId() != null && !discoverInfo.getPlatformId().isEmpty()) {
                properties.add(new Property(EntityProperty.PLATFORM_ID, discoverInfo.getPlatformId()));
            }
        } else {
            if (dType != DeviceType.Unmanaged_chassis) {
                properties.add(new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.DummyPlugin"));
            } else {
                properties.add(new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.DummyEnclosurePlugin"));
            }
        }
        properties.add(new Property(EntityProperty.NAME, reqData.getName()));

        if(reqData.getDescription() != null && !reqData.getDescription().trim().isEmpty()){
            properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));
        }
        // Size, location and the power values are stored only when positive; zero or negative
        // means not given.
        if(reqData.getSize() > 0){
            properties.add(new Property(EntityProperty.DIMENSION, reqData.getSize()+""));
        }
        if(reqData.getLocation() > 0){
            properties.add(new Property(EntityProperty.LOCATION, reqData.getLocation()+""));
        }

        // Derated and nameplate power apply only to NODE entities; enclosures ignore them even
        // when they are set.
        if(entityType == EntityType.NODE){
            if(reqData.getDeratedPower() > 0){
                properties.add(new Property(EntityProperty.DERATED_PWR, reqData.getDeratedPower()+""));
            }
            if(reqData.getNameplatePower() > 0){
                properties.add(new Property(EntityProperty.NAMEPLATE_PWR, reqData.getNameplatePower()+""));
            }
        }

        Date creationDate = new Date();
        properties.add(new Property(EntityProperty.CREATION_DATE, ""+dateFormatter.format(creationDate)));

        if(reqData.getAge() >= 0 && reqData.getAge() < MAX_DEVICE_AGE){
            // Age is in days, up to 9999; the trailing 1000L makes the product long so it cannot
            // overflow int. Example: age 365 gives 365*24*3600*1000 = 31,536,000,000 ms, past the
            // int limit. A negative age or one of 10000 or more leaves BIRTHDAY unset.
            Date birthday = new Date(creationDate.getTime() - reqData.getAge() * 24 * 3600 * 1000L);
            properties.add(new Property(EntityProperty.BIRTHDAY, ""+dateFormatter.format(birthday)));
        }

        int entityId = -1;
        // A null or empty custom-attribute collection takes the overload without the map, which
        // passes null through to DcmStub.
        if (reqData.getCustomAttributes() != null
            && !reqData.getCustomAttributes().isEmpty()) {

            Map<Integer, Object> customAttributes = convertCusomAttributesFromReq(reqData.getCustomAttributes());

            entityId = DcModel.addEntity(entityType, properties.toArray(new Property[0]), customAttributes, caps, model, true);

        } else {
            entityId = DcModel.addEntity(entityType, properties.toArray(new Property[0]), caps, model, true);
        }

        // An EPR action record is written only after the entity exists, because it needs the new
        // id. A failure in the database call leaves the entity added.
        if(dType == DeviceType.Server || dType == DeviceType.Blade){
            DatabaseAccess.getInstance().addEPRActionInfo(new EPRActionInfo(entityId, reqData.getEprUserAction()));
        }

        AddDeviceResponse ret = new AddDeviceResponse();
        ret.setId(entityId);
        ret.setCaps(caps);

        return ret;
    }

    /**
     * Adds entity to DCM
     * @param entityType
     * @param properties
     * @return Entity identifier
     */
    public static int addEntity(EntityType entityType, Property[] properties, String caps, String model, boolean forceAdd) throws ConsoleStubException {
        return addEntity(entityType, properties, null, caps, model, forceAdd);
    }

    public static int addEntity(EntityType entityType, Property[] properties, Map<Integer, Object> customAttributes, String caps, String model, boolean forceAdd) throws ConsoleStubException {
        int id;

        if (customAttributes == null) {
            id = DcmStub.addEntity(entityType, properties, forceAdd);
        } else {
            id = DcmStub.addEntity(entityType, properties, forceAdd, customAttributes);
        }
        // if the newly added entity is a chassis with power control capability,
        // mark it as having a group power limit on the enclosure
        if(entityType == EntityType.ENCLOSURE){
            if (caps != null && DcModel.hasCapability(caps, "power control")) {
                Property[] capOnEnclosure = new Property[1];
                capOnEnclosure[0] = new Property(EntityProperty.GROUP_LIMIT_ON_ENCLOSURE, "True");
                DcmStub.setEntityProperties(id, capOnEnclosure, true);
            }
        }

        // This is set after every successful add, so a reader of the device list knows to refresh
        // it.
        isDeviceListDirty.set(true);

        // add sensors to default event site for this entity
        EventReqHandler.addSensorNotificationsWithoutExceptions(id, entityType, caps, model);

        return id;
    }

    /* If not optional - must be present and valid */
    private static void addProperty(List<Property> properties, EntityProperty name, PropertyBean[] propertyArray, boolean optional) throws ConsoleIllegalArgumentException {
        boolean isAdded = false;
        // Only the first bean whose name matches is looked at. If that bean's value is null or
        // blank, the search stops there, even when a later duplicate bean holds a value. A null
        // propertyArray throws NullPointerException.
        for (PropertyBean bean : propertyArray) {
            if(name.name().equals(bean.getName())) {
                if (bean.getValue() == null || bean.getValue().trim().isEmpty()) {
                    break;
                }
                EntityProperty propertyName;
                try {
                    propertyName = EntityProperty.valueOf(bean.getName());
                } catch (IllegalArgumentException e) {
                    break;
                }
                String value = bean.getValue();
                switch(propertyName) {
                case BMC_USER:
                case INBAND_USERNAME:
                case SSH_USER:
                case HTTP_BASIC_USER:
                case SNMP_USER:
                case INBAND_OS_TYPE:
                    value = bean.getValue();
                    break;
                default:
                }
                if(!value.isEmpty()){
                    properties.add(new Property(propertyName, value));
                    isAdded = true;
                }
                break;
            }
        }
        // A required property that is absent, blank, or not a valid EntityProperty name is
        // rejected. An optional one in the same state is skipped silently.
        if (!isAdded && !optional) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_2"),
                    ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    -1895890944);
        }
    }

    private static boolean addAdditionalInbandOSType(List<Property> properties, PropertyBean[] propertyArray) {
        EntityProperty name = EntityProperty.INBAND_OS_TYPE;
        boolean isNone = true;
        // This returns true when no usable INBAND_OS_TYPE is found. The caller then adds the plain
        // inband address and credential properties instead.
        for (PropertyBean bean : propertyArray) {
            if(name.name().equals(bean.getName())) {
                if (bean.getValue() != null && !bean.getValue().trim().isEmpty()) {
                    properties.add(new Property(name, bean.getValue()));
                    isNone = false;
                }
                break;
            }
        }
        return isNone;
    }

    private static void validateAddDeviceRequest(AddEditDeviceInfo data)
            throws ConsoleIllegalArgumentException {
        // no validation performed
    }

    private static void setAddress(AddEditDeviceInfo info, String value) {
        Pattern pattern = Pattern.compile("^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])"
                + "(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){2}"
                + "(\\.([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5]))$");
        Matcher m = pattern.matcher(value);
        if (m.matches()) {
            info.setIp(value);
            info.setHostname("");
        } else {
            info.setIp("");
            info.setHostname(value);
        }
    }

    /**
     * This empties the caller's set of the four server protocols, so the caller's set is changed.
     * It is true only when the set was non-empty and held nothing else.
     */
    private static boolean isServerType(HashSet<DeviceInfoType> set) {
        if(set.size() == 0)
            return false;
        set.remove(DeviceInfoType.IPMI);
        set.remove(DeviceInfoType.WMI);
        set.remove(DeviceInfoType.SSH_ON_LINUX);
        set.remove(DeviceInfoType.HTTPS);
        return (set.size() == 0);
    }

    /**
     * Derives one info type string covering all selected devices: a dummy chassis anywhere forces
     * REDUCED_OPT, a single shared type is used as is, a server-compatible mix gives SERVER, and
     * any WS_MAN, SSH or chassis SNMP entry gives REDUCED_OPT, else NORMAL_OPT.
     */
    private static void setProtocolType(int[] ids, AddEditDeviceInfo info) throws ConsoleStubException {
        //connector class name
        String connectorName = null;
        //device type
        String deviceType = null;
        Property[] ps = null;
        // Collects one or more protocol kinds per device; being a set, duplicates across devices
        // collapse, so three IPMI servers still count as a single type.
        HashSet<DeviceInfoType> set = new HashSet<>();
        boolean isFound = false;
        boolean isParentUcsChassis = false;
        boolean isDummyChassis = false;
        for (int i = 0; i < ids.length; i++) {
            // Reset per device so a UCS blade earlier in the list does not make later devices use
            // HTTPS.
            isParentUcsChassis = false;
            ps = DcmStub.getEntityProperties(ids[i]);
            isFound = false;
            // The connector name is dereferenced below without a null check, so every entity is
            // expected to carry CONNECTOR_NAME.
            connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
            //for child ucs blade we need set its parent ucs chassis
            if ("com.intel.dcm.plugin.ciscoUCSPlugin".equalsIgnoreCase(connectorName)) {
                isParentUcsChassis = true;
                info.setContainUcsChassisOrChild(true);
            }
            if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ciscoUCSChassisPlugin")) {
                info.setContainUcsChassisOrChild(true);
            }
            // A dummy chassis contributes no protocol type; it only sets the flag that
            // short-circuits the result after the loop.
            if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                isDummyChassis = true;
            } else {
                deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
                for (Property p : ps) {
                    switch (p.getName()) {
                        case BMC_ADDRESS:
                            isFound = true;
                            set.add(DeviceInfoType.IPMI);
                            break;
                        case SNMP_PROTOCOL:
                            if (p.getValue().equalsIgnoreCase("v3")) {
                                if (DeviceType.Enclosure.getStrVal().equals(deviceType)) {
                                    set.add(DeviceInfoType.SNMPv3_CHASSIS);
                                } else {
                                    set.add(DeviceInfoType.SNMPv3);
                                }
                            } else {
                                if (DeviceType.Enclosure.getStrVal().equals(deviceType)) {
                                    set.add(DeviceInfoType.SNMPv1v2c_CHASSIS);
                                } else {
                                    set.add(DeviceInfoType.SNMPv1v2c);
                                }
                            }
                            isFound = true;
                            break;
                        case HTTPS_ADDRESS:
                            // Redfish, UCS chassis and UCS blade connectors speak plain HTTPS,
                            // while any other HTTPS address is treated as WS-Management.
                            if (connectorName.contains("redfish") || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ciscoUCSChassisPlugin") || isParentUcsChassis) {
                                set.add(DeviceInfoType.HTTPS);
                            } else {
                                set.add(DeviceInfoType.WS_MAN);
                            }
                            isFound = true;
                            break;
                        case SSH_ADDRESS:
                            // An SSH address on a server or other type adds nothing to the set but
                            // still counts as found.
                            if (DeviceType.Network_device.getStrVal().equals(deviceType) ||
                                    DeviceType.Storage_device.getStrVal().equals(deviceType)) {
                                set.add(DeviceInfoType.GENERIC_SSH_NETWORK_DEVICE);
                            } else if (DeviceType.Enclosure.getStrVal().equals(deviceType)) {
                                set.add(DeviceInfoType.SSH);
                            }
                            isFound = true;
                            break;
                        case INBAND_ADDRESS:
                            if (isSSHInband(connectorName)) {
                                set.add(DeviceInfoType.SSH_ON_LINUX);
                            } else if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                                set.add(DeviceInfoType.WMI);
                            }
                            isFound = true;
                            break;
                    }
                }
                // A device with no recognised protocol property adds Unsupported, so mixing it
                // with others makes the set size above one.
                if (!isFound) {
                    set.add(DeviceInfoType.Unsupported);
                }
            }
        }
        // Checked after the loop so that UCS flags on info are still set for every device before
        // returning early.
        if (isDummyChassis) {
            //a dummy chassis is among the selected devices
            info.setInfoTypeString(DeviceInfoType.REDUCED_OPT.value);
            return;
        }
        // Zero devices leave the set empty and fall through to NORMAL_OPT; a single Unsupported
        // entry also maps to NORMAL_OPT.
        if (set.size() == 1) {
            DeviceInfoType type = set.toArray(new DeviceInfoType[0])[0];
            if (type == DeviceInfoType.Unsupported) {
                info.setInfoTypeString(DeviceInfoType.NORMAL_OPT.value);
            } else {
                info.setInfoTypeString(type.value);
            }
        } else if (isServerType((HashSet<DeviceInfoType>) set.clone())) {
            info.setInfoTypeString(DeviceInfoType.SERVER.value);
        } else if (set.contains(DeviceInfoType.WS_MAN) || set.contains(DeviceInfoType.SSH) ||
                set.contains(DeviceInfoType.SNMPv1v2c_CHASSIS) || set.contains(DeviceInfoType.SNMPv3_CHASSIS)) {
            info.setInfoTypeString(DeviceInfoType.REDUCED_OPT.value);
        } else {
            info.setInfoTypeString(DeviceInfoType.NORMAL_OPT.value);
        }
    }

    public static Map<Integer, Object> getEntityCustomAttributes(int id) throws ConsoleStubException {


        return DcmStub.getEntityCustomAttributes(id);
    }

    /**
     * this is for add/edit action
     */
    public static AddEditDeviceInfo getDeviceEditInfo(int[] ids, boolean isAdmin) throws ConsoleStubException {
        boolean isParentUcsChassis = false;

        AddEditDeviceInfo info = new AddEditDeviceInfo();
        info.setIds(ids);
        // -1 marks the weight as not shared; for several ids it stays -1 unless every device
        // reports the same weight.
        info.setWeight(-1D);
        //blade devices
        boolean[] blades = new boolean[ids.length];
        HashSet<String> deviceTypeSet = new HashSet<String>();
        for (int i = 0; i < ids.length; i++) {

            Property[] ps = DcmStub.getEntityProperties(ids[i]);
            blades[i] = false;
            String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
            // Once any device is UCS this flag stays true for the rest of the call, including the
            // HTTPS decision in the single-device branch.
            if ("com.intel.dcm.plugin.ciscoUCSChassisPlugin".equalsIgnoreCase(connectorName) || "com.intel.dcm.plugin.ciscoUCSPlugin".equalsIgnoreCase(connectorName)) {
                isParentUcsChassis = true;
                info.setParentUcsChassis(isParentUcsChassis);
            }
            int parentId = DcmStub.getPhysicalParent(ids[i]);
            //a non-positive parentId means it has no parent
            if (parentId > 0) {
                //if the parent is Enclosure, then it is a blade
                if (EntityType.ENCLOSURE.toString().equalsIgnoreCase(DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE))) {
                    blades[i] = true;
                }
            }
            String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            DeviceType dType = DeviceType.getEnumType(deviceType);
            //get device type for unsupported platform
            if (dType == DeviceType.Unknown) {
                String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                try {
                    dType = DeviceType.getEnumType(typeAndModel[0]);
                } catch (IllegalArgumentException ex) {
                    dType = DeviceType.Unknown;
                }
            }
            // Whether a device is a blade depends on its parent being an enclosure, not on its own
            // type: a Blade outside an enclosure is listed as a server, and a Server inside one as
            // a blade server.
            if (blades[i] && (dType == DeviceType.Server || dType == DeviceType.Blade)) {
                deviceTypeSet.add("Blade server");
            } else if (blades[i] && dType == DeviceType.Unmanaged_server) {
                deviceTypeSet.add("Unmanaged blade server");
            } else if (!blades[i] && dType == DeviceType.Blade) {
                deviceTypeSet.add(DeviceType.Server.getStrVal());
            } else if (dType == DeviceType.Enclosure) {
                String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                if (connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                    deviceTypeSet.add(DeviceType.Unmanaged_chassis.getStrVal());
                } else {
                    deviceTypeSet.add(DeviceType.Chassis.getStrVal());
                }
            } else {
                deviceTypeSet.add(dType.getStrVal());
            }
        }
        info.setBlades(blades);
        info.setContainDeviceType(deviceTypeSet.toArray(new String[0]));
        if (ids.length == 1) {

            //get custom attributes
            Map<Integer, Object> customAttributes = getEntityCustomAttributes(ids[0]);
            info.setCustomAttributes(convertCusomAttributeFromDcmStub(customAttributes));

            Property[] ps = DcmStub.getEntityProperties(ids[0]);
            //protocol properties
            LinkedList<PropertyBean> protocolInfo = new LinkedList<PropertyBean>();
            String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
            info.setConnectorName(connectorName);
            info.setMulti(false);
            // Protocol setters run in property order, so if a device has several protocol
            // addresses the last one seen decides the protocol and info type.
            for (Property p : ps) {
                switch (p.getName()) {
                    case NAME:
                        info.setName(p.getValue());
                        break;
                    case BMC_ADDRESS:
                        info.setProtocolType(ConsoleProtocolType.IPMI.name());
                        info.setInfoTypeString(DeviceInfoType.IPMI.value);
                        setAddress(info, p.getValue());
                        break;
                    case SNMP_ADDRESS:
                        setAddress(info, p.getValue());
                        break;
                    case SNMP_PROTOCOL:
                        if (p.getValue().equalsIgnoreCase("v3")) {
                            info.setProtocolType(ConsoleProtocolType.SNMPv3.name());
                            info.setInfoTypeString(DeviceInfoType.SNMPv3.value);
                        } else {
                            info.setProtocolType(ConsoleProtocolType.SNMPv1v2c.name());
                            info.setInfoTypeString(DeviceInfoType.SNMPv1v2c.value);
                        }
                        break;
                    case HTTPS_ADDRESS:
                        if (connectorName.contains("redfish") || connectorName.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin") || isParentUcsChassis) {
                            info.setProtocolType(ConsoleProtocolType.HTTPS.name());
                            info.setInfoTypeString(DeviceInfoType.HTTPS.value);
                        } else {
                            info.setProtocolType(ConsoleProtocolType.WS_MAN.name());
                            info.setInfoTypeString(DeviceInfoType.WS_MAN.value);
                        }
                        setAddress(info, p.getValue());
                        break;
                    case SSH_ADDRESS:
                        info.setProtocolType(ConsoleProtocolType.SSH.name());
                        info.setInfoTypeString(DeviceInfoType.SSH.value);
                        setAddress(info, p.getValue());
                        break;
                    case INBAND_ADDRESS:
                        if (isSSHInband(connectorName)) {
                            info.setProtocolType(ConsoleProtocolType.SSH_ON_LINUX.name());
                            info.setInfoTypeString(DeviceInfoType.SSH_ON_LINUX.value);
                            setAddress(info, p.getValue());
                        } else if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                            info.setProtocolType(ConsoleProtocolType.WMI.name());
                            info.setInfoTypeString(DeviceInfoType.WMI.value);
                            setAddress(info, p.getValue());
                        } else {
                            protocolInfo.add(new PropertyBean(p.getName().name(), p.getValue()));
                        }
                        break;
                    case DERATED_PWR:
                        // Numeric properties are parsed without a guard, so a malformed value
                        // raises NumberFormatException out of this method.
                        info.setDeratedPower(Integer.parseInt(p.getValue()));
                        break;
                    case DESCRIPTION:
                        info.setDescription(p.getValue());
                        break;
                    case DEVICE_TYPE:
                        // Enclosure is shown as Chassis and Blade as Server; later type logic
                        // compares against these display names.
                        if (p.getValue().equalsIgnoreCase(DeviceType.Enclosure.name())) {
                            info.setType(DeviceType.Chassis.name());
                        } else if (p.getValue().equalsIgnoreCase(DeviceType.Blade.name())) {
                            info.setType(DeviceType.Server.name());
                        } else if (p.getValue().equalsIgnoreCase(DeviceType.Server.name())) {
                            info.setType(DeviceType.Server.name());
                        } else {
                            info.setType(p.getValue());
                        }
                        break;
                    case BMC_USER:
                    case INBAND_USERNAME:
                    case SSH_USER:
                    case HTTP_BASIC_USER:
                    case SNMP_USER:
                    case UCS_USER:

                        // User names are exposed only to admins; other protocol settings are
                        // always returned.
                        if (isAdmin) {
                            protocolInfo.add(new PropertyBean(p.getName().name(), p.getValue()));
                        }
                        break;
                    case INBAND_OS_TYPE:
                    case SNMP_COMMUNITY_STRING:
                    case SNMP_AUTHENTICATION_PROTOCOL:
                    case SNMP_ENCRYPTION_PROTOCOL:
                    case HTTPS_PORT:
                    case AUTHENTICATE_ENTITY:
                    case INBAND_SSH_PORT:
                    case SSH_PORT:
                        protocolInfo.add(new PropertyBean(p.getName().name(), p.getValue()));
                        break;
                    case DIMENSION:
                        info.setSize(Double.parseDouble(p.getValue()));
                        break;
                    case LOCATION:
                        info.setLocation(Integer.parseInt(p.getValue()));
                        break;
                    case NAMEPLATE_PWR:
                        info.setNameplatePower(Integer.parseInt(p.getValue()));
                        break;
                    case BIRTHDAY:
                        try {
                            Date now = new Date();
                            Date birthday = dateFormatter.parse(p.getValue());
                            // Age in whole days, truncated; for example a birthday 36 hours ago
                            // gives 129600000 ms / 86400000 = 1.
                            int age = (int) ((now.getTime() - birthday.getTime()) / (24 * 60 * 60 * 1000));
                            info.setAge(age);
                        } catch (Throwable ex) {
                            PluginLogger.warn("Fail to parse creation date");
                        }
                }
            }
            String reportInletTemp = "n/a";
            // Only ChatsWorth PDUs report inlet temperature; a missing or empty value there means
            // false, and every other device gets n/a.
            if (connectorName.contains("chatsWorthPdu")) {
                reportInletTemp = getPropertyValue(EntityProperty.REPORT_INLET_TEMP, ps);
                if (reportInletTemp == null || reportInletTemp.isEmpty()) {
                    reportInletTemp = "false";
                }
            }
            info.setReportInletTemp(reportInletTemp);
            info.setProtocolInfo(protocolInfo.toArray(new PropertyBean[0]));

            //update for unknown type devices
            DeviceType dType = DeviceType.getEnumType(info.getType());
            // Customized info is a delimited key/value string; empty values returned by GetValue
            // mean the key is absent, so grid fields are set only when present.
            CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps), "\u28FF", "\u2800");
            String gridCountX = ci.GetValue("GridCountX");
            if (!gridCountX.isEmpty()) {
                info.setGridCountX(Integer.parseInt(gridCountX));
            }
            String gridCountY = ci.GetValue("GridCountY");
            if (!gridCountY.isEmpty()) {
                info.setGridCountY(Integer.parseInt(gridCountY));
            }
            String startGridX = ci.GetValue("StartGridX");
            if (!startGridX.isEmpty()) {
                info.setStartGridX(Integer.parseInt(startGridX));
            }
            String startGridY = ci.GetValue("StartGridY");
            if (!startGridY.isEmpty()) {
                info.setStartGridY(Integer.parseInt(startGridY));
            }
            info.setWeight(WeightUtil.getWeight(ci));
            // For a device still of unknown type, the type and model come from customized info and
            // default to Unmanaged_server, and the info type becomes Unsupported.
            if (dType == DeviceType.Unknown) {
                try {
                    dType = DeviceType.getEnumType(ci.GetValue(EntityProperty.DEVICE_TYPE.name()));
                } catch (IllegalArgumentException ex) {
                    dType = DeviceType.Unknown;
                }
                if (dType == DeviceType.Unknown) {
                    dType = DeviceType.Unmanaged_server;
                }
                info.setType(dType.getStrVal());
                info.setModel(ci.GetValue(EntityProperty.DEVICE_MODEL.name()));
                info.setInfoTypeString(DeviceInfoType.Unsupported.value);
            } else if (dType == DeviceType.Network_device || dType == DeviceType.Storage_device) {
                // Network and storage devices reached over SSH use the generic SSH device form
                // instead of the chassis SSH one.
                if (info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SSH.value)) {
                    info.setInfoTypeString(DeviceInfoType.GENERIC_SSH_NETWORK_DEVICE.value);
                }
            } else if (dType == DeviceType.Chassis) {
                //This is for configuring dummy chassis name and others
                if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                    String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                    try {
                        dType = DeviceType.getEnumType(typeAndModel[0]);
                    } catch (IllegalArgumentException ex) {
                        dType = DeviceType.Unmanaged_chassis;
                    }
                    info.setType(dType.getStrVal());
                    info.setModel(typeAndModel[1]);
                    info.setInfoTypeString(DeviceInfoType.Unsupported.value);
                } else {
                    // A managed chassis over SNMP switches to the chassis variant of the SNMP
                    // form.
                    if (info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SNMPv1v2c.value)) {
                        info.setInfoTypeString(DeviceInfoType.SNMPv1v2c_CHASSIS.value);
                    } else if (info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SNMPv3.value)) {
                        info.setInfoTypeString(DeviceInfoType.SNMPv3_CHASSIS.value);
                    }
                }

            }
            EPRActionInfo eprAction = null;
            // A database failure is ignored and treated as no EPR action, giving user action 0.
            try {
                eprAction = DatabaseAccess.getInstance().getEPRActionInfo(ids[0]);
            } catch (ConsoleDbException ex) {

            }
            info.setEprUserAction(eprAction != null ? eprAction.getUser_action() : 0);
        } else if (ids.length > 1) {
            HashSet<Double> weights = new HashSet<Double>();
            info.setProtocolInfo(new PropertyBean[0]);
            info.setMulti(true);
            // Must run before the loop; it sets the info type and UCS flags from all selected
            // devices together.
            setProtocolType(ids, info);
            Boolean needReportPduInletTemp = true;
            for (Integer id : ids) {
                Property[] ps = DcmStub.getEntityProperties(id);
                String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                // Inlet temperature is offered only if every selected device is a ChatsWorth PDU;
                // one other device turns it off for the batch.
                if (!connectorName.contains("chatsWorthPdu")) {
                    needReportPduInletTemp = false;
                }
                CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps), "\u28FF", "\u2800");
                weights.add(WeightUtil.getWeight(ci));
            }
            // A shared weight is shown only when all devices agree; any difference keeps -1.
            if (weights.size() == 1) {
                info.setWeight(weights.iterator().next());
            }
            EPRActionInfo batchEprAction = null;
            // Devices without an EPR action are skipped, so the batch value is the action shared
            // by the ones that have one. A leading device with none leaves the slot null so the
            // next device sets it, and any mismatch breaks out with null.
            for (Integer id : ids) {
                EPRActionInfo eprAction = null;
                try {
                    eprAction = DatabaseAccess.getInstance().getEPRActionInfo(id);
                } catch (ConsoleDbException ex) {
                    //do nothing here
                }
                if (batchEprAction == null) {
                    batchEprAction = eprAction;
                    continue;
                }
                if (eprAction == null) {
                    continue;
                }
                if (batchEprAction.getUser_action() != eprAction.getUser_action()) {
                    batchEprAction = null;
                    break;
                }
            }
            if (batchEprAction != null) {
                info.setEprUserAction(batchEprAction.getUser_action());
            } else {
                // -1 means mixed values, or that no selected device has an EPR action.
                info.setEprUserAction(-1);
            }
            if (needReportPduInletTemp) {
                // An empty string asks the form to show the inlet temperature option without a
                // preset value, unlike n/a which hides it.
                info.setReportInletTemp("");
            } else {
                info.setReportInletTemp("n/a");
            }
        }
        return info;
    }

    public static AddEditGroupInfo getGroupEditInfo(int[] ids) throws ConsoleStubException {
        AddEditGroupInfo info = new AddEditGroupInfo();
        info.setId(ids);
        // -1.0 marks a weight value as unknown or differing across the selection. It stays in
        // place when the entity has no properties or the selection disagrees.
        info.setWeight(-1.0);
        info.setMiscWeight(-1.0);
        info.setWeightCapacity(-1.0);
		String weightUnitConf = DataAccessUtil.getWeightUnitConf();
        // An empty id array skips both branches and returns only the ids and the -1.0 markers.
        if (ids.length == 1) {
            Property[] ps = null;
            int id = ids[0];
			// All DcmStub property reads and writes in this class run while holding memoryLock.
			synchronized (memoryLock) {
				ps = DcmStub.getEntityProperties(id);
			}
            // Without properties, only the ids and the -1.0 weight markers are returned.
            if (ps == null) {
                return info;
            }
            for (Property p : ps) {
                switch (p.getName()) {
                    case NAME:
                        info.setName(p.getValue());
                        break;
                    case DESCRIPTION:
                        info.setDescription(p.getValue());
                        break;
                    case ENTITY_TYPE:
                        if (p.getValue().equalsIgnoreCase("Rack")) {
                            try {
                                // The position is looked up for this rack alone, so the first
                                // returned entry is taken as its own.
                                RoomPositionData pos = DatabaseAccess.getInstance().getRoomRackPosition(new int[]{id});
                                info.setGridRow(pos.getRacks()[0].getY());
                                info.setGridCol( pos.getRacks()[0].getX());
                                info.setRackDir(pos.getRacks()[0].getDir());
                                
                            } catch (ConsoleDbException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (p.getValue().equalsIgnoreCase("ROOM")) {                            
                            try {
                                String conf = "room_" + id + "_origin";
    							String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
                                if (originValue != null) {
    							    info.setOriginPos(Integer.parseInt(originValue));
                                }
                            } catch (Exception e) {
                                AppLogger.error("fail to get room origin with id:  " + id + " with exception: " + e.getMessage());
                            }

                        } else if (p.getValue().equalsIgnoreCase("ROW")) {                            
                            try {
                                CustomizedInfo rowCustomInfo = new CustomizedInfo(
                                        DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
                                String orientation = rowCustomInfo.GetValue("ORIENTATION");
                                info.setRowOrientation((orientation == null || orientation == "") ? 0 : Integer.parseInt(orientation));
                            } catch (Exception e) {
                                AppLogger.error("fail to get room origin with id:  " + id + " with exception: " + e.getMessage());
                            }
                        }
                        break;
                    case CUSTOMIZED_INFO:
                        CustomizedInfo ci = new CustomizedInfo(p.getValue());
                        String pueString = ci.GetValue("pue");
                        if (pueString != "") {
                            info.setPue(Double.parseDouble(ci.GetValue("pue")));
                        }
                        String rackType = ci.GetValue("rackType");
                        if (rackType != "") {
                            info.setRackType(Integer.parseInt(rackType)); 
                        }
                        
                        // The entity type is looked up in the whole property array, so this works
                        // whatever order NAME, ENTITY_TYPE and CUSTOMIZED_INFO arrive in.
                        EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, ps));
                        info.setWeight(WeightUtil.getWeight(ci));
                        info.setMiscWeight(WeightUtil.getMiscWeight(ci));
                        info.setWeightCapacity(WeightUtil.getWeightCapacity(entityType, ci, ps, weightUnitConf));
                        
                        break;
                    case DIMENSION:
                        info.setSpace(Integer.parseInt(p.getValue()));
                        break;
                    case PDU_PWR_LIMIT:
                        info.setPower(Integer.parseInt(p.getValue()));
                        break;
                    case PDU_PWR_AS_IT_EQPMNT_PWR:
                        info.setUsePduPwr(p.getValue().equalsIgnoreCase("False") ? 0 : 1);
                        break;
                    default:
                        break;
                }
            }
        } else if (ids.length > 1) {
            // -1 means either no value has been seen yet or the selected entities disagree. The
            // got... flags stop further comparison once a disagreement is found, so the -1 cannot
            // be overwritten. For example, origins 1, 1, 2 give -1.
            int allRoomOrigin = -1;
            int allRowOrientation = -1;
            boolean gotRoomOrigin = false;
            boolean gotRowOrientation = false;
            // Ends as 1 if any selected rack has rack type 1, otherwise 0.
            int rackType = 0;

            HashSet<Double> weights = new HashSet<Double>();
            HashSet<Double> weightCaps = new HashSet<Double>();
            HashSet<Double> miscWeights = new HashSet<Double>();

            for (int id : ids) {
                Property[] ps = null;
                synchronized (memoryLock) {
                    ps = DcmStub.getEntityProperties(id);
                }
                
                String entityType = getPropertyValue(EntityProperty.ENTITY_TYPE, ps);

                CustomizedInfo customInfo = null;
                if ( entityType.equalsIgnoreCase(EntityType.ROW.name())
                    || entityType.equalsIgnoreCase(EntityType.RACK.name())) {
                    EntityType entityType1 = EntityType.valueOf( entityType);
                    customInfo = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                    weights.add(WeightUtil.getWeight(customInfo));
                    weightCaps.add(WeightUtil.getWeightCapacity(entityType1, customInfo, ps, weightUnitConf));
                    miscWeights.add(WeightUtil.getMiscWeight(customInfo));
                }
                // A room with no stored origin counts as origin 0 when it is compared with the
                // others.
                if (entityType.equalsIgnoreCase(EntityType.ROOM.name()) && !gotRoomOrigin) {
                    try {
                        String conf = "room_" + id + "_origin";
                        String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
                        int curValue = (originValue != null && originValue.length() > 0) ? Integer.parseInt(originValue) : 0;
                        if (allRoomOrigin == -1) {
                            allRoomOrigin = curValue;
                        } else if (allRoomOrigin != curValue) {
                            allRoomOrigin = -1;
                            gotRoomOrigin = true;
                        }
                    } catch (Exception e) {
                        AppLogger.error("fail to get room origin with id:  " + id + " with exception: " + e.getMessage());
                    }
                } 
                else if (entityType.equalsIgnoreCase(EntityType.ROW.name()) && !gotRowOrientation) {                            
                    try {
                        CustomizedInfo rowCustomInfo = customInfo;
                            String orientation = rowCustomInfo.GetValue("ORIENTATION");
                            int orientationValue = (orientation != null && orientation.length() > 0) ? Integer.parseInt(orientation) : 0;
                            if (allRowOrientation == -1) {
                                allRowOrientation = orientationValue;
                            } else if (allRowOrientation != orientationValue) {
                                allRowOrientation = -1;
                                gotRowOrientation = true;
                            }
                    } catch (Exception e) {
                        AppLogger.error("fail to get room origin with id:  " + id + " with exception: " + e.getMessage());
                    }
                } 
                else if (entityType.equalsIgnoreCase(EntityType.RACK.name())) {
                    try {
                        CustomizedInfo rackCustomInfo = customInfo;
                        String rackTypeString = rackCustomInfo.GetValue("rackType");
                        int rackTypeValue = (rackTypeString != "") ? Integer.parseInt(rackTypeString) : 0;
                        if (rackTypeValue == 1) {
                            rackType = rackTypeValue;
                        }
                    } catch (Exception e) {
                        AppLogger.error("fail to get rack type of id:  " + id + " with exception: " + e.getMessage());
                    }
                } 
            }
            // A set of size one means every selected ROW or RACK gave the same value, so it can be
            // shown. For example, weights 2.0 and 2.0 give 2.0, while 2.0 and 3.0 leave the -1.0
            // default. With no ROW or RACK selected, every set is empty and the defaults stay.
            if (weights.size() == 1) {
                info.setWeight(weights.iterator().next());
            }
            if (weightCaps.size() == 1) {
                info.setWeightCapacity(weightCaps.iterator().next());
            }
            if (miscWeights.size() == 1) {
                info.setMiscWeight(miscWeights.iterator().next());
            }
            info.setOriginPos(allRoomOrigin);
            info.setRowOrientation(allRowOrientation);
            info.setRackType(rackType);
        }
        return info;
    }

	/**
	 * Edit groups
	 * 
	 * @param reqData AddEditGroupInfo
	 * @throws ConsoleIllegalArgumentException
	 * @throws ConsoleStubException
	 */
	public static ManageGroupResponse editGroups(AddEditGroupInfo reqData)
            throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, IOException {
		EntityType entityType = null;
        try {
			// An unknown type name is reported as an illegal argument before anything is changed.
			entityType = EntityType.valueOf(reqData.getType());
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"),ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,-1895890944);
        }

        LinkedList<Property> properties = new LinkedList<Property>();
        int[] ids = reqData.getId();

		ManageGroupResponse resp = new ManageGroupResponse();

        // A single entity is edited in full: name and description are always written, even when
        // they are empty in the request.
        if (ids.length == 1) {
            properties.add(new Property((EntityProperty.NAME), reqData.getName()));
            properties.add(new Property((EntityProperty.DESCRIPTION), reqData.getDescription()));
			// Rack level
			if (entityType == EntityType.RACK) {
                if ( reqData.getSpace() > 0) {
                    properties.add(new Property((EntityProperty.DIMENSION), "" + reqData.getSpace()));
                }
				properties.add(new Property((EntityProperty.PDU_PWR_LIMIT), "" + reqData.getPower()));
            }

			if (entityType == EntityType.RACK) {
				properties.add(new Property((EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR),
						reqData.getUsePduPwr() == 0 ? "False" : "True"));
                CustomizedInfo ci = new CustomizedInfo(
                        DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
                WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
                WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
                WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
                properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
            }

			if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
                CustomizedInfo ci = new CustomizedInfo(
                        DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
                // A PUE of 1.0 or less clears the stored value rather than saving it.
                if (reqData.getPue() <= 1.0) {
                    ci.SetValue("pue", "");
                } else {
                    ci.SetValue("pue", "" + reqData.getPue());
				}
                properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			} else if (entityType == EntityType.ROW) {
                CustomizedInfo ci = new CustomizedInfo(
                        DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
                ci.SetValue("ORIENTATION" , "" + reqData.getRowOrientation());
                WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
                properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
            }
			if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM || entityType == EntityType.ROW) {
				// For a single datacenter, room or row, a power of zero or less writes a null
				// limit instead of a number.
				if (reqData.getPower() > 0) {
					properties.add(new Property((EntityProperty.PDU_PWR_LIMIT), "" + reqData.getPower()));
				} else {
					properties.add(new Property((EntityProperty.PDU_PWR_LIMIT), null));
				}
			}

			synchronized (memoryLock) {
				try { 
                // If the property write fails, the ids are reported as failed, but the rack
                // position or room origin below is still saved.
                DcmStub.setEntityProperties(ids[0], properties.toArray(new Property[0]), true);
				} catch (ConsoleStubException e) {
					resp.setFailureIdList(ids);
				}

				if (entityType == EntityType.RACK) {
					RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
					RackPositionData[] rackPos = new RackPositionData[1];
					rackPos[0] = new RackPositionData(ids[0], "", reqData.getGridCol(), reqData.getGridRow(), reqData.getRackDir());
					pos.setAdded(rackPos);
					// The same array is given as both the deleted and the added entries. The
					// change data therefore describes the rack as removed and re-added at the
					// requested grid position and direction.
					pos.setDeleted(rackPos);
					try {
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					} catch (ConsoleDbException e) {
						e.printStackTrace();
					}
				} else if (entityType == EntityType.ROOM) {
					try {
						String conf = "room_" + ids[0] + "_origin";
						int originPos = reqData.getOriginPos();
						// Only origins 0 to 3 are stored. Any other value is saved as 0; for
						// example, 5 becomes 0.
						originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
                        
						DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));					    
                        // The configuration entry is written first, then the default room
                        // background is set for the same origin.
                        setDefaultRoomBackground(ids[0], originPos);
                    } catch (Exception e) {
                        AppLogger.error("fail to set room origin with id:  " + ids[0] + " with exception: " + e.getMessage());
                    }
                }
            }
        } else if (ids.length > 1) {
            // In a group edit, a failure on one entity is recorded and the loop continues with the
            // rest.
            LinkedList<Integer> failedIds = new LinkedList<Integer>();

            // In a group edit, space and power are only written when positive, so zero keeps each
            // entity's own value.
            if ( reqData.getSpace() > 0) {
                properties.add(new Property((EntityProperty.DIMENSION), "" + reqData.getSpace()));
            }
            if ( reqData.getPower() > 0) {
                properties.add(new Property((EntityProperty.PDU_PWR_LIMIT), "" + reqData.getPower()));
            }

            if (entityType == EntityType.RACK) {
                // In a group edit, "use PDU power" can only be switched on; a value of 0 leaves
                // each rack unchanged.
                if (reqData.getUsePduPwr() == 1) {
                    properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, "True"));
                }
                // A rack position is only read and rewritten when at least one positional field in
                // the request is positive.
                if (reqData.getGridRow() > 0 || reqData.getGridCol() > 0 || reqData.getRackDir() > 0) {
                    // edit rack pos
                    RoomPositionData allRackPos = DatabaseAccess.getInstance().getRoomRackPosition(ids);
                    RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
                    RackPositionData[] rackPos = new RackPositionData[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        RackPositionData existingRackPos = null;
                        for (RackPositionData rackPosData : allRackPos.getRacks()) {
                            if (rackPosData.getId() == ids[i]) {
                                existingRackPos = rackPosData;
                                break;
                            }
                        }
                        // start from the existing position if there is one,
                        // then override only the values given in the request
                        double gridCol = 0.0;
                        double gridRow = 0.0;
                        int dir = 0;
                        if (existingRackPos != null) {
                            gridCol = existingRackPos.getX();
                            gridRow = existingRackPos.getY();
                            dir = existingRackPos.getDir();
                        }
                        if (reqData.getGridCol() > 0) {
                            gridCol = reqData.getGridCol();
						}
                        if (reqData.getGridRow() > 0) {
                            gridRow = reqData.getGridRow();
                        }
                        if (reqData.getRackDir() > 0) {
                            dir = reqData.getRackDir();
                        }
                        rackPos[i] = new RackPositionData(ids[i], "", gridCol, gridRow, dir);
                    }
					pos.setAdded(rackPos);
                    // As in the single-rack case, each rack appears in both the deleted and the
                    // added entries, carrying its merged position.
                    pos.setDeleted(rackPos);
                    try {
                        DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
                    } catch (ConsoleDbException e) {
                        AppLogger.warn("Failed to edit rack position data with exception:" + e.getMessage());
                    }
                }
            }
            boolean addedCustomizedInfo = false;
            for (int id : ids) {

                // Remove the CustomizedInfo property added for the previous entity
                if (addedCustomizedInfo) {
                    // The property list is reused for every entity, so the per-entity
                    // CUSTOMIZED_INFO entry is always appended last and must be dropped before the
                    // next entity. The flag records whether the last element is such an entry; if
                    // it were wrong, a shared property would be removed instead.
                    properties.removeLast();
                }

                // The existing CUSTOMIZED_INFO is read for each entity and only the weight fields
                // are overwritten, so each rack keeps its other custom values.
                if (entityType == EntityType.RACK) {
                    // Add a different customized info for each rack. (Weight
                    // field might be different)
                    CustomizedInfo ci = new CustomizedInfo(
                            DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
                    WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
                    WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
                    WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
                    properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
                    addedCustomizedInfo = true;
                } else if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
                    // When the PUE is 1.0 or less, no CUSTOMIZED_INFO entry is added, and each
                    // entity keeps its stored PUE.
                    if (reqData.getPue() > 1.0) {
                CustomizedInfo ci = new CustomizedInfo(
                        DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
                        ci.SetValue("pue", "" + reqData.getPue());
                        properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
                        addedCustomizedInfo = true;
                    } else {
                        addedCustomizedInfo = false;
                    }
                } else if (entityType == EntityType.ROW) {
                    CustomizedInfo ci = new CustomizedInfo(
                            DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
                    WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
                    // A negative row orientation in a group edit leaves each row's stored
                    // orientation in place.
                    if (reqData.getRowOrientation() >= 0) {
                        ci.SetValue("ORIENTATION" , "" + reqData.getRowOrientation()); 
            }
                    properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
                    addedCustomizedInfo = true;
                } else {
                    addedCustomizedInfo = false;
                }

				synchronized (memoryLock) {
					try {
                DcmStub.setEntityProperties(id, properties.toArray(new Property[0]), true);
                        // The room origin is only written after the property write succeeds, and
                        // only when a non-negative origin was sent.
                        if (entityType == EntityType.ROOM && reqData.getOriginPos() >= 0) {
                    try {
                                String conf = "room_" + id + "_origin";
                        int originPos = reqData.getOriginPos();
                                // Same clamp as in the single-entity case: values outside 0 to 3
                                // are stored as 0.
                                originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
                                DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
                                setDefaultRoomBackground(id, originPos);
                    } catch (Exception e) {
                                AppLogger.error("fail to set room origin with id:  " + id + " with exception: " + e.getMessage());
                    }
					}
				} catch (ConsoleStubException e) {
						failedIds.add(id);
					}
				}

            }
			// The ids whose property write failed are returned so the caller can report them.
			resp.addIds(failedIds);
        }
		return resp;
	}

	/**edit device.
	 * @throws ConsoleIllegalArgumentException **/
	public static void editDevice(AddEditDeviceInfo info) throws ConsoleIllegalArgumentException {
		LinkedList<Property> properties = new LinkedList<Property>();
		if (info.getName() != null && !info.isOnlyOptionalEdit())
			properties.add(new Property(EntityProperty.NAME, info.getName()));

		String address = info.getIp();
		if (address == null || address.trim().isEmpty())
			address = info.getHostname();

		DeviceType dType; 
		
		try {
			dType = DeviceType.getEnumType(info.getType()); 
		}
		catch (IllegalArgumentException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_1"), 
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1895890944);
		}

		// Address properties and device type fields are skipped entirely when only optional fields
		// are being edited.
		if(address != null && !info.isOnlyOptionalEdit()) {
			switch (dType) {
			case Server:
				String pType = info.getProtocolType();
				if(ConsoleProtocolType.IPMI.name().equals(pType)){
					// bmc address
					properties.add(	new Property(EntityProperty.BMC_ADDRESS,  address));	      
				} 
				else if(ConsoleProtocolType.SSH_ON_LINUX.name().equals(pType)
						|| ConsoleProtocolType.WMI.name().equals(pType)) {
					// inband
					properties.add(	new Property(EntityProperty.INBAND_ADDRESS, address));
				}
                else if (ConsoleProtocolType.HTTPS.name().equals(pType)) {
                    int[] ids = info.getIds();
                    try {
                        // Only the first id is checked for the connector, so in a multi-edit the
                        // HTTPS address is applied to every device based on that one device; a
                        // lookup failure just leaves the address out.
                        String connector = DcmStub.getEntityProperty(ids[0], EntityProperty.CONNECTOR_NAME);
                        if (connector.equalsIgnoreCase("com.intel.dcm.plugin.redfishPlugin"))
                            properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                    }
                    catch (ConsoleStubException e) {
                    }
                }
				break;
			case PDU:
			case UPS:
			case Network_device:
			case Storage_device:
				// Any protocol other than SSH falls back to the SNMP address; a null protocol type
				// throws NullPointerException here.
				if (info.getProtocolType().equals(ConsoleProtocolType.SSH.name()))
					properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
				else
					properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
				break;
			case Chassis:
				if (info.getProtocolType().equals(ConsoleProtocolType.WS_MAN.name()))
					properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
				else if (info.getProtocolType().equals(ConsoleProtocolType.SSH.name()))
					properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
				else if (info.getProtocolType().equals(ConsoleProtocolType.SNMPv1v2c.name()))
					properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
				else if (info.getProtocolType().equals(ConsoleProtocolType.SNMPv3.name()))
					properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
				else if (info.getProtocolType().equals(ConsoleProtocolType.IPMI.name()))
					properties.add(new Property(EntityProperty.BMC_ADDRESS, address));
				break;
			}
		}
		CustomizedInfo ci = new CustomizedInfo(null, "\u28FF", "\u2800");
		if ((dType == DeviceType.Unsupported ||
				dType == DeviceType.Unmanaged_server ||
				dType == DeviceType.Unmanaged_network_device ||
				dType == DeviceType.Unmanaged_storage_device ||
				dType == DeviceType.Unmanaged_chassis)
				&& !info.isOnlyOptionalEdit()) {

			ci.SetValue(EntityProperty.DEVICE_TYPE.name(), dType.getStrVal());
			String devModelStr = info.getModel() != null ? info.getModel() : "";
			ci.SetValue(EntityProperty.DEVICE_MODEL.name(), devModelStr);
		}
		
		if (info.getGridCountX() > 0)
			ci.SetValue("GridCountX", String.format("%d", info.getGridCountX()));
		if (info.getGridCountY() > 0)
			ci.SetValue("GridCountY", String.format("%d", info.getGridCountY()));
		if (info.getStartGridX() > 0)
			ci.SetValue("StartGridX", String.format("%d", info.getStartGridX()));
		if (info.getStartGridY() > 0)
			ci.SetValue("StartGridY", String.format("%d", info.getStartGridY()));
		
		// -1 means weight was not supplied; any other value, including 0, is stored.
		if (info.getWeight() != -1)
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, info.getWeight());

		if (info.getDeratedPower() > 0)
			properties.add(new Property(EntityProperty.DERATED_PWR, "" + info.getDeratedPower()));

		if (dType == DeviceType.Server || (info.isMulti() &&
			   ( info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.IPMI.value)
			   		|| info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SSH_ON_LINUX.value)
			   		|| info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.WMI.value)
			   		|| info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SERVER.value)
			   		|| info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.HTTPS.value)
			   	   )
			   )) {

			// Nameplate power follows the same rule as size and location: -1 clears the value only
			// on a single edit, a positive value is written, and any other value leaves the stored
			// one untouched.
			if (info.isMulti() == false && info.getNameplatePower() == -1)
				properties.add(new Property(EntityProperty.NAMEPLATE_PWR, null));
			else if (info.getNameplatePower() > 0)
				properties.add(new Property(EntityProperty.NAMEPLATE_PWR, ""
						+ info.getNameplatePower()));
		}

		// A size of -1 (or within 1e-6 of it, since size may be floating point) on a single edit
		// clears DIMENSION; for multi-edits -1 is ignored so each device keeps its own value, and
		// only positive sizes are written.
		if (info.isMulti() == false && (info.getSize() == -1 || Math.abs(info.getSize() + 1) < 1e-6))
			properties.add(new Property(EntityProperty.DIMENSION, null));
		else if (info.getSize() > 0)
			properties.add(new Property(EntityProperty.DIMENSION, "" + info.getSize()));

		if (info.isMulti() == false && info.getLocation() == -1)
			properties.add(new Property(EntityProperty.LOCATION, null));
		else if (info.getLocation() > 0)
			properties.add(new Property(EntityProperty.LOCATION, "" + info.getLocation()));

		if (info.getDescription() != null && info.getDescription().isEmpty())
			properties.add(new Property(EntityProperty.DESCRIPTION, null));
		else if (info.getDescription() != null)
			properties.add(new Property(EntityProperty.DESCRIPTION, info.getDescription()));

		if (info.getReportInletTemp() != null && !info.getReportInletTemp().isEmpty()
				&& !info.isOnlyOptionalEdit()) {
			properties.add(new Property(EntityProperty.REPORT_INLET_TEMP, info.getReportInletTemp()));
		}
		// Ages outside 0..9999 are treated as "not set" and leave BIRTHDAY unchanged.
		if (info.getAge()>= 0 && info.getAge() < MAX_DEVICE_AGE) {
			Date now = new Date();
			// Age is in days; the 1000L literal makes the product long, so 9999 days (about 8.6e11
			// ms) does not overflow int. Example: age 1 gives a birthday 86,400,000 ms before now.
			Date birthday = new Date(now.getTime()-info.getAge()*24*3600*1000L);  
			properties.add(new Property(EntityProperty.BIRTHDAY, "" + dateFormatter.format(birthday)));
		}
		if (!info.isOnlyOptionalEdit()){
			for (PropertyBean pb : info.getProtocolInfo()){
				EntityProperty propertyName;

				try {
					propertyName = EntityProperty.valueOf(pb.getName());
				}
				catch (IllegalArgumentException e) {
					throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_2"), 
							ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
							-1895890944);
				}
				// An empty or missing value clears the property rather than storing an empty
				// string.
				if (pb.getValue()==null || pb.getValue().isEmpty())
					properties.add(new Property(propertyName,  null));
				else {
					String value = pb.getValue();
					switch (propertyName) {
					case BMC_USER:
					case INBAND_USERNAME:
					case SSH_USER:
					case HTTP_BASIC_USER:
					case SNMP_USER:
					case INBAND_OS_TYPE:
						value = pb.getValue();
						break;
					}

					properties.add(new Property(propertyName,  value));
				}
			}
		}
		// Failures on one device do not stop the loop; the remaining devices are still edited, and
		// only the last exception is kept and reported once as a generic edit error.
		Throwable exp = null;
		boolean singleEdit = (info.getIds().length == 1);
		// Standard properties and customized info are written in two separate calls per device, so
		// a failure between them can leave a device with only the first set applied.
		for (int id : info.getIds()) {
			try {

				if(info.getCustomAttributes()!=null && !info.getCustomAttributes().isEmpty()) {
					Map<Integer, Object> caMap = convertCusomAttributesFromReq(info.getCustomAttributes());
					DcmStub.setEntityProperties(id, 
							properties.toArray(new Property[0]),
							false, caMap);
				}
				else
					DcmStub.setEntityProperties(id, properties.toArray(new Property[0]), false);
				//set customized properties separately
				CustomizedInfo oldCustInfo = new CustomizedInfo(
						DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO),
						"\u28FF", "\u2800");
				// Merges the new customized fields over the device's stored ones, so fields not
				// present in ci survive; the whole string is then written back as one
				// CUSTOMIZED_INFO property.
				oldCustInfo.SetValue(ci);
				
				// Only a single-device edit may drop grid and weight fields that were left out of
				// the request; on a multi-edit an absent field means "leave unchanged", so each
				// device keeps its own values.
				if (singleEdit && !ci.hasField("GridCountX")
						&& oldCustInfo.hasField("GridCountX"))
					oldCustInfo.removeField("GridCountX");
				if (singleEdit && !ci.hasField("GridCountY")
						&& oldCustInfo.hasField("GridCountY"))
					oldCustInfo.removeField("GridCountY");
				if (singleEdit && !ci.hasField("StartGridX")
						&& oldCustInfo.hasField("StartGridX"))
					oldCustInfo.removeField("StartGridX");
				if (singleEdit && !ci.hasField("StartGridY")
						&& oldCustInfo.hasField("StartGridY"))
					oldCustInfo.removeField("StartGridY");
				if (singleEdit && !ci.hasField(WeightUtil.WeightDataType.WEIGHT.customInfoField)
						&& oldCustInfo.hasField(WeightUtil.WeightDataType.WEIGHT.customInfoField))
					oldCustInfo.removeField(WeightUtil.WeightDataType.WEIGHT.customInfoField);
				
				DcmStub.setEntityProperties(id, 
						new Property[] {
							new Property(EntityProperty.CUSTOMIZED_INFO, oldCustInfo.toString())
						},
						true);
				isDeviceListDirty.set(true);
				if (dType == DeviceType.Server) {
					EPRActionInfo action =DatabaseAccess.getInstance().getEPRActionInfo(id);
					if (action == null) {
						action =  new EPRActionInfo(id, 0);
						DatabaseAccess.getInstance().addEPRActionInfo(action);
					}
				}
			}
			catch (ConsoleStubException e) {
				exp = e;
			}
			catch (ConsoleDbException e) {
				exp = e;
			}
		}
		try {
			// A negative EPR user action means "not specified"; otherwise it is applied to all ids
			// in one call after the per-device loop.
			if (info.getEprUserAction() >= 0)
				DatabaseAccess.getInstance().editEPRActionInfo(info.getIds(), info.getEprUserAction());
		} catch (ConsoleDbException e) {
			exp = e;
		}
		
		if (exp != null)
		throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), 
					-1895890944);
	}
	
	public static IdResponse addGroup(AddEditGroupInfo reqData) 
			throws ConsoleIllegalArgumentException, ConsoleStubException {

		EntityType entityType = null;
		try {
			entityType = EntityType.valueOf(reqData.getType());
		}
		catch (IllegalArgumentException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"), 
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1895890944);
		}
		LinkedList<Property> properties = new LinkedList<Property>();
		
		//name
		properties.add(new Property(EntityProperty.NAME, reqData.getName()));
		
		//description		
		if (reqData.getDescription() == null)
			reqData.setDescription("");
		properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));

		//space
		if (entityType == EntityType.RACK) {
			if (reqData.getSpace() != 0) {
				properties.add(new Property(EntityProperty.DIMENSION, "" + reqData.getSpace()));
			}
			// For racks the power limit is always written, even when zero, unlike the
			// positive-only rule for datacenter, room and row.
			properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
		}
		
		
		//power
		if (reqData.getPower() > 0 && ((entityType == EntityType.DATACENTER)
				|| (entityType == EntityType.ROOM)
				|| (entityType == EntityType.ROW)))
			properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
		
		//rack usePduPower

		if (entityType == EntityType.RACK)
			properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR,
					(reqData.getUsePduPwr() == 0)? "False" : "True"));

		//customized information: pue, rackType, weight, weight capacity , tenant info
		CustomizedInfo ci = new CustomizedInfo(null);

		// PUE is stored only when greater than 1; rows and racks never reach this branch's PUE
		// handling because of the entity type check.
		if ((reqData.getPue() > 1) && ((entityType == EntityType.DATACENTER) 
				|| (entityType == EntityType.ROOM))) {
			ci.SetValue("pue", "" + reqData.getPue());
		}
		else if (entityType == EntityType.ROW) {
			ci.SetValue("ORIENTATION", "" + reqData.getRowOrientation());
		}
		else if (entityType == EntityType.RACK) {
			if (reqData.getRackType() == 1)
				ci.SetValue("rackType", "" + reqData.getRackType());
		}

		if (entityType == EntityType.ROW || entityType == EntityType.RACK) {
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
		}
		
		if (reqData.isHasTenantOwner()) {
			int userid = reqData.getTenantOwnerId();
			ci.SetValue("ownerid", String.format("%d", userid));
		}
		
		if (!ci.isEmpty())
			properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));

		Date creationDate = new Date();
		properties.add(new Property(EntityProperty.CREATION_DATE, "" + dateFormatter.format(creationDate)));
		
		int entityId = 0;
		// Holding memoryLock makes entity creation, parent association and position setup one step
		// relative to other code locking the same object.
		synchronized (memoryLock) {
			try {
				entityId = DcmStub.addEntity(entityType, properties.toArray(new Property[0]), true);
			} catch (ConsoleStubException e1) {
				AppLogger.error("fail to add group " + e1.getMessage());
				throw e1;
			}
			try {
				if (entityType != EntityType.DATACENTER) {
					// associate to parent
					if (reqData.getParentId() != -2) //no parent
						DcmStub.associateEntity(reqData.getParentId(), entityId);
				}
				if (entityType == EntityType.RACK) {
					//set rack position
					RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
					RackPositionData[] rackPos = new RackPositionData[1];
					rackPos[0] = new RackPositionData(entityId, "", reqData.getGridCol(), 
							reqData.getGridRow(), reqData.getRackDir());
					pos.setAdded(rackPos);
					// The same position is passed as both added and deleted, so any existing entry
					// for this rack is replaced by the new one.
					pos.setDeleted(rackPos);
					try {
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					} catch (ConsoleDbException e) {
						AppLogger.error("fail to set rack position with id:  " 
								+ entityId  + " with exception: " + e.getMessage());
					}
					
				}
				else if (entityType == EntityType.ROOM) {
					//set room origin
					try {
						String conf = "room_"+ entityId +"_origin";
						int originPos = reqData.getOriginPos();
						// Origin positions outside 0..3 fall back to 0.
						originPos = (originPos >=0 && originPos <=3)? originPos : 0;
						DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
						
						//set default background
						setDefaultRoomBackground(entityId, originPos);
					} catch (Exception e) {
						AppLogger.error("fail to set room origin with id:  " 
								+ entityId + " with exception: " + e.getMessage());
					}
				}
			} catch (ConsoleStubException e) {
				// If associating or positioning fails with a stub error, the new entity is removed
				// again so no orphan group is left, then the error is rethrown.
				DcmStub.removeEntity(entityId, true);
				AppLogger.error("fail to associate entity " + entityId + " to group " 
						+ reqData.getParentId() + ", " + e.getMessage());
				throw e;
			} 
		}
		IdResponse ret = new IdResponse();
		ret.setId(entityId);
		return ret;
	}

	/** sends a warning event when devices without power monitoring capability are added to a rack **/
	private static void checkAddDeviceToRack(MoveGroupsRequest req) {
		int[] entityList = req.getEntities();
		int oldParent = req.getOldParentId();
		int newParent = req.getNewParentId();
		
		// Only moves from parent id 0 count as adding devices to a rack; moves between groups send
		// no warning.
		if (oldParent != 0)
			return;
		
		try {
			//get new parent properties
			Property[] entityProperties = DcmStub.getEntityProperties(newParent);
    		EntityType parentType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProperties));
    		
    		if (parentType != EntityType.RACK)
    			return;
    		
			String caps = null;
			StringBuffer sb = new StringBuffer();

			// For a single entity the caller's caps string is used instead of reading
			// CAPABILITIES; an empty entity list with caps set would fail on entityList[0].
			if (entityList.length <= 1 && req.getCaps() != null) {
	    		String entityType = DcmStub.getEntityProperty(entityList[0], EntityProperty.ENTITY_TYPE);
	    		if (entityType.equalsIgnoreCase("Enclosure"))
					return;
				caps = req.getCaps();
				
				if (!caps.contains(NodeCapabilityType.POWER.getDescription()) &&
						!caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription()) &&
						!caps.contains(NodeCapabilityType.POWER_ESTIMATION.getDescription())){

					entityProperties = DcmStub.getEntityProperties(entityList[0]);
					sb.append(' ');
					sb.append(getPropertyValue(EntityProperty.NAME, entityProperties));
					sb.append(',');
				}
			} 
			else {
				for (int id : entityList) {
					entityProperties = DcmStub.getEntityProperties(id);
		    		String entityType = getPropertyValue(EntityProperty.ENTITY_TYPE, entityProperties);
		    		if (entityType.equalsIgnoreCase("Enclosure"))
		    			continue;
					caps = getPropertyValue(EntityProperty.CAPABILITIES, entityProperties);
		    		
					if (!caps.contains(NodeCapabilityType.POWER.getDescription()) &&
							!caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription()) &&
							!caps.contains(NodeCapabilityType.POWER_ESTIMATION.getDescription())){

						sb.append(' ');
						sb.append(getPropertyValue(EntityProperty.NAME, entityProperties));
						sb.append(',');
					}
				}
			}
			if (sb.length() > 0) {
				// Drops the trailing comma and turns the last remaining comma into " and".
				// Example: " A, B, C," becomes " A, B and C".
				sb.deleteCharAt(sb.length()-1);
				int i = sb.lastIndexOf(",");
				if (i > 0)
					sb.replace(i, i+1, " and");
				String msg = String.format("Device%s do(es) not have power monitoring"
						+  " capability. Please specify power estimator(s) for the device(s).", sb.toString());
				try {
					EventReqHandler.sendCustomizedPredefinedEvent( 
							newParent, CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.toString(), 
							SeverityLevel.WARNING, CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.get_value(),
							new Date(), msg);
				} catch (ConsoleDbException e) {
					AppLogger.error(e.getMessage());
				}
			}
		} catch (ConsoleStubException e1) {
		} 	
	}
	
	public static void setDeviceListDirty() {
		isDeviceListDirty.set(true);
	}

/**
 * Datacenter model API implementations and helper functions.
 */
    public static ManageGroupResponse moveGroups(MoveGroupsRequest req)
            throws ConsoleIllegalArgumentException,
            ConsoleStubException {
        ManageGroupResponse resp = new ManageGroupResponse();
        LinkedList<Integer> failedIds = new LinkedList<>();
        Property[] oldParentProperties = null;

        // The whole validate-and-move sequence runs under memoryLock so getVisualRackInfo never
        // reads a rack while its membership is half changed.
        synchronized (memoryLock) {
            int[] entityList = req.getEntities();
            int oldParent = req.getOldParentId();
            int newParent = req.getNewParentId();
            String dType = req.getDeviceType();
            String newParentType = DcmStub.getEntityProperty(newParent, EntityProperty.ENTITY_TYPE);

            //Validate whether it's allowed to move servers into chassis
            boolean isMoveToEnclosure = false;
            // The chassis check applies only when the target type is Enclosure and the request's
            // device type is Blade or NODE; other moves into an enclosure skip it.
            if (newParentType.equalsIgnoreCase("Enclosure") &&
                dType != null && (dType.equalsIgnoreCase("Blade") || dType.equalsIgnoreCase("NODE"))) {
                isMoveToEnclosure = true;
                for (int entity : entityList) {
                    // The connector name is lowercased once, so the endsWith tests compare in
                    // lower case and the mixed-case names below rely on equalsIgnoreCase.
                    String connector = DcmStub.getEntityProperty(entity, EntityProperty.CONNECTOR_NAME).toLowerCase();
                    //PDUs, UPSs and chassis cannot be moved into a chassis
                    if (connector.endsWith("pduplugin") ||
                        connector.endsWith("upsplugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.hpBladeOAPlugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.ciscoUCSChassisPlugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.dellCMCSSHPlugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.hpSLAPMPlugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.dellCMCPlugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.ibmAMMPlugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.ibmCMMPlugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.hitachiCB500Plugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.huaweiMM910Plugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.lenovoFPCPlugin") ||
                        connector.equalsIgnoreCase("com.intel.dcm.plugin.supermicroCMMPlugin")) {
                        throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"),
                                ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                    } else if (connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyPlugin")) {
                        String customizedInfo = DcmStub.getEntityProperty(entity, EntityProperty.CUSTOMIZED_INFO);
                        //Only the dummy unmanaged server is allowed to move into chassis
                        if (!customizedInfo.contains("Unmanaged server")) {
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"),
                                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                        }
                    } else if (connector.endsWith("sshplugin") ||
                        connector.endsWith("snmpplugin") ||
                        connector.endsWith("redfishplugin")) {
                        String deviceType = DcmStub.getEntityProperty(entity, EntityProperty.DEVICE_TYPE);
                        //Unknown device type will be treated as server
                        if (deviceType.equalsIgnoreCase("Unknown") ||
                            deviceType.equalsIgnoreCase("Server") ||
                            deviceType.equalsIgnoreCase("Blade")) {
                            // Any single invalid entity throws for the whole request before
                            // anything is moved, so validation is all-or-nothing.
                            continue;
                        } else {
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"),
                                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                        }
                    } else {
                        String deviceType = DcmStub.getEntityProperty(entity, EntityProperty.DEVICE_TYPE);
                        if (deviceType.equalsIgnoreCase("Server") ||
                            deviceType.equalsIgnoreCase("Blade") ||
                            deviceType.equalsIgnoreCase("Unknown")) {
                            continue;
                        } else {
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"),
                                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                        }
                    }
                }
            }

            //if move to enclosure, need to validate the moved servers and blades against the enclosure's blade list
            boolean isEnclosure;
            // A forced move skips matching the moved entities against the enclosure's own blade
            // list.
            if (isMoveToEnclosure && !req.isForceMove()) {
                isEnclosure = false;
                try {
                    String typeStr = null;
                    String parentConnector = null;
                    if (newParent != 0) {
                        // Get Type for parent entity
                        typeStr = DcmStub.getEntityProperty(newParent, EntityProperty.ENTITY_TYPE);
                        parentConnector = DcmStub.getEntityProperty(newParent, EntityProperty.CONNECTOR_NAME).toLowerCase();

                        if (!typeStr.isEmpty() && typeStr.equalsIgnoreCase("enclosure")) {
                            // Enclosures from these connectors are not checked against a blade
                            // list; for them isEnclosure stays false.
                            if (!parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.ibmAMMPlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.snmpPlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.sshPlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.redfishPlugin")) {
                                isEnclosure = true;
                            }
                        }
                    }
                } catch (ConsoleStubException e) {
                    // rethrow to web and let ExceptionHandler do the handling
                    throw e;
                }

                if (isEnclosure) {
                    EnclosureBladeInfo encloseInfo = null;
                    try {
                        encloseInfo = DcmStub.getEnclosureAndBladeInfo(newParent);
                    } catch (Exception e) {
                        // If the enclosure's blade info cannot be read, the blade-list check is
                        // skipped and the move proceeds.
                        encloseInfo = null;
                    }
                    if (encloseInfo != null) {
                        for (int bladeId : entityList) {
                            boolean found = false;
                            String bladeTag = null;
                            String macAddress = null;
                            try {
                                bladeTag = DcmStub.getEntityProperty(bladeId, EntityProperty.ASSET_TAG);
                                macAddress = DcmStub.getEntityProperty(bladeId, EntityProperty.BMC_MAC_ADDRESS);
                            } catch (Exception ex) {
                                // missing tag or MAC address means the blade cannot be matched
                            }
                            for (BladeInfo bladeInfo : encloseInfo.blades) {
                                // An entity matches a blade when either its asset tag or its BMC
                                // MAC equals the blade's, case-insensitively; if both reads failed
                                // it can never match and the move is rejected.
                                if ((bladeTag != null && bladeTag.equalsIgnoreCase(bladeInfo.serviceTag))
                                    || (macAddress != null && macAddress.equalsIgnoreCase(bladeInfo.MACAddress))) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Blade_Move"),
                                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1912471549);
                            }
                        }
                    }
                }
            }

            try {
                //get the parent properties
                if (oldParent != 0) {
                    oldParentProperties = DcmStub.getEntityProperties(oldParent);
                }
                // This read is kept only for its exception: a missing new parent aborts the move
                // before anything is disassociated.
                DcmStub.getEntityProperties(newParent);
            } catch (ConsoleStubException e) {
                // rethrow to web and let ExceptionHandler do the handling
                throw e;
            }

            //firstly, the physical parent of each entity should be equal to parameter oldParentId
            if (oldParent != 0) {
                // Every entity must sit under oldParent before any is moved, so a mismatch rejects
                // the whole request with nothing changed.
                for (int id : entityList) {
                    try {
                        int parent = DcmStub.getPhysicalParent(id);
                        if (parent != oldParent) {
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_7"),
                                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                        }
                    } catch (ConsoleStubException e) {
                        // rethrow to web and let ExceptionHandler do the handling
                        throw e;
                    }
                }
            }

            //secondly, disassociate entity from old parent and then associate entity to the new parent
            for (int id : entityList) {
                try {
                    if (oldParent != 0) {
                        DcmStub.disassociateEntity(oldParent, id);
                        // The dirty flag is raised on each change to the old parent, including the
                        // restoring association after a failed move.
                        isDeviceListDirty.set(true);
                    }
                } catch (Exception e) {
                    // A failed disassociate records the id and skips it; the entity stays with its
                    // old parent and later entities still move.
                    failedIds.add(id);
                    // don't do anything as we want to continue to the next device
                    continue;
                }
                //The oldParent is rack, device associate to the different rack, need to remove PDU's estimators
                if (oldParent != newParent && oldParentProperties != null &&
                    EntityType.RACK.name().equals(getPropertyValue(EntityProperty.ENTITY_TYPE, oldParentProperties))) {
                    try {
                        Property[] ps = DcmStub.getEntityProperties(id);
                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
                        if (DeviceType.PDU.getStrVal().equals(deviceType)) {
                            removePDUPwrEstimator(oldParent, id);
                        }
                    } catch (ConsoleStubException cse) {
                        //no need to handle
                    }
                }
                try {
                    DcmStub.associateEntity(newParent, id);
                } catch (Exception e) {
                    // A failed association is reported even if restoring it to the old parent
                    // succeeds, so the caller sees it as not moved.
                    failedIds.add(id);
                    //when associate to new parent failed, need to associate back to old parent
                    try {
                        // With oldParent 0 there is nothing to restore, so an entity whose
                        // association fails is left without a parent.
                        if (oldParent != 0) {
                            DcmStub.associateEntity(oldParent, id);
                            isDeviceListDirty.set(true);
                        }
                    } catch (ConsoleStubException ex) {
                        //don't do anything
                    }
                }
            }

            //Logical groups need no rack or EPR updates
            if (!newParentType.equalsIgnoreCase("LOGICAL_GROUP")) {
                // Rack and EPR updates run after the move loop and also cover entities listed in
                // failedIds.
                checkAddDeviceToRack(req);
                checkEPRChanges(req);
            }
            resp.addIds(failedIds);
        }

        return resp;
    }

    private static void checkEPRChanges(MoveGroupsRequest req) throws ConsoleStubException {
        // Either room may be 0 (no parent given) or -1 (no room found); both are passed on to
        // processEPRRoomChange unchanged.
        int oldRoom = getPhysicalParent(req.getOldParentId(), EntityType.ROOM);
        int newRoom = getPhysicalParent(req.getNewParentId(), EntityType.ROOM);
        try {
            PolicyControl.processEPRRoomChange(getSubNodeList(req.getEntities()), oldRoom, newRoom);
        } catch (ConsoleDbException ex) {
            // don't throw this exception
        }
    }

    public static String getEntityType(int entityId) {
        try {
            return DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE);
        } catch (Exception e) {
            // Any lookup failure gives an empty string, which matches no type name, so
            // getPhysicalParent treats it as a non-match.
            return "";
        }
    }

    /**
     * return the physical parent of one specific type, for example if type is ROOM
     * the id of the room the entity belongs to; if it's not associated with
     * an entity of that type, then return -1. If entity itself is in-line with type,
     * then return this entity.
     * 
     * @param id
     * @param type
     * @return 0 if 0 is passed in, -1 if no parent of the type is found, else the valid entity id
     * @throws ConsoleStubException
     */
    public static int getPhysicalParent(int id, EntityType type) throws ConsoleStubException {
        if (id == 0) {
            return 0;
        }
        // An entity whose own type matches is returned as itself, so asking for the ROOM of a room
        // id returns that room id.
        if (getEntityType(id).equalsIgnoreCase(type.name())) {
            return id;
        } else {
            int parentId = DcmStub.getPhysicalParent(id);
            while (parentId > 0) {
                try {
                    if (getEntityType(parentId).equalsIgnoreCase(type.name())) {
                        return parentId;
                    }
                } catch (Exception e) {
                    // Any failure while reading a parent's type ends the walk with -1, the same
                    // result as finding no parent of that type.
                    return -1;
                }
                parentId = DcmStub.getPhysicalParent(parentId);
            }
            return -1; //cannot find a parent of the given type
        }
    }

    /**
     * when move PDU, need to remove its related power estimators(PDUOutletEstimator:XX)
     * 
     * @param rackId
     * @param pduId
     * @throws ConsoleStubException
     */
    private static void removePDUPwrEstimator(int rackId, int pduId) throws ConsoleStubException {
        // Only NODE entities under the rack are scanned, so estimators set on other entity types
        // keep references to the moved PDU.
        EntityDetailedInfo[] entityDetails = DcmStub.enumerateEntitiesWithDetails(rackId, EntityType.NODE);

        for (EntityDetailedInfo detail : entityDetails) {
            Property[] ps = detail.getEntityProperty();
            String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);

            // An estimator has the form "PDUOutletEstimator:pdu,outlet;pdu,outlet"; for example
            // "PDUOutletEstimator:12,3;15,4" with PDU 12 moved becomes "PDUOutletEstimator:15,4".
            if (estimator.startsWith("PDUOutletEstimator:")) {
                //PDUOutletEstimator:XX,XX;XX,XX
                String part = estimator.substring("PDUOutletEstimator:".length());
                String[] pduAndOutlets = part.split(";");
                String newEstimator = null;

                for (String pduAndOutlet : pduAndOutlets) {
                    String[] dId = pduAndOutlet.split(",");
                    // A pair without exactly one comma is logged and dropped from the rebuilt
                    // estimator, so one malformed pair does not stop the rest being kept.
                    if (dId.length != 2) {
                        AppLogger.error("Invalid power estimator: " + estimator);
                        continue;
                    }
                    // A non-numeric PDU id throws NumberFormatException here, which is unchecked
                    // and aborts the whole scan and the calling move loop.
                    int currentPduId = Integer.parseInt(dId[0].trim());

                    if (currentPduId != pduId) {
                        //drop PDUs that no longer exist
                        try {
                            // A pair is kept only if its PDU can still be read, so pairs for
                            // deleted PDUs are cleaned out at the same time as the moved one.
                            DcmStub.getEntityProperties(currentPduId);
                        } catch (ConsoleStubException e) {
                            continue;
                        }

                        if (newEstimator == null) {
                            newEstimator = pduAndOutlet;
                        } else {
                            newEstimator = newEstimator + ";" + pduAndOutlet;
                        }
                    }
                }

                // When every pair is dropped the estimator is written as null, clearing it, rather
                // than as a bare prefix with no pairs.
                if (newEstimator != null) {
                    newEstimator = "PDUOutletEstimator:" + newEstimator;
                }
                setPowerEstimator(detail.getEntityId(), newEstimator);
            }
        }
    }

    private static void setPowerEstimator(int deviceId, String estimator) {
        Property[] p = new Property[1];
        p[0] = new Property();
        p[0].setName(EntityProperty.PWR_ESTIMATOR);
        p[0].setValue(estimator);
        try {
            DcmStub.setEntityProperties(deviceId, p, true);
        } catch (ConsoleStubException e) {
            //no need to handle
        }
    }

    public static GetVisualRackInfoResponse getVisualRackInfo(int entityId, boolean getMeasurements) throws
            ConsoleStubException {
        GetVisualRackInfoResponse rackInfo = new GetVisualRackInfoResponse();
        //Find the rack that holds the entity
        int id = getParentRack(entityId);
        rackInfo.setId(id);

        // Monitored devices are read outside memoryLock, so the monitored flags may reflect a
        // slightly different moment than the rack contents.
        int[] ids = DcmStub.getMonitoredDevices(id);
        HashSet<Integer> monitoredDeviceSet = new HashSet<>();
        if (ids != null && ids.length > 0) {
            for (int device : ids) {
                monitoredDeviceSet.add(device);
            }
        }

        Property[] rackProps = null;
        EntityDetailedInfo[] subEntityInfos = null;

        // Only the property and child reads need the lock; building the response afterwards works
        // on these fetched copies.
        synchronized (memoryLock) {
            rackProps = DcmStub.getEntityProperties(id);
            subEntityInfos = DcmStub.enumerateEntitiesWithDetails(id, null);
        }

        for (Property p : rackProps) {
            switch (p.getName()) {
                case NAME: {
                    rackInfo.setName(p.getValue());
                    break;
                }
                case DESCRIPTION: {
                    rackInfo.setDesc(p.getValue());
                    break;
                }
                case DIMENSION: {
                    // The rack's DIMENSION is its space in units; a non-numeric value throws
                    // NumberFormatException out of this method.
                    rackInfo.setSpace(Integer.parseInt(p.getValue()));
                    break;
                }
            }
        }

        List<VisualRackDeviceInfo> entityInfoList = getEntityInfoList(getMeasurements, monitoredDeviceSet, subEntityInfos);

        // Locations are adjusted against the rack space after all devices are gathered, so
        // filtered-out devices take no part.
        updateLocationForVisualRack(rackInfo.getSpace(), entityInfoList);

        rackInfo.setDevices(entityInfoList.toArray(new VisualRackDeviceInfo[entityInfoList.size()]));
        return rackInfo;
    }

    static List<VisualRackDeviceInfo> getEntityInfoList(boolean getMeasurements,
            HashSet<Integer> monitoredDeviceSet, EntityDetailedInfo[] subEntityInfos) throws ConsoleStubException {
        List<VisualRackDeviceInfo> entityInfoList = new LinkedList<>();

        for (EntityDetailedInfo e : subEntityInfos) {
            VisualRackDeviceInfo deviceInfo = new VisualRackDeviceInfo();
            deviceInfo.setId(e.getEntityId());
            if (monitoredDeviceSet.contains(deviceInfo.getId())) {
                deviceInfo.setMonitored(true);
            } else {
                deviceInfo.setMonitored(false);
            }

            boolean isDummy = false;
            String customizedInfo = null;
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME: {
                        deviceInfo.setName(p.getValue());
                        break;
                    }
                    case ASSET_TAG: {
                        deviceInfo.setAssetTag(p.getValue());
                        break;
                    }
                    case DEVICE_MODEL: {
                        deviceInfo.setModel(p.getValue());
                        break;
                    }
                    case DEVICE_TYPE: {
                        deviceInfo.setType(p.getValue());
                        // A device of type Unknown is treated as a dummy, so its model comes from
                        // the customized info instead of DEVICE_MODEL.
                        if (deviceInfo.getType().equalsIgnoreCase("Unknown")) {
                            isDummy = true;
                        }
                        break;
                    }
                    case CUSTOMIZED_INFO: {
                        customizedInfo = p.getValue();
                        break;
                    }
                    case DIMENSION: {
                        deviceInfo.setSize(Double.parseDouble(p.getValue()));
                        break;
                    }
                    case LOCATION: {
                        deviceInfo.setLoc(Integer.parseInt(p.getValue()));
                        break;
                    }
                    case CONNECTOR_NAME: {
                        if (p.getValue().equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                            isDummy = true;
                        }
                        break;
                    }
                }
            }

            // CustomizedInfo is split with these two separator characters; a null string is passed
            // as is when the property is absent.
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28ff", "\u2800");
            if (isDummy) {
                deviceInfo.setModel(ci.GetValue(EntityProperty.DEVICE_MODEL.name()));
            }
            if (ci.hasField("GridCountX")) {
                deviceInfo.setGridCountX(Integer.parseInt(ci.GetValue("GridCountX")));
            }
            if (ci.hasField("GridCountY")) {
                deviceInfo.setGridCountY(Integer.parseInt(ci.GetValue("GridCountY")));
            }

            if ("Enclosure".equalsIgnoreCase(deviceInfo.getType())) {
                int bladeNum = DcmStub.enumerateEntities(deviceInfo.getId(), EntityType.NODE).length;
                deviceInfo.setBladeNum(bladeNum);
                // Chassis blade layout is filled only when both grid counts are positive, so a
                // chassis without grid fields shows just its blade count.
                if (deviceInfo.getGridCountX() > 0 && deviceInfo.getGridCountY() > 0) {
                    fillVisualRackChassisBladeInfo(deviceInfo, getMeasurements);
                }
            }

            //only these device types are shown in the visual rack
            if (deviceInfo.getType() == null ||
                deviceInfo.getType().equalsIgnoreCase("Unknown") ||
                deviceInfo.getType().equalsIgnoreCase("Server") ||
                deviceInfo.getType().equalsIgnoreCase("Blade") ||
                deviceInfo.getType().equalsIgnoreCase("Enclosure") ||
                deviceInfo.getType().equalsIgnoreCase("Network device") ||
                deviceInfo.getType().equalsIgnoreCase("Storage device") ||
                deviceInfo.getType().equalsIgnoreCase("UPS") ||
                deviceInfo.getType().equalsIgnoreCase("PDU")) {

                if (getMeasurements) {
                    PtData[] entityPtData = DataAccess.getCurrentData(
                            e.getEntityId(), QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
                    // The last sample in the returned array is taken as the current inlet
                    // temperature; an empty result leaves it unset.
                    if (entityPtData.length >= 1) {
                        PtData data = entityPtData[entityPtData.length - 1];
                        deviceInfo.setInletTemp((int) data.getValue64());
                    }

                    // PDU entities report PDU power, other entities report IT equipment power
                    if ("PDU".equalsIgnoreCase(deviceInfo.getType())) {
                        PtData[] ptDatas = DataAccess.getCurrentData(e.getEntityId(),
                                QueryType.PDU_PWR, null, true, AggregationLevel.SELF);
                        // PDU power falls back to -1 when no data is returned, and the long value
                        // is cast to int.
                        int power = (int)(ptDatas != null  && ptDatas.length > 0 ?
                                ptDatas[ptDatas.length - 1].getValue64() : -1);

                        deviceInfo.setPower(power);
                    } else {
                        deviceInfo.setPower(DcmStub.getLatestMetricData(e.getEntityId(),
                                MetricType.IT_EQPMNT_PWR).getValue());
                    }
                }
                entityInfoList.add(deviceInfo);
            }
        }
        return entityInfoList;
    }

    public static void fillVisualRackChassisBladeInfo(VisualRackDeviceInfo deviceInfo, boolean getMeasurements) throws ConsoleStubException {
        List<VisualRackBladeInfo> bladeInfoList = new LinkedList<>();
        EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(deviceInfo.getId(),null);
        for (EntityDetailedInfo e : subEntityInfos) {
            VisualRackBladeInfo bladeInfo = new VisualRackBladeInfo();
            bladeInfo.setId(e.getEntityId());
            String customizedInfo=null;
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME: bladeInfo.setName(p.getValue());break;
                    case CUSTOMIZED_INFO: customizedInfo= p.getValue(); break;
                    default:break;
                }
            }
            // The separator arguments must match those used when the customized info was written,
            // or no fields are found. Integer.parseInt below throws NumberFormatException on a
            // non-numeric stored value.
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28ff", "\u2800");
            if(ci.hasField("GridCountX")){
                bladeInfo.setGridCountX(Integer.parseInt(ci.GetValue("GridCountX")));
            }
            if(ci.hasField("GridCountY")){
                bladeInfo.setGridCountY(Integer.parseInt(ci.GetValue("GridCountY")));
            }
            if(ci.hasField("StartGridX")){
                bladeInfo.setStartGridX(Integer.parseInt(ci.GetValue("StartGridX")));
            }
            if(ci.hasField("StartGridY")){
                bladeInfo.setStartGridY(Integer.parseInt(ci.GetValue("StartGridY")));
            }

            // Uses the last returned sample. Power is -1 when no data point exists.
            if (getMeasurements) {
                PtData[] entityPtData = DataAccess.getCurrentData(e.getEntityId(),
                        QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    bladeInfo.setInletTemp((int) data.getValue64());
                }
                PtData[] ptDatas = DataAccess.getCurrentData(e.getEntityId(),
                        null, MetricType.IT_EQPMNT_PWR, true, AggregationLevel.SELF);
                // The 64-bit value is narrowed to int.
                int power = (int)(ptDatas!=null && ptDatas.length>0 ? ptDatas[ptDatas.length-1].getValue64() : -1);
                bladeInfo.setPower(power);
            }

            bladeInfoList.add(bladeInfo);
        }
        deviceInfo.setBlades(bladeInfoList.toArray(new VisualRackBladeInfo[bladeInfoList.size()]));
    }

    public static GetVisualRackInfoResponse getFrontViewRackInfo(int id) throws ConsoleStubException {
        Property[] rackProps = DcmStub.getEntityProperties(id);
        GetVisualRackInfoResponse rackInfo = new GetVisualRackInfoResponse();
        // DIMENSION is the rack height in units. A missing or non-numeric value makes parseInt
        // throw.
        rackInfo.setSpace(Integer.parseInt(getPropertyValue(EntityProperty.DIMENSION, rackProps)));
        rackInfo.setId(id);

        List<VisualRackDeviceInfo> entityInfoList = new LinkedList<>();
        EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(id,null);
        for (EntityDetailedInfo e : subEntityInfos) {
            VisualRackDeviceInfo deviceInfo = new VisualRackDeviceInfo();

            deviceInfo.setId(e.getEntityId());
            String customizedInfo=null;
            boolean isDummy=false;
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:                  deviceInfo.setName(p.getValue());break;
                    case ASSET_TAG:             deviceInfo.setAssetTag(p.getValue());break;
                    case CAPABILITIES:          deviceInfo.setCapabilities(p.getValue());break;
                    case DEVICE_MODEL:          deviceInfo.setModel(p.getValue());break;
                    case DEVICE_TYPE:           deviceInfo.setType(p.getValue());
                                                if (deviceInfo.getType().equalsIgnoreCase("Unknown")){
                                                    isDummy=true;
                                                }
                                                break;
                    case CUSTOMIZED_INFO:       customizedInfo= p.getValue();break;
                    case DIMENSION:             deviceInfo.setSize(Double.parseDouble(p.getValue()));break;
                    case LOCATION:              deviceInfo.setLoc(Integer.parseInt(p.getValue()));break;
                    case CONNECTOR_NAME:        if (p.getValue().equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")){
                                                    isDummy=true;
                                                }
                                                break;
                    default:break;
                }
            }
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28ff", "\u2800");
            // Devices marked as placeholders, by an "Unknown" type or the dummy enclosure
            // connector, take their model from the customized info rather than the entity
            // property.
            if (isDummy){
                deviceInfo.setModel(ci.GetValue(EntityProperty.DEVICE_MODEL.name()));
            }

            if(ci.hasField("GridCountX")){
                deviceInfo.setGridCountX(Integer.parseInt(ci.GetValue("GridCountX")));
            }
            if(ci.hasField("GridCountY")){
                deviceInfo.setGridCountY(Integer.parseInt(ci.GetValue("GridCountY")));
            }

            if ("Enclosure".equalsIgnoreCase(deviceInfo.getType())){
                int bladeNum = 0;
                bladeNum = DcmStub.enumerateEntities(deviceInfo.getId(),EntityType.NODE).length;
                deviceInfo.setBladeNum(bladeNum);

                // Blades are only filled when a grid layout is defined. Otherwise bladeNum alone
                // describes the enclosure.
                if ((deviceInfo.getGridCountX()>0)&&(deviceInfo.getGridCountY()>0)){
                    fillVisualRackChassisBladeInfo(deviceInfo,true);
                }
            }
            // Only these types (or a missing type) appear in the rack. Any other type is dropped
            // before placement.
            if(deviceInfo.getType()==null || deviceInfo.getType().equalsIgnoreCase("Unknown") || deviceInfo.getType().equalsIgnoreCase("Server") || deviceInfo.getType().equalsIgnoreCase("Blade") ||
                    deviceInfo.getType().equalsIgnoreCase("Enclosure") || deviceInfo.getType().equalsIgnoreCase("Network device") ||
                    deviceInfo.getType().equalsIgnoreCase("Storage device") || deviceInfo.getType().equalsIgnoreCase("UPS") || deviceInfo.getType().equalsIgnoreCase("PDU")) {
                entityInfoList.add(deviceInfo);
            }
        }

        updateLocationForVisualRack(rackInfo.getSpace(), entityInfoList);
        rackInfo.setDevices(entityInfoList.toArray(new VisualRackDeviceInfo[entityInfoList.size()]));

        return rackInfo;
    }

    public static GetTelemetrylRackViewInfoResponse getTelemetrylRackViewInfo(int id) throws ConsoleStubException {
        Property[] rackProps = DcmStub.getEntityProperties(id);
        GetTelemetrylRackViewInfoResponse rackInfo = new GetTelemetrylRackViewInfoResponse();
        rackInfo.setSpace(Integer.parseInt(getPropertyValue(EntityProperty.DIMENSION, rackProps)));
        rackInfo.setId(id);
        // Stays at this floor value when no device reports airflow.
        int maxAirFlow = -999999;

        List<TelemetryRackDeviceInfo> entityInfoList = new LinkedList<>();
        EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(id, null);
        for (EntityDetailedInfo e : subEntityInfos) {
            TelemetryRackDeviceInfo deviceInfo = new TelemetryRackDeviceInfo();

            deviceInfo.setId(e.getEntityId());
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:                  deviceInfo.setName(p.getValue());break;
                    case DEVICE_TYPE:           deviceInfo.setType(p.getValue());break;
                    case DIMENSION:             deviceInfo.setSize(Double.parseDouble(p.getValue()));break;
                    case LOCATION:              deviceInfo.setLoc(Integer.parseInt(p.getValue()));break;
                    default:break;
                }
            }
            // Same type filter as the front view. Only listed devices are measured and placed.
            if(deviceInfo.getType()==null || deviceInfo.getType().equalsIgnoreCase("Unknown") || deviceInfo.getType().equalsIgnoreCase("Server") || deviceInfo.getType().equalsIgnoreCase("Blade") ||
                                deviceInfo.getType().equalsIgnoreCase("Enclosure") || deviceInfo.getType().equalsIgnoreCase("Network device") ||
                                deviceInfo.getType().equalsIgnoreCase("Storage device") || deviceInfo.getType().equalsIgnoreCase("UPS") || deviceInfo.getType().equalsIgnoreCase("PDU")) {
                PtData[] entityPtData = DataAccess.getCurrentData(e.getEntityId(),
                        QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    deviceInfo.setInletTemp((int) data.getValue64());
                }

                entityPtData = DataAccess.getCurrentData(e.getEntityId(),
                        QueryType.AVG_OUTLET_TEMP, null, false, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    deviceInfo.setOutletTemp((int) data.getValue64());
                }

                entityPtData = DataAccess.getCurrentData(e.getEntityId(),
                        QueryType.AIRFLOW, null, true, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    deviceInfo.setAirflow((int) data.getValue64());
                    // Compared as 64-bit before narrowing, so the stored maximum is the truncated
                    // value.
                    if (data.getValue64() > maxAirFlow) {
                        maxAirFlow = (int) data.getValue64();
                    }
                }
                entityInfoList.add(deviceInfo);
            }
        }

        // Must run before the pairing loop below, which relies on loc already being a half-unit
        // position.
        updateLocationForTelemetryRack(rackInfo.getSpace(),entityInfoList);
        for (TelemetryRackDeviceInfo deviceInfo : entityInfoList) {
            // Two half-unit devices in one unit share airflow, so their sum also counts toward the
            // maximum. An even loc (right half) pairs with loc-1 and an odd loc with loc+1.
            // Example: locs 3 and 4 both sit in unit 2.
            if (deviceInfo.getSize() == 0.5) {
                for (TelemetryRackDeviceInfo brotherDeviceInfo : entityInfoList) {
                    if ((deviceInfo.getLoc() % 2 == 0) && (brotherDeviceInfo.getLoc() + 1 == deviceInfo.getLoc())) {
                        int totalAirFlow = deviceInfo.getAirflow()+brotherDeviceInfo.getAirflow();
                        maxAirFlow = totalAirFlow > maxAirFlow ? totalAirFlow : maxAirFlow;
                        break;
                    }
                    if ((deviceInfo.getLoc() % 2 == 1) && (brotherDeviceInfo.getLoc() - 1 == deviceInfo.getLoc())) {
                        int totalAirFlow = deviceInfo.getAirflow()+brotherDeviceInfo.getAirflow();
                        maxAirFlow = totalAirFlow > maxAirFlow ? totalAirFlow : maxAirFlow;
                        break;
                    }
                }
            }
        }

        rackInfo.setMaxAirflow(maxAirFlow);
        rackInfo.setDevices(entityInfoList.toArray(new TelemetryRackDeviceInfo[entityInfoList.size()]));

        return rackInfo;
    }

    // Each rack unit takes two characters: '0' is a free left half, '1' a free right half, 'S' an occupied half.
    static String updateLocationForVisualRack(int rackSpace, List<VisualRackDeviceInfo> entityInfoList) {
        String oneUSlot = "01";
        String oneUServer = "SS";
        String rightHalfSlot = "S1";
        String leftHalfSlot = "0";

        StringBuilder racks = new StringBuilder();
        for (int i = 0; i < rackSpace; i++) {
            racks.append(oneUSlot);
        }
        // Truncates to exactly two characters per unit; with rackSpace 0 the map is empty and no
        // later search matches.
        racks.setLength(rackSpace * 2);

        // slots[n] is the free pattern for n whole units ("0101" for 2) and servers[n] its
        // occupied form ("SSSS"); index 0 is the empty string so the arrays can be indexed
        // directly by size.
        String[] slots = new String[rackSpace + 1];
        String[] servers = new String[rackSpace + 1];
        slots[0] = "";
        servers[0] = "";
        for (int i = 0; i < rackSpace; i++) {
            slots[i + 1] = slots[i] + oneUSlot;
            servers[i + 1] = servers[i] + oneUServer;
        }

        // First pass keeps devices at their stored unit when they fit. Devices that don't fit are
        // marked -1 for the second pass, which only fills whatever space is still free.
        for (VisualRackDeviceInfo deviceInfo : entityInfoList) {
            if (deviceInfo.getLoc() > rackSpace) {
                deviceInfo.setLoc(-1);
            }

            double deviceSize = deviceInfo.getSize();

            // The fit check rounds the size up, but the map write below uses the truncated size. A
            // 1.5U device at unit 3 of a 4U rack passes the check (3+2-1 <= 4) and marks one unit.
            if (deviceInfo.getLoc() > 0 && deviceInfo.getLoc() + Math.ceil(deviceSize) - 1 <= rackSpace){
                if (deviceSize == 0.5) {
                    // 0x30 is '0', a free left half. If the left half is taken, the device goes to
                    // the right half without checking it.
                    if (racks.charAt(deviceInfo.getLoc()*2 - 2) == 0x30 ) {
                        racks.setCharAt(deviceInfo.getLoc()*2 - 2, 'S');
                        deviceInfo.setLoc(deviceInfo.getLoc()*2 - 1);
                    } else {
                        racks.setCharAt(deviceInfo.getLoc()*2 - 1, 'S');
                        deviceInfo.setLoc(deviceInfo.getLoc()*2);
                    }
                } else {
                    deviceInfo.setLoc(deviceInfo.getLoc()*2 - 1);
                    // loc was just rewritten to 2L-1, so loc-1 is the left-half index of unit L.
                    // Example: unit 2, size 2 covers indexes 2..5.
                    racks.replace(deviceInfo.getLoc() - 1, deviceInfo.getLoc() + (int)deviceSize*2 - 1, servers[(int)deviceSize]);
                }
            } else {
                deviceInfo.setLoc(-1);
            }
        }

        // Second pass auto-places devices left unplaced, in list order. The first free run that
        // fits wins.
        for (VisualRackDeviceInfo deviceInfo : entityInfoList) {
            double deviceSize = deviceInfo.getSize();
            if (deviceSize > 0 && deviceSize <= rackSpace && deviceInfo.getLoc() <= 0){
                if (deviceSize == 0.5) {
                    // "S1" is a free right half whose left half is taken. Filling these first
                    // pairs half-unit devices into shared units before opening a new unit.
                    int availableHaltSlot = racks.indexOf(rightHalfSlot);
                    if (availableHaltSlot >= 0) {
                        // Index points at the occupied left half, so +1 is the right half and +2
                        // its 1-based position.
                        deviceInfo.setLoc(availableHaltSlot + 2);
                        racks.replace(availableHaltSlot + 1, availableHaltSlot + 2, "S");
                    }
                    else {
                        availableHaltSlot = racks.indexOf(leftHalfSlot);
                        if (availableHaltSlot >= 0) {
                            deviceInfo.setLoc(availableHaltSlot + 1);
                            racks.replace(availableHaltSlot , availableHaltSlot + 1, "S");
                        }
                    }
                } else {
                    // UPS and PDU devices without a valid stored location are never auto-placed
                    // and keep loc -1.
                    if ("UPS".equalsIgnoreCase(deviceInfo.getType()) ||
                        "PDU".equalsIgnoreCase(deviceInfo.getType())) {
                        continue;
                    }
                    // '0' only ever sits at even indexes, so a match of "0101..." always starts on
                    // a unit boundary. availableSlot+1 is then the left-half position.
                    int availableSlot = racks.indexOf(slots[(int)deviceSize]);
                    if (availableSlot >= 0) {
                        deviceInfo.setLoc(availableSlot + 1);
                        racks.replace(availableSlot, availableSlot + (int)deviceSize*2, servers[(int)deviceSize]);
                    }
                }
            }
        }

        return racks.toString();
    }

    /**
     * Same placement rules as updateLocationForVisualRack, applied to telemetry devices. The map
     * is not returned.
     */
    private static void updateLocationForTelemetryRack(int rackSpace, List<TelemetryRackDeviceInfo> entityInfoList) {
        String oneUSlot = "01";
        String oneUServer = "SS";
        String rightHalfSlot = "S1";
        String leftHalfSlot = "0";

        StringBuilder racks = new StringBuilder();
        for (int i = 0; i < rackSpace; i++) {
            racks.append(oneUSlot);
        }
        racks.setLength(rackSpace * 2);

        String[] slots = new String[rackSpace + 1];
        String[] servers = new String[rackSpace + 1];
        slots[0] = "";
        servers[0] = "";
        for (int i = 0; i < rackSpace; i++) {
            slots[i + 1] = slots[i] + oneUSlot;
            servers[i + 1] = servers[i] + oneUServer;
        }

        for (TelemetryRackDeviceInfo deviceInfo : entityInfoList) {
            if (deviceInfo.getLoc() > rackSpace) {
                deviceInfo.setLoc(-1);
            }

            double deviceSize = deviceInfo.getSize();

            if (deviceInfo.getLoc() > 0 && deviceInfo.getLoc() + Math.ceil(deviceSize) - 1 <= rackSpace){
                if (deviceSize == 0.5) {
                    if (racks.charAt(deviceInfo.getLoc()*2 - 2) == 0x30 ) {
                        racks.setCharAt(deviceInfo.getLoc()*2 - 2, 'S');
                        deviceInfo.setLoc(deviceInfo.getLoc()*2 - 1);
                    } else {
                        racks.setCharAt(deviceInfo.getLoc()*2 - 1, 'S');
                        deviceInfo.setLoc(deviceInfo.getLoc()*2);
                    }
                } else {
                    deviceInfo.setLoc(deviceInfo.getLoc()*2 - 1);
                    racks.replace(deviceInfo.getLoc() - 1, deviceInfo.getLoc() + (int)deviceSize*2 - 1, servers[(int)deviceSize]);
                }
            } else {
                deviceInfo.setLoc(-1);
            }
        }

        for (TelemetryRackDeviceInfo deviceInfo : entityInfoList) {
            double deviceSize = deviceInfo.getSize();
            if (deviceSize > 0 && deviceSize <= rackSpace && deviceInfo.getLoc() <= 0){
                if (deviceSize == 0.5) {
                    int availableHaltSlot = racks.indexOf(rightHalfSlot);
                    if (availableHaltSlot >= 0) {
                        deviceInfo.setLoc(availableHaltSlot + 2);
                        racks.replace(availableHaltSlot + 1, availableHaltSlot + 2, "S");
                    }
                    else {
                        availableHaltSlot = racks.indexOf(leftHalfSlot);
                        if (availableHaltSlot >= 0) {
                            deviceInfo.setLoc(availableHaltSlot + 1);
                            racks.replace(availableHaltSlot , availableHaltSlot + 1, "S");
                        }
                    }
                } else {
                    if ("UPS".equalsIgnoreCase(deviceInfo.getType()) ||
                        "PDU".equalsIgnoreCase(deviceInfo.getType())) {
                        continue;
                    }
                    int availableSlot = racks.indexOf(slots[(int)deviceSize]);
                    if (availableSlot >= 0) {
                        deviceInfo.setLoc(availableSlot + 1);
                        racks.replace(availableSlot, availableSlot + (int)deviceSize*2, servers[(int)deviceSize]);
                    }
                }
            }
        }
    }

    /**
     * Rediscovers the device. For UCS chassis, each node without an EPR action record gets one,
     * and a room-change policy is raised when the node sits in a room.
     */
    public static void reconnect(int deviceId) throws ConsoleException {
        try{
            DcmStub.rediscoverEntity(deviceId);

            // Call EPR in case of UCS blades rediscovery
            String connector = DcmStub.getEntityProperty(deviceId, EntityProperty.CONNECTOR_NAME);
            if (connector != null && connector.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin")) {
                EntityDetailedInfoEx[] subEntityDetails = DcmStub.getSubEntityDetails(deviceId, EntityType.NODE, false, false);
                for(EntityDetailedInfo entityInfo : subEntityDetails){
                    int id = entityInfo.getEntityId();
                    EPRActionInfo action = DatabaseAccess.getInstance().getEPRActionInfo(id);
                    if (action == null) {
                        action = new EPRActionInfo(id, 0);
                        DatabaseAccess.getInstance().addEPRActionInfo(action);

                        // -1 marks that the node had no earlier room.
                        int oldRoom = -1;
                        int newRoom = getPhysicalParent(id, EntityType.ROOM);
                        if (newRoom > 0) {
                            PolicyControl.processEPRRoomChange(new int[]{id}, oldRoom, newRoom);
                        }
                    }
                }
            }

            // Set only after rediscovery and EPR setup finish without a stub or database failure
            // reaching this point.
            isDeviceListDirty.set(true);
        } catch (ConsoleStubException e) {
            // Any stub failure, including during node enumeration, is reported as a reconnect
            // failure with this fixed code.
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("Device_Reconnect_Fail"), -1895890944);
        } catch (ConsoleDbException e) {
            // ASSUME SUCCESS
        }
    }

    /**
     * Returns the identification together with the SNMP version that succeeded. The version is
     * empty for non-SNMPv1v2c protocols.
     */
    public static EntityDiscoverInfoExtend identifyEntityByProtocol(ConsoleProtocolType protocol, Property[] properties) throws ConsoleStubException {

        // SSH on Linux and WMI are identified through the in-band protocol
        String snmpVersion = "";
        EntityDiscoverInfo edInfo = null;

        if ((protocol == ConsoleProtocolType.SSH_ON_LINUX) ||
                (protocol == ConsoleProtocolType.WMI)) {
            edInfo = DcmStub.identifyEntityByProtocol(ProtocolType.INBAND_PROTOCOL,properties);
        } else if (protocol == ConsoleProtocolType.SNMPv1v2c) {
            // Copies the caller's properties and adds one slot, so the caller's array is not
            // modified.
            Property[] newPs = new Property[properties.length + 1];
            for (int i = 0; i < properties.length; i++) {
                newPs[i] = properties[i];
            }
            snmpVersion = "V1";
            newPs[properties.length] = new Property(EntityProperty.SNMP_PROTOCOL,snmpVersion);
            // V1 is tried first. On a stub failure the same request is retried as V2C, and a
            // second failure propagates to the caller.
            try{
                edInfo = DcmStub.identifyEntityByProtocol(ProtocolType.SNMPv1v2c,newPs);
            }catch(ConsoleStubException e){
                snmpVersion = "V2C";
                newPs[properties.length].setValue(snmpVersion);
                edInfo = DcmStub.identifyEntityByProtocol(ProtocolType.SNMPv1v2c,newPs);
            }
        } else {
            // Relies on ConsoleProtocolType names matching ProtocolType names. valueOf throws
            // IllegalArgumentException for any other name.
            edInfo = DcmStub.identifyEntityByProtocol(ProtocolType.valueOf(protocol.name()), properties);
        }

        return new EntityDiscoverInfoExtend(edInfo, snmpVersion);
    }

    /**
     * This api is used to associate a group of entites to a logical group
     * @param req
     * @return
     */
    public static ManageGroupResponse associateGroup(AssociateDisAssociateGroupRequest req) throws ConsoleStubException {
        /*
         * Define return value
         */
        ManageGroupResponse ret = new ManageGroupResponse();
        // Only logical groups are handled. Any other type returns an empty response, which reads
        // as "no failures".
        if(!"LOGICAL_GROUP".equalsIgnoreCase(req.getType())) {
            return ret;
        }

        /*
         * fetch children entities of the logical group getId
         */
        Device[] existingDevices = getDirectDevicesInGroup(req.getParentId());

        LinkedList<Integer> idList = new LinkedList<Integer>();

        /*
         * Store failed ID list
         */
        LinkedList<Integer> failedIdList = new LinkedList<Integer>();

        /*
         * Calculate ID list here
         */
        for(int child : req.getEntities()) {
            try{
                Property[] entityProp = DcmStub.getEntityProperties(child);
                // EntityType.valueOf throws IllegalArgumentException on an unknown or missing type
                // string. That exception is not caught here, so it aborts the whole request rather
                // than going into failedIdList.
                EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
                /*
                 * For node and enclosure, just add
                 */
                if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
                    idList.add(child);
                } else {
                    /*
                     * Add child devices
                     */
                    Device[] devices = getDevicesInGroupWithoutEnclosureNodes(child);
                    for(Device device: devices) {
                        idList.add(device.getDeviceId());
                    }
                }
            } catch (ConsoleStubException e) {
                // If an entity's properties cannot be read, the entity id itself is reported as
                // failed, since none of its children could be resolved.
                failedIdList.add(child);
                AppLogger.error("associateGroup met exception:", e);
            }
        }

        /*
         * Invoke stub to associate
         */
        for(Integer id : idList) {
            // Ids already directly in the group are skipped, so re-adding an existing member makes
            // no stub call and is not reported as a failure.
            boolean existing = false;
            for(Device device : existingDevices) {
                // The Integer id is unboxed here, so == compares by value and not by reference.
                if(device.getDeviceId() == id) {
                    existing = true;
                    break;
                }
            }
            if(existing == false) {
                try {
                    DcmStub.associateEntity(req.getParentId(), id);
                } catch (ConsoleStubException e) {
                    failedIdList.add(id);
                    AppLogger.error("associateGroup met exception:", e);
                }
            }
        }

        /*
         * Add the failed id list to ret value
         */
        ret.addIds(failedIdList);
        return ret;
    }

    /**
     * This api is used to disassociate nodes or logical group
     * @param req the Id list to be disassociated and parent id
     * @return ManageGroupResponse, consistent with associateGroup
     */
    public static ManageGroupResponse disAssociateGroup(AssociateDisAssociateGroupRequest req) throws ConsoleStubException {
        /*
         * Define return value
         */
        ManageGroupResponse ret = new ManageGroupResponse();
        if(!"LOGICAL_GROUP".equalsIgnoreCase(req.getType())) {
            return ret;
        }

        /*
         * fetch children entities of the logical group getId
         */
        Device[] existingDevices = getDirectDevicesInGroup(req.getParentId());

        LinkedList<Integer> idList = new LinkedList<Integer>();

        /*
         * Store failed ID list
         */
        LinkedList<Integer> failedIdList = new LinkedList<Integer>();

        /*
         * Calculate ID list here
         */
        for(int child: req.getEntities()) {
            // Unlike associateGroup, entities are not expanded to their child devices. Only the
            // ids that were passed in are considered.
            idList.add(child);
        }

        /*
         * Invoke stub to disassociate
         */
        for(Integer id : idList) {
            boolean existing = false;
            for(Device device : existingDevices) {
                if(device.getDeviceId() == id) {
                    existing = true;
                    break;
                }
            }
            // Only direct members are disassociated. Ids that are not in the group are silently
            // ignored and are not reported as failed.
            if(existing == true) {
                try {
                    DcmStub.disassociateEntity(req.getParentId(), id);
                } catch (ConsoleStubException e) {
                    failedIdList.add(id);
                    AppLogger.error("disassociateGroup met exception:", e);
                }
            }
        }

        /*
         * Add the failed id list to ret value
         */
        ret.addIds(failedIdList);
        return ret;
    }

    /**
     * Get the info of all PDUs
     * @return array of IdName of PDUs
     * @throws ConsoleStubException
     */
    public static IdName[] getAllPDUs() throws ConsoleStubException {
        EntityDetailedInfo[] pduInfos = DcmStub.findEntitiesWithDetails(EntityProperty.DEVICE_TYPE, "PDU", true);
        ArrayList<IdName> pduList = new ArrayList<IdName>();
        Property[] props = null;
        for(int i = 0; i < pduInfos.length; i++) {
            props = pduInfos[i].getEntityProperty();
            // Only PDUs that advertise real-time outlet monitoring are listed. The others are
            // dropped.
            if(hasCapability(getPropertyValue(EntityProperty.CAPABILITIES, props), "Real-time outlet monitoring")) {
                pduList.add(new IdName(pduInfos[i].getEntityId(), getPropertyValue(EntityProperty.NAME, props)));
            }
        }

        return pduList.toArray(new IdName[0]);
    }

    /**
     * Get the outletInfo of the PDU
     * @param id ID of the PDU
     * @return OutletInfo
     */
    public static OutletInfo getOutletInfo(int id) {
        OutletInfo info = new OutletInfo();
        try {
            // The outlet count is the length of the state array. Any stub failure is reported as 0
            // outlets instead of an error.
            String[] states = DcmStub.getOutletState(id);
            info.setNum(states.length);
        } catch (ConsoleStubException e) {
            info.setNum(0);
        }

        return info;
    }

    /**
     * Enumerate server power profiles
     * @return ServerPowerProfile[]
     * @throws ConsoleStubException
     */
    public static ServerPowerProfile[] enumerateServerPowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateServerPowerProfiles();
    }

    /**
     * Enumerate network power profiles
     * @return NetworkDevicePowerProfile[]
     * @throws ConsoleStubException
     */
    public static NetworkDevicePowerProfile[] enumerateNetworkDevicePowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateNetworkDevicePowerProfiles();
    }

    /**
     * Enumerate strorage power profiles
     * @return StorageDevicePowerProfile[]
     * @throws ConsoleStubException
     */
    public static StorageDevicePowerProfile[] enumerateStorageDevicePowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateStorageDevicePowerProfiles();
    }

    /**
     * Set power esitmator for device list
     * @param deviceIds
     * @param estimator
     * @throws ConsoleIllegalArgumentException
     */
    public static void setPowerEstimator(int[] deviceIds, String estimator) throws ConsoleIllegalArgumentException {
        Property[] props = new Property[1];
        props[0] = new Property(EntityProperty.PWR_ESTIMATOR, estimator);
        Throwable exp = null;
        // Every device is attempted, even after a failure. Only the last error is kept, and a
        // single exception is thrown at the end if any device failed.
        for(int deviceId : deviceIds) {
            try {
                DcmStub.setEntityProperties(deviceId, props, true);
            } catch (ConsoleStubException e) {
                exp = e;
            }
        }
        if (exp != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_SET_POWER_ESTIMATOR"), -1895890944);
        }
    }

    /**
     * Set Device Property
     * @param entityId
     * @param name
     * @param value
     * @throws ConsoleIllegalArgumentException
     */
    public static void setEntityProperty(int entityId, String name, String value) throws ConsoleIllegalArgumentException {
        Property[] props = new Property[1];
        props[0] = new Property(EntityProperty.valueOf(name), value);
        try {
            DcmStub.setEntityProperties(entityId, props, true);
            // Marks the cached device list as stale, but only after a successful write. Note that
            // EntityProperty.valueOf throws for a name it does not recognise.
            isDeviceListDirty.set(true);
        } catch (ConsoleStubException e) {
            AppLogger.error("fail to set entity property on node " + entityId + " with exception, " + e.getMessage());
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), -1895890944);
        }

    }

    /**
     * Set aggregrationMultiplier for entity
     * @param id
     * @param multiplier
     * @throws ConsoleIllegalArgumentException
     */
    public static void setAggregrationMultiplier(int id, String multiplier) throws ConsoleIllegalArgumentException {
        Property[] props = new Property[1];
        props[0] = new Property(EntityProperty.AGGREGATION_MULTIPLIER, multiplier);
        Throwable exp = null;
        try {
            DcmStub.setEntityProperties(id, props, true);
        } catch (ConsoleStubException e) {
            exp = e;
        }
        if (exp != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_SET_AGGREGRATION_MULTIPLIER"), -1895890944);
        }
    }

    /**
     * Get Power Estimator
     * @param deviceId
     * @return String estimator
     * @throws ConsoleStubException
     */
    public static String getEstimator(int deviceId) throws ConsoleStubException {
        Property[] ps = DcmStub.getEntityProperties(deviceId);

        return getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
    }

    /**
     * Batch Get Estimator Profile
     * @param deviceIds
     * @return String estimator profile
     * @throws ConsoleStubException
     */
    public static String getBatchEstimatorProfile(int[] deviceIds) throws ConsoleStubException {
        String pwrEstimator = null;
        String estimatorStr = null;
        for (int i = 0; i < deviceIds.length; i++) {
            String tmp = DcmStub.getEntityProperty(deviceIds[i], EntityProperty.PWR_ESTIMATOR);
            // A missing estimator counts as "" so it can be compared with the others. Comparison
            // ignores case, and the first mismatch returns the N/A marker straight away.
            tmp = (tmp == null) ? "" : tmp;
            if (pwrEstimator == null) {
                pwrEstimator = tmp;
            } else {
                if (!pwrEstimator.equalsIgnoreCase(tmp)) {
                    return "PowerEstimator:N/A";
                }
            }
        }

        // When deviceIds is empty, pwrEstimator is still null at this point. A ConstantEstimator
        // value is expected to look like "ConstantEstimator:value".
        if(pwrEstimator.startsWith("ConstantEstimator:")) {
            estimatorStr = pwrEstimator.split(":")[1];
            estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("constant_estimator"), estimatorStr);
        } else if(pwrEstimator.startsWith("PowerStateEstimator:")) {
            // PowerStateEstimator values are read as "a,b,..." after the colon. The message takes
            // the second field first, so "PowerStateEstimator:100,250" fills the format with 250
            // and then 100.
            estimatorStr = pwrEstimator.split(":")[1];
            String[] estimatorSubStrs = estimatorStr.split(",");
            estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("dynamic_estimator"), estimatorSubStrs[1], estimatorSubStrs[0]);
        } else {
            estimatorStr = pwrEstimator;
        }
        return estimatorStr;
    }

    /**
     * Batch Get Estimator
     * @param deviceIds
     * @return String estimator
     * @throws ConsoleStubException
     */
    public static String getBatchEstimator(int[] deviceIds) throws ConsoleStubException {
        String pwrEstimator = null;
        for (int i = 0; i < deviceIds.length; i++) {
            String tmp = DcmStub.getEntityProperty(deviceIds[i], EntityProperty.PWR_ESTIMATOR);
            tmp = (tmp == null) ? "" : tmp;
            if (pwrEstimator == null) {
                pwrEstimator = tmp;
            } else {
                if (!pwrEstimator.equalsIgnoreCase(tmp)) {
                    return "PowerEstimator:N/A";
                }
            }
        }

        return pwrEstimator;
    }

    /**
     * Get estimator type
     * @param deviceIds
     * @return IdResponse
     * @throws ConsoleStubException
     */
    public static IdResponse getEstimatorType(int[] deviceIds) throws ConsoleStubException{
        int[] eType = new int[deviceIds.length];
        Property[] ps = null;
        String deviceType = null;
        String connName = null;
        String capabilities = null;
        String[] typeAndModel = null;
        // Codes: 0 means the device can monitor its own power or has no code. 1 is a server on SSH
        // in-band or WMI without monitoring. 2 is any other unmonitored server or unknown device.
        // 3 is network and 4 is storage. Unrecognised device types keep the default of 0.
        for (int i = 0; i < deviceIds.length; i++)
        {
            ps = DcmStub.getEntityProperties(deviceIds[i]);

            deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            if(DeviceType.Server.getStrVal().equalsIgnoreCase(deviceType)){
                connName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if((isSSHInband(connName) || "com.intel.dcm.plugin.WMIWindowsPlugin".equalsIgnoreCase(connName)) && !hasPwrMonCapability(capabilities)){
                    eType[i] = 1;
                }  else {
                    if(!hasPwrMonCapability(capabilities)){
                        eType[i] = 2;
                    }  else{
                        eType[i] = 0;
                    }
                }
            }  else if(DeviceType.Network_device.getStrVal().equalsIgnoreCase(deviceType)){
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if(!hasPwrMonCapability(capabilities)){
                    eType[i] = 3;
                }  else{
                    eType[i] = 0;
                }
            }  else if(DeviceType.Storage_device.getStrVal().equalsIgnoreCase(deviceType)){
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if(!hasPwrMonCapability(capabilities)){
                    eType[i] = 4;
                }  else{
                    eType[i] = 0;
                }
            }  else if(DeviceType.Unknown.getStrVal().equalsIgnoreCase(deviceType)){
                // Unknown devices are classified by the first field of their customized info.
                typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                if(DeviceType.Unmanaged_network_device.getStrVal().equalsIgnoreCase(typeAndModel[0])){
                    eType[i] = 3;
                }  else if(DeviceType.Unmanaged_storage_device.getStrVal().equalsIgnoreCase(typeAndModel[0])){
                    eType[i] = 4;
                }  else{
                    eType[i] = 2;
                }
            }
        }

        /*
         * Devices of different estimator types give 0
         */
        int estimatorCapability = eType[0];
        for(int i =1; i < eType.length; i++){
            if(estimatorCapability != eType[i]){
                estimatorCapability = 0;
                break;
            }
        }

        IdResponse response = new IdResponse();
        response.setId(estimatorCapability);

        return response;
    }

    /**
     * Get the info of devices which might be estimated by the PDU whose id is the input
     * @param pduId
     * @return DevicesOnPDU which include the children devices of the PDU and the devices attched to the outlets of the PDU
     * @throws ConsoleIllegalArgumentException, ConsoleStubException
     */
    public static DevicesOnPDU getDevicesOnPDU(int pduId, boolean tenantUser, int userId) throws ConsoleStubException, ConsoleIllegalArgumentException {
        Property[] properties = DcmStub.getEntityProperties(pduId);
        //judge if it has pdu outlet attribute
        if(!hasCapability(getPropertyValue(EntityProperty.CAPABILITIES, properties), "Real-time outlet monitoring"))
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("OUTLET_MONITORING_UNSUPPORTED"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);

        // Integer.valueOf throws NumberFormatException if the outlet count is missing or not
        // numeric. A count of zero or less is rejected, because outlets are sized from it.
        int outletNum = Integer.valueOf(getPropertyValue(EntityProperty.OUTLET_NUM, properties));
        if(outletNum <= 0)
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("OUTLET_MONITORING_UNSUPPORTED"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);

        /*
         * Default is no outlet has attached a device
         * outlet id starts from 1
         */
        DeviceOnOutlet[] outlets = new DeviceOnOutlet[outletNum];
        // Every outlet starts with device id -1, meaning nothing is attached. Outlet numbers run
        // from 1 to outletNum.
        for(int i = 0; i < outletNum; i++){
            outlets[i] = new DeviceOnOutlet();
            outlets[i].setOutlet(i + 1);
            outlets[i].setDeviceId(-1);
        }
        /*
         * Get all nodes in the rack, then we can judge whether the device is a child of this PDU
         * assume each PDU contain only one rack
         */
        int rackId = DcmStub.getPhysicalParent(pduId);
        EntityDetailedInfo[] entityDetails = DcmStub.enumerateEntitiesWithDetails(rackId, EntityType.NODE);
        LinkedList<IdName> devices = new LinkedList<IdName>();
        for(EntityDetailedInfo detail: entityDetails) {
            Property[] ps = detail.getEntityProperty();
            String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            // Power sources such as PDUs and UPSes in the same rack are excluded from the
            // candidate list.
            if(DeviceType.PDU.getStrVal().equals(deviceType) || DeviceType.UPS.getStrVal().equals(deviceType))
                continue;
            
            String capability = getPropertyValue(EntityProperty.CAPABILITIES, ps);
            // Devices that can report their own power are not candidates for outlet estimation, so
            // they are skipped entirely.
            if(hasPwrMonCapability(capability))
                continue;

            // Tenant users see only the devices they own. Other devices are left out of the list,
            // and they also never mark an outlet as taken.
            if(tenantUser && userId != TenantDcModel.getOwnerId(detail.getEntityId()))
                continue;
            devices.add(new IdName(detail.getEntityId(), getPropertyValue(EntityProperty.NAME, ps)));
            String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
            // The estimator format is "PDUOutletEstimator:pdu,outlet;pdu,outlet...". Only pairs
            // naming pduId mark an outlet here. Pairs for other PDUs are ignored.
            if(estimator.startsWith("PDUOutletEstimator:")){
                String part = estimator.substring("PDUOutletEstimator:".length());
                String[] pduAndOutlets = part.split(";");
                
                for(String pduAndOutlet: pduAndOutlets) {
                    String[] dId = pduAndOutlet.split(",");
                    if(dId.length != 2) {
                        AppLogger.error("Invalid power estimator: " + estimator);
                    }
                    else {
                        if(Integer.parseInt(dId[0].trim()) == pduId) {
                            // The outlet number in the estimator is 1-based, so 1 is subtracted to
                            // index outlets. An outlet number above outletNum, or below 1, throws
                            // ArrayIndexOutOfBoundsException.
                            outlets[Integer.parseInt(dId[1].trim()) - 1].setDeviceId(detail.getEntityId());
                        }
                    }
                }
            }
        }

        DevicesOnPDU dop = new DevicesOnPDU();
        dop.setPduId(pduId);
        dop.setDevices(devices.toArray(new IdName[0]));
        dop.setOutlet(outlets);

        return dop;
    }

    /**
     * Put devices under control of the PDU
     * It will fetch power estimator of each device, replace its outlets of this PDU
     * and keep its outlets of other existing PDUs
     * @param dop which devices are estimated by the specified PDU's each outlet
     */
    public static void setDevicesOnPDU(DevicesOnPDU dop) {
        Hashtable<Integer, String> deviceEstimator = new Hashtable<Integer, String>();
        int pduId = dop.getPduId();
        for(DeviceOnOutlet outlet: dop.getOutlet()) {
            if(outlet.getDeviceId() != -1) {
                String estimator = deviceEstimator.get(outlet.getDeviceId());
                if(estimator == null)
                    deviceEstimator.put(outlet.getDeviceId(), "" + pduId + "," + outlet.getOutlet());
                else
                    deviceEstimator.put(outlet.getDeviceId(), estimator + ";" + pduId + "," + outlet.getOutlet());
            }
        }
        
        for(IdName device: dop.getDevices()) {
            /*
             * Get entity properties
             * Something may go wrong, so just skip it and go for the next
             */
            Property[] ps;
            try {
                ps = DcmStub.getEntityProperties(device.getId());
            } catch (ConsoleStubException e){
                continue;
            }
            String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
            // Only devices already using an outlet estimator have pairs to carry over. Pairs
            // naming this PDU are dropped, because the new assignment from dop replaces them.
            if(estimator.startsWith("PDUOutletEstimator:")) {
                String part = estimator.substring("PDUOutletEstimator:".length());
                String[] pduAndOutlets = part.split(";");
                for(String pduAndOutlet: pduAndOutlets) {
                    String[] dId = pduAndOutlet.split(",");
                    if(dId.length != 2) {
                        AppLogger.error("Invalid power estimator: " + estimator);
                    }
                    else {
                        int oldPDUId = Integer.parseInt(dId[0].trim());
                        // Pairs for other PDUs are kept and appended after the new ones. The
                        // result for a device always contains this PDU's pairs first, then the
                        // surviving pairs of other PDUs.
                        if(oldPDUId != pduId){
                            try {
                                /*
                                 * Skip outlets of PDUs that no longer exist
                                 */
                                DcmStub.getEntityProperties(oldPDUId);
                            } catch (ConsoleStubException e){
                                continue;
                            }

                            /*
                             * the old pduId is not this PDU
                             */
                            String newEstimator = deviceEstimator.get(device.getId());
                            if(newEstimator == null) {
                                deviceEstimator.put(device.getId(), pduAndOutlet);
                            }
                            else {
                                deviceEstimator.put(device.getId(), newEstimator + ";" + pduAndOutlet);
                            }
                        }
                    }
                }
                // An empty value marks a device that has lost all of its outlets. The final loop
                // turns it into a null estimator rather than leaving the old one in place.
                if(deviceEstimator.get(device.getId()) == null) {
                    deviceEstimator.put(device.getId(), "");
                }
            }
        }

        /*
         * Set all device power estimators
         * Here, we ignore exceptions
         */
        for(Map.Entry<Integer, String> kv: deviceEstimator.entrySet()) {
            String estimator = null;
            if(!kv.getValue().isEmpty())
                estimator = "PDUOutletEstimator:" + kv.getValue();
            setPowerEstimator(kv.getKey(), estimator);
        }
    }

   /**
    * Get the slot number of the chassis and the blades in it.
    * @param chassisId
    * @return
    * @throws ConsoleStubException 
    */
   public static GetChassisAndBladeInfoResponse getChassisAndBladeInfo(int chassisId) throws ConsoleStubException{
       GetChassisAndBladeInfoResponse response = new GetChassisAndBladeInfoResponse();
       EnclosureBladeInfo encloseInfo = DcmStub.getEnclosureAndBladeInfo(chassisId);
       response.setSlotNumber(encloseInfo.slotNumberinChassis);
       // The capacity is presized to the blade count. Blades keep the order in which the stub
       // returned them.
       List<BladeInfoBean> bladeBeans = new ArrayList<BladeInfoBean>(encloseInfo.blades.length);
       for (BladeInfo bladeInfo : encloseInfo.blades) {
           bladeBeans.add(new BladeInfoBean(bladeInfo));
       }
       response.setBlades(bladeBeans.toArray(new BladeInfoBean[bladeBeans.size()]));
       return response;
   }

    /**
     * Set the device.fullGroup
     *
     * @param devices
     */
    public static void setDeviceListPath(Device[] devices){
        for (Device device: devices){
            EntityFullPath entityFullPath = getFullPath(device.getDeviceId());
            // For a multi-level path, the last " > " segment, the rack, is cut off. For example
            // "DC > Room1 > RackA" becomes "DC > Room1". A single-level path is used as it stands.
            if(entityFullPath.pathString.contains(" > ")) {
                /*
                 *Get the root path without rack
                 */
                int last = entityFullPath.pathString.lastIndexOf(" > ");
                // last is always greater than 0 here unless the path begins with the separator. In
                // that case fullGroup is left unchanged.
                if (last > 0 && last < entityFullPath.pathString.length())
                    device.setFullGroup(entityFullPath.pathString.substring(0, last));
            }
            else {
                device.setFullGroup(entityFullPath.pathString);
            }

            device.setEntityPath(entityFullPath.entityPath);
            device.setGroup(entityFullPath.rackName);
        }
    }

    /*
     * Binary search by id over items sorted by id, -1 if not found
     */
    private static int findWithId(DevicevGatewayItem[] devicesInfo, int id) {
        int l = 0;
        int h = devicesInfo.length - 1;
        int m = -1;
        int pos = -1;
        while(l <= h) {
            // (l + h) / 2 cannot overflow here, because both values are valid array indices and
            // well below Integer.MAX_VALUE.
            m = (l + h) / 2;
            if (devicesInfo[m].getId() == id)
                return m;
            else if (devicesInfo[m].getId() > id)
                h = m - 1;
            else
                l = m + 1;
        }

        return pos;
    }

    public static DeviceTree getDeviceTree(DeviceSearchReq searchReq) throws ConsoleStubException {
        boolean exceedNodeLimit = false;
        LinkedList<DevicevGatewayItem> devicevGatewayList = new LinkedList<DevicevGatewayItem>();

        EntityDetailedInfo[] nodes = DcmStub.getSubEntityDetails(-1, EntityType.NODE, false, false);

        EntityDetailedInfo[] encs = DcmStub.getSubEntityDetails(-1, EntityType.ENCLOSURE, false, false);

        nodes = nodes == null ? new EntityDetailedInfo[0] : nodes;
        encs = encs == null ? new EntityDetailedInfo[0] : encs;

        EntityDetailedInfo[] all = new EntityDetailedInfo[nodes.length + encs.length];
        for (int i = 0; i < nodes.length; i++) {
            all[i] = nodes[i];
        }
        for (int i = 0; i < encs.length; i++) {
            all[i + nodes.length] = encs[i];
        }
        nodes = all;

        LicenseInfo lInfo = LicenseManager.getInstalledLicenseInfo();
        // A node limit of 0 or less means no limit. When the licence limit is exceeded, nodes and
        // enclosures are sorted by entity id, so the lowest ids are the ones that stay visible.
        if ((lInfo.getNodeLimit() > 0) && (lInfo.getNodeLimit() < nodes.length)) {
            exceedNodeLimit = true;
            Arrays.sort(nodes, new Comparator<EntityDetailedInfo>() {
                @Override
                public int compare(EntityDetailedInfo o1, EntityDetailedInfo o2) {
                    // Subtracting ids as a comparator assumes the difference fits in an int.
                    // Entity ids are expected to be non-negative.
                    return o1.getEntityId() - o2.getEntityId();
                }
            });

        }
        // Same test as above, so newLen is the node limit only when the array was sorted.
        int newLen = ((lInfo.getNodeLimit() > 0) && (lInfo.getNodeLimit() < nodes.length)) ? lInfo.getNodeLimit() : nodes.length;
        EntityDetailedInfo[] newNodes = new EntityDetailedInfo[newLen];
        for (int i = 0; i < newLen; i++) {
            newNodes[i] = nodes[i];
        }
        boolean toAdd = false;
        for (int i = 0; i < newLen; i++) {
            Property[] props = newNodes[i].getEntityProperty();
            DevicevGatewayItem gatewayItem = new DevicevGatewayItem();
            gatewayItem.setId(newNodes[i].getEntityId());

            // When a device has several address properties, the last one in property order sets
            // the IP.
            for (int j = 0; j < props.length; j++) {
                switch (props[j].getName()) {
                    case NAME:
                        gatewayItem.setTitle(props[j].getValue());
                        gatewayItem.setTooltip(props[j].getValue());
                        break;
                    case BMC_ADDRESS:
                    case SNMP_ADDRESS:
                    case HTTPS_ADDRESS:
                    case SSH_ADDRESS:
                    case INBAND_ADDRESS:
                        gatewayItem.setIp(props[j].getValue());
                        break;
                }
            }
            toAdd = false;
            // A blank or null search string matches every device. Otherwise the match is a
            // case-insensitive substring match on either the title or the IP.
            if (searchReq.getFieldNameAddress() != null && !searchReq.getFieldNameAddress().trim().isEmpty()) {
                String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
                if (((gatewayItem.getTitle() != null) && gatewayItem.getTitle().toLowerCase().contains(searchStr))
                        || ((gatewayItem.getIp() != null) && gatewayItem.getIp().toLowerCase().contains(searchStr))) {
                    toAdd = true;
                }
            } else {
                toAdd = true;
            }
            if (toAdd) {
                devicevGatewayList.add(gatewayItem);
            }
        }
        // The groups are read with enumerateEntitiesWithDetails and are not null-checked, unlike
        // the node and enclosure arrays above.
        EntityDetailedInfo[] groupsDetailInfo = DcmStub.enumerateEntitiesWithDetails(0,
                EntityType.LOGICAL_GROUP);

        GroupvGatewayItem[] groupsInfo = new GroupvGatewayItem[groupsDetailInfo.length];

        // devicesInfo is sorted by id so that findWithId can look devices up in it.
        DevicevGatewayItem[] devicesInfo = devicevGatewayList.toArray(new DevicevGatewayItem[0]);
        Arrays.sort(devicesInfo, new Comparator<DevicevGatewayItem>() {
            @Override
            public int compare(DevicevGatewayItem o1, DevicevGatewayItem o2) {
                return o1.getId() - o2.getId();
            }
        });
        int pos = -1;
        for (int i = 0; i < groupsDetailInfo.length; i++) {
            groupsInfo[i] = new GroupvGatewayItem();
            groupsInfo[i].setTitle("");
            groupsInfo[i].setDescription("");
            groupsInfo[i].setId(groupsDetailInfo[i].getEntityId());
            for (Property ps : groupsDetailInfo[i].getEntityProperty()) {
                switch (ps.getName()) {
                    case NAME:
                        groupsInfo[i].setTitle(ps.getValue());
                        groupsInfo[i].setTooltip(ps.getValue());
                        break;
                    case DESCRIPTION:
                        groupsInfo[i].setDescription(ps.getValue());
                        break;
                }
            }

            int[] idNodes = DcmStub.enumerateEntities(groupsDetailInfo[i].getEntityId(), EntityType.NODE);
            int[] idChassises = DcmStub.enumerateEntities(groupsDetailInfo[i].getEntityId(), EntityType.ENCLOSURE);
            int[] idAll = new int[idNodes.length + idChassises.length];

            for (int j = 0; j < idNodes.length; j++) {
                idAll[j] = idNodes[j];
            }
            for (int j = 0; j < idChassises.length; j++) {
                idAll[j + idNodes.length] = idChassises[j];
            }
            ArrayList<DevicevGatewayItem> subEntityList = new ArrayList<DevicevGatewayItem>();
            for (int deviceId : idAll) {
                // A group member that was filtered out by the search or the node limit is not
                // found here, and so is left out of that group.
                pos = findWithId(devicesInfo, deviceId);
                if (pos >= 0) {
                    devicesInfo[pos].setParentId(groupsInfo[i].getId());
                    // The group gets a copy of the device. The device itself is removed from the
                    // root list, so devices that belong to no group end up at the root. A device
                    // in several groups keeps only the parentId of the last group that claims it.
                    subEntityList.add(new DevicevGatewayItem(devicesInfo[pos]));
                    devicevGatewayList.remove(devicesInfo[pos]);
                }
            }
            groupsInfo[i].setChildren(subEntityList.toArray(new DevicevGatewayItem[0]));
        }
        ArrayList<TreeItem> rootItems = new ArrayList<TreeItem>();
        for (TreeItem item : groupsInfo) {
            rootItems.add(item);
        }
        for (TreeItem item : devicevGatewayList) {
            rootItems.add(item);
        }
        DeviceTree deviceTree = new DeviceTree();
        deviceTree.setDevices(devicesInfo);
        deviceTree.setGroups(rootItems.toArray(new TreeItem[0]));
        deviceTree.setExceedNodeLimit(exceedNodeLimit);
        deviceTree.setNodeLimit(lInfo.getNodeLimit());
        return deviceTree;
    }

    /**
     * Builds the device view from its properties. The protocol depends on property order: a later
     * address or SNMP_PROTOCOL property overwrites the protocol set by an earlier one.
     */
    public static Device getDeviceManagementInfo(int id) throws ConsoleStubException {
        Property[] ps = DcmStub.getEntityProperties(id);

        Device device = new Device();
        device.setDeviceId(id);
        for (int i = 0; i < ps.length; i++) {
            switch (ps[i].getName()) {
                case NAME:
                    device.setName(ps[i].getValue());
                    break;
                case BMC_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.IPMI.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SNMP_ADDRESS:
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SNMP_PROTOCOL:
                    if (ps[i].getValue().equalsIgnoreCase("v3")) {
                        device.setProtocol(ConsoleProtocolType.SNMPv3.name());
                    } else {
                        device.setProtocol(ConsoleProtocolType.SNMPv1v2c.name());
                    }
                    break;
                case HTTPS_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.WS_MAN.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SSH_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.SSH.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case INBAND_ADDRESS:
                    String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                    // connector comes from CONNECTOR_NAME and is not null-checked here before
                    // equalsIgnoreCase.
                    if (isSSHInband(connector)) {
                        device.setOsType(getInbandSSHOSType(connector));
                    } else if (connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                        device.setOsType("Windows");
                    }
                    device.setOsAddress(ps[i].getValue());
                    break;
                case ASSET_TAG:
                    device.setAssetTag(ps[i].getValue());
                    break;
                case CAPABILITIES:
                    device.setCapability(ps[i].getValue());
                    break;
                case DERATED_PWR:
                    // Integer.parseInt throws NumberFormatException if the derated power value is
                    // not an integer.
                    device.setDeratedPower(Integer.parseInt(ps[i].getValue()));
                    break;
                case DESCRIPTION:
                    device.setDescription(ps[i].getValue());
                    break;
                case DEVICE_MODEL:
                    device.setModel(ps[i].getValue());
                    break;
                case DEVICE_TYPE:
                    device.setType(ps[i].getValue());
                    break;
                case MGMT_CONSOLE_URL:
                    device.setConsoleURL(ps[i].getValue());
                    break;
                case MGMT_PROCESSOR_TYPE:
                    device.setProcessorType(ps[i].getValue());
                    break;
                case BMC_GUID:
                    device.setBmcGuid(ps[i].getValue());
                    break;
                case NODE_STATUS:
                    device.setPowerStatus(ps[i].getValue());
                    break;
                case INBAND_USERNAME:
                    device.setOsUsername(ps[i].getValue());
                    break;
                case INBAND_OS_TYPE:
                    device.setOsType(ps[i].getValue());
                    break;
                case ENCLOSURE_STATUS:
                    if (ps[i].getValue() != null && ps[i].getValue().equalsIgnoreCase("online")) {
                        device.setPowerStatus("on");
                    } else {
                        device.setPowerStatus("unknown");
                    }
                    break;
            }

        }

        DeviceType dType = null;
        try {
            // A type that getEnumType rejects leaves dType null, not Unknown, so the
            // CUSTOMIZED_INFO fallback below does not run for it.
            dType = DeviceType.getEnumType(device.getType());
        } catch (IllegalArgumentException e) {
            AppLogger.warn("Unsupported device type: " + device.getType() + " (" + device.getIpAddress().getIp() + ")");
        }
        // When the type is Unknown, the type and model come from CUSTOMIZED_INFO. A type that
        // still cannot be resolved is shown as Unmanaged_server.
        if (dType == DeviceType.Unknown) {
            String customInfo = getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps);
            String[] typeAndModel = getTypeModel(customInfo);
            try {
                dType = DeviceType.getEnumType(typeAndModel[0]);
            } catch (IllegalArgumentException e) {
                dType = DeviceType.Unknown;
            }
            if (dType == DeviceType.Unknown) {
                dType = DeviceType.Unmanaged_server;
            }
            device.setModel(typeAndModel[1]);
        }
        device.setType(DeviceType.getLocalString(dType));
        return device;
    }

    private static boolean containsDirectUnmanagedDevice(int groupId) throws ConsoleStubException {
        // A null type passed to enumerateEntities means child entities of every type are listed. A
        // child whose physical parent is 0 counts as sitting directly in the group.
        int[] childIds = DcmStub.enumerateEntities(groupId, null);

        for (int id : childIds) {
            if (DcmStub.getPhysicalParent(id) == 0) {
                return true;
            }
        }
        return false;
    }

    public static String getConnectorName(int deviceId) throws ConsoleStubException {
        String connector = DcmStub.getEntityProperty(deviceId, EntityProperty.CONNECTOR_NAME);
        return connector;
    }

    public static int importPhBackground(RoomBackgroundData reqData, InputStream is) throws ConsoleDbException, IOException {
        return 0;
    }

    public static RoomBackgroundData setRoomMappingPos(RoomBackgroundData data) throws ConsoleDbException,
            ConsoleIllegalArgumentException, IOException {
        // Save in db
        DatabaseAccess.getInstance().setRoomMappingPos(data);

        // Calculate the mapping matrix once the third point is set
        RoomBackgroundData newData = null;
        // For setPoint 2 or 3, the points are read back from the database after the save above, so
        // earlier points count too. setPoint 0 carries all three points in data itself. Any other
        // value returns null after the save.
        if ((data.getSetPoint() == 2) || (data.getSetPoint() == 3)) {
            newData = DatabaseAccess.getInstance().getRoomBackground(data.getRoomId(), false);
        } else if (data.getSetPoint() == 0) {
            newData = data;
        } else {
            return null;
        }

        if (newData == null) {
            return null;
        }

        // Point 2 may differ from point 1 only in column (a), and point 3 only in row (b), so the
        // first row and first column of the grid are fixed. The matrix is built only once point 3
        // is set (setPoint 3), or when all three points come in together (setPoint 0).
        if (data.getSetPoint() == 2) {
            if (newData.getB2() != newData.getB1()) {
                throw new ConsoleIllegalArgumentException("The second point must be in the same row as the first point in the grid",
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1);
            }
        } else if (data.getSetPoint() == 3 || data.getSetPoint() == 0) {
            if (newData.getA3() != newData.getA1()) {
                throw new ConsoleIllegalArgumentException("The third point must be in the same column as the first point in the grid",
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1);
            }
            double[][] p = new double[][] { { newData.getX1(), newData.getX2(), newData.getX3() },
                    { newData.getY1(), newData.getY2(), newData.getY3() }, {1, 1, 1} };
            double[][] q = new double[][] { { newData.getA1(), newData.getA2(), newData.getA3() },
                    { newData.getB1(), newData.getB2(), newData.getB3() }, {1, 1, 1} };
            RealMatrix mp = MatrixUtils.createRealMatrix(p);
            RealMatrix mq = MatrixUtils.createRealMatrix(q);
            // Solves H * P = Q for H, where each column of P is a point in background coordinates
            // (x, y, 1) and the matching column of Q is its grid cell (a, b, 1). H = Q * P^-1 is
            // the affine map from background to grid. If the three background points are
            // collinear, P is singular and the LUDecomposition solver throws
            // SingularMatrixException, which this method does not catch.
            RealMatrix mh = mq.multiply(new LUDecomposition(mp).getSolver().getInverse());
            double[][] d = mh.getData();
            newData.setH00(d[0][0]);
            newData.setH01(d[0][1]);
            newData.setH02(d[0][2]);
            newData.setH10(d[1][0]);
            newData.setH11(d[1][1]);
            newData.setH12(d[1][2]);
            newData.setH20(d[2][0]);
            newData.setH21(d[2][1]);
            newData.setH22(d[2][2]);
            DatabaseAccess.getInstance().setRoomMappingParam(newData);
            return newData;
        }

        return null;
    }

    public static RoomBackgroundData getRoomBackground(int roomId, boolean needFile) throws ConsoleDbException, IOException,
            ConsoleIllegalArgumentException, ConsoleInternalException, ConsoleSecurityException {
        RoomBackgroundData data = null;

        set_layout_lock.lock();
        try {
            // Get background info from db
            data = DatabaseAccess.getInstance().getRoomBackground(roomId, needFile);
            // The first time a room is read, a default background is created with its origin at
            // the top left. A stored origin value, if there is one, overrides originPos; a
            // non-numeric value throws NumberFormatException.
            if (data == null) {
                // Save background info to db
                data = setDefaultRoomBackground(roomId, 0);
            } else {
                String conf = "room_" + roomId + "_origin";
                String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
                if (originValue != null) {
                    data.setOriginPos(Integer.parseInt(originValue));
                }
            }
            double[][] h = new double[][] { { data.getH00(), data.getH01(), data.getH02() },
                    { data.getH10(), data.getH11(), data.getH12() }, { data.getH20(), data.getH21(), data.getH22() } };
            // R is the inverse of H, so it maps grid cells back to background coordinates. A
            // singular H throws SingularMatrixException; the catch below only logs it, so data is
            // still returned, with its R values left as they were.
            RealMatrix rm = new LUDecomposition(MatrixUtils.createRealMatrix(h)).getSolver().getInverse();
            double[][] r = rm.getData();
            data.setR00(r[0][0]);
            data.setR01(r[0][1]);
            data.setR02(r[0][2]);
            data.setR10(r[1][0]);
            data.setR11(r[1][1]);
            data.setR12(r[1][2]);
            data.setR20(r[2][0]);
            data.setR21(r[2][1]);
            data.setR22(r[2][2]);
        } catch (SingularMatrixException e) {
            AppLogger.info("exception: " + e.getMessage());
        } finally {
            set_layout_lock.unlock();
        }
        return data;
    }

    /**
     * Set background parameters for a specific room to default settings
     *
     * @param roomId       Room id
     * @param originPos    0: top left, 1: bottom left, 2: bottom right, 3: top right
     * @throws ConsoleIllegalArgumentException
     * @throws IOException
     * @throws ConsoleDbException
     */
    public static RoomBackgroundData setDefaultRoomBackground(int roomId, int originPos) throws ConsoleDbException, IOException,
            ConsoleIllegalArgumentException {
        // The lock is a ReentrantLock, so this call works when made from getRoomBackground, which
        // already holds it.
        set_layout_lock.lock();
        try {
            int minX = 0;
            int minY = 0;
            int maxX = 10000;
            int maxY = 10000;

            byte[] buff = new byte[0];
            InputStream outputFile = new ByteArrayInputStream(buff);
            DatabaseAccess.getInstance().setRoomBackground(roomId, outputFile, null, 0L, 0.0, 0.0, maxX, maxY);

            // Integer division happens before the widening to double. With the defaults (10000 -
            // 0) / 100 = 100, so each grid cell is 100 x 100 units.
            double gridWidth = (maxX - minX) / 100;
            double gridHeight = (maxY - minY) / 100;
            double x1;
            double x2;
            double x3;
            double y1;
            double y2;
            double y3;
            RoomBackgroundData mappingData = new RoomBackgroundData();
            mappingData.setRoomId(roomId);
            mappingData.setSetPoint(0);
            // The three reference points sit at the centres of grid cells (1,1), (2,1) and (1,2),
            // counted from the chosen origin corner. For originPos 0 with 100-unit cells that
            // gives (50, 9950), (150, 9950) and (50, 9850). The background's y axis grows upward,
            // so "top" means maxY.
            if (originPos == 0) {
                x1 = minX + (gridWidth / 2);
                y1 = maxY - (gridHeight / 2);
                x2 = minX + gridWidth + (gridWidth / 2);
                y2 = maxY - (gridHeight / 2);
                x3 = minX + (gridWidth / 2);
                y3 = maxY - (gridHeight + (gridHeight / 2));
            } else if (originPos == 1) {
                x1 = minX + (gridWidth / 2);
                y1 = minY + (gridHeight / 2);
                x2 = minX + gridWidth + (gridWidth / 2);
                y2 = minY + (gridHeight / 2);
                x3 = minX + (gridWidth / 2);
                y3 = minY + (gridHeight + (gridHeight / 2));
            } else if (originPos == 2) {
                x1 = maxX - (gridWidth / 2);
                y1 = minY + (gridHeight / 2);
                x2 = maxX - (gridWidth + (gridWidth / 2));
                y2 = minY + (gridHeight / 2);
                x3 = maxX - (gridWidth / 2);
                y3 = minY + (gridHeight + (gridHeight / 2));
            } else if (originPos == 3) {
                x1 = maxX - (gridWidth / 2);
                y1 = maxY - (gridHeight / 2);
                x2 = maxX - (gridWidth + (gridWidth / 2));
                y2 = maxY - (gridHeight / 2);
                x3 = maxX - (gridWidth / 2);
                y3 = maxY - (gridHeight + (gridHeight / 2));
            } else {
                throw new ConsoleIllegalArgumentException("Illegal room origin position value:" + originPos,
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
            }
            // The grid coordinates keep the rule checked in setRoomMappingPos: B2 == B1 (same row)
            // and A3 == A1 (same column).
            mappingData.setX1(x1);
            mappingData.setY1(y1);
            mappingData.setA1(1);
            mappingData.setB1(1);
            mappingData.setX2(x2);
            mappingData.setY2(y2);
            mappingData.setA2(2);
            mappingData.setB2(1);
            mappingData.setX3(x3);
            mappingData.setY3(y3);
            mappingData.setA3(1);
            mappingData.setB3(2);
            // Runs with setPoint 0, so setRoomMappingPos uses these points directly and does not
            // read them back from the database.
            RoomBackgroundData ret = setRoomMappingPos(mappingData);
            if (ret == null) {
                return null;
            }
            ret.setRoomId(roomId);
            ret.setMinX(0);
            ret.setMinY(0);
            ret.setMaxX(maxX);
            ret.setMaxY(maxY);
            return ret;
        } finally {
            set_layout_lock.unlock();
        }
    }

    public static IdName[] getEntityPath(int entityId) throws ConsoleStubException {
        List<IdName> ret = new LinkedList<IdName>();
        int parent = entityId;
        // Walks up the physical parents until the parent id is 0 or less. The list runs from the
        // nearest parent to the root, and the entity itself is not included.
        do {
            parent = DcmStub.getPhysicalParent(parent);
            if (parent > 0) {
                IdName idName = new IdName();
                idName.setId(parent);
                idName.setName(getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(parent)));
                ret.add(idName);
            }
        } while (parent > 0);
        return ret.toArray(new IdName[ret.size()]);
    }

    public static Entity[] getEntityPathEntities(int entityId) throws ConsoleStubException {
        List<Entity> ret = new LinkedList<Entity>();
        Property[] props;
        Entity entity;
        int parent = entityId;
        // Same walk as getEntityPath, but each ancestor also carries its type and description.
        do {
            parent = DcmStub.getPhysicalParent(parent);
            if (parent > 0) {
                props = DcmStub.getEntityProperties(parent);
                entity = new Entity();
                entity.setId(parent);
                entity.setEntityType(getPropertyValue(EntityProperty.ENTITY_TYPE, props));
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setType(entity.getEntityType());
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                ret.add(entity);
            }
        } while (parent > 0);
        return ret.toArray(new Entity[ret.size()]);
    }

    public static boolean hasCapability(String entityCapabilities, String capability) {
        if (entityCapabilities == null || capability == null) {
            return false;
        }

        // Capabilities are separated by ';'. The match is exact after trimming and ignoring case,
        // so partial matches do not count. For example "Power; Thermal" has "thermal" but not
        // "therm".
        String[] caps = entityCapabilities.toLowerCase().split(";");
        capability = capability.toLowerCase();

        for (String cap: caps) {
            if (capability.equals(cap.trim())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Either plain or instant power monitoring counts as power capability.
     */
    public static boolean hasPwrMonCapability(String capabilities) {
        
        return hasCapability(capabilities, "power monitoring")
                || hasCapability(capabilities, "instant power monitoring");
    }

    public static boolean hasTempMonCapability(String capabilities) {
        
        return hasCapability(capabilities, "inlet temperature monitoring");
    }
    
    public static boolean hasHealthMonCapability(String capabilities) {
        
        return hasCapability(capabilities, "inlet temperature monitoring");
    }

    /**
     * An unknown id is ignored. The cancel flag is set under the task's write lock so readers of
     * the task see it consistently. The lock is released before the database update, and a failed
     * update is only logged, so the in-memory cancel still holds.
     */
    public static void cancelImportTask(IdRequest reqData) {
        if (ExcelImporter.importTaskInfos.containsKey(reqData.getId())) {
            ImportTaskInfo importTaskInfo = ExcelImporter.importTaskInfos.get(reqData.getId());
            try {
                importTaskInfo.lockWriteLock();
                importTaskInfo.setCancelled(true);
            }
            finally {
                importTaskInfo.unlockWriteLock();
            }

            try {
                DatabaseAccess.getInstance().updateImportTask(importTaskInfo);
            } catch (Exception e) {
                AppLogger.info("exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only a rack entity whose customized info has rackType 1 is accepted as a cabinet PDU. Op 0
     * adds the racks and op 1 removes them, and any other op is rejected. A stub failure is logged
     * and the method returns without changing anything.
     */
    public static void ProcessCabinetPDUMapping(CabinetPDUMappingRequset pduMapping) throws ConsoleIllegalArgumentException, ConsoleDbException {
        if (pduMapping == null || pduMapping.getRackIds() == null) {
            throw new ConsoleIllegalArgumentException("Invalid parameters!", -1);
        }
        
        try {
            String type = DcmStub.getEntityProperty(pduMapping.getPduId(), EntityProperty.ENTITY_TYPE);
            if (type.equalsIgnoreCase(EntityType.RACK.name())) {
                CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(pduMapping.getPduId(), EntityProperty.CUSTOMIZED_INFO));
                String rackTypeString = ci.GetValue("rackType");
                int rackTypeValue = (rackTypeString != "") ? Integer.parseInt(rackTypeString) : 0;
                if (rackTypeValue != 1) {
                    throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
                }
                switch (pduMapping.getOp()) {
                    case 0:
                        DatabaseAccess.getInstance().addRacktoCabinetPDU(pduMapping.getPduId(), pduMapping.getRackIds());
                        break;
                    case 1:
                        DatabaseAccess.getInstance().removeRackfromCabinetPDU(pduMapping.getPduId(), pduMapping.getRackIds());
                        break;
                    default:
                        throw new ConsoleIllegalArgumentException("Invalid option for cabinet pdu mapping!", -1);
                }
            } else {
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }   
        } catch (ConsoleStubException e) {
            AppLogger.warn("Fail to get cabinet pdu info from SDK with exception:" + e.getMessage());
            return ;
        }
    }
    
    /**
     * Returns each mapped rack with its own name and its physical parent's name as the row. A stub
     * failure part way through is logged, and the racks collected so far are returned.
     */
    public static CabinetPDUInfo[] getCabinetPDUMapping(int pduId) throws ConsoleDbException, ConsoleIllegalArgumentException {
        Integer[] racks;
        ArrayList<CabinetPDUInfo> rackDetails = new ArrayList<CabinetPDUInfo>();
        
        try {
            String type = DcmStub.getEntityProperty(pduId, EntityProperty.ENTITY_TYPE);
            if (type.equalsIgnoreCase(EntityType.RACK.name())) {
                CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(pduId, EntityProperty.CUSTOMIZED_INFO));
                String rackTypeString = ci.GetValue("rackType");
                int rackTypeValue = (rackTypeString != "") ? Integer.parseInt(rackTypeString) : 0;
                if (rackTypeValue != 1) {
                    throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
                }
                racks = DatabaseAccess.getInstance().getRacksFromCabinetPDU(pduId).toArray(new Integer[0]);
                for (int rack : racks) {
                    String rackName = DcmStub.getEntityProperty(rack, EntityProperty.NAME);
                    int parent = DcmStub.getPhysicalParent(rack);
                    String rowName = DcmStub.getEntityProperty(parent, EntityProperty.NAME);
    
                    CabinetPDUInfo info = new CabinetPDUInfo();
                    info.setRackId(rack);
                    info.setRackName(rackName);
                    info.setRowName(rowName);
                    rackDetails.add(info);
                }                     
            } else {
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);                
            }     
        } catch (ConsoleStubException e) {
            AppLogger.warn("Fail to get cabinet pdu info with exception:" + e.getMessage());
        }

        return rackDetails.toArray(new CabinetPDUInfo[rackDetails.size()]);
    }
    
    /**
     * Candidates are racks in the given row, excluding the PDU itself, racks already mapped to it,
     * and any other cabinet PDU. A stub failure yields the racks collected so far.
     */
    public static CabinetPDUMappingResponse enumerateRacksForCabinetPDU(EnumRackForCabinetPDUReq req) throws ConsoleDbException, ConsoleIllegalArgumentException {
        CabinetPDUMappingResponse ret = new CabinetPDUMappingResponse();
        ArrayList<CabinetPDUInfo> rackDetails = new ArrayList<CabinetPDUInfo>();
        
        try {
            int[] totalRacks = DcmStub.enumerateEntities(req.getRowId(), EntityType.RACK);
            String type = DcmStub.getEntityProperty(req.getPduId(), EntityProperty.ENTITY_TYPE);
            if (type.equalsIgnoreCase(EntityType.RACK.name())) {
                CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(req.getPduId(), EntityProperty.CUSTOMIZED_INFO));
                String rackTypeString = ci.GetValue("rackType");
                int rackTypeValue = (rackTypeString != "") ? Integer.parseInt(rackTypeString) : 0;
                if (rackTypeValue != 1) {
                    throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
                }
    
                ArrayList<Integer> associatedRacks = DatabaseAccess.getInstance().getRacksFromCabinetPDU(req.getPduId());
                for (int rack : totalRacks) {
                    if (rack != req.getPduId() && !associatedRacks.contains(rack) && !isCabinetPDU(rack)) {
                        CabinetPDUInfo info = new CabinetPDUInfo();
                        info.setRackId(rack);
                        info.setRackName(DcmStub.getEntityProperty(rack, EntityProperty.NAME));
                        rackDetails.add(info);
                    }
                } 
            } else {
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }
         
        } catch (ConsoleStubException e) {
            AppLogger.warn("Fail to enumerate rack info for cabinet pdu with exception:" + e.getMessage());
        }
        
        ret.setRacks(rackDetails.toArray(new CabinetPDUInfo[rackDetails.size()]));
        return ret;
    }
    
    /**
     * Returns false rather than throwing when the stub call fails.
     */
    public static boolean isCabinetPDU(int entityId) {
        try {
            String type = DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE);
            if (type.equalsIgnoreCase(EntityType.RACK.name())) {
                CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(entityId, EntityProperty.CUSTOMIZED_INFO));
                String rackTypeString = ci.GetValue("rackType");
                int rackTypeValue = (rackTypeString != "") ? Integer.parseInt(rackTypeString) : 0;
                if (rackTypeValue == 1) {
                    return true;
                } else {
                    return false;
                } 
            } else {
                return false;
            }
        } catch (ConsoleStubException e) {
            AppLogger.error("Try to check cabinet pdu with exception:" + e.getMessage());
            return false;
        }
    }
    
    /**
     * Works on an already fetched property set, so it avoids more stub calls. Any exception,
     * including an unknown entity type name, results in false.
     */
    public static boolean isCabinetPDU(Property[] props) {
        try {
            EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE,props));
            if (entityType != EntityType.RACK) {
                return false;
            }
            else {
                CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO,props));
                String rackTypeString = ci.GetValue("rackType");
                int rackTypeValue = (rackTypeString != "") ? Integer.parseInt(rackTypeString) : 0;
                if (rackTypeValue == 1) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            AppLogger.error("Try to check cabinet pdu with exception:" + e.getMessage());
            return false;
        }
    }
    
    public static EntityCapabilityInfo getEntityCapabilityInfo(int entityId) throws ConsoleStubException {
        
        EntityCapabilityInfo ret = new EntityCapabilityInfo();
        Property[] entityProp = DcmStub.getEntityProperties(entityId);
        // EntityType.valueOf throws IllegalArgumentException if the stored type name matches no
        // constant.
        EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
        boolean isCabinetPDU = DcModel.isCabinetPDU(entityProp);
        
        if (entityType == EntityType.NODE) {
            String nodeCapability = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
            if (containsHumidityCap(nodeCapability)) {
                ret.setHasHumidity(true);
            }
            ret.setHasInventoryCap(containsInventoryCap(nodeCapability));
            ret.setHasCUPsCap(containsCUPSCap(nodeCapability));
            ret.setHasHealthCap(containsHealthCap(nodeCapability));
            if(!ret.isHasCUPSCap()) {
                GetTrendingDataRequestData request = new GetTrendingDataRequestData();
                request.setEntityId(entityId);
                request.setIsPower(false);
                request.setTimeType("1hour");
                request.setTimePage(1);
                request.setDataTypes(new String[]{"CPU_UTIL"});
                GetTrendingDataResponseData resp = DataAccess.getTrendingData(request);
                // A node without the CUPS capability still counts as CUPS-capable if any point in
                // the first series of the last hour's CPU_UTIL data is 0 or more. Only the first
                // returned series is read.
                for(int i = 0; i< resp.getDatas()[0].getPtDatas().length; i++){
                   if(resp.getDatas()[0].getPtDatas()[i].getValue64() >= 0){
                       ret.setHasCUPsCap(true);
                       break;
                   }
                }
            }
        }
        else {
            if (entityType == EntityType.ENCLOSURE) {
                String chassisCapability = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
                ret.setHasHealthCap(containsHealthCap(chassisCapability));
            }
            // For anything other than a node, humidity is reported if any node beneath it, at any
            // depth, has the humidity capability.
            EntityDetailedInfo[] entitiesInfo = DcmStub.enumerateEntitiesWithDetailsRecursively(entityId, EntityType.NODE);
            for (EntityDetailedInfo detailInfo : entitiesInfo) {
                Property[] nodeProp = detailInfo.getEntityProperty();
                String nodeCapability = getPropertyValue(EntityProperty.CAPABILITIES, nodeProp);
                if (containsHumidityCap(nodeCapability)) {
                    ret.setHasHumidity(true);
                }
            }
        }
                
        // The SMART capability depends only on whether SMART data has been collected for this
        // entity, not on its capability string.
        if( SmartMonitorManager.getInstance().getLatestSmartData(entityId) != null){
            ret.setHasSmartCap(true);
        } 
    
        try {
            // A rack gets the visual rack view unless it is a cabinet PDU. A node or an enclosure
            // gets it only when a rack ancestor exists. Any failure here only leaves the flag
            // unset.
            if (entityType == EntityType.RACK && !isCabinetPDU) {
                ret.setHasVisualRackCap(true);
            } else if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
                int parentRackId = getParentRack(entityId);
                if (parentRackId > 0) {
                    ret.setHasVisualRackCap(true);
                }
            }
        } catch (Exception e) {
            AppLogger.warn("Failed to set visual rack capability:" + e.getMessage());
        }
        return ret;
    }
    
    /**
     * Walks up the physical parents, starting with the entity itself, until it finds a rack. It
     * returns -1 when no rack ancestor exists, when a parent id of 0 or less ends the walk, or
     * when a stub call fails.
     */
    private static int getParentRack(int entityId) {
        try {
            int parentId = entityId;
            do {
                Property[] parentProp = DcmStub.getEntityProperties(parentId);
                EntityType parentType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, parentProp));
                if (parentType == EntityType.RACK) {
                    return parentId;
                }
                parentId = DcmStub.getPhysicalParent(parentId);
            } while (parentId > 0);
        } catch (ConsoleStubException e) {
            AppLogger.warn("getParentRack:" + e.getMessage());
        }

        return -1;
    }
    
    /**
     * Capabilities are separated by ";" and matched whole and case-insensitively with no trimming,
     * so an entry with surrounding spaces does not match.
     */
    private static boolean containsHumidityCap(String capString) throws ConsoleStubException {

        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase("Humidity monitoring")) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean containsInventoryCap(String capString) throws ConsoleStubException {

        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase("Inventory information monitoring via redfish")) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean containsCUPSCap(String capString) throws ConsoleStubException {

        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase("CUPS monitoring")) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean containsHealthCap(String capString) {
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY.getDescription())) {
                return true;
            }
        }
        return false;
    } 
    
    public static SSDDetailData[] getSmartData(int id){
        return SmartMonitorManager.getInstance().getLatestSSDData(id);
    }  
    
    /**
     * Custom attribute fields are marked with a trailing "*". That marker is stripped, so "Owner*"
     * becomes "Owner", and the name is then matched case-insensitively against the defined
     * attributes. With no sort descriptors the input order is kept.
     */
    public static JobResponse sortAndPageDevicesByCustomField(Device[] devices, 
            CriteriaDescriptor cd) throws ConsoleIllegalArgumentException, ConsoleStubException {
        JobResponse res = null;
        Device[] allDevices = null;
        //sort custom field
        SortDescriptor[] sortFields = cd.getSortObj();
        if (sortFields.length > 0) {
            String field = sortFields[0].getField();
            if (!field.endsWith("*")) {
                throw new ConsoleIllegalArgumentException("not custom attribute", -1);
            }
            CustomAttributeDef[] allFields = DcmStub.enumerateCustomAttributes(true);
            String pureField = field.substring(0, field.lastIndexOf("*"));
            CustomAttributeDef fieldDef = getCustomizedFieldDef(pureField, allFields);

            if (fieldDef == null) {
                throw new ConsoleIllegalArgumentException("not custom attribute", -1);
            }
            // The sort order is taken only from the first sort descriptor. An order of 1 keeps the
            // comparator's ascending result, and any other value reverses it.
            allDevices = Arrays.stream(devices).sorted((d1, d2) -> {
                int order = compareCustomizedFields(d1, d2, fieldDef);
                return sortFields[0].getOrder() == 1 ? order : -order;
            }).toArray(Device[]::new);
        }

        if (allDevices == null) {
            allDevices = devices;
        }
        // pagination
        PaginationDescriptor pd = cd.getPaginationObj();
        int currentPage = pd.getCurrentPage();
        int itemsPerPage = pd.getRowCountPerPage();
        // Page numbers are zero-based, and at least one row per page is required.
        if (currentPage < 0 || itemsPerPage <= 0) {
            throw new ConsoleIllegalArgumentException("invalid pagination parameter", -1);
        }
        // The page count rounds up. For example, 25 devices at 10 per page give 25/10 = 2, plus 1
        // for the remainder, so 3 pages.
        int totalPageCount = allDevices.length / itemsPerPage;
        if (allDevices.length % itemsPerPage != 0) {
            totalPageCount += 1;
        }
        // A page past the end is clamped to the last page. With 3 pages, a request for page 5
        // returns page 2, which covers items 20 to 24. With no devices the page count is 0, so
        // nothing is clamped and the loop below adds nothing.
        if (currentPage >= totalPageCount && totalPageCount > 0) {
            currentPage = totalPageCount - 1;
        }
        LinkedList<Device> ret = new LinkedList<Device>();
        int start = currentPage * itemsPerPage;
        // The bound on allDevices.length keeps the last page short instead of overrunning it. For
        // example, start 20 with 10 per page over 25 devices yields 5 items.
        for (int i = start; i < start + itemsPerPage && i < allDevices.length; i++) {
            ret.add(allDevices[i]);
        }

        res = new JobResponse();
        CriteriaDescriptor crDes = new CriteriaDescriptor();
        PaginationDescriptor rPgDes = new PaginationDescriptor();
        rPgDes.setRowCountPerPage(itemsPerPage);
        rPgDes.setCurrentPage(currentPage);
        // The total count is the full sorted list, not the page, so callers can rebuild the page
        // count.
        rPgDes.setTotalItemsCount(allDevices.length);
        crDes.setPaginationObj(rPgDes);
        res.setCriteriaObj(crDes);
        res.setResponseObj(ret.toArray(new Device[ret.size()]));
        return res;
    }
    
    private static CustomAttributeDef getCustomizedFieldDef(String name,CustomAttributeDef[] allFields) throws ConsoleStubException{
        for(CustomAttributeDef fieldDef: allFields){
            if(fieldDef.getName().equalsIgnoreCase(name)){
                return fieldDef;
            }
        }
        return null;
    }
    
    /**
     * Devices missing a value are checked on d1 before d2, so when both lack the value the result
     * is -1. Otherwise the missing side sorts lower. Values are looked up by the attribute id as a
     * string key.
     */
    private static int compareCustomizedFields(Device d1, Device d2,
            CustomAttributeDef fieldDef) {
        Map<String, String> fieldValues = d1.getCustomValues();
        if (fieldValues == null) {
            return -1;
        }
        String fieldValue1 = fieldValues.get(fieldDef.getId() + "");
        if (fieldValue1 == null) {
            return -1;
        }
        fieldValues = d2.getCustomValues();
        if (fieldValues == null) {
            return 1;
        }
        String fieldValue2 = fieldValues.get(fieldDef.getId() + "");
        if (fieldValue2 == null) {
            return 1;
        }
        switch (fieldDef.getType()) {
        case Date:
            Date date1 = null;
            try {
                date1 = customAttrDateFormat.parse(fieldValue1);
            } catch (ParseException e) {
                // An unparsable date on d1 sorts lower, and one on d2 sorts higher, in the same
                // way as missing values.
                return -1;
            }
            Date date2 = null;
            try {
                date2 = customAttrDateFormat.parse(fieldValue2);
            } catch (ParseException e) {
                return 1;
            }
            if (date1 == null || date2 == null) {
                return -1;
            }
            return date1.compareTo(date2);
        case Number:
            // Number values are expected to parse as doubles. A non-numeric string throws
            // NumberFormatException out of the sort.
            double dValue1 = Double.parseDouble(fieldValue1);
            double dValue2 = Double.parseDouble(fieldValue2);
            return dValue1 > dValue2 ? 1 : (dValue1 == dValue2 ? 0 : -1);
        default:
            // Other types compare as plain strings, so the comparison is case-sensitive and
            // lexicographic, and "10" sorts before "9".
            return fieldValue1.compareTo(fieldValue2);
        }
    }
    
    /**
     * An empty Number value becomes null instead of failing in parseDouble. A bad date throws
     * ParseException to the caller.
     */
    private static Object covertValueByCustomAttributeType(
            CustomAttributeType type, String value) throws ParseException {
        Object v = null;
        switch (type) {
        case Date:
            v = customAttrDateFormat.parse(value);
            break;
        case Number:
            if(value.isEmpty())
                v = null;
            else
                v = Double.parseDouble(value);
            break;
        default:
            v = value;
            break;
        }
        return v;
    }
    
    private static String customAttributesToString(
            CustomAttributeType type, Object value) throws ParseException {
        String v = null;
        switch (type) {
        case Date:
            v = customAttrDateFormat.format((Date) value);
            break;
        // A null Number stays null. The Date and default branches expect a non-null value.
        case Number:
            if (value != null) 
                v = customAttrNumberFormat.format(value);
            else 
                v = null;
            break;
        default:
            v = value.toString();
        }
        return v;
    }
    
    private static CustomAttributeDef getCustomAttributeDefById(int id, CustomAttributeDef[] allFields ){
        for(CustomAttributeDef fieldDef: allFields){
            if (fieldDef.getId() == id){
                return fieldDef;
            }
        }
        return null;
    }
    
    /**
     * Request keys are attribute ids as decimal strings, and a non-numeric key throws
     * NumberFormatException. Ids with no current definition are dropped. A null value or the
     * literal text "null" clears the attribute by mapping it to null, as does an unparsable value.
     */
    private static Map<Integer, Object> convertCusomAttributesFromReq(Map<String, String> customAttributesFromReq) throws ConsoleStubException {
        
        Map<Integer, Object> resultMap = new HashMap<>();
        String idString;
        String value;
        Integer id;
        CustomAttributeDef def;
        Object v;

        CustomAttributeDef[] allFields = DcmStub.enumerateCustomAttributes(true);
        if (customAttributesFromReq != null && !customAttributesFromReq.isEmpty()) {
            Iterator<String> itr = customAttributesFromReq.keySet().iterator();
            while (itr.hasNext()) {
                idString = itr.next();
                id = Integer.valueOf(idString);
                def = getCustomAttributeDefById(id, allFields);
                value = customAttributesFromReq.get(id.toString());
                if (def != null) {
                    try {
                        if (value != null && !"null".equals(value.toString())) {
                            v = covertValueByCustomAttributeType(def.getType(), value.toString());
                        } else {
                            v = null;
                        }
                    } catch (ParseException e) {
                        v = null;
                    }
                    resultMap.put(id, v);
                }
            }
        }
        return resultMap;
    }
    
    /**
     * Ids with no current definition, and null values, are left out of the result. Keys become
     * decimal id strings, matching what the request-side conversion expects.
     */
    private static Map<String, String> convertCusomAttributeFromDcmStub(Map<Integer, Object> customAttributesFromDcmStub) throws ConsoleStubException{
        
        Map<String, String> resultMap = new HashMap<>();
        Integer id;
        CustomAttributeDef def;
        String v;

        CustomAttributeDef[] allFields = DcmStub.enumerateCustomAttributes(true);
        if (customAttributesFromDcmStub != null && !customAttributesFromDcmStub.isEmpty()) {
            Iterator<Integer> itr = customAttributesFromDcmStub.keySet().iterator();
            while (itr.hasNext()) {
                id = itr.next();
                def = getCustomAttributeDefById(id, allFields);
                if (def != null && customAttributesFromDcmStub.get(id) != null) {
                    try {
                        v = customAttributesToString(def.getType(), customAttributesFromDcmStub.get(id));
                    } catch (ParseException e) {
                        v = null;
                    }
                    resultMap.put(id.toString(), v);
                }
            }
        }
        return resultMap;
    }
}
