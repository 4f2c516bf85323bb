/*
 * Builds an XML inventory document for one entity and the tree of entities below it, and writes it
 * to a PrintWriter. exportInventory indexes the supplied inventory items by entity id.
 * createInventoryDomTree then walks the entity hierarchy through DcmStub, creating one element per
 * entity. An element is kept only when some node beneath it has inventory, or when it is the root.
 * Each leaf node with inventory gets Processors, Memory, LocalDrives and NICs children from
 * createInventoryDomNodes, each holding only VALID items plus a count attribute. The finished DOM
 * is serialized as indented UTF-8.
 */
package com.intel.console.server.inventory;

import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.InventoryInformation;
import com.intel.dcm.api.helpers.InventoryInformationItemStatus;
import com.intel.dcm.api.helpers.InventoryMemoryInformation;
import com.intel.dcm.api.helpers.InventoryNetworkInformation;
import com.intel.dcm.api.helpers.InventoryProcessorInformation;
import com.intel.dcm.api.helpers.InventoryStorageInformation;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every member is static; the only shared state is the tag map, filled once at class load and read
 * during tree building.
 */
public class Exporter {
    // XML element tag used for each entity type
    private static final HashMap<EntityType, String> EntityType2XmlNodeTag = new HashMap<>();

    static {
        // logical group
        EntityType2XmlNodeTag.put(EntityType.LOGICAL_GROUP, "Group");
        // datacenter, room, row, rack
        EntityType2XmlNodeTag.put(EntityType.DATACENTER, "Datacenter");
        EntityType2XmlNodeTag.put(EntityType.ROOM, "Room");
        EntityType2XmlNodeTag.put(EntityType.ROW, "Row");
        EntityType2XmlNodeTag.put(EntityType.RACK, "Rack");
        // enclosure, node
        EntityType2XmlNodeTag.put(EntityType.ENCLOSURE, "Device");
        // Enclosures and nodes share the Device tag; the type attribute set in
        // createInventoryDomTree tells them apart.
        EntityType2XmlNodeTag.put(EntityType.NODE, "Device");
    }

    /**
     * entityId is the subtree root; inventoryDetails may be null or contain null entries, both of
     * which are dropped before indexing. Collectors.toMap throws IllegalStateException if two
     * items carry the same entity id.
     */
    public static void exportInventory(int entityId, PrintWriter writer, InventoryInformation[] inventoryDetails) throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, ConsoleStubException {
        // Prepare the DOM document for writing
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // Create new document with its root element
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("Inventory");
        // Every entity element is nested under this single Inventory root, so the output has one
        // top-level element even when nothing has inventory.
        doc.appendChild(rootElement);

        // filter out null inventory information items and index them by entity id for the recursive calls
        final Map<Integer, InventoryInformation> inventoryDetailsMap =
                (inventoryDetails != null ? Stream.of(inventoryDetails) : Stream.<InventoryInformation>empty())
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(InventoryInformation::getEntityId, Function.identity()));

        // Create the DOM tree
        createInventoryDomTree(true, rootElement, entityId, inventoryDetailsMap);

        // Write the content into writer
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        // The transform writes the whole document to the caller's writer in one pass; any
        // serialization error surfaces as TransformerException before the flush.
        tf.transform(new DOMSource(doc), new StreamResult(writer));
        // The writer belongs to the caller, so it is flushed but left open.
        writer.flush();
    }

    /**
     * Recursively builds the element for entityId and returns whether any inventory ended up
     * inside its subtree; the parent uses that result to decide whether to keep the child.
     * Example: a rack with two nodes, only one in the map, gets one Device child and returns true,
     * while a sibling rack with none is dropped.
     */
    private static boolean createInventoryDomTree(boolean isRoot, Element parentElement, int entityId, Map<Integer, InventoryInformation> inventoryDetailsMap) throws ConsoleStubException {
        // One DcmStub lookup is made for each visited entity, so the cost grows with the size of
        // the subtree.
        Property[] props = DcmStub.getEntityProperties(entityId);
        String entityName = DcModel.getPropertyValue(EntityProperty.NAME, props);
        DeviceType deviceType = getDeviceType(props);

        // Enum.valueOf throws IllegalArgumentException for text that is not a constant name and
        // NullPointerException for null, so every visited entity needs a valid ENTITY_TYPE
        // property.
        EntityType entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, props));
        String assetTag = DcModel.getPropertyValue(EntityProperty.ASSET_TAG, props);

        Document doc = parentElement.getOwnerDocument();

        // Only enclosure elements get type Chassis, so any child of an enclosure is written as
        // Blade whatever its own type; getAttribute returns an empty string when the attribute is
        // absent, which never matches.
        boolean isBlade = "Chassis".equals(parentElement.getAttribute("type"));

        Element entityNode;
        if (isBlade)
            entityNode = doc.createElement("Blade");
        else
            entityNode = doc.createElement(EntityType2XmlNodeTag.get(entityType));
        entityNode.setAttribute("name", entityName);
        if (entityType == EntityType.ENCLOSURE)
            entityNode.setAttribute("type", "Chassis");
        else if (entityType == EntityType.NODE && !isBlade)
            entityNode.setAttribute("type", deviceType.name());
        // Blank or whitespace-only asset tags are left out rather than written as empty
        // attributes.
        if (assetTag != null && assetTag.trim().length() > 0)
            entityNode.setAttribute("serialNumber", assetTag);

        boolean nodeHasInventory = false;

        // With an empty or null map nothing is enumerated, so only the root element is written,
        // with no children.
        if (inventoryDetailsMap != null && !inventoryDetailsMap.isEmpty()) {
            if (entityType != EntityType.NODE) { // container: group, datacenter, room, row, rack, chassis
                // The call is made for each child even after one returns true, so every qualifying
                // sibling gets attached; the flag is only ever set, never cleared.
                for (int subEntityId : DcmStub.enumerateEntities(entityId, null))
                    if (createInventoryDomTree(false, entityNode, subEntityId, inventoryDetailsMap))
                        nodeHasInventory = true;
            } else if (inventoryDetailsMap.containsKey(entityId)) { // leaf node
                createInventoryDomNodes(entityNode, inventoryDetailsMap.get(entityId));
                nodeHasInventory = true;
            }
        }

        // attach only when the entity has inventory information below it, or it is the root
        if (nodeHasInventory || isRoot)
            parentElement.appendChild(entityNode); // need to add this entity as child to parent entity

        return nodeHasInventory;
    }

    private static void setAttributeIfNotNull(Element node, String attribute, String value) {
        if (value != null)
            node.setAttribute(attribute, value);
    }

    /**
     * Builds four section elements in a fixed order and appends them to the entity. Each section
     * is appended even when empty, in which case its count attribute is 0.
     */
    private static void createInventoryDomNodes(Element entityNode, InventoryInformation entityInventory) {
        Document doc = entityNode.getOwnerDocument();

        Element processorsNode = doc.createElement("Processors");

        InventoryProcessorInformation processorInformation = entityInventory.getProcessorInformation();

        // The whole section is skipped unless its status is VALID and the array is non-null;
        // within it, entries with any other status are dropped.
        if (processorInformation.getProcessorInformationStatus() == InventoryInformationItemStatus.VALID && processorInformation.getProcessorCoreInformation() != null)
            Arrays.stream(processorInformation.getProcessorCoreInformation())
                    .filter(procInfo -> procInfo.getProcessorCoreInformationStatus() == InventoryInformationItemStatus.VALID)
                    .forEach(procInfo -> {
                        Element procNode = doc.createElement("Processor");
                        setAttributeIfNotNull(procNode, "name", procInfo.getProcessorName());
                        setAttributeIfNotNull(procNode, "manufacturer", procInfo.getProcessorManufacturer());
                        setAttributeIfNotNull(procNode, "model", procInfo.getProcessorModel());
                        setAttributeIfNotNull(procNode, "cores", procInfo.getProcessorTotalCores());
                        setAttributeIfNotNull(procNode, "maxFreq", procInfo.getProcessorMaxFreq());
                        setAttributeIfNotNull(procNode, "instructionSet", procInfo.getProcessorInstructionSet());
                        processorsNode.appendChild(procNode);
                    });

        // The count is the number of child elements actually appended, not a figure reported by
        // the source. Example: four entries with one not VALID gives processorCount 3.
        processorsNode.setAttribute("processorCount", "" + processorsNode.getChildNodes().getLength());

        Element memoryNode = doc.createElement("Memory");

        InventoryMemoryInformation memoryInformation = entityInventory.getMemoryInformation();

        if (memoryInformation.getMemoryInformationStatus() == InventoryInformationItemStatus.VALID && memoryInformation.getMemoryDimm() != null)
            Arrays.stream(memoryInformation.getMemoryDimm())
                    .filter(memInfo -> memInfo.getMemoryDimmInformationStatus() == InventoryInformationItemStatus.VALID)
                    .forEach(memInfo -> {
                        Element dimmNode = doc.createElement("Dimm");
                        setAttributeIfNotNull(dimmNode, "manufacturer", memInfo.getManufacturer());
                        setAttributeIfNotNull(dimmNode, "partNumber", memInfo.getPartNumber());
                        setAttributeIfNotNull(dimmNode, "type", memInfo.getDimmType());
                        setAttributeIfNotNull(dimmNode, "socketLocator", memInfo.getSocketLocator());
                        // String concatenation never yields null, so capacityMiB and freqMHz are
                        // written on every Dimm.
                        setAttributeIfNotNull(dimmNode, "capacityMiB", "" + memInfo.getDimmSizeMB());
                        setAttributeIfNotNull(dimmNode, "freqMHz", "" + memInfo.getFreqMHz());
                        memoryNode.appendChild(dimmNode);
                    });

        memoryNode.setAttribute("dimmCount", "" + memoryNode.getChildNodes().getLength());

        Element localDrivesNode = doc.createElement("LocalDrives");

        InventoryStorageInformation storageInformation = entityInventory.getStorageInformation();

        if (storageInformation.getStorageInformationStatus() == InventoryInformationItemStatus.VALID && storageInformation.getDiskInformation() != null)
            Arrays.stream(storageInformation.getDiskInformation())
                    .filter(diskInfo -> diskInfo.getDiskInformationStatus() == InventoryInformationItemStatus.VALID)
                    .forEach(diskInfo -> {
                        Element diskNode = doc.createElement("Drive");
                        setAttributeIfNotNull(diskNode, "name", diskInfo.getDeviceName());
                        setAttributeIfNotNull(diskNode, "model", diskInfo.getModel());
                        setAttributeIfNotNull(diskNode, "serialNumber", diskInfo.getSerialNumber());
                        setAttributeIfNotNull(diskNode, "location", diskInfo.getLocation());
                        setAttributeIfNotNull(diskNode, "interfaceType", diskInfo.getInterfaceType());
                        setAttributeIfNotNull(diskNode, "mediaType", diskInfo.getMediaType());
                        // As with the DIMM sizes, concatenation means capacityGB is written on
                        // every Drive.
                        setAttributeIfNotNull(diskNode, "capacityGB", "" + diskInfo.getCapacityGB());
                        localDrivesNode.appendChild(diskNode);
                    });

        localDrivesNode.setAttribute("driveCount", "" + localDrivesNode.getChildNodes().getLength());

        Element nicsNode = doc.createElement("NICs");

        InventoryNetworkInformation nicInformation = entityInventory.getNetworkInformation();

        if (nicInformation.getNetworkInformationStatus() == InventoryInformationItemStatus.VALID && nicInformation.getNetworkNICInformation() != null)
            Arrays.stream(nicInformation.getNetworkNICInformation())
                    .filter(nicInfo -> nicInfo.getNetworkNICInformationStatus() == InventoryInformationItemStatus.VALID)
                    .forEach(nicInfo -> {
                        Element nicNode = doc.createElement("NIC");
                        // Only the MAC address is exported for each NIC.
                        setAttributeIfNotNull(nicNode, "MACAddress", nicInfo.getMacAddress());
                        nicsNode.appendChild(nicNode);
                    });

        nicsNode.setAttribute("nicCount", "" + nicsNode.getChildNodes().getLength());

        // Sections are appended only after they are filled, in the order Processors, Memory,
        // LocalDrives, NICs.
        entityNode.appendChild(processorsNode);
        entityNode.appendChild(memoryNode);
        entityNode.appendChild(localDrivesNode);
        entityNode.appendChild(nicsNode);
    }

    /**
     * Resolves the device type from DEVICE_TYPE. When that gives Unknown, it falls back to the
     * first element of the type and model pair parsed from CUSTOMIZED_INFO. If getEnumType rejects
     * that text with IllegalArgumentException, the result stays Unknown.
     */
    private static DeviceType getDeviceType(Property[] props) {
        String deviceType = DcModel.getPropertyValue(EntityProperty.DEVICE_TYPE, props);
        DeviceType dType = DeviceType.getEnumType(deviceType);
        if (dType == DeviceType.Unknown) {
            String[] typeAndModel = DcModel.getTypeModel(DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
            try {
                dType = DeviceType.getEnumType(typeAndModel[0]);
            } catch (IllegalArgumentException e) {
                dType = DeviceType.Unknown;
            }
        }
        return dType;
    }
}
