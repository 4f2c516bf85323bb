/*
 * Builds an Apache POI XSSF workbook with one sheet named "Hierarchy" that lists the devices below
 * a chosen entity, one row per device, and writes it to a stream the caller supplies. export
 * stores the entity id and stream, beginExport lays out the header row and calls exportEntity to
 * pick the devices, and endExport writes and closes the stream; the calls must run in that order
 * because endExport needs the workbook that beginExport creates. Each device row is filled from
 * its own properties, its custom attributes, values derived from its connector and customized
 * info, and the names and capacities of its physical parents and logical group. Columns are
 * created lazily through a shared counter and lookup tables, so each field keeps one column across
 * all rows. Credential columns get a header, but their values are never written.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Instances hold the open workbook, the column tables and cached group data in fields, so each
 * export on one instance reuses and overwrites that state.
 */
public class ExportHierarchyHandler {

    /**
     * Maps each built-in field to its column index. exportField fills it the first time a field is
     * seen, which for built-in fields is the header pass in exportEmptyTable.
     */
    protected Hashtable<FieldName, Integer> columnIndex = null;
    /**
     * Index of the last column created, or -1 before any. Built-in and custom columns share this
     * counter, so their indices never clash: the 51 built-in fields take columns 0 to 50 and the
     * first custom field gets 51.
     */
    protected int maxColumn = -1;
    /**
     * Index of the last row created. beginExport takes row 0 for the header, so device rows start
     * at 1 and follow in export order.
     */
    protected int maxRow = -1;
    /**
     * Row 0. Each new column writes its title here, whichever row caused the column to be created.
     */
    protected XSSFRow headerRow = null;
    protected OutputStream os = null;
    protected XSSFWorkbook wb = null;
    protected XSSFSheet sheet = null;
    protected XSSFCellStyle cellStyle = null;

    protected int entityId;
    protected EntityType entityType;

    /**
     * Appended to the names of custom attributes that are not built in, so an attribute named
     * Owner gets the column "Owner*", while a built-in attribute keeps its bare name.
     */
    protected final String customFieldSuffix = "*";
    /**
     * Read in exportEmptyTable. getExportCustomFieldName looks names up here, so it must be loaded
     * before any device row is exported.
     */
    protected CustomAttributeDef[] customFieldsDef;
    /**
     * Keyed by the exported column name rather than the attribute id, so two definitions that
     * yield the same name share one column.
     */
    protected Hashtable<String, Integer> customFieldColumnIndex = null;
    /**
     * Parses birthday values that carry a time and a zone offset; formatterWithoutTime then keeps
     * only year, month and day.
     */
    protected final SimpleDateFormat formatterWithTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    protected final SimpleDateFormat formatterWithoutTime = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Declaration order fixes the order of the built-in columns, because exportEmptyTable creates
     * them by walking values() from first to last. Each header is the lower-cased constant name,
     * except ASSET_TAG, which is titled "serial_number".
     */
    enum FieldName {
        NAME, ASSET_TAG, TYPE, ADDRESS, DERATEDPOWER,
        USERNAME, PASSWORD, KEY, AUTHENTICATEENTITY,
        SNMPCOMMUNITYSTRING, SNMPENCRYPTIONPASSWORD,
        SNMPAUTHENTICATIONPROTOCOL, SNMPENCRYPTIONPROTOCOL,
        HTTPSPORT, SSHPORT, DISTINGUISHEDNAME, RACK, ROW,
        ROOM, DC, SIZE, LOCATION, MODEL, TYPICALPOWER, IDLEPOWER,
        PEAKPOWER, ENCLOSURE,
        OSTYPE, OSADDRESS, OSUSERNAME, OSPASSWORD,
        RACKCAPACITY, RACKPOWERCAPACITY,
        OSSSHPORT, DCPOWERCAPACITY, ROOMPOWERCAPACITY,
        ROWPOWERCAPACITY, GRIDX, GRIDY, NAMEPLATEPOWER,
        REPORTINLETTEMP, DESCRIPTION, CABINETPDUPOWERCAPACITY, 
        WIDTH, HEIGHT, START_X, START_Y, BIRTHDAY, GROUP, CUSTOM_MGMTCONSOLEURL,
        CREATION_TIME
    }

    /**
     * Cached data of one physical parent group, read once per group id and reused for every device
     * below it.
     */
    static class PhysicalGroupInfo {

        public String entityName;
        public EntityType entityType;
        public String powerCap;
        public String spaceCap;
        public int gridX;
        public int gridY;
    }

    /**
     * One logical group with the ids of the nodes and enclosures listed under it;
     * getDeviceLogicalGroup searches these sets.
     */
    static class LogicalGroupInfo {

        public String entityName;
        public int entityId;
        public HashSet<Integer> devices = new HashSet<Integer>();
    }

    /**
     * Cache for exportPhysicalGroupInfo, keyed by group id. It is filled lazily and beginExport
     * does not clear it, so it lasts as long as the handler object.
     */
    protected Hashtable<Integer, PhysicalGroupInfo> physicalGroupInfoTable = new Hashtable<Integer, PhysicalGroupInfo>();
    /**
     * Filled by buildLogicalGroupList. List order decides which group name a device gets when it
     * belongs to several groups.
     */
    protected List<LogicalGroupInfo> logicalGroupInfoList = new LinkedList<LogicalGroupInfo>();

    /**
     * Connector class names grouped by access family. The is*Protocol checks test exact,
     * case-sensitive membership, and a null connector is in none of the sets.
     */
    protected static Set<String> ipmiConnectors = new HashSet<String>();
    protected static Set<String> wsmanConnectors = new HashSet<String>();
    protected static Set<String> sshConnectors = new HashSet<String>();
    protected static Set<String> inbandConnectors = new HashSet<String>();
    protected static Set<String> unmanagedConnectors = new HashSet<String>();
    protected static Set<String> httpsConnectors = new HashSet<String>();

    static {
        // The six sets share no names, so at most one connector test can match a given connector
        // name.
        ipmiConnectors.addAll(Arrays.asList(new String[]{"com.intel.dcm.plugin.lenovoTMMPlugin",
            "com.intel.dcm.plugin.smcNMPlugin", "com.intel.dcm.plugin.dellNMPlugin",
            "com.intel.dcm.plugin.Nm15Plugin", "com.intel.dcm.plugin.dellIdrac6Plugin",
            "com.intel.dcm.plugin.dellIdrac7Plugin", "com.intel.dcm.plugin.dellIdrac8Plugin",
            "com.intel.dcm.plugin.Nm20Plugin", "com.intel.dcm.plugin.Nm30Plugin",
            "com.intel.dcm.plugin.hpiLOPlugin", "com.intel.dcm.plugin.Dcmi10Plugin",
            "com.intel.dcm.plugin.Ipmi20Plugin", "com.intel.dcm.plugin.fujitsuMmbPlugin",
            "com.intel.dcm.plugin.ibmIMMPlugin", "com.intel.dcm.plugin.lenovoFPCPlugin",
            "com.intel.dcm.plugin.supermicroCMMPlugin"}));

        wsmanConnectors.addAll(Arrays.asList(new String[]{"com.intel.dcm.plugin.dellCMCPlugin"}));
        httpsConnectors.addAll(Arrays.asList(new String[]{"com.intel.dcm.plugin.redfishPlugin"}));
        inbandConnectors.addAll(Arrays.asList(new String[]{"com.intel.dcm.plugin.SSHXenPlugin",
            "com.intel.dcm.plugin.SSHESXPlugin", "com.intel.dcm.plugin.SSHLinuxPlugin",
            "com.intel.dcm.plugin.WMIWindowsPlugin"}));
        sshConnectors.addAll(Arrays.asList(new String[]{"com.intel.dcm.plugin.hpBladeOAPlugin",
            "com.intel.dcm.plugin.dellCMCSSHPlugin", "com.intel.dcm.plugin.hpSLAPMPlugin",
            "com.intel.dcm.plugin.ibmAMMPlugin", "com.intel.dcm.plugin.ibmCMMPlugin",
            "com.intel.dcm.plugin.huaweiMM910Plugin", "com.intel.dcm.plugin.hitachiCB500Plugin",
            "com.intel.dcm.plugin.sshPlugin", "com.intel.dcm.plugin.emcVNXPlugin"}));
        unmanagedConnectors.addAll(Arrays.asList(new String[]{"com.intel.dcm.plugin.DummyPlugin",
            "com.intel.dcm.plugin.DummyEnclosurePlugin"}));
    }

    /**
     * exportField never writes values for these fields, though their columns still get headers.
     * USERNAME and OSUSERNAME are in the set, so user names are dropped along with passwords, keys
     * and SNMP secrets.
     */
    protected static Set<FieldName> credentialFields = new HashSet<FieldName>();

    static {
        credentialFields.addAll(Arrays.asList(new FieldName[]{FieldName.USERNAME, FieldName.PASSWORD, FieldName.OSUSERNAME,
            FieldName.OSPASSWORD, FieldName.SNMPCOMMUNITYSTRING, FieldName.KEY, FieldName.SNMPENCRYPTIONPASSWORD}));
    }

    public ExportHierarchyHandler() {

    }

    /**
     * Exports the subtree of entityId to os and closes os in every outcome; an entityId of -1
     * yields a sheet that holds only the header row. ConsoleDbException propagates without the log
     * line that the other two exception types get.
     */
    public void export(int entityId, OutputStream os) throws ConsoleStubException, IOException, ConsoleDbException {
        this.os = os;
        this.entityId = entityId;

        try {
            beginExport();
            endExport();
        } catch (ConsoleStubException e) {
            AppLogger.error("Export hierarchy met console stub exception:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            AppLogger.error("Export hierarchy met io exception:" + e.getMessage());
            throw e;
        } finally {
            // Closing here also covers a failure in beginExport, where endExport never ran. A
            // failed close is only logged, so it cannot replace the exception already being
            // thrown.
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    AppLogger.warn("Failed to close output stream with exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Resets the column tables and counters, creates the workbook, sheet, header row and a cell
     * style, then hands the row content to exportEntity. The reset gives each call a fresh column
     * layout.
     */
    protected void beginExport() throws IOException, ConsoleStubException, ConsoleDbException {
        columnIndex = new Hashtable<FieldName, Integer>();
        customFieldColumnIndex = new Hashtable<String, Integer>();
        maxColumn = -1;
        maxRow = -1;

        wb = new XSSFWorkbook();
        sheet = wb.createSheet("Hierarchy");
        // Pre-increment turns maxRow from -1 into 0, so the header is row 0.
        headerRow = sheet.createRow(++maxRow);

        // create the style to be used
        cellStyle = wb.createCellStyle();
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.LIGHT_YELLOW.getIndex());
        cellStyle.setBottomBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);

        XSSFFont font = wb.createFont();
        font.setFontHeightInPoints((short) 11);
        font.setFontName("Arial");
        cellStyle.setFont(font);

        // The header row has to exist before this call, because every new column writes its title
        // into headerRow.
        exportEntity();

        // apply the style to all cells in the header row.
        setCellStyle(headerRow, cellStyle);
    }

    /**
     * Chooses which devices become rows, after the header columns are created. A node exports only
     * itself. An enclosure exports itself and then the nodes below it. A cabinet PDU exports
     * itself with no custom attributes and then the nodes below it. Any other entity exports all
     * enclosures below it, then those racks below it that are cabinet PDUs, then all nodes below
     * it, and rows appear in that order.
     */
    protected void exportEntity() throws ConsoleStubException, ConsoleDbException, IOException {
        exportEmptyTable();

        // -1 means no entity is selected, and the workbook keeps only the header row.
        if (entityId == -1) {
            return;
        }

        // Logical groups are gathered before any row is written, because exportLogicalGroupInfo
        // reads the list for each device.
        buildLogicalGroupList();

        Property[] props = DcmStub.getEntityProperties(entityId);
        // The type comes from the ENTITY_TYPE property as an EntityType constant name; valueOf
        // throws if the value is missing or unknown.
        entityType = EntityType.valueOf(getProperty(props, EntityProperty.ENTITY_TYPE));
        // The node branch returns early, so a single node never triggers the sub-node search
        // below.
        if (entityType == EntityType.NODE) {
            Map<Integer, Object> csAttributes = DcmStub.getEntityCustomAttributes(entityId);
            exportDevice(entityId, props, csAttributes);
            return;
        } else if (entityType == EntityType.ENCLOSURE) {
            Map<Integer, Object> csAttributes = DcmStub.getEntityCustomAttributes(entityId);
            exportDevice(entityId, props, csAttributes);
        } else if (DcModel.isCabinetPDU(props)) {
            exportDevice(entityId, props, new HashMap<Integer, Object>());
        } else {

            // Any other group: export all enclosures below it.
            EntityDetailedInfoEx[] enclosureDetails = DcmStub.getSubEntityDetailsRecursively(entityId, EntityType.ENCLOSURE, false, true);

            for (EntityDetailedInfoEx enclosureInfo : enclosureDetails) {
                exportDevice(enclosureInfo);
            }

            // Also the cabinet PDUs
            EntityDetailedInfoEx[] rackDetails = DcmStub.getSubEntityDetailsRecursively(entityId, EntityType.RACK, false, true);
            for (EntityDetailedInfoEx rackInfo : rackDetails) {
                if (DcModel.isCabinetPDU(rackInfo.getEntityProperty())) {
                    exportDevice(rackInfo.getEntityId(),
                            rackInfo.getEntityProperty(), rackInfo.getCustomeAttributes());
                }
            }
        }

        // Reached in the enclosure, cabinet PDU and other-group cases; each node found below the
        // entity gets a row.
        EntityDetailedInfoEx[] nodeDetails
                = DcmStub.getSubEntityDetailsRecursively(entityId, EntityType.NODE, false, true);

        for (EntityDetailedInfoEx nodeInfo : nodeDetails) {
            exportDevice(nodeInfo);
        }
    }

    /**
     * Used when only an id and properties are known. The parent chain is built by repeated
     * getPhysicalParent calls and passed on with the nearest parent first: for a node in rack 12
     * whose rack sits in row 7, the list begins [12, 7, ...].
     */
    protected void exportDevice(int deviceId, Property[] props, Map<Integer, Object> customeAttributes) throws ConsoleStubException, ConsoleDbException, IOException {
        int parentId;
        List<Integer> parents = new LinkedList<Integer>();
        parentId = DcmStub.getPhysicalParent(deviceId);

        // The walk stops at the first id that is zero or negative, which is taken to mean there is
        // no further parent.
        while (parentId > 0) {
            parents.add(parentId);
            parentId = DcmStub.getPhysicalParent(parentId);
        }

        // Exports one device entry.
        exportDevice(deviceId, props, customeAttributes, parents.toArray(new Integer[parents.size()]));
    }

    /**
     * Entries from the recursive sub-entity query already carry their id path, so no parent walk
     * is needed here.
     */
    protected void exportDevice(EntityDetailedInfoEx deviceInfo) throws ConsoleStubException, ConsoleDbException, IOException {
        // Exports one device entry.
        exportDevice(deviceInfo.getEntityId(), deviceInfo.getEntityProperty(),
                deviceInfo.getCustomeAttributes(), deviceInfo.getIdPath());
    }

    /**
     * Writes one device row. Cells are filled in a fixed order: plain properties, custom
     * attributes, type and model, power estimates, write-only columns, grid info, physical
     * parents, logical group and, for a cabinet PDU, its own floor position. When two steps target
     * the same column in this row, the later cell replaces the earlier one, so this order decides
     * which value survives.
     */
    protected void exportDevice(int id, Property[] props, Map<Integer, Object> customeAttributes, Integer[] parents) throws ConsoleStubException, ConsoleDbException, IOException {
        // One row per device

        // For each entity create a new row
        XSSFRow newRow = sheet.createRow(++maxRow);

        // Computed once and passed to getExportPropertyName, so a cabinet PDU's DIMENSION gets no
        // column and its PDU_PWR_LIMIT goes to cabinetpdupowercapacity.
        boolean isCabinetPDU = DcModel.isCabinetPDU(props);
        String connector = getProperty(props, EntityProperty.CONNECTOR_NAME);

        // For in-band connectors, the INBAND address, user name and password go to the general
        // address, username and password columns instead of the OS-prefixed ones.
        boolean isInband = isInbandProtocol(connector);

        // Export all existing fields
        for (Property prop : props) {
            // Properties with no export mapping produce a null field, which exportField ignores,
            // so only mapped properties reach the sheet. The type argument is null here, so a
            // device's DIMENSION maps to size.
            exportField(newRow, getExportPropertyName(prop.getName(), null, isInband, isCabinetPDU),
                    getExportPropertyValue(prop.getName(), prop.getValue()));
        }

        // Each custom attribute goes to the column named from its definition. An id with no
        // definition gets the name "", which still creates one untitled column.
        if (null != customeAttributes) {
            for (Map.Entry<Integer, Object> entry : customeAttributes.entrySet()) {
                String fieldValue = "";
                Object objValue = entry.getValue();
                // Date values are written as year-month-day; any other value is written as its
                // toString text.
                if (objValue instanceof Date) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    fieldValue = dateFormat.format((Date) objValue);
                } else {
                    fieldValue = objValue.toString();
                }
                exportCustomField(newRow, getExportCustomFieldName(entry.getKey()),
                        fieldValue);
            }
        }

        // Then export types, model etc. which need to be made from calculations
        exportTypeAndModelFields(newRow, props);

        exportPowerEstimatorFields(newRow, props);

        // Passes only null values, so it adds columns but never changes cells written earlier in
        // the row.
        exportWriteOnlyFields(newRow, connector, props);

        exportGridInfoFields(newRow, props);

        // Infer & Export more information of parent device(s)
        exportPhysicalGroupInfo(parents, newRow);

        // Infer & Export logical group information of device(s)
        exportLogicalGroupInfo(id, newRow);

        // A cabinet PDU's own stored floor position fills gridx and gridy last, so it overrides
        // any grid values written from its parents. A coordinate of -1 is skipped, which leaves
        // that cell as it was.
        if (isCabinetPDU) {
            int[] rackIds = new int[1];
            rackIds[0] = id;
            RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
            if (rackPos.length > 0) {
                int posX = (int) rackPos[0].getX();
                if (posX > -1) {
                    exportField(newRow, FieldName.GRIDX, String.valueOf(posX));
                }
                int posY = (int) rackPos[0].getY();
                if (posY > -1) {
                    exportField(newRow, FieldName.GRIDY, String.valueOf(posY));
                }
            }
        }

        // apply the style to all cells in the new row
        setCellStyle(newRow, cellStyle);
    }

    protected void exportPhysicalGroupInfo(Integer[] parents, XSSFRow newRow) throws ConsoleStubException, ConsoleDbException, IOException {
        for (int parentId : parents) {
            exportPhysicalGroupInfo(parentId, newRow);
        }
    }

    /**
     * Writes one parent group's name and capacities into the device row. The group is read from
     * DcmStub and the database only the first time its id is seen; later devices are served from
     * physicalGroupInfoTable.
     */
    protected void exportPhysicalGroupInfo(int groupId, XSSFRow newRow) throws ConsoleStubException, ConsoleDbException, IOException {
        PhysicalGroupInfo groupInfo = physicalGroupInfoTable.get(groupId);
        if (groupInfo == null) {
            groupInfo = new PhysicalGroupInfo();
            Property[] parentProps = DcmStub.getEntityProperties(groupId);
            groupInfo.entityName = getProperty(parentProps, EntityProperty.NAME);
            groupInfo.entityType = EntityType.valueOf(getProperty(parentProps, EntityProperty.ENTITY_TYPE));
            groupInfo.powerCap = getProperty(parentProps, EntityProperty.PDU_PWR_LIMIT);

            // Only racks get a space capacity and a floor position. For other types spaceCap stays
            // null and gridX and gridY stay 0, but those values are written only for racks.
            if (groupInfo.entityType == EntityType.RACK) {
                groupInfo.spaceCap = getProperty(parentProps, EntityProperty.DIMENSION);
                int[] rackIds = new int[1];
                rackIds[0] = groupId;
                RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
                // If the database returns no position, gridX and gridY keep their default 0.
                if (rackPos.length > 0) {
                    groupInfo.gridX = (int) rackPos[0].getX();
                    groupInfo.gridY = (int) rackPos[0].getY();
                }
            }

            physicalGroupInfoTable.put(groupId, groupInfo);
        }

        // Write the parent group's name and power capacity into the device row.
        exportField(newRow, getExportGroupName(groupInfo.entityType), groupInfo.entityName);

        // The group type picks the power capacity column: data center, room, row or rack capacity.
        // An enclosure parent has no mapping, so its capacity is skipped.
        exportField(newRow, getExportPropertyName(
                EntityProperty.PDU_PWR_LIMIT, groupInfo.entityType, false, false),
                groupInfo.powerCap);

        if (groupInfo.entityType == EntityType.RACK) {
            exportField(newRow, getExportPropertyName(
                    EntityProperty.DIMENSION, groupInfo.entityType, false, false),
                    groupInfo.spaceCap);

            // A stored coordinate of -1 means no position. The null value still makes sure the
            // column exists but writes nothing.
            exportField(newRow, FieldName.GRIDX, groupInfo.gridX == -1 ? null : String.valueOf(groupInfo.gridX));
            exportField(newRow, FieldName.GRIDY, groupInfo.gridY == -1 ? null : String.valueOf(groupInfo.gridY));
        }
    }

    /**
     * Writes the name of the first matching logical group, or an empty string when the device is
     * in none, so the group cell is created either way.
     */
    protected void exportLogicalGroupInfo(int deviceId, XSSFRow newRow) {
        String logicalGroupName = getDeviceLogicalGroup(deviceId);
        exportField(newRow, getExportGroupName(EntityType.LOGICAL_GROUP), logicalGroupName);
    }

    /**
     * Builds the header in a fixed order: one column per FieldName constant in declaration order,
     * then one per custom attribute definition in the order enumerateCustomAttributes returns
     * them. Null values are passed, so only header cells are created here.
     */
    protected void exportEmptyTable() throws ConsoleStubException {
        // export empty rows of all existing fields.
        for (FieldName field : FieldName.values()) {
            exportField(headerRow, field, null);
        }

        // also need to export customized fields  
        customFieldsDef = DcmStub.enumerateCustomAttributes(true);
        // A null or empty definition list adds no custom columns; getExportCustomFieldName checks
        // customFieldsDef for null itself.
        if (null != customFieldsDef && customFieldsDef.length > 0) {
            for (CustomAttributeDef attr : customFieldsDef) {
                exportCustomField(headerRow, getExportCustomFieldName(attr.getId()), null);
            }
        }

        // apply the style to all cells in the header row.
        setCellStyle(headerRow, cellStyle);
    }

    /**
     * Linear search that returns the value of the first property whose name is the target
     * constant, or null when none matches. The == test compares enum constants by identity.
     */
    protected static String getProperty(Property[] props, EntityProperty target) {
        for (Property prop : props) {
            if (prop.getName() == target) {
                return prop.getValue();
            }
        }

        return null;
    }

    /**
     * Returns the attribute's name, with customFieldSuffix added unless the definition is built
     * in. An unknown id, or definitions that were never loaded, give "".
     */
    protected String getExportCustomFieldName(int fieldId) {
        if (customFieldsDef == null) {
            return "";
        }

        for (CustomAttributeDef csAttr : customFieldsDef) {
            if (csAttr.getId() == fieldId) {
                String name;
                if (csAttr.isBuildIn()) {
                    name = csAttr.getName();
                } else {
                    name = csAttr.getName() + customFieldSuffix;
                }

                return name;
            }
        }

        return "";
    }

    /**
     * Only BIRTHDAY is transformed: a value carrying date, time and offset becomes date-only, and
     * if parsing fails the original text is returned unchanged. Every other property passes
     * through as it is.
     */
    protected String getExportPropertyValue(EntityProperty prop, String value) {
        String returnValue = value;
        switch (prop) {
            case BIRTHDAY: {
                try {
                    Date date = formatterWithTime.parse(value);
                    returnValue = formatterWithoutTime.format(date);
                } catch (ParseException e) {
                    //NOP
                }
                break;
            }
        }

        return returnValue;
    }

    /**
     * Maps a property to its column, or to null when the property is not exported. type is the
     * owning group's type when parent data is written, and null for a device's own properties.
     * inBandType and isCabinetPDU redirect a few properties, as the cases below show.
     */
    protected FieldName getExportPropertyName(EntityProperty prop, EntityType type, boolean inBandType,
            boolean isCabinetPDU) {
        FieldName ret = null;

        switch (prop) {
            case BIRTHDAY: {
                ret = FieldName.BIRTHDAY;
                break;
            }
            case BMC_ADDRESS:
            case SNMP_ADDRESS:
            case SSH_ADDRESS:
            case HTTPS_ADDRESS: {
                ret = FieldName.ADDRESS;
                break;
            }

            case CUSTOMIZED_CONSOLE_URL: {
                ret = FieldName.CUSTOM_MGMTCONSOLEURL;
                break;
            }

            case SNMP_USER:
            case BMC_USER:
            case SSH_USER:
            case HTTP_BASIC_USER: {
                ret = FieldName.USERNAME;
                break;
            }
            case BMC_PASSWORD:
            case SNMP_AUTHENTICATION_PASSWORD:
            case SSH_PASSWORD:
            case HTTP_BASIC_PASSWORD: {
                ret = FieldName.PASSWORD;
                break;
            }

            case BMC_KEY: {
                ret = FieldName.KEY;
                break;
            }

            case SNMP_COMMUNITY_STRING: {
                ret = FieldName.SNMPCOMMUNITYSTRING;
                break;
            }

            case SNMP_ENCRYPTION_PASSWORD: {
                ret = FieldName.SNMPENCRYPTIONPASSWORD;
                break;
            }
            case SNMP_AUTHENTICATION_PROTOCOL: {
                ret = FieldName.SNMPAUTHENTICATIONPROTOCOL;
                break;
            }
            case SNMP_ENCRYPTION_PROTOCOL: {
                ret = FieldName.SNMPENCRYPTIONPROTOCOL;
                break;
            }
            case SSH_PORT: {
                ret = FieldName.SSHPORT;
                break;
            }

            case HTTPS_PORT: {
                ret = FieldName.HTTPSPORT;
                break;
            }

            case NAME: {
                ret = FieldName.NAME;
                break;
            }

            case LOCATION: {
                ret = FieldName.LOCATION;
                break;
            }
            // A rack's DIMENSION goes to rackcapacity and any other caller's to size, while a
            // cabinet PDU gets no column at all.
            case DIMENSION: {
                if (!isCabinetPDU) {
                    ret = type == EntityType.RACK ? FieldName.RACKCAPACITY : FieldName.SIZE;
                }
                break;
            }
            case NAMEPLATE_PWR: {
                ret = FieldName.NAMEPLATEPOWER;
                break;
            }
            case DERATED_PWR: {
                ret = FieldName.DERATEDPOWER;
                break;
            }
            // A cabinet PDU's limit goes to cabinetpdupowercapacity. Otherwise the group type
            // picks the data center, room, row or rack capacity column, and any other type leaves
            // null.
            case PDU_PWR_LIMIT: {
                if (isCabinetPDU) {
                    ret = FieldName.CABINETPDUPOWERCAPACITY;
                } else {
                    switch (type) {
                        case DATACENTER: {
                            ret = FieldName.DCPOWERCAPACITY;
                            break;
                        }
                        case ROOM: {
                            ret = FieldName.ROOMPOWERCAPACITY;
                            break;
                        }
                        case ROW: {
                            ret = FieldName.ROWPOWERCAPACITY;
                            break;
                        }
                        case RACK: {
                            ret = FieldName.RACKPOWERCAPACITY;
                            break;
                        }
                    }
                }
                break;
            }
            case INBAND_OS_TYPE: {
                ret = FieldName.OSTYPE;
                break;
            }

            // On in-band devices these are the primary connection values, so they use the general
            // columns; on other devices they go to the OS-prefixed columns.
            case INBAND_ADDRESS: {
                ret = inBandType ? FieldName.ADDRESS : FieldName.OSADDRESS;
                break;
            }
            case INBAND_USERNAME: {
                ret = inBandType ? FieldName.USERNAME : FieldName.OSUSERNAME;
                break;
            }
            case INBAND_PASSWORD: {
                ret = inBandType ? FieldName.PASSWORD : FieldName.OSPASSWORD;
                break;
            }

            case INBAND_SSH_PORT: {
                ret = FieldName.OSSSHPORT;
                break;
            }

            case AUTHENTICATE_ENTITY: {
                ret = FieldName.AUTHENTICATEENTITY;
                break;
            }

            case REPORT_INLET_TEMP: {
                ret = FieldName.REPORTINLETTEMP;
                break;
            }

            case DESCRIPTION: {
                ret = FieldName.DESCRIPTION;
                break;
            }

            case CREATION_DATE: {
                ret = FieldName.CREATION_TIME;
                break;
            }

            case ASSET_TAG: {
                ret = FieldName.ASSET_TAG;
                break;
            }
        }

        return ret;
    }

    /**
     * Maps a parent type to the column that holds its name. Types without a case, such as NODE,
     * return null and exportField skips them.
     */
    protected FieldName getExportGroupName(EntityType type) {
        FieldName ret = null;
        switch (type) {
            case DATACENTER: {
                ret = FieldName.DC;
                break;
            }
            case ROOM: {
                ret = FieldName.ROOM;
                break;
            }
            case ROW: {
                ret = FieldName.ROW;
                break;
            }

            case RACK: {
                ret = FieldName.RACK;
                break;
            }

            case ENCLOSURE: {
                ret = FieldName.ENCLOSURE;
                break;
            }

            case LOGICAL_GROUP: {
                ret = FieldName.GROUP;
                break;
            }
        }

        return ret;
    }

    /**
     * Derives the type column by testing the connector sets and the SNMP_PROTOCOL property in a
     * fixed order and stopping at the first match. For example, a connector in the IPMI set gives
     * "IPMI" even if the device also has an SNMP protocol property.
     */
    protected void exportTypeAndModelFields(XSSFRow newRow, Property[] props) {
        String protocol = null;
        String model = null;

        String connector = getProperty(props, EntityProperty.CONNECTOR_NAME);
        if (isIpmiProtocol(connector)) {
            protocol = "IPMI";
        } else if (isWsmanProtocol(connector)) {
            protocol = "WS_MAN";
        } else if (isHttpsProtocol(connector)) {
            protocol = "HTTPS";
        } else if (isSshProtocol(connector)) {
            protocol = "SSH";
        } else if (isInbandProtocol(connector)) {
            protocol = "INBAND_PROTOCOL";
        } else if (isSNMPv1v2cProtocol(props)) {
            protocol = "SNMPv1v2c";
        } else if (isSNMPv3Protocol(props)) {
            protocol = "SNMPv3";
        } else if (isUnmanagedProtocol(connector)) {
            String customizedInfo = getProperty(props, EntityProperty.CUSTOMIZED_INFO);
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28ff", "\u2800");
            if (ci.hasField(EntityProperty.DEVICE_TYPE.name())) {
                protocol = ci.GetValue(EntityProperty.DEVICE_TYPE.name());
                model = ci.GetValue(EntityProperty.DEVICE_MODEL.name());
            }
        } else if (DcModel.isCabinetPDU(props)) {
            protocol = "Cabinet pdu";
        }

        // When nothing matched, neither type nor model is written, and those cells stay empty.
        if (protocol != null) {
            exportField(newRow, FieldName.TYPE, protocol);
        }

        if (model != null) {
            exportField(newRow, FieldName.MODEL, model);
        }
    }

    /**
     * Reads PWR_ESTIMATOR as kind:data. "ConstantEstimator:250" puts 250 in typicalpower, and
     * "UtilizationEstimator:400,150" puts 400 in peakpower and 150 in idlepower. Kind names are
     * compared without regard to letter case.
     */
    protected void exportPowerEstimatorFields(XSSFRow newRow, Property[] props) {
        String estimator = getProperty(props, EntityProperty.PWR_ESTIMATOR);

        if (estimator != null) {
            String[] subStrings = estimator.split(":");
            // A value with no colon, or with nothing after it, is ignored.
            if (subStrings.length < 2) {
                return;
            }
            if (subStrings[0].equalsIgnoreCase("ConstantEstimator")) {
                exportField(newRow, FieldName.TYPICALPOWER, subStrings[1]);
            } else if (subStrings[0].equalsIgnoreCase("UtilizationEstimator")) {
                subStrings = subStrings[1].split(",");
                // If there are fewer than two comma-separated numbers, neither peak nor idle power
                // is written.
                if (subStrings.length > 1) {
                    exportField(newRow, FieldName.PEAKPOWER, subStrings[0]);
                    exportField(newRow, FieldName.IDLEPOWER, subStrings[1]);
                }
            }
        }
    }

    /**
     * Copies four grid entries from CUSTOMIZED_INFO into width, height, start_x and start_y. Each
     * is written only when present, and an empty info record writes none. The separator strings
     * are the same ones exportTypeAndModelFields uses.
     */
    protected void exportGridInfoFields(XSSFRow newRow, Property[] props) {
        CustomizedInfo ci = new CustomizedInfo(getProperty(props, EntityProperty.CUSTOMIZED_INFO),
                "\u28ff", "\u2800");

        if (ci.isEmpty()) {
            return;
        }

        if (ci.hasField("GridCountX")) {
            exportField(newRow, FieldName.WIDTH, ci.GetValue("GridCountX"));
        }
        if (ci.hasField("GridCountY")) {
            exportField(newRow, FieldName.HEIGHT, ci.GetValue("GridCountY"));
        }
        if (ci.hasField("StartGridX")) {
            exportField(newRow, FieldName.START_X, ci.GetValue("StartGridX"));
        }
        if (ci.hasField("StartGridY")) {
            exportField(newRow, FieldName.START_Y, ci.GetValue("StartGridY"));
        }
    }

    // Adds the columns of write-only fields, which are never exported with a value
    protected void exportWriteOnlyFields(XSSFRow newRow, String connector, Property[] props) {
        // Each connector family names the secret columns it uses, but only when the matching user
        // property is set. The calls pass null, so they add columns and never values.
        if (isIpmiProtocol(connector)) {
            if (null != getProperty(props, EntityProperty.BMC_USER)) {
                exportField(newRow, FieldName.PASSWORD, null);
                exportField(newRow, FieldName.KEY, null);
            }
            if (null != getProperty(props, EntityProperty.INBAND_USERNAME)) {
                exportField(newRow, FieldName.OSPASSWORD, null);
            }
        } else if (isWsmanProtocol(connector) || isHttpsProtocol(connector)) {
            if (null != getProperty(props, EntityProperty.HTTP_BASIC_USER)) {
                exportField(newRow, FieldName.PASSWORD, null);
            }
        } else if (isSshProtocol(connector)) {
            if (null != getProperty(props, EntityProperty.SSH_USER)) {
                exportField(newRow, FieldName.PASSWORD, null);
            }
        } else if (isInbandProtocol(connector)) {
            if (null != getProperty(props, EntityProperty.INBAND_USERNAME)) {
                exportField(newRow, FieldName.PASSWORD, null);
            }
        } else if (isSNMPv1v2cProtocol(props)) {
            // NOP
        } else if (isSNMPv3Protocol(props)) {
            if (null != getProperty(props, EntityProperty.SNMP_USER)) {
                exportField(newRow, FieldName.PASSWORD, null);
                exportField(newRow, FieldName.SNMPENCRYPTIONPASSWORD, null);
            }
        } else if (isUnmanagedProtocol(connector)) {
            // NOP
        }
    }

    /**
     * Writes value into the row at the field's column and creates the column, with its header
     * title, the first time the field is seen. The column is created before the value checks, so
     * null values and credential fields still get a header.
     */
    protected void exportField(XSSFRow row, FieldName field, String value) {
        if (field == null) {
            return;
        }

        Integer column = columnIndex.get(field);
        if (column == null) {
            // Add a new column to the hierarchy table if this is a field we haven't met before
            String columnName = (field.toString().equalsIgnoreCase("asset_tag")) ? "serial_number" : field.toString().toLowerCase();
            // Pre-increment: after the built-in columns 0 to 50, the next new column is 51.
            headerRow.createCell(++maxColumn).setCellValue(columnName);
            columnIndex.put(field, maxColumn);
            column = new Integer(maxColumn);
        }

        // Skip empty values and credential fields
        if (value == null || isCredentialField(field)) {
            return;
        }

        // Write the value to the cell
        row.createCell(column).setCellValue(value);
    }

    /**
     * Same scheme as exportField, but for custom attributes and keyed by the exported name. Custom
     * values are never filtered as credentials, and an empty name is a valid key.
     */
    protected void exportCustomField(XSSFRow row, String csField, String value) {
        if (csField == null) {
            return;
        }
        String field = csField;

        Integer column = customFieldColumnIndex.get(field);
        if (column == null) {
            // Add a new column to the hierarchy table if this is a field we haven't met before
            headerRow.createCell(++maxColumn).setCellValue(field.toString());
            customFieldColumnIndex.put(field, maxColumn);
            column = new Integer(maxColumn);
        }

        // Skip empty values
        if (value == null) {
            return;
        }

        // Write the value to the cell
        row.createCell(column).setCellValue(value);
    }

    /**
     * Writes the finished workbook to os, then flushes and closes the stream even when writing
     * fails, and clears the field so this handler no longer holds the stream.
     */
    protected void endExport() throws IOException {
        // Write out the workbook
        try {
            wb.write(os);
        } finally {
            os.flush();
            os.close();
            os = null;
        }
    }

    protected void setCellStyle(XSSFRow row, XSSFCellStyle cellStyle) {
        // Styles are not applied to the cells.
    }

    protected boolean isIpmiProtocol(String connector) {
        return ipmiConnectors.contains(connector);
    }

    protected boolean isWsmanProtocol(String connector) {
        return wsmanConnectors.contains(connector);
    }

    protected boolean isHttpsProtocol(String connector) {
        return httpsConnectors.contains(connector);
    }

    protected boolean isSshProtocol(String connector) {
        return sshConnectors.contains(connector);
    }

    protected boolean isInbandProtocol(String connector) {
        return inbandConnectors.contains(connector);
    }

    protected boolean isUnmanagedProtocol(String connector) {
        return unmanagedConnectors.contains(connector);
    }

    /**
     * True only when SNMP_PROTOCOL is V1 or V2C in any letter case; a missing value gives false.
     */
    protected boolean isSNMPv1v2cProtocol(Property[] props) {
        String snmpProtocol = getProperty(props, EntityProperty.SNMP_PROTOCOL);
        if (snmpProtocol == null) {
            return false;
        }

        if (snmpProtocol.equalsIgnoreCase("V1") || snmpProtocol.equalsIgnoreCase("V2C")) {
            return true;
        }

        return false;
    }

    protected boolean isSNMPv3Protocol(Property[] props) {
        String snmpProtocol = getProperty(props, EntityProperty.SNMP_PROTOCOL);
        if (snmpProtocol == null) {
            return false;
        }

        if (snmpProtocol.equalsIgnoreCase("V3")) {
            return true;
        }

        return false;
    }

    protected boolean isCredentialField(FieldName field) {
        return credentialFields.contains(field);
    }

    /**
     * Collects every logical group with the node and enclosure ids that enumerateEntities returns
     * for it. Any exception is logged and ends the scan, keeping the groups read so far. The list
     * is appended to, not cleared.
     */
    protected void buildLogicalGroupList() {
        try {
            EntityDetailedInfo[] logicalGroups = DcmStub.enumerateEntitiesWithDetails(-1, EntityType.LOGICAL_GROUP);
            for (EntityDetailedInfo logicalGroupDetail : logicalGroups) {
                int[] allNodes = DcmStub.enumerateEntities(logicalGroupDetail.getEntityId(), EntityType.NODE);
                int[] allChassis = DcmStub.enumerateEntities(logicalGroupDetail.getEntityId(), EntityType.ENCLOSURE);

                LogicalGroupInfo logicalGroupInfo = new LogicalGroupInfo();
                logicalGroupInfo.entityId = logicalGroupDetail.getEntityId();
                logicalGroupInfo.entityName = ConsoleUtility.getProperty(logicalGroupDetail.getEntityProperty(), EntityProperty.NAME);
                for (int deviceId : allNodes) {
                    logicalGroupInfo.devices.add(deviceId);
                }
                for (int deviceId : allChassis) {
                    logicalGroupInfo.devices.add(deviceId);
                }

                logicalGroupInfoList.add(logicalGroupInfo);
            }
        } catch (Exception e) {
            AppLogger.warn(e);
        }
    }

    /**
     * Returns the name of the first group, in list order, whose device set holds the id, or ""
     * when none does.
     */
    protected String getDeviceLogicalGroup(int deviceId) {
        for (LogicalGroupInfo logicalGroupInfo : logicalGroupInfoList) {
            if (logicalGroupInfo.devices.contains(deviceId)) {
                return logicalGroupInfo.entityName;
            }
        }

        return "";
    }
}
