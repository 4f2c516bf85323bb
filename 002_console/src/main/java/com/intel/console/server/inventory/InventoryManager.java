/*
 * Produces inventory summaries and XML exports for an entity from the latest inventory held by
 * DcmStub. isEnabled probes for inventory support once and caches the answer in a static field;
 * both public operations return early when it is false. getInventoryDetails resolves an entity to
 * the node ids beneath it and fetches their inventory. getEntityInventory then keeps valid items
 * and folds several into one summary record. exportInventory hands the unfiltered list to
 * Exporter.
 */
package com.intel.console.server.inventory;

import com.intel.console.server.bean.dataAccess.InventoryData;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.InventoryInformation;
import com.intel.dcm.api.helpers.InventoryInformationItemStatus;
import com.intel.dcm.api.helpers.InventoryMemoryInformation;
import com.intel.dcm.api.helpers.InventoryProcessorInformation;
import com.intel.dcm.api.helpers.InventoryStorageDiskInformation;
import com.intel.dcm.api.helpers.InventoryStorageInformation;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

public class InventoryManager {
    /**
     * Null until the first isEnabled call, then holds the probe result; nothing resets it
     * afterwards.
     */
    private static Boolean enabled = null;

    public static boolean isEnabled() {
        if (enabled == null) {
            try {
                // The probe requests inventory for an empty id list; any exception it throws marks
                // inventory as unsupported.
                DcmStub.getLatestInventoryInformationById(new int[0]);
                enabled = true;
            } catch (Exception ex) {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * Returns null when disabled; otherwise always returns an InventoryData with device counts,
     * whose details are set only when at least one valid item remains.
     */
    public static InventoryData getEntityInventory(int entityId, EntityType entityType) throws ConsoleStubException {
        if (!isEnabled())
            return null;
        InventoryData inventoryData = new InventoryData();
        InventoryInformation[] details = getInventoryDetails(entityId, entityType, inventoryData);

        if (details != null) {
            // keep only non-null inventory information items with valid node information
            details = Arrays.stream(details)
                    .filter(Objects::nonNull)
                    .filter(inv -> inv.getNodeInformationStatus() == InventoryInformationItemStatus.VALID).toArray(InventoryInformation[]::new);
            // The supported count is taken before aggregation. Example: five nodes, three with
            // VALID node information, give supportedDeviceCount 3 and details built from those
            // three.
            inventoryData.setSupportedDeviceCount(details.length);
            // A single remaining item is passed through unchanged; aggregation always returns
            // exactly one element.
            if (details.length > 1)
                details = aggregateGroupInventory(details);
        } else
            inventoryData.setSupportedDeviceCount(0);

        if (details != null && details.length > 0)
            inventoryData.setDetails(details[0]);
        return inventoryData;
    }

    /**
     * Looks up the entity type when none is given. Total devices counts nodes plus enclosures, but
     * inventory is requested only for node ids, so enclosures add to the total and never to the
     * supported count. Returns null for a container with no nodes below it.
     */
    private static InventoryInformation[] getInventoryDetails(int entityId, EntityType entityType, InventoryData inventoryData) throws ConsoleStubException {
        if (entityType == null) {
            Property[] entityProp = DcmStub.getEntityProperties(entityId);
            entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
        }
        InventoryInformation[] details = null;
        if (entityType == EntityType.NODE) {
            inventoryData.setTotalDeviceCount(1);
            details = DcmStub.getLatestInventoryInformationById(new int[] {entityId});
        }
        else {
            int[] nodeIds = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.NODE);
            int[] enclosureIds = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.ENCLOSURE);
            inventoryData.setTotalDeviceCount(nodeIds.length + enclosureIds.length);
            if (nodeIds.length > 0)
                details = DcmStub.getLatestInventoryInformationById(nodeIds);
        }
        return details;
    }

    /**
     * Folds several items into one VALID record that holds only totals, with no per-processor,
     * per-DIMM or per-disk detail. Example: nodes with 2 and 2 processors, 64 and 128 GB memory
     * and VALID disks of 500 and 1000 GB give 4, 192.0 and 1500.0.
     */
    private static InventoryInformation[] aggregateGroupInventory(InventoryInformation[] details) {
        InventoryInformation groupInvInfo = new InventoryInformation();

        int processorCount = Arrays.stream(details).map(InventoryInformation::getProcessorInformation).mapToInt(InventoryProcessorInformation::getProcessorCount).sum();
        double memoryCapacityGiB = Arrays.stream(details).map(InventoryInformation::getMemoryInformation).mapToDouble(InventoryMemoryInformation::getTotalMemoryGB).sum();
        // Storage adds only VALID disks from non-null disk arrays, while the processor and memory
        // totals add each item's reported figures as they are.
        double storageCapacityGB = Arrays.stream(details).map(InventoryInformation::getStorageInformation).map(InventoryStorageInformation::getDiskInformation)
                .filter(Objects::nonNull).flatMap(Arrays::stream)
                .filter(diskInfo -> diskInfo.getDiskInformationStatus() == InventoryInformationItemStatus.VALID).mapToDouble(InventoryStorageDiskInformation::getCapacityGB).sum();

        groupInvInfo.setNodeInformationStatus(InventoryInformationItemStatus.VALID);
        groupInvInfo.setProcessorInformation(new InventoryProcessorInformation(InventoryInformationItemStatus.VALID, null, processorCount));
        groupInvInfo.setMemoryInformation(new InventoryMemoryInformation(memoryCapacityGiB, InventoryInformationItemStatus.VALID, null));
        // The summed capacity is carried by one synthetic disk, so readers of disk capacity see
        // the group total.
        InventoryStorageDiskInformation groupDisk = new InventoryStorageDiskInformation(InventoryInformationItemStatus.VALID, storageCapacityGB, null, null, null, null, null, null);
        InventoryStorageInformation groupStorage = new InventoryStorageInformation(new InventoryStorageDiskInformation[] {groupDisk}, 1, null, 0, InventoryInformationItemStatus.VALID);
        groupInvInfo.setStorageInformation(groupStorage);
        return new InventoryInformation[] {groupInvInfo};
    }

    /**
     * Writes nothing when inventory is disabled. The throwaway InventoryData only receives counts
     * that are not used here. Null details are accepted, since Exporter treats them as empty.
     */
    public static void exportInventory(int entityId, PrintWriter writer) throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, ConsoleStubException {
        if (!isEnabled())
            return;
        InventoryInformation[] inventoryDetails = getInventoryDetails(entityId, null, new InventoryData());
        Exporter.exportInventory(entityId, writer, inventoryDetails);
    }
}
