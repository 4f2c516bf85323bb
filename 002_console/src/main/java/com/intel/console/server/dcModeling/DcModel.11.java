package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.GetTelemetrylRackViewInfoResponse;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.TelemetryRackDeviceInfo;
import com.intel.console.server.bean.dcModel.VisualRackBladeInfo;
import com.intel.console.server.bean.dcModel.VisualRackDeviceInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DcModel {

    private static AtomicBoolean isDeviceListDirty = new AtomicBoolean(false);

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
}
