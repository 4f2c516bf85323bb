/*
 * Reads device health data through the DCM stub and turns it into tenant-scoped views: unhealthy
 * devices with per-component state, per-component fault counts, lists of faulty components, and
 * counts of devices by health state. Most methods start from DcmStub.getLatestUnhealthyEntityData,
 * keep entries whose owner id matches the caller, and then keep those placed under a chosen
 * parent, either by walking physical parents in getEntityRelation or by direct membership of a
 * logical group. A component counts as faulty whenever its status differs, ignoring case, from the
 * NORMAL status text. The Component enum supplies the fixed component sets that seed results
 * before health data fills them, and the outer class holds no state between calls.
 */
package com.intel.console.tenantServer.serverComponentFaults;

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
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Stream;

public class TenantServerComponentFaults
{
  /**
   * Its single value's text is passed to getLatestHealthDataById as the query selector.
   */
  public enum QueryType
  {
    ALL("ALL");

    private final String text;

    QueryType(final String text)
    {
      this.text = text;
    }

    @Override
    public String toString()
    {
      return text;
    }

  }

  /**
   * Each constant's text equals its name, so toString() and name() agree; the stat maps key by
   * toString() while createEntityWithComponentFault checks raw names against name().
   */
  public enum Component
  {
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
    RAID("RAID");

    private final String text;

    Component(final String text)
    {
      this.text = text;
    }

    // components reported for a server node
    public static Component[] serverComponents()
    {
      // Eleven components; the enclosure-only MANAGEMENT_MODULE, IO_MODULE and BLADE are left out.
      // A new array is built on each call, so callers may change it.
      return new Component[]{SYSTEM, FAN, POWER_SUPPLY, MEMORY, STORAGE, PROCESSOR, BATTERY, VOLTAGE, TEMPERATURE, FPGA, RAID};
    }

    // components reported for an enclosure
    public static Component[] enclosureComponents()
    {
      // Six components; each call returns a new array.
      return new Component[]{SYSTEM, FAN, POWER_SUPPLY, MANAGEMENT_MODULE, IO_MODULE, BLADE};
    }

    @Override
    public String toString()
    {
      return text;
    }
  }
  /**
   * get current unhealthy entity data from DCM
   */
  public static ArrayList<ServerHealthData> getUnhealthyEntityData(int dcId, int userId) throws ConsoleStubException
  {
    // Returns one entry per unhealthy entity owned by userId that lies under datacenter dcId, with
    // a description built only from non-normal components. For example, raw entries FAN (failed,
    // "Fan 2 stopped") and MEMORY (normal) give desc "FAN: Fan 2 stopped."; an entity with no raw
    // entries gets an empty desc.
    ArrayList<ServerHealthData> tmpList = new ArrayList<>();
    HealthData[] healthData = DcmStub.getLatestUnhealthyEntityData();
    if (healthData == null || healthData.length < 1)
    {
      return tmpList;
    }
    for (HealthData data : healthData)
    {
      int entityId = data.getEntityId();
      // The owner check comes before the parent walk, so entities of other users are dropped
      // without any parent lookups.
      if (TenantDcModel.getOwnerId(entityId) != userId)
      {
        continue;
      }
      // With DATACENTER as type this walks physical parents; a dcId of -1 accepts any entity whose
      // chain ends at 0.
      if (!getEntityRelation(EntityType.DATACENTER, dcId, entityId))
      {
        continue;
      }
      String entityName = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
      EntityFullPath fullPath = DcModel.getFullPath(entityId);
      HealthRawData[] hData = data.getHealthRawData();
      String desc = "";
      if (hData != null && hData.length > 0)
      {
        for (HealthRawData h : hData)
        {
          if (!isHealthComponent(h))
          {
            desc += h.getComponentname() + ": " + h.getDesc() + ".";
          }
        }
      }
      tmpList.add(new ServerHealthData(entityId, entityName, fullPath.entityPath, desc, fullPath.pathString));
    }
    return tmpList;
  }


  /**
   * get component faults raw data of one device by entityId using DCM function. DCM function would return all component faults.
   * including healthy and unhealthy component data
   */
  public static ArrayList<ServerComponentFaultStatById> getServerComponentFaultsById(int entityId, boolean forceUpdate) throws ConsoleStubException
  {
    // Keyed by component text; seeded entries start as UNKNOWN with an empty description and are
    // overwritten by matching raw entries. Result order follows HashMap iteration, not enum order.
    HashMap<String, ServerComponentFaultStatById> stat = new HashMap<String, ServerComponentFaultStatById>();

    // init result data, set all status as unknown
    EntityType entityType = EntityType.valueOf(DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE));
    Component[] allComponents;
    switch (entityType)
    {
      case ENCLOSURE:
        allComponents = Component.enclosureComponents();
        break;
      case NODE:
        allComponents = Component.serverComponents();
        break;
      default:
        // Any other entity type seeds nothing, so every return below is an empty list.
        allComponents = new Component[0];
        break;
    }

    for (int i = 0; i < allComponents.length; i++)
    {
      String compName = allComponents[i].toString();
      stat.put(compName, new ServerComponentFaultStatById(compName, DeviceWithComponentFault.Status.UNKNOWN.toString(), ""));
    }
    // result object when no health data is available
    ArrayList<ServerComponentFaultStatById> errorRet = new ArrayList<ServerComponentFaultStatById>(stat.values());

    HealthData hData;

    if (!forceUpdate)
    {
      int[] ids = new int[]{entityId};

      try
      {
        HealthData[] healthData = DcmStub.getLatestHealthDataById(ids, QueryType.ALL.toString());
        if (healthData == null || healthData.length < 1)
        {
          AppLogger.debug("getServerComponentFaultsById: fail to get health status of entity " + entityId);
          return errorRet;
        }
        hData = healthData[0];
      }
      catch (Exception e)
      {
        AppLogger.debug(e.toString());
        // An exception on the cached path yields an empty list rather than the UNKNOWN entries, so
        // callers can tell a failed query from missing data.
        return new ArrayList<>(0);
      }
    }
    else
    // force to update device health state
    {
      // This call is outside the try block, so its ConsoleStubException reaches the caller.
      hData = DcmStub.getRealtimeHealthDataById(entityId);
    }

    HealthRawData[] rawHealthData = hData.getHealthRawData();

    if (rawHealthData == null || rawHealthData.length < 1)
    {
      AppLogger.debug("getServerComponentFaultsById: no raw health data.");
      return errorRet;
    }
    for (HealthRawData c : rawHealthData)
    {
      String compName = c.getComponentname();
      // Names not in the seeded set are ignored; a node reporting MANAGEMENT_MODULE leaves no
      // trace because that name is seeded only for enclosures.
      if (stat.containsKey(compName))
      {
        ServerComponentFaultStatById statEntry = stat.get(compName);
        statEntry.setStatus(c.getStatus());
        statEntry.setDesc(c.getDesc());
      }
    }
    return new ArrayList<ServerComponentFaultStatById>(stat.values());
  }


  /**
   * get unhealthy server and its component faults raw data
   *
   * @throws ConsoleStubException
   */
  public static ArrayList<DeviceWithComponentFault> getUnhealthyServerList() throws ConsoleStubException
  {
    // Builds one entry for each entity the stub reports as unhealthy. Any exception ends the loop,
    // and the entries built so far are still returned.
    ArrayList<DeviceWithComponentFault> ret = new ArrayList<>();
    try
    {
      HealthData[] healthData = DcmStub.getLatestUnhealthyEntityData();

      if (healthData == null || healthData.length < 1)
      {
        return ret;
      }
      for (HealthData data : healthData)
      {
        DeviceWithComponentFault server = createEntityWithComponentFault(data);
        ret.add(server);
      }
    }
    catch (Exception e)
    {
      AppLogger.debug("Exception in get unhealth server list " + e.getMessage());
    }
    return ret;
  }


  /**
   * Maps one health record to a device: the device type picks the default component states, then
   * each known raw component overwrites its state and description. Components not reported keep
   * the defaults set by the switch.
   */
  private static DeviceWithComponentFault createEntityWithComponentFault(HealthData data) throws ConsoleStubException
  {
    int entityId = data.getEntityId();
    HealthRawData[] hData = data.getHealthRawData();

    DeviceWithComponentFault device = new DeviceWithComponentFault();
    device.setEntityId(entityId);
    String entityName = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
    device.setEntityName(entityName);
    String deviceType = DcmStub.getEntityProperty(entityId, EntityProperty.DEVICE_TYPE);
    // Enclosure becomes "Chassis"; Blade and Server both become "Server"; Unknown becomes an empty
    // string; other types keep the raw property text.
    switch (DeviceType.getEnumType(deviceType))
    {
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
    EntityFullPath fullPath = DcModel.getFullPath(entityId);
    device.setEntityPath(fullPath.entityPath);
    device.setEntityPathStr(fullPath.pathString);

    if (hData == null || hData.length < 1)
    {
      AppLogger.error("createServerWithComponentFalut: hData is empty for unhealth entity ");
      return device;
    }
    for (HealthRawData c : hData)
    {
      // The match against name() is exact and case-sensitive, so a raw name such as "fan" is
      // logged and skipped.
      String compName = c.getComponentname();
      // Names outside the enum are logged and skipped; the default branch below is only reached by
      // enum values with no case here, such as FPGA.
      if (Arrays.stream(Component.values()).noneMatch(x -> x.name().equals(compName)))
      {
        AppLogger.debug("createServerWithComponentFalut: unknown component type " + compName);
        continue;
      }
      switch (Component.valueOf(compName))
      {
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
        case RAID:
          device.setRaidState(c.getStatus());
          device.setRaidDesc(c.getDesc());
          break;
        default:
          AppLogger.debug("createServerWithComponentFalut: unknown component type " + compName);
          break;
      }
    }
    return device;
  }

  /**
   * Only a status equal, ignoring case, to the NORMAL text counts as healthy; any other value,
   * including an unknown status, counts as a fault.
   */
  private static boolean isHealthComponent(HealthRawData data)
  {
    return (data.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString()));
  }

  // check the relation of two entity ids.
  // parent is allowed to be namespace ("-1").
  private static boolean getEntityRelation(EntityType parentType, int parentId, final int nodeEntityId)
  {
    // Logical groups are checked by direct membership only, and any exception from the group
    // lookup counts as unrelated.
    if (parentType == EntityType.LOGICAL_GROUP)
    {
      try
      {
        return Arrays.stream(DcModel.getDirectDevicesInGroup(parentId)).anyMatch(device -> device.getDeviceId() == nodeEntityId);
      }
      catch (Exception e)
      {
        return false;
      }
    }

    // Any other parent type walks up the physical chain from the node itself. For example, with
    // chain 42 → 7 → 3 → 0: parentId 3 gives true after two steps, parentId 9 reaches 0 and gives
    // false, and parentId -1 gives true. The node's own id never matches, because the first step
    // already moves to its parent.
    int entityId = nodeEntityId;
    do
    {
      try
      {
        entityId = DcmStub.getPhysicalParent(entityId);
      }
      catch (ConsoleStubException e)
      {
        return false;
      }
      if (entityId == 0)
      {
        if (parentId == -1)
        {
          return true;
        }
        return false;
      }
    }
    while (entityId != parentId);

    return true;
  }

  /**
   * get component faults raw data of one device by entityId
   *
   * @throws com.intel.console.server.exception.ConsoleDbException
   */
  public static ArrayList<ServerComponentFaultHistoryData> getServerComponentFaultsHistoryById(int entityId) throws ConsoleDbException
  {
    // Reads stored history from the database singleton; database errors surface as
    // ConsoleDbException.
    return DatabaseAccess.getInstance().getServerComponentFaultHistoryData(entityId);
  }


  /**
   * get component faults statistics data under a parent entity
   */
  public static ArrayList<ServerComponentFaultStat> getServerComponentFaultsStat(int parentId, JobContext context) throws ConsoleStubException
  {
    // Counts faulty component entries among unhealthy tenant devices under parentId. Every enum
    // component is seeded with 0 so it appears even with no faults, and the result is sorted by
    // ServerComponentFaultStat's own ordering.
    HealthData[] allUnhealthData = DcmStub.getLatestUnhealthyEntityData();
    HashMap<String, ServerComponentFaultStat> stat = new HashMap<String, ServerComponentFaultStat>();
    String parentEntityType = "";

    // A parentId of -1 leaves the type empty, so the else branch runs and the walk accepts every
    // chain ending at 0.
    if (parentId != -1)
    {
      parentEntityType = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
    }

    for (int i = 0; i < Component.values().length; i++)
    {
      String compname = Component.values()[i].toString();
      stat.put(compname, new ServerComponentFaultStat(compname, 0));
    }

    if (parentEntityType.equalsIgnoreCase(EntityType.LOGICAL_GROUP.toString()))
    {
      // In the group branch, tenant filtering comes from FilterTenantDevice rather than the
      // owner-id check used in the else branch.
      Device[] devices = TenantDcModel.FilterTenantDevice(DcModel.getDirectDevicesInGroup(parentId), context);

      if (devices != null
          && devices.length > 0
          && allUnhealthData != null
          && allUnhealthData.length > 0)
      {
        // Keeps only unhealthy records whose entity id matches one of the group's filtered
        // devices.
        HealthData[] filteredUnhealthData = Arrays.stream(allUnhealthData)
            .filter(x -> Arrays.stream(devices).anyMatch(y -> y.getDeviceId() == x.getEntityId()))
            .toArray(HealthData[]::new);

        for (HealthData data : filteredUnhealthData)
        {
          if (data.getHealthRawData() == null || data.getHealthRawData().length < 1)
          {
            continue;
          }
          calculateHealthStatFromRawDataCollection(stat, data);
        }
      }
    }
    else
    {
      for (HealthData data : allUnhealthData)
      {
        if (data.getHealthRawData() == null || data.getHealthRawData().length < 1)
        {
          continue;
        }
        int entityId = data.getEntityId();
        if (TenantDcModel.getOwnerId(entityId) != context.userId)
        {
          continue;
        }
        if (!getEntityRelation(EntityType.DATACENTER, parentId, entityId))
        {
          continue;
        }
        calculateHealthStatFromRawDataCollection(stat, data);
      }
    }

    ArrayList<ServerComponentFaultStat> ret = new ArrayList<ServerComponentFaultStat>(stat.values());

    Collections.sort(ret);
    return ret;
  }

  /**
   * Adds one to the count for each non-normal raw entry, so a device with two failing FAN entries
   * adds 2. For example, seeded FAN 0 and raw entries FAN critical, SYSTEM normal and "X" warning
   * give FAN 1 and a new entry "X" with count 1. The caller has already skipped records with null
   * or empty raw data.
   */
  private static void calculateHealthStatFromRawDataCollection(HashMap<String, ServerComponentFaultStat> stat, HealthData data)
  {
    HealthRawData[] rawdata = data.getHealthRawData();
    for (HealthRawData c : rawdata)
    {
      if (!isHealthComponent(c))
      {
        String name = c.getComponentname();
        if (stat.containsKey(name))
        {
          ServerComponentFaultStat statEntry = stat.get(name);
          statEntry.setNumber(statEntry.getNumber() + 1);
        }
        else
        {
          ServerComponentFaultStat statEntry = new ServerComponentFaultStat(name, 1);
          stat.put(name, statEntry);
        }
      }
    }
  }

  /**
   * get component faults list data by entityId and componentName.
   */
  public static ArrayList<ServerComponentFault> getServerComponentFaultsList(EntityType selectedEntityType, int selectedEntityId, String componentName, int userId) throws ConsoleStubException
  {
    // Lists faulty components of tenant entities related to the selected entity. componentName
    // matches a component name ignoring case, and "all" (any case) selects every faulty component.
    // Name and path are looked up only for entities that pass both filters.
    ArrayList<ServerComponentFault> tmpList = new ArrayList<ServerComponentFault>();
    HealthData[] allUnhealthData = DcmStub.getLatestUnhealthyEntityData();
    for (HealthData data : allUnhealthData)
    {
      if (data.getHealthRawData() == null || data.getHealthRawData().length < 1)
      {
        continue;
      }
      int entityId = data.getEntityId();
      if (TenantDcModel.getOwnerId(entityId) != userId)
      {
        continue;
      }
      if (!getEntityRelation(selectedEntityType, selectedEntityId, entityId))
      {
        continue;
      }
      String entityName = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
      EntityFullPath fullPath = DcModel.getFullPath(entityId);
      HealthRawData[] rawdata = data.getHealthRawData();
      for (HealthRawData c : rawdata)
      {
        String name = c.getComponentname();
        if (!isHealthComponent(c) && (name.equalsIgnoreCase(componentName) || componentName.equalsIgnoreCase("all")))
        {
          tmpList.add(new ServerComponentFault(entityId, entityName, fullPath.entityPath, name, c.getDesc()));
        }
      }
    }
    return tmpList;
  }

  /**
   * Group variant: only direct members of the group that pass FilterTenantDevice and the owner
   * check are listed. A device id appearing twice in devices adds its faults twice.
   */
  public static ArrayList<ServerComponentFault> getLogicalGroupServerComponentFaultsList(int selectedEntityId, String componentName, JobContext context) throws ConsoleStubException
  {
    ArrayList<ServerComponentFault> tmpList = new ArrayList<ServerComponentFault>();
    Device[] devices = TenantDcModel.FilterTenantDevice(DcModel.getDirectDevicesInGroup(selectedEntityId), context);
    HealthData[] allUnhealthData = DcmStub.getLatestUnhealthyEntityData();
    for (HealthData data : allUnhealthData)
    {
      if (data.getHealthRawData() == null || data.getHealthRawData().length < 1)
      {
        continue;
      }
      int entityId = data.getEntityId();
      if (TenantDcModel.getOwnerId(entityId) != context.userId)
      {
        continue;
      }
      for (Device device : devices)
      {
        if (device.getDeviceId() != entityId)
        {
          continue;
        }

        String entityName = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
        EntityFullPath fullPath = DcModel.getFullPath(entityId);
        HealthRawData[] rawdata = data.getHealthRawData();
        for (HealthRawData c : rawdata)
        {
          String name = c.getComponentname();
          if (!isHealthComponent(c) && (name.equalsIgnoreCase(componentName) || componentName.equalsIgnoreCase("all")))
          {
            tmpList.add(new ServerComponentFault(entityId, entityName, fullPath.entityPath, name, c.getDesc()));
          }
        }
      }
    }

    return tmpList;
  }


  public static void export(PrintWriter writer,
                            ArrayList<ServerComponentFault> reqData)
  {
    // Writes one header row, then one row per fault. Only the description is wrapped in double
    // quotes; the name and component are written as they are, and the entity path is not exported.
    String header = "Device,Component,Description";

    writer.println(header);

    for (ServerComponentFault fault : reqData)
    {
      String csvLine = String.format("%s,%s,\"%s\"",
          fault.getEntityName(),
          fault.getComponentName(),
          fault.getDesc());

      writer.println(csvLine);
    }
  }

  /**
   * Sorts tenant devices under parentId into four buckets: unsupported (no health capability),
   * unknown (no raw entries), normal (all entries normal) and fault. Each count equals the size of
   * its id list. For example, a group of three tenant devices where one lacks the capability gives
   * unsupported 1; of the two queried, one reporting FAN critical gives fault 1, and one with all
   * entries normal gives normal 1.
   */
  public static Object getDeviceHealthStatData(int parentId, JobContext context) throws ConsoleStubException
  {

    EntityDetailedInfo[] alldevices = null;
    int unsupported = 0;
    int unknown = 0;
    int fault = 0;
    int normal = 0;

    ArrayList<Integer> unsupportedEntityIds = new ArrayList<Integer>();
    ArrayList<Integer> unknownEntityIds = new ArrayList<Integer>();
    ArrayList<Integer> faultEntityIds = new ArrayList<Integer>();
    ArrayList<Integer> normalEntityIds = new ArrayList<Integer>();

    ArrayList<Integer> ids = new ArrayList<Integer>();
    String parentEntityType = "";

    if (parentId != -1)
    {
      parentEntityType = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
    }

    // Logical groups count only their direct tenant devices; any other parent counts every tenant
    // node and enclosure beneath it recursively.
    if (parentEntityType.equalsIgnoreCase(EntityType.LOGICAL_GROUP.toString()))
    {
      Device[] devices = TenantDcModel.FilterTenantDevice(DcModel.getDirectDevicesInGroup(parentId), context);

      for (Device device : devices)
      {
        int entityId = device.getDeviceId();
        if (!checkHealthCapability(DcmStub.getEntityProperties(entityId)))
        {
          unsupported++;
          unsupportedEntityIds.add(entityId);
        }
        else
        {
          ids.add(entityId);
        }
      }
    }
    else
    {
      EntityDetailedInfo[] nodes = DcmStub.enumerateEntitiesWithDetailsRecursively(parentId, EntityType.NODE);
      EntityDetailedInfo[] enclosures = DcmStub.enumerateEntitiesWithDetailsRecursively(parentId, EntityType.ENCLOSURE);

      // Nodes come first, then enclosures, in one array.
      alldevices = Stream.of(nodes, enclosures).flatMap(Stream::of).toArray(EntityDetailedInfo[]::new);

      for (EntityDetailedInfo device : alldevices)
      {
        // The owner check applies only in this branch; the group branch relies on
        // FilterTenantDevice.
        if (TenantDcModel.getOwnerId(device.getEntityId()) != context.userId)
        {
          continue;
        }
        if (!checkHealthCapability(device.getEntityProperty()))
        {
          unsupported++;
          unsupportedEntityIds.add(device.getEntityId());
        }
        else
        {
          ids.add(device.getEntityId());
        }
      }
    }

    // All capable ids are queried in one stub call. An id the stub returns no record for lands in
    // no bucket, so the four counts can add up to less than the number of devices.
    int[] idlist = ids.stream().mapToInt(i -> i).toArray();
    HealthData[] data = DcmStub.getLatestHealthDataById(idlist, QueryType.ALL.toString());
    for (HealthData hdata : data)
    {
      int entityId = hdata.getEntityId();
      HealthRawData[] rawdata = hdata.getHealthRawData();
      // An empty raw array is checked first, so isHasFault only sees arrays with at least one
      // entry.
      if (rawdata.length < 1)
      {
        unknown++;
        unknownEntityIds.add(entityId);
      }
      else if (!isHasFault(rawdata))
      {
        normal++;
        normalEntityIds.add(entityId);
      }
      else
      {
        fault++;
        faultEntityIds.add(entityId);
      }
    }
    return new GetDeviceHealthStatResponse(unsupported, unknown, fault, normal, unsupportedEntityIds, unknownEntityIds, faultEntityIds, normalEntityIds);
  }

  /**
   * Returns true at the first entry whose status is not NORMAL, ignoring case; an empty array
   * yields false.
   */
  private static boolean isHasFault(HealthRawData[] rawdata)
  {

    for (HealthRawData c : rawdata)
    {
      String status = c.getStatus();
      if (!status.equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the CAPABILITIES property from the given set and lets DcModel decide whether it includes
   * the health capability; capable devices are queried for health, and the others are counted as
   * unsupported.
   */
  public static boolean checkHealthCapability(Property[] properties)
  {
    String capabilityStr = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, properties);
    return DcModel.containsHealthCap(capabilityStr);
  }
}
