package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.bean.dcModel.VisualRackDeviceInfo;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Datacenter model API implementations and helper functions.
 */
public class DcModel {

    protected static Object memoryLock = new Object();
    private static AtomicBoolean isDeviceListDirty = new AtomicBoolean(false);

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
}
