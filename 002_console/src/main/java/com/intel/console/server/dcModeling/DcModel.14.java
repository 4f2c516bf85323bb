package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dcModel.CabinetPDUInfo;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingRequset;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingResponse;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.EntityCapabilityInfo;
import com.intel.console.server.bean.dcModel.EnumRackForCabinetPDUReq;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.dcModel.SSDDetailData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class DcModel {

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
    
    //custom attributes
    public static final SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Prints up to ten fraction digits and drops trailing zeros, so 2.0 becomes "2" and 1.50
     * becomes "1.5".
     */
    public static final DecimalFormat customAttrNumberFormat = new DecimalFormat("#.##########");
    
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
