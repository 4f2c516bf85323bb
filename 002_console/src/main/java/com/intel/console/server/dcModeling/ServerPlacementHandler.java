/*
 * Works out where a requested set of server devices can go across the racks of the chosen groups,
 * and writes the result as CSV. getPlacement first builds a capacity snapshot for each eligible
 * rack. It then runs a first-fit loop, round-robin or greedy, that places one unit at a time and
 * subtracts from both the rack's remaining capacity and the device's count. Finally it turns the
 * per-model tallies in each rack into ServerPlacement rows. When continuity is requested, each
 * rack also carries a slot string, and a device fits only where enough free slots are adjacent.
 * export prints those rows, converting weights to pounds when configured.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.ServerPlacement;
import com.intel.console.server.bean.dcModel.ServerPlacementDevice;
import com.intel.console.server.bean.dcModel.ServerPlacementRequest;
import com.intel.console.server.bean.dcModel.VisualRackDeviceInfo;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.GroupUtilizationEx;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServerPlacementHandler {
    /**
     * Round-robin moves to the next rack after every placed unit; any other strategy value, greedy
     * included, keeps filling the current rack until a unit no longer fits.
     */
    static final int STRTEGY_RR= 0;
    static final int STRTEGY_GREEDY = 1;

    /**
     * Selects which available-power figure of a rack the placement uses; initializeRackCapacity
     * throws for any other value.
     */
    static final int DATA_TYPE_CURRENT = 0;
    static final int DATA_TYPE_PEAK = 1;
    static final int DATA_TYPE_DERATED = 2;

    /**
     * Caps the slot-string tables; devices larger than this are matched against a 100-slot
     * pattern.
     */
    static final int MAX_RACK_SIZE = 100;

    /**
     * Running totals for one device model inside one rack; weight is summed only for devices with
     * positive weight.
     */
    static class DevicesInRack {
        long count;
        long totalSize;
        long totalDeratedPwr;
        double totalWeight;
    }
    
    /**
     * Mutable snapshot of one rack: the available fields start from monitored data and shrink as
     * units are placed, spaceAllocation is filled only in continuity mode, and placement holds one
     * tally per model name.
     */
    static class RackCapacityInfo {
        int rackId;
        String dcName;
        String roomName;
        String rowName;
        String rackName;
        String rackPath;
        long powerCapacity;
        long availablePowerCapacity;
        int spaceCapacity;
        int availableSpaceCapacity;
        double weightCapacity;
        double availableWeightCapacity;
        String spaceAllocation;
        HashMap<String, DevicesInRack> placement = new HashMap<>();
    }

    /**
     * Entry n holds n slot pairs, two characters per slot: "01" marks a free slot and "SS" an
     * occupied one, so entry 3 is "010101" in the first table and "SSSSSS" in the second.
     */
    final static String [] AVAILABLE_SLOT_STRING = new String[MAX_RACK_SIZE + 1];
    final static String [] OCCUPIED_SLOT_STRING = new String[MAX_RACK_SIZE + 1];

    static {
        AVAILABLE_SLOT_STRING[0] = "";
        OCCUPIED_SLOT_STRING[0] = "";
        // Each entry extends the previous one by one pair, so entry i+1 is entry i plus "01" or
        // "SS".
        for (int i = 0; i < MAX_RACK_SIZE; i++) {
            AVAILABLE_SLOT_STRING[i + 1] = AVAILABLE_SLOT_STRING[i] + "01";
            OCCUPIED_SLOT_STRING[i + 1] = OCCUPIED_SLOT_STRING[i] + "SS";
        }
    }

    /**
     * Returns null when not every requested unit fits; the device objects from req.getDevices()
     * have their counts lowered during the search either way, and capacities reflect only this
     * in-memory simulation.
     */
    public static LinkedList<ServerPlacement> getPlacement(ServerPlacementRequest req)
    throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        ServerPlacementDevice [] devices = req.getDevices();

        RackCapacityInfo[] rackList = initializeRackCapacity(req.getGroups(), 
                req.getDataType(), req.isContinuity());

        boolean foundSolution = findPlacement(rackList, devices, req.getStrategy(), req.isContinuity());
        if (foundSolution) {
            return constructResult(rackList);
        } else {
            return null;
        }
    }

    private static boolean findPlacement(RackCapacityInfo[] rackList, ServerPlacementDevice[] devices,
            int strategy, boolean continuity) {
        
        // With no eligible rack nothing can be placed; this check also keeps the modulo below from
        // dividing by zero.
        if (rackList.length == 0) {
            return false;
        }

        // The rack index carries over between models, so the next model starts from the rack where
        // the previous one stopped.
        int currentRackIndex = 0;
        for (int i = 0; i < devices.length; i++) {
            ServerPlacementDevice deviceToBePlaced = devices[i];
            // Each pass of this loop places exactly one unit, because placed decrements the count
            // on success.
            while (deviceToBePlaced.getCount() > 0) {
                int startRackIndex = currentRackIndex;
                // Tries every rack at most once, starting at the current one; with 3 racks and a
                // start at 1 it tries 1, 2, 0 and then gives up when the index wraps back to 1.
                while (true) {
                    RackCapacityInfo currentRack = rackList[currentRackIndex];
                    if (placed(deviceToBePlaced, currentRack, continuity)) {
                        break;
                    }

                    // not able to placed in this rack, get next rack
                    currentRackIndex = (currentRackIndex + 1) % rackList.length;
                    if (currentRackIndex == startRackIndex) {
                        return false;
                    }
                }

                //placed into rack, get next rack for next server device if RR
                if (strategy == STRTEGY_RR) {
                    currentRackIndex = (currentRackIndex + 1) % rackList.length;
                }
            }
        }

        return true;
    }

    /**
     * Accepts one unit when power and space suffice and, if the device has a positive weight,
     * weight too; a device with weight 0 passes even for a rack with no weight left.
     */
    private static boolean placed(ServerPlacementDevice device, RackCapacityInfo rack, boolean continuity) {
        if (rack.availablePowerCapacity >= device.getDeratedPwr()
                && rack.availableSpaceCapacity >= device.getSize()
                && !(rack.availableWeightCapacity < device.getWeight() && device.getWeight() > 0d)) {
            String updatedSpaceAllocation = null;
            // Finds the earliest free run long enough for the device and overwrites that span with
            // occupied markers so later units cannot reuse it; for size 2 it searches for "0101"
            // and writes "SSSS".
            if (continuity) {
                StringBuilder spaceAllocation = new StringBuilder(rack.spaceAllocation);
                int allocatedPos = spaceAllocation.indexOf(getAvailableSlotString(device.getSize()));
                // Rejecting here returns before any capacity is touched, so the rack stays
                // unchanged and the caller moves on.
                if (allocatedPos == -1) {
                    return false;
                }
                String occupiedString = getOccupiedString(device.getSize());
                spaceAllocation.replace(allocatedPos, allocatedPos + occupiedString.length(), occupiedString);
                updatedSpaceAllocation = spaceAllocation.toString();
            }
            
            // if we have space for the placement of the device
            rack.availablePowerCapacity -= device.getDeratedPwr();
            rack.availableSpaceCapacity -= device.getSize();
            // Outside continuity mode this stores null, which nothing reads because the slot
            // string is used only in continuity mode.
            rack.spaceAllocation = updatedSpaceAllocation;
            // Weight is subtracted only under the same positive-weight condition the check above
            // used.
            if (device.getWeight() > 0d) {
                rack.availableWeightCapacity -= device.getWeight();
            }

            // The tally for a model is created the first time a unit of that model lands in this
            // rack.
            DevicesInRack deviceInRack = rack.placement.get(device.getModel());
            if (deviceInRack == null) {
                deviceInRack = new DevicesInRack();
                deviceInRack.totalDeratedPwr = 0;
                deviceInRack.totalSize = 0;
                deviceInRack.count = 0;
                deviceInRack.totalWeight = 0d;
                rack.placement.put(device.getModel(), deviceInRack);
            }
            deviceInRack.count += 1;
            deviceInRack.totalSize += device.getSize();
            deviceInRack.totalDeratedPwr += device.getDeratedPwr();
            if (device.getWeight() > 0d) {
                deviceInRack.totalWeight += device.getWeight();
            }

            // Lowering the count is what ends the caller's per-device loop once every unit is
            // placed.
            device.setCount(device.getCount() - 1);

            return true;
        } else {
            return false;
        }
    }

    private static String getOccupiedString(int size) {
        return OCCUPIED_SLOT_STRING[Math.min(MAX_RACK_SIZE, size)];
    }

    private static String getAvailableSlotString(int size) {
        return AVAILABLE_SLOT_STRING[Math.min(MAX_RACK_SIZE, size)];
    }

    /**
     * Emits one row per model per rack, so racks that received nothing produce no rows; rows
     * follow rack order, but model order within a rack follows HashMap iteration and is not fixed.
     */
    private static LinkedList<ServerPlacement> constructResult(RackCapacityInfo[] rackList) {
        LinkedList<ServerPlacement> result = new LinkedList<>();
        for (RackCapacityInfo rci : rackList) {
            for (Map.Entry<String, DevicesInRack> entry : rci.placement.entrySet()) {
                ServerPlacement sp = new ServerPlacement();
                sp.setRackId(rci.rackId);
                sp.setRackName(rci.rackName);

                // Strips one leading and one trailing slash, so "/DC1/R1/Row1/Rack1/" becomes
                // "DC1/R1/Row1/Rack1".
                int pathStartPos = 0;
                int pathEndPos = rci.rackPath.length();
                if (rci.rackPath.startsWith("/")) {
                    pathStartPos++;
                }
                if (rci.rackPath.endsWith("/")) {
                    pathEndPos--;
                }
                sp.setRackPath(rci.rackPath.substring(pathStartPos, pathEndPos));
                sp.setDcName(rci.dcName);
                sp.setRoomName(rci.roomName);
                sp.setRowName(rci.rowName);
                sp.setPowerCapacity(rci.powerCapacity);
                // Utilization is computed after placement as (1 - available / capacity) * 100; a
                // capacity of 1000 W with 250 W left gives 75. Power capacity is positive for
                // every rack that passed the filter.
                sp.setPowerCapacityUtil((1d - 1d * rci.availablePowerCapacity / rci.powerCapacity) * 100);
                sp.setSpaceCapacity(rci.spaceCapacity);
                sp.setSpaceCapacityUtil((1d - 1d * rci.availableSpaceCapacity / rci.spaceCapacity) * 100);
                sp.setWeightCapacity(rci.weightCapacity);
                sp.setWeightCapacityUtil((1d - 1d * rci.availableWeightCapacity / rci.weightCapacity) * 100);
                
                String model = entry.getKey();
                DevicesInRack deviceInRack = entry.getValue();
                sp.setModel(model);
                sp.setCount(deviceInRack.count);
                sp.setTotalSize(deviceInRack.totalSize);
                sp.setTotalDeratedPwr(deviceInRack.totalDeratedPwr);
                sp.setTotalWeight(deviceInRack.totalWeight);

                result.add(sp);
            }
        }

        return result;
    }

    /**
     * Gathers the racks under each requested group with power and space data, skips racks already
     * seen through another group, and keeps only those with positive power capacity, available
     * power and available space.
     */
    private static RackCapacityInfo[] initializeRackCapacity(int[] groups, int dataType, boolean isContinuity) throws ConsoleStubException {
        final int POWER_AND_SPACE = 0;
        LinkedList<RackCapacityInfo> rackCapacityInfoList = new LinkedList<>();
        HashSet<Integer> rackIdSet = new HashSet<>();

        for (int groupId : groups) {
            for (GroupUtilizationEx rackInfo
                    : DcmStub.aggregateGroupUtilizationBatch(groupId, EntityType.RACK, POWER_AND_SPACE, true))
            {
                // HashSet.add returns false for an id already present, so a rack shared by several
                // groups is handled once; a rack filtered out is still recorded and is not
                // reconsidered.
                if (rackIdSet.add(rackInfo.getGroupId())) {
                    RackCapacityInfo rackCapInfo = new RackCapacityInfo();
                    rackCapInfo.rackId = rackInfo.getGroupId();
                    rackCapInfo.rackName = rackInfo.getName();
                    rackCapInfo.dcName = rackInfo.getDc();
                    rackCapInfo.roomName = rackInfo.getRoom();
                    rackCapInfo.rowName = rackInfo.getRow();
                    rackCapInfo.rackPath = rackInfo.getFullPath();
                    rackCapInfo.powerCapacity = rackInfo.getPowerCapacity();
                    rackCapInfo.spaceCapacity = (int) rackInfo.getSpaceCapacity();
                    // Fractional free space is floored to whole units, so 4.7 U available counts
                    // as 4.
                    rackCapInfo.availableSpaceCapacity = (int) Math.floor(rackInfo.getSpaceAvailable());
                    WeightUtil.WeightStatistics ws = WeightUtil.getStatistics(rackInfo.getGroupId(), EntityType.RACK);
                    rackCapInfo.weightCapacity = ws.getCapacity();
                    // Remaining weight is capacity minus what the weight statistics report as
                    // used.
                    rackCapInfo.availableWeightCapacity = ws.getCapacity() - ws.getUsed();

                    switch (dataType) {
                        case DATA_TYPE_CURRENT:
                        rackCapInfo.availablePowerCapacity = rackInfo.getPowerAvailable();
                        break;

                        case DATA_TYPE_PEAK:
                        rackCapInfo.availablePowerCapacity = rackInfo.getMaxPowerAvailable();
                        break;

                        case DATA_TYPE_DERATED:
                        rackCapInfo.availablePowerCapacity = rackInfo.getDeratedPowerAvailable();
                        break;

                        default:
                        throw new RuntimeException("Unsupported data type " + dataType);
                    }

                    // do not consider rack with non-positive capacity
                    // do not consider rack with non-positive available capacity
                    if (rackCapInfo.powerCapacity > 0 && rackCapInfo.availablePowerCapacity > 0
                            && rackCapInfo.availableSpaceCapacity > 0)
                    {
                        if(isContinuity) {
                            // do not consider rack with no continuity space
                            if(rackInfo.getMaxContinuousSpaceAvailable() < 0) {
                                continue;
                            }
                            
                            // Lists the devices already mounted in the rack so that
                            // updateLocationForVisualRack can build the rack's current slot
                            // string.
                            EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(rackInfo.getGroupId(), null);
                            List<VisualRackDeviceInfo> entityInfoList = DcModel.getEntityInfoList(false, new HashSet<>(), subEntityInfos);
                            rackCapInfo.spaceAllocation = DcModel.updateLocationForVisualRack(rackCapInfo.spaceCapacity, entityInfoList);
                        }                        
                        rackCapacityInfoList.add(rackCapInfo);
                    }
                }
            }
        }

        return rackCapacityInfoList.toArray(new RackCapacityInfo[rackCapacityInfoList.size()]);
    }

    /**
     * Writes a header and then one CSV row per placement; a weight unit setting of "1" switches
     * both weight columns and the total weight to pounds.
     */
    public static void export(PrintWriter writer, LinkedList<ServerPlacement> reqData) {
        String weightUnitConf = DataAccessUtil.getWeightUnitConf();
        String weightUnit = "kg";
        boolean isLb = false;

        if ("1".equals(weightUnitConf)) {
            weightUnit = "lb";
            isLb = true;
        }
        
        // %1$s fills the unit into both weight headers, and %% prints a literal percent sign.
        String header =  String.format("Rack,dc,room,row,Device Model,Count,Total Size (U),Total Derated Power (W),Total Weight (%1$s), Space Capacity (U),"
                + "Space Utilization (%%),Power Capacity (W),Power Utilization (%%),Weight Capacity (%1$s),Weight Utilization (%%)", weightUnit);

        writer.println(header);

        for (ServerPlacement sp : reqData) {
            String weightCapacityStr = "N/A";
            String weightUtilizationStr = "N/A";

            // A zero weight capacity prints "0" with utilization "N/A", a negative one leaves both
            // as "N/A", and a positive one prints the rounded capacity with utilization to two
            // decimals.
            if (sp.getWeightCapacity() == 0 ) {
                weightCapacityStr = "0";
                weightUtilizationStr = "N/A";
            } else if (sp.getWeightCapacity() > 0 ) {
                double weightCapacity;
                if (isLb) {
                    // kilograms to pounds
                    weightCapacity = Math.round(2.204622622 * sp.getWeightCapacity());
                } else {
                    weightCapacity = Math.round(sp.getWeightCapacity());
                }

                weightCapacityStr = String.format("%.0f", weightCapacity);
                weightUtilizationStr = String.format("%.2f", sp.getWeightCapacityUtil());
            }

            double totalWeight;
            if (isLb) {
                // Total weight is rounded to whole units after conversion, so 10 kg prints as 22
                // when pounds are selected.
                totalWeight = Math.round(2.204622622 * sp.getTotalWeight());
            } else {
                totalWeight = Math.round(sp.getTotalWeight());
            }

            // Every text column goes through toListString so that commas, quotes or line breaks in
            // names cannot shift the columns.
            String csvLine = String.format("%s,%s,%s,%s,%s,%d,%d,%d,%.0f,%d,%.2f,%d,%.2f,%s,%s",
                    toListString(sp.getRackName()),
                    toListString(sp.getDcName()),
                    toListString(sp.getRoomName()),
                    toListString(sp.getRowName()),
                    toListString(sp.getModel()),
                    sp.getCount(),
                    sp.getTotalSize(),
                    sp.getTotalDeratedPwr(),
                    totalWeight,
                    sp.getSpaceCapacity(),
                    sp.getSpaceCapacityUtil(),
                    sp.getPowerCapacity(),
                    sp.getPowerCapacityUtil(),
                    weightCapacityStr,
                    weightUtilizationStr
            );

            writer.println(csvLine);
        }
    }

    /**
     * Replaces CR and LF with spaces, doubles each quote, and wraps the value in quotes if it held
     * a comma or quote; a,"b" becomes "a,""b""".
     */
    private static String toListString(String str) {
        StringBuilder strBuilder = new StringBuilder();
        boolean toEnclose = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\n' || c == '\r') {
                strBuilder.append(' ');
            } else {
                if (c == '\"') {
                    toEnclose = true;
                    strBuilder.append("\"\"");
                } else {
                    if (c == ',') {
                        toEnclose = true;
                    }
                    strBuilder.append(c);
                }
            }
        }

        if (toEnclose) {
            strBuilder.insert(0, '\"');
            strBuilder.append('\"');
        }

        return strBuilder.toString();
    }
    
}
