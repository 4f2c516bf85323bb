package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.CapacityInfo;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.IdProperty;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.SubEntityListResponse;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.powercontrol.PowerControl;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DcModel {

    protected static Object memoryLock = new Object();
    private static AtomicBoolean isDeviceListDirty = new AtomicBoolean(false);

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

}
