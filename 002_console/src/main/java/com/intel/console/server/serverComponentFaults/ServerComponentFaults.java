/*
 * Builds health and fault views of data-center devices from DcmStub health data, turning
 * per-component raw entries into per-device summaries, per-component counts, fault lists, CSV rows
 * and device-health tallies. Several methods fetch the latest unhealthy-entity data and most of
 * them keep only entities under a chosen parent. That filter comes from getEntityRelation for a
 * physical parent, or from the direct members of a logical group. Each entity's HealthRawData is
 * then read, and any status other than NORMAL counts as a fault through isHealthComponent or
 * isHasFault. The Component enum supplies the names used as map keys and matched against raw
 * component names. All methods are static and the class has no fields of its own, so calls need no
 * particular order.
 */
package com.intel.console.server.serverComponentFaults;

import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.GetDeviceHealthStatResponse;
import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStat;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStatById;
import com.intel.console.server.bean.dataAccess.ServerHealthData;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.dcModeling.EntityUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.FailureStatisticData;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Stream;

public class ServerComponentFaults {

    /**
     * Query selector passed as text to getLatestHealthDataById; ALL is its only constant, and its
     * text equals its name.
     */
    public static enum QueryType {
        ALL("ALL");

        private final String text;

        private QueryType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Component names used as map keys and as valueOf targets. Each constant's text equals its
     * name, so toString() gives the same string that valueOf looks up. Raw component names must
     * match it exactly, case included, to be kept by those lookups.
     */
    public static enum Component {
        SYSTEM("SYSTEM"),
        FAN("FAN"),
        POWER_SUPPLY("POWER_SUPPLY"),
        MEMORY("MEMORY"),
        STORAGE("STORAGE"),
        PROCESSOR("PROCESSOR"),
        BATTERY("BATTERY"),
        VOLTAGE("VOLTAGE"),
        TEMPERATURE("TEMPERATURE"),
        MANAGEMENT_MODULE("MANAGEMENT_MODULE"),
        IO_MODULE("IO_MODULE"),
        BLADE("BLADE"),
        FPGA("FPGA"),
        RAID("RAID"),
        OPTANE_DIMM("OPTANE_DIMM");

        private final String text;

        private Component(final String text) {
            this.text = text;
        }

        /**
         * Components expected for a NODE entity; the enclosure-only constants MANAGEMENT_MODULE,
         * IO_MODULE and BLADE are not in it, and a new array is built on every call.
         */
        public static Component[] serverComponents() {
            return new Component[]{SYSTEM, FAN, POWER_SUPPLY, MEMORY, STORAGE, PROCESSOR, BATTERY, VOLTAGE,
                                   TEMPERATURE, FPGA, RAID, OPTANE_DIMM};
        }

        /**
         * Components expected for an ENCLOSURE; it shares SYSTEM, FAN and POWER_SUPPLY with the
         * server set.
         */
        public static Component[] enclosureComponents() {
            return new Component[]{SYSTEM, FAN, POWER_SUPPLY, MANAGEMENT_MODULE, IO_MODULE, BLADE};
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Returns one ServerHealthData per unhealthy entity lying physically under data center dcId,
     * with a description that lists only its non-NORMAL components; null or empty stub data gives
     * an empty list.
     */
    public static ArrayList<ServerHealthData> getUnhealthyEntityData(int dcId)
            throws ConsoleStubException {
        
        ArrayList<ServerHealthData> tmpList
                = new ArrayList<ServerHealthData>();
        
        HealthData[] healthData = DcmStub.getLatestUnhealthyEntityData();
        
        if ((healthData == null) || (healthData.length < 1)) {            
            return tmpList;
        }

        for (HealthData data : healthData) {
            int entityId = data.getEntityId();
            // The DATACENTER type only selects the physical-parent walk in getEntityRelation; any
            // non-group parent id is handled the same way.
            if (getEntityRelation(EntityType.DATACENTER, dcId, entityId)) {
                String entityName
                        = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
                EntityFullPath fullPath
                        = DcModel.getFullPath(entityId);
                HealthRawData[] hData = data.getHealthRawData();
                // Entries are joined with nothing but the period between them: FAN with desc 'Fan
                // 2 stopped' and MEMORY with 'DIMM A1 error' give 'FAN: Fan 2 stopped.MEMORY: DIMM
                // A1 error.'. An entity with no faulty entries gets an empty description.
                String desc = "";
                if (hData != null && hData.length > 0) {
                    for (HealthRawData h : hData) {
                        if (!isHealthComponent(h)) {
                            desc += h.getComponentname()
                                    + ": " + h.getDesc() + ".";
                        }
                    }
                }
                tmpList.add(new ServerHealthData(
                        entityId,
                        entityName,
                        fullPath.entityPath,
                        desc,
                        fullPath.pathString));
            }
        }
        return tmpList;
    }

    /**
     * Returns a status and description for every component expected for the entity's type:
     * serverComponents for NODE, enclosureComponents for ENCLOSURE, none for other types.
     * Components missing from the health data stay UNKNOWN with an empty description. List order
     * follows the HashMap, not the enum.
     */
    public static ArrayList<ServerComponentFaultStatById> getServerComponentFaultsById(
            int entityId,
            boolean forceUpdate)
                    throws ConsoleStubException {
        HashMap<String, ServerComponentFaultStatById> stat
                = new HashMap<String, ServerComponentFaultStatById>();
                
        // The type string must name an EntityType constant, or valueOf throws
        // IllegalArgumentException.
        EntityType entityType = EntityType.valueOf(DcmStub.getEntityProperty(entityId,
                EntityProperty.ENTITY_TYPE));
        
        Component[] allComponents;
        
        switch(entityType) {
            case ENCLOSURE:
                allComponents = Component.enclosureComponents();
                break;
            case NODE:
                allComponents = Component.serverComponents();
                break;
            default:
                allComponents = new Component[0];
        }
 
        for (int i = 0; i < allComponents.length; i++) {
            String compName = allComponents[i].toString();
            stat.put(compName,
                    new ServerComponentFaultStatById(compName,
                            DeviceWithComponentFault.Status.UNKNOWN.toString(),
                            ""));
        }

        // Snapshot of the all-UNKNOWN entries, returned when no health data can be read; it is
        // taken before any entry is updated.
        ArrayList<ServerComponentFaultStatById> errorRet
                = new ArrayList<ServerComponentFaultStatById>(stat.values());

        HealthData hData;

        // forceUpdate asks the stub for a real-time reading; otherwise the latest stored data for
        // this single id is requested and its first element is used.
        if (forceUpdate) {
            hData = DcmStub.getRealtimeHealthDataById(entityId);
        } else {
            int[] ids = {entityId};
            HealthData[] healthData = DcmStub.getLatestHealthDataById(ids, QueryType.ALL.toString());
            if ((healthData == null) || (healthData.length < 1)) {
                AppLogger.debug("getServerComponentFaultsById: fail to get health status of entity " + entityId);
                return errorRet;
            }
            hData = healthData[0];
        }

        // Raw data is checked the same way for both sources; null or empty means nothing to merge,
        // so every entry stays UNKNOWN.
        HealthRawData[] rawHealthData = hData.getHealthRawData();
        if ((rawHealthData == null) || (rawHealthData.length < 1)) {
            AppLogger.debug("getServerComponentFaultsById: no raw health data.");
            return errorRet;
        }

        // Raw entries whose name is not a seeded key are ignored, so an entity never gains
        // components outside its type's set; a repeated name overwrites the earlier status and
        // description.
        for (HealthRawData c : rawHealthData) {
            String compName = c.getComponentname();
            if (stat.containsKey(compName)) {
                ServerComponentFaultStatById statEntry = stat.get(compName);
                statEntry.setStatus(c.getStatus());
                statEntry.setDesc(c.getDesc());
            }
        }

        return new ArrayList<ServerComponentFaultStatById>(stat.values());
                
    }
    
    /**
     * Builds a DeviceWithComponentFault for every entity in the latest unhealthy data, with no
     * parent filtering.
     */
    public static ArrayList<DeviceWithComponentFault> getUnhealthyServerList()
    throws ConsoleStubException {      
        ArrayList<DeviceWithComponentFault> ret = new ArrayList<>();

        try {
            
        HealthData[] healthData = DcmStub.getLatestUnhealthyEntityData();

            if ((healthData != null) && (healthData.length >= 1)) {
            for (HealthData data : healthData) {
                DeviceWithComponentFault server = createEntityWithComponentFault(data);
                ret.add(server);
            }
            }
        } catch (Exception e) {
            // Any exception, a stub failure included, is logged at debug level and the devices
            // built before it are returned, so callers may get a partial list instead of an error.
            AppLogger.debug("Exception in get unhealth server list " + e.getMessage());
        }

        return ret;
    }

    /**
     * Fills one DeviceWithComponentFault in four steps. Name and description come from a single
     * properties fetch. A display type and default component states follow from the device type.
     * Then come the physical path and asset tag, and last the status and description of each known
     * component in the raw health data.
     */
    private static DeviceWithComponentFault createEntityWithComponentFault(
            HealthData data)
                throws ConsoleStubException {
        int entityId = data.getEntityId();
            HealthRawData[] hData = data.getHealthRawData();
        DeviceWithComponentFault device = new DeviceWithComponentFault();
        device.setEntityId(entityId);
        
        Property[] props = DcmStub.getEntityProperties(entityId);
        String entityName = EntityUtil.getEntityProperty(props,
                    EntityProperty.NAME);
        device.setEntityName(entityName);
        String deviceType = EntityUtil.getEntityProperty(props,
                EntityProperty.DEVICE_TYPE);
        device.setEntityDesc(EntityUtil.getEntityProperty(props,
                EntityProperty.DESCRIPTION));
        // Enclosure is shown as Chassis, and both Blade and Server as Server. Each kind first gets
        // the default states matching its components, which later raw entries overwrite. Unknown
        // gets an empty type name; any other type keeps its raw string.
        switch(DeviceType.getEnumType(deviceType)) {
            case Enclosure:
                device.setDeviceType(DeviceType.Chassis.name());
                device.setEnclosureDefaultState();
                break;
            case Blade:
            case Server:
                device.setDeviceType(DeviceType.Server.name());
                device.setServerDefaultState();
                break;
            case Unknown:
                device.setDeviceType("");
                device.setDefaultState();
                break;
            default:
                device.setDeviceType(deviceType);
                device.setDefaultState();
                break;
        }
        EntityFullPath fullPath
                    = DcModel.getFullPath(entityId);
        device.setEntityPath(fullPath.entityPath);
        device.setEntityPathStr(fullPath.pathString);
        // The asset tag is read with its own stub call rather than from props.
        device.setAssetTag(DcmStub.getEntityProperty(entityId, 
                EntityProperty.ASSET_TAG));

            // With no raw data the device is returned holding only its default states.
            if ((hData == null) || (hData.length < 1)) {            
                AppLogger.error("createServerWithComponentFalut: hData is empty for unhealth entity ");
                return device;
            }

            for (HealthRawData c : hData) {
                String compName = c.getComponentname();
                // A name outside Component is logged and skipped, so the default branch is
                // reached only for enum constants without a case.
                Component comp;
                try {
                    comp = Component.valueOf(compName);
                } catch (IllegalArgumentException e) {
                    AppLogger.debug("createServerWithComponentFalut: unknown component type " + compName);
                    continue;
                }
                switch (comp) {
                    case SYSTEM:
                        device.setSystemState(c.getStatus());
                        device.setSystemDesc(c.getDesc());
                        break;
                    case FAN:
                        device.setFanState(c.getStatus());
                        device.setFanDesc(c.getDesc());
                        break;
                    case POWER_SUPPLY:
                        device.setPowerSupplyState(c.getStatus());
                        device.setPowerSupplyDesc(c.getDesc());
                        break;
                    case MEMORY:
                        device.setMemoryState(c.getStatus());
                        device.setMemoryDesc(c.getDesc());
                        break;
                    case STORAGE:
                        device.setStorageState(c.getStatus());
                        device.setStorageDesc(c.getDesc());
                        break;
                    case PROCESSOR:
                        device.setProcessorState(c.getStatus());
                        device.setProcessorDesc(c.getDesc());
                        break;
                    case BATTERY:
                        device.setBatteryState(c.getStatus());
                        device.setBatteryDesc(c.getDesc());
                        break;
                    case VOLTAGE:
                        device.setVoltageState(c.getStatus());
                        device.setVoltageDesc(c.getDesc());
                        break;
                    case TEMPERATURE:
                        device.setTemperatureState(c.getStatus());
                        device.setTemperatureDesc(c.getDesc());
                        break;
                    case IO_MODULE:
                        device.setIoModuleState(c.getStatus());
                        device.setIoModuleDesc(c.getDesc());
                        break;
                    case MANAGEMENT_MODULE:
                        device.setManagementModuleState(c.getStatus());
                        device.setManagementModuleDesc(c.getDesc());
                        break;
                    case BLADE:
                        device.setBladeState(c.getStatus());
                        device.setBladeDesc(c.getDesc());
                        break;
                    case FPGA:
                        device.setFpgaState(c.getStatus());
                        device.setFpgaDesc(c.getDesc());
                        break;
                    case RAID:
                        device.setRaidState(c.getStatus());
                        device.setRaidDesc(c.getDesc());
                        break;
                    case OPTANE_DIMM:
                        device.setOptaneDIMMState(c.getStatus());
                        device.setOptaneDIMMDesc(c.getDesc());
                        break;
                    default:
                        AppLogger.debug("createServerWithComponentFalut: unknown component type " + compName);
                }
            }
        return device;
    }

    /**
     * True only when the status equals NORMAL's text ignoring case; every other status counts as a
     * fault for the callers.
     */
    private static boolean isHealthComponent(HealthRawData data) {
        return data.getStatus().equalsIgnoreCase(
                DeviceWithComponentFault.Status.NORMAL.toString());
    }

    /**
     * Tells whether nodeEntityId belongs under parentId. For a LOGICAL_GROUP only the group's
     * direct devices are checked by id, and any exception means false. For any other parentType
     * the type plays no part and the physical parent chain is walked upward.
     */
    private static boolean getEntityRelation(EntityType parentType, int parentId, int nodeEntityId) {
        if (parentType == EntityType.LOGICAL_GROUP) {
            try {
                return Arrays.stream(DcModel.getDirectDevicesInGroup(parentId)).anyMatch(
                    device -> device.getDeviceId() == nodeEntityId);
            } catch (Exception e) {
                return false;
            }
        } else {
            // Because the loop is a do-while, the entity itself is never compared with parentId,
            // only its ancestors. Example: node 42 in rack 7 in data center 3, parentId 3: the
            // first step yields 7, which differs, and the second yields 3, which ends the loop
            // with true. Reaching 0 ends the walk first, so parentId 0 never matches.
            int entityId = nodeEntityId;

            // Walk up the physical hierarchy until the parent or the root is reached;
            // a parentId of -1 matches any entity.
            do {
                try {
                    // A stub failure at any level counts as not related.
                    entityId = DcmStub.getPhysicalParent(entityId);
                } catch (ConsoleStubException e) {
                    return false;
                }

                if (entityId == 0) {
                    if (parentId == -1)
                        return true;
                    else 
                        return false;
                }
            } while (entityId != parentId);
            return true;
        }
    }

    /**
     * Reads the stored fault history for the entity straight from the database singleton.
     */
    public static ArrayList<ServerComponentFaultHistoryData> getServerComponentFaultsHistoryById(int entityId)
            throws ConsoleDbException {

                return DatabaseAccess.getInstance().getServerComponentFaultHistoryData(entityId);
    }

    /**
     * Counts non-NORMAL component entries among unhealthy entities under parentId. A logical group
     * contributes its direct devices and any other parent its physical subtree. The result holds
     * all Component constants plus any unknown raw names, sorted by ServerComponentFaultStat's own
     * ordering.
     */
    public static ArrayList<ServerComponentFaultStat> getServerComponentFaultsStat(
            int parentId)
                throws ConsoleStubException {
        HealthData[] allUnhealthData
                = DcmStub.getLatestUnhealthyEntityData();
        HashMap<String, ServerComponentFaultStat> stat
                        = new HashMap<String, ServerComponentFaultStat>();

        String parentEntityType = "";

        if (parentId != -1) {
            parentEntityType = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
        }

        // Every constant is seeded, server and enclosure ones alike, so a component with no faults
        // still appears with count 0.
        for (int i = 0; i < Component.values().length; i++) {
            String compname = Component.values()[i].toString();
            stat.put(
                    compname,
                    new ServerComponentFaultStat(compname, 0));
        }

        // parentId -1 skips the type lookup and leaves the empty string, so it takes the physical
        // branch, where -1 matches every entity.
        if (parentEntityType.equalsIgnoreCase(EntityType.LOGICAL_GROUP.toString())) {
            Device[] devices = DcModel.getDirectDevicesInGroup(parentId);
            // An empty group or missing unhealthy data leaves every count at 0; group members are
            // matched to health data by device id.
            if (devices != null && devices.length > 0 && allUnhealthData != null && allUnhealthData.length > 0) {
                HealthData[] filteredUnhealthData = 
                        Arrays.stream(allUnhealthData).filter(x -> 
                        Arrays.stream(devices).anyMatch(y -> y.getDeviceId() == x.getEntityId())).toArray(HealthData[]::new);
                
                for (HealthData data : filteredUnhealthData) {
                    if ((data.getHealthRawData() != null) && (data.getHealthRawData().length >= 1)) {
                        calculateHealthStatFromRawDataCollection(stat, data);
                    }
                }
            }
            
        } else {
        for (HealthData data : allUnhealthData) {
            if ((data.getHealthRawData() != null) && (data.getHealthRawData().length >= 1)) {
                int entityId = data.getEntityId();
                if (getEntityRelation(EntityType.DATACENTER, parentId, entityId)) {
                    calculateHealthStatFromRawDataCollection(stat, data);
                    }
                }
            }
        }
        
        ArrayList<ServerComponentFaultStat> ret =
                new ArrayList<ServerComponentFaultStat>(stat.values());

        Collections.sort(ret);
        return ret;
    }

    /**
     * Adds one to the count of each non-NORMAL raw entry's component, creating an entry at 1 for
     * names outside Component. Counts are per entry, not per device: one entity with faulty FAN
     * and MEMORY plus another with faulty FAN give FAN 2 and MEMORY 1. The map is updated in
     * place.
     */
    private static void calculateHealthStatFromRawDataCollection(HashMap<String, ServerComponentFaultStat> stat, HealthData data) {
        HealthRawData[] rawdata = data.getHealthRawData();

        for (HealthRawData c : rawdata) {
            if (!isHealthComponent(c)) {
                String name = c.getComponentname();
                if (stat.containsKey(name)) {
                    ServerComponentFaultStat statEntry = stat.get(name);
                    statEntry.setNumber(statEntry.getNumber() + 1);
                } else {
                    ServerComponentFaultStat statEntry
                            = new ServerComponentFaultStat(name, 1);
                    stat.put(name, statEntry);
                }
            }
        }
    }

    /**
     * Lists one ServerComponentFault per non-NORMAL raw entry of each unhealthy entity under the
     * selected entity. It keeps entries whose name equals componentName ignoring case, or every
     * entry when componentName is 'all' in any case.
     */
    public static ArrayList<ServerComponentFault> getServerComponentFaultsList(
            EntityType selectedEntityType,
            int selectedEntityId,
            String componentName)
                throws ConsoleStubException {
        ArrayList<ServerComponentFault> tmpList
                        = new ArrayList<ServerComponentFault>();
        HealthData[] allUnhealthData
                = DcmStub.getLatestUnhealthyEntityData();

        for (HealthData data : allUnhealthData) {
            if ((data.getHealthRawData() == null) || (data.getHealthRawData().length < 1)) {
                continue;
            }

            int entityId = data.getEntityId();
            if (getEntityRelation(selectedEntityType, selectedEntityId, entityId)) {
                // Name and path are fetched once per related entity before its entries are
                // filtered, so a related entity with no matching entries still costs these stub
                // calls.
                String entityName
                        = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
                EntityFullPath fullPath
                        = DcModel.getFullPath(entityId);

                HealthRawData[] rawdata = data.getHealthRawData();

                for (HealthRawData c : rawdata) {
                    String name = c.getComponentname();
                    if (!isHealthComponent(c)
                            && (name.equalsIgnoreCase(componentName)
                            || componentName.equalsIgnoreCase("all"))) {
                        tmpList.add(new ServerComponentFault(
                                entityId,
                                entityName,
                                fullPath.entityPath,
                                name,
                                c.getDesc()
                        ));
                    }
                }
            }
        }

        return tmpList;
    }

    /**
     * Writes a CSV header and one row per fault to the caller's writer without flushing or closing
     * it. Only the description is quoted: entity node-1, component FAN, desc 'Fan 2 stopped' gives
     * node-1,FAN,"Fan 2 stopped".
     */
    public static void export(PrintWriter writer, ArrayList<ServerComponentFault> reqData) {
        final String columnNames[] = new String[]{
            "Device",
            "Component",
            "Description"
        };

        String header = (String.join(",", columnNames));
        writer.println(header);

        for (ServerComponentFault fault : reqData) {
            String csvLine = String.format("%s,%s,\"%s\"",
                    fault.getEntityName(),
                    fault.getComponentName(),
                    fault.getDesc());

            writer.println(csvLine);
        }
    }

    /**
     * Tallies devices under parentId into unsupported, unknown, fault and normal counts with
     * matching id lists, returned as a GetDeviceHealthStatResponse. Devices come from a logical
     * group's direct members; otherwise they are all NODE and then all ENCLOSURE entities found
     * recursively under parentId.
     */
    public static Object getDeviceHealthStatData(int parentId)
    throws ConsoleStubException {
        Object ret = null;
        EntityDetailedInfo[] alldevices = null;
        
        int unsupported = 0;
        int unknown = 0;
        int fault = 0;
        int normal = 0;
        
        ArrayList<Integer> unsupportedEntityIds = new ArrayList<>();
        ArrayList<Integer> unknownEntityIds = new ArrayList<>();
        ArrayList<Integer> faultEntityIds = new ArrayList<>();
        ArrayList<Integer> normalEntityIds = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        String parentEntityType = "";
        
        if (parentId != -1) {
            parentEntityType = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
        }
        
        if (parentEntityType.equalsIgnoreCase(EntityType.LOGICAL_GROUP.toString())) {
            Device[] devices = DcModel.getDirectDevicesInGroup(parentId);        
            for (Device device : devices) {
                int entityId = device.getDeviceId();

                // Devices without the health capability are counted as unsupported and never
                // queried for health data.
                if (!checkHealthCapability(DcmStub.getEntityProperties(entityId))) {
                    unsupported++;
                    unsupportedEntityIds.add(entityId);
                } else {
                    ids.add(entityId);
                }
            }
        } else {
        EntityDetailedInfo[] nodes = DcmStub.enumerateEntitiesWithDetailsRecursively(parentId, EntityType.NODE);
        EntityDetailedInfo[] enclosures = DcmStub.enumerateEntitiesWithDetailsRecursively(parentId, EntityType.ENCLOSURE);
        
        alldevices = Stream.of(new EntityDetailedInfo[][] {
                nodes, enclosures })
                .flatMap(Stream::of)
                .toArray(EntityDetailedInfo[]::new);
 
        for (EntityDetailedInfo device : alldevices) {
            if (!checkHealthCapability(device.getEntityProperty())) {
                unsupported++;
                unsupportedEntityIds.add(device.getEntityId());
            } else {
                ids.add(device.getEntityId());
            }
        }
        }
        
        // Only the capable ids are sent, in one batch query. Each returned HealthData falls into
        // exactly one bucket; an id that gets no HealthData back lands in none.
        int[] idlist = ids.stream().mapToInt(i -> i).toArray();
        HealthData[] data = DcmStub.getLatestHealthDataById(idlist, QueryType.ALL.toString());

        for (HealthData hdata : data) {
            int entityId = hdata.getEntityId();
            HealthRawData[] rawdata = hdata.getHealthRawData();

            // Empty raw data is unknown, all-NORMAL is normal, anything else is a fault. Example:
            // five devices, one without the capability, then one with no raw data, one with a FAN
            // fault and two all normal give unsupported 1, unknown 1, fault 1, normal 2.
            if (rawdata.length < 1) {
                unknown++;
                unknownEntityIds.add(entityId);
            } else if (!isHasFault(rawdata)) {
                normal++;
                normalEntityIds.add(entityId);
            } else {
                fault++;
                faultEntityIds.add(entityId);
            }
        }
        
        ret = new GetDeviceHealthStatResponse(unsupported,
                unknown,
                fault,
                normal, 
                unsupportedEntityIds,
                unknownEntityIds,
                faultEntityIds,
                normalEntityIds);
        
        return ret;
    }

    /**
     * Stops at the first status that is not NORMAL ignoring case; an empty array gives false, a
     * case the caller has already counted as unknown.
     */
    private static boolean isHasFault(HealthRawData[] rawdata) {
        for (HealthRawData c : rawdata) {
            String status = c.getStatus();
            if (!status.equalsIgnoreCase(
                    DeviceWithComponentFault.Status.NORMAL.toString())) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Returns the stub's failure statistics sorted in place, so the caller receives the same array
     * the stub returned.
     */
    public static FailureStatisticData[] getFailureIndicator(FailureIndicatorBasedOn baseOn, FailureType failureType) throws ConsoleStubException {
        FailureStatisticData[] data = null;
        data = DcmStub.getFailureIndicator(baseOn, failureType);
        // Sorts by failure ratio, highest first, when both entries have sample counts. For
        // example, 3 failures out of 10 (0.3) comes before 1 out of 10 (0.1). Entries with a count
        // of 0 are placed after those with sample counts.
        Arrays.sort(data, new Comparator<FailureStatisticData>() {
            @Override
            public int compare(FailureStatisticData first, FailureStatisticData sec) {
                if (first.getTotalSampleCount() != 0 && sec.getTotalSampleCount() != 0) {
                    double percentage1 = first.getFailureCount() / first.getTotalSampleCount();
                    double percentage2 = sec.getFailureCount() / sec.getTotalSampleCount();
                    if (percentage1 == percentage2) {
                        return 0;
                    }
                    return percentage1 > percentage2 ? -1 : 1;
                }
                // Boolean.compare puts false before true, so the entry with a nonzero count comes
                // first. Two zero-count entries compare equal, and Arrays.sort on objects is
                // stable, so they keep the stub's order, as do entries with equal ratios.
                return Boolean.compare(first.getTotalSampleCount() == 0, sec.getTotalSampleCount() == 0);
            }
        });
        
        return data;
    }
    
    /**
     * Reads the CAPABILITIES value from the given properties and asks DcModel whether it includes
     * the health capability. Serves both group members and recursively enumerated devices in
     * getDeviceHealthStatData.
     */
    public static boolean checkHealthCapability(Property[] properties) {        
        String capabilityStr = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, properties);
        return DcModel.containsHealthCap(capabilityStr);
    }
}
