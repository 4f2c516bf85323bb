package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.dcModel.AssociateDisAssociateGroupRequest;
import com.intel.console.server.bean.dcModel.BladeInfoBean;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceOnOutlet;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.bean.dcModel.DevicevGatewayItem;
import com.intel.console.server.bean.dcModel.GetChassisAndBladeInfoResponse;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.OutletInfo;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DcModel {

    private static AtomicBoolean isDeviceListDirty = new AtomicBoolean(false);

    /**
     * This api is used to associate a group of entites to a logical group
     * @param req
     * @return
     */
    public static ManageGroupResponse associateGroup(AssociateDisAssociateGroupRequest req) throws ConsoleStubException {
        /*
         * Define return value
         */
        ManageGroupResponse ret = new ManageGroupResponse();
        // Only logical groups are handled. Any other type returns an empty response, which reads
        // as "no failures".
        if(!"LOGICAL_GROUP".equalsIgnoreCase(req.getType())) {
            return ret;
        }

        /*
         * fetch children entities of the logical group getId
         */
        Device[] existingDevices = getDirectDevicesInGroup(req.getParentId());

        LinkedList<Integer> idList = new LinkedList<Integer>();

        /*
         * Store failed ID list
         */
        LinkedList<Integer> failedIdList = new LinkedList<Integer>();

        /*
         * Calculate ID list here
         */
        for(int child : req.getEntities()) {
            try{
                Property[] entityProp = DcmStub.getEntityProperties(child);
                // EntityType.valueOf throws IllegalArgumentException on an unknown or missing type
                // string. That exception is not caught here, so it aborts the whole request rather
                // than going into failedIdList.
                EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
                /*
                 * For node and enclosure, just add
                 */
                if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
                    idList.add(child);
                } else {
                    /*
                     * Add child devices
                     */
                    Device[] devices = getDevicesInGroupWithoutEnclosureNodes(child);
                    for(Device device: devices) {
                        idList.add(device.getDeviceId());
                    }
                }
            } catch (ConsoleStubException e) {
                // If an entity's properties cannot be read, the entity id itself is reported as
                // failed, since none of its children could be resolved.
                failedIdList.add(child);
                AppLogger.error("associateGroup met exception:", e);
            }
        }

        /*
         * Invoke stub to associate
         */
        for(Integer id : idList) {
            // Ids already directly in the group are skipped, so re-adding an existing member makes
            // no stub call and is not reported as a failure.
            boolean existing = false;
            for(Device device : existingDevices) {
                // The Integer id is unboxed here, so == compares by value and not by reference.
                if(device.getDeviceId() == id) {
                    existing = true;
                    break;
                }
            }
            if(existing == false) {
                try {
                    DcmStub.associateEntity(req.getParentId(), id);
                } catch (ConsoleStubException e) {
                    failedIdList.add(id);
                    AppLogger.error("associateGroup met exception:", e);
                }
            }
        }

        /*
         * Add the failed id list to ret value
         */
        ret.addIds(failedIdList);
        return ret;
    }

    /**
     * This api is used to disassociate nodes or logical group
     * @param req the Id list to be disassociated and parent id
     * @return ManageGroupResponse, consistent with associateGroup
     */
    public static ManageGroupResponse disAssociateGroup(AssociateDisAssociateGroupRequest req) throws ConsoleStubException {
        /*
         * Define return value
         */
        ManageGroupResponse ret = new ManageGroupResponse();
        if(!"LOGICAL_GROUP".equalsIgnoreCase(req.getType())) {
            return ret;
        }

        /*
         * fetch children entities of the logical group getId
         */
        Device[] existingDevices = getDirectDevicesInGroup(req.getParentId());

        LinkedList<Integer> idList = new LinkedList<Integer>();

        /*
         * Store failed ID list
         */
        LinkedList<Integer> failedIdList = new LinkedList<Integer>();

        /*
         * Calculate ID list here
         */
        for(int child: req.getEntities()) {
            // Unlike associateGroup, entities are not expanded to their child devices. Only the
            // ids that were passed in are considered.
            idList.add(child);
        }

        /*
         * Invoke stub to disassociate
         */
        for(Integer id : idList) {
            boolean existing = false;
            for(Device device : existingDevices) {
                if(device.getDeviceId() == id) {
                    existing = true;
                    break;
                }
            }
            // Only direct members are disassociated. Ids that are not in the group are silently
            // ignored and are not reported as failed.
            if(existing == true) {
                try {
                    DcmStub.disassociateEntity(req.getParentId(), id);
                } catch (ConsoleStubException e) {
                    failedIdList.add(id);
                    AppLogger.error("disassociateGroup met exception:", e);
                }
            }
        }

        /*
         * Add the failed id list to ret value
         */
        ret.addIds(failedIdList);
        return ret;
    }

    /**
     * Get the info of all PDUs
     * @return array of IdName of PDUs
     * @throws ConsoleStubException
     */
    public static IdName[] getAllPDUs() throws ConsoleStubException {
        EntityDetailedInfo[] pduInfos = DcmStub.findEntitiesWithDetails(EntityProperty.DEVICE_TYPE, "PDU", true);
        ArrayList<IdName> pduList = new ArrayList<IdName>();
        Property[] props = null;
        for(int i = 0; i < pduInfos.length; i++) {
            props = pduInfos[i].getEntityProperty();
            // Only PDUs that advertise real-time outlet monitoring are listed. The others are
            // dropped.
            if(hasCapability(getPropertyValue(EntityProperty.CAPABILITIES, props), "Real-time outlet monitoring")) {
                pduList.add(new IdName(pduInfos[i].getEntityId(), getPropertyValue(EntityProperty.NAME, props)));
            }
        }

        return pduList.toArray(new IdName[0]);
    }

    /**
     * Get the outletInfo of the PDU
     * @param id ID of the PDU
     * @return OutletInfo
     */
    public static OutletInfo getOutletInfo(int id) {
        OutletInfo info = new OutletInfo();
        try {
            // The outlet count is the length of the state array. Any stub failure is reported as 0
            // outlets instead of an error.
            String[] states = DcmStub.getOutletState(id);
            info.setNum(states.length);
        } catch (ConsoleStubException e) {
            info.setNum(0);
        }

        return info;
    }

    /**
     * Enumerate server power profiles
     * @return ServerPowerProfile[]
     * @throws ConsoleStubException
     */
    public static ServerPowerProfile[] enumerateServerPowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateServerPowerProfiles();
    }

    /**
     * Enumerate network power profiles
     * @return NetworkDevicePowerProfile[]
     * @throws ConsoleStubException
     */
    public static NetworkDevicePowerProfile[] enumerateNetworkDevicePowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateNetworkDevicePowerProfiles();
    }

    /**
     * Enumerate strorage power profiles
     * @return StorageDevicePowerProfile[]
     * @throws ConsoleStubException
     */
    public static StorageDevicePowerProfile[] enumerateStorageDevicePowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateStorageDevicePowerProfiles();
    }

    /**
     * Set power esitmator for device list
     * @param deviceIds
     * @param estimator
     * @throws ConsoleIllegalArgumentException
     */
    public static void setPowerEstimator(int[] deviceIds, String estimator) throws ConsoleIllegalArgumentException {
        Property[] props = new Property[1];
        props[0] = new Property(EntityProperty.PWR_ESTIMATOR, estimator);
        Throwable exp = null;
        // Every device is attempted, even after a failure. Only the last error is kept, and a
        // single exception is thrown at the end if any device failed.
        for(int deviceId : deviceIds) {
            try {
                DcmStub.setEntityProperties(deviceId, props, true);
            } catch (ConsoleStubException e) {
                exp = e;
            }
        }
        if (exp != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_SET_POWER_ESTIMATOR"), -1895890944);
        }
    }

    /**
     * Set Device Property
     * @param entityId
     * @param name
     * @param value
     * @throws ConsoleIllegalArgumentException
     */
    public static void setEntityProperty(int entityId, String name, String value) throws ConsoleIllegalArgumentException {
        Property[] props = new Property[1];
        props[0] = new Property(EntityProperty.valueOf(name), value);
        try {
            DcmStub.setEntityProperties(entityId, props, true);
            // Marks the cached device list as stale, but only after a successful write. Note that
            // EntityProperty.valueOf throws for a name it does not recognise.
            isDeviceListDirty.set(true);
        } catch (ConsoleStubException e) {
            AppLogger.error("fail to set entity property on node " + entityId + " with exception, " + e.getMessage());
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), -1895890944);
        }

    }

    /**
     * Set aggregrationMultiplier for entity
     * @param id
     * @param multiplier
     * @throws ConsoleIllegalArgumentException
     */
    public static void setAggregrationMultiplier(int id, String multiplier) throws ConsoleIllegalArgumentException {
        Property[] props = new Property[1];
        props[0] = new Property(EntityProperty.AGGREGATION_MULTIPLIER, multiplier);
        Throwable exp = null;
        try {
            DcmStub.setEntityProperties(id, props, true);
        } catch (ConsoleStubException e) {
            exp = e;
        }
        if (exp != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_SET_AGGREGRATION_MULTIPLIER"), -1895890944);
        }
    }

    /**
     * Get Power Estimator
     * @param deviceId
     * @return String estimator
     * @throws ConsoleStubException
     */
    public static String getEstimator(int deviceId) throws ConsoleStubException {
        Property[] ps = DcmStub.getEntityProperties(deviceId);

        return getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
    }

    /**
     * Batch Get Estimator Profile
     * @param deviceIds
     * @return String estimator profile
     * @throws ConsoleStubException
     */
    public static String getBatchEstimatorProfile(int[] deviceIds) throws ConsoleStubException {
        String pwrEstimator = null;
        String estimatorStr = null;
        for (int i = 0; i < deviceIds.length; i++) {
            String tmp = DcmStub.getEntityProperty(deviceIds[i], EntityProperty.PWR_ESTIMATOR);
            // A missing estimator counts as "" so it can be compared with the others. Comparison
            // ignores case, and the first mismatch returns the N/A marker straight away.
            tmp = (tmp == null) ? "" : tmp;
            if (pwrEstimator == null) {
                pwrEstimator = tmp;
            } else {
                if (!pwrEstimator.equalsIgnoreCase(tmp)) {
                    return "PowerEstimator:N/A";
                }
            }
        }

        // When deviceIds is empty, pwrEstimator is still null at this point. A ConstantEstimator
        // value is expected to look like "ConstantEstimator:value".
        if(pwrEstimator.startsWith("ConstantEstimator:")) {
            estimatorStr = pwrEstimator.split(":")[1];
            estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("constant_estimator"), estimatorStr);
        } else if(pwrEstimator.startsWith("PowerStateEstimator:")) {
            // PowerStateEstimator values are read as "a,b,..." after the colon. The message takes
            // the second field first, so "PowerStateEstimator:100,250" fills the format with 250
            // and then 100.
            estimatorStr = pwrEstimator.split(":")[1];
            String[] estimatorSubStrs = estimatorStr.split(",");
            estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("dynamic_estimator"), estimatorSubStrs[1], estimatorSubStrs[0]);
        } else {
            estimatorStr = pwrEstimator;
        }
        return estimatorStr;
    }

    /**
     * Batch Get Estimator
     * @param deviceIds
     * @return String estimator
     * @throws ConsoleStubException
     */
    public static String getBatchEstimator(int[] deviceIds) throws ConsoleStubException {
        String pwrEstimator = null;
        for (int i = 0; i < deviceIds.length; i++) {
            String tmp = DcmStub.getEntityProperty(deviceIds[i], EntityProperty.PWR_ESTIMATOR);
            tmp = (tmp == null) ? "" : tmp;
            if (pwrEstimator == null) {
                pwrEstimator = tmp;
            } else {
                if (!pwrEstimator.equalsIgnoreCase(tmp)) {
                    return "PowerEstimator:N/A";
                }
            }
        }

        return pwrEstimator;
    }

    /**
     * Get estimator type
     * @param deviceIds
     * @return IdResponse
     * @throws ConsoleStubException
     */
    public static IdResponse getEstimatorType(int[] deviceIds) throws ConsoleStubException{
        int[] eType = new int[deviceIds.length];
        Property[] ps = null;
        String deviceType = null;
        String connName = null;
        String capabilities = null;
        String[] typeAndModel = null;
        // Codes: 0 means the device can monitor its own power or has no code. 1 is a server on SSH
        // in-band or WMI without monitoring. 2 is any other unmonitored server or unknown device.
        // 3 is network and 4 is storage. Unrecognised device types keep the default of 0.
        for (int i = 0; i < deviceIds.length; i++)
        {
            ps = DcmStub.getEntityProperties(deviceIds[i]);

            deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            if(DeviceType.Server.getStrVal().equalsIgnoreCase(deviceType)){
                connName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if((isSSHInband(connName) || "com.intel.dcm.plugin.WMIWindowsPlugin".equalsIgnoreCase(connName)) && !hasPwrMonCapability(capabilities)){
                    eType[i] = 1;
                }  else {
                    if(!hasPwrMonCapability(capabilities)){
                        eType[i] = 2;
                    }  else{
                        eType[i] = 0;
                    }
                }
            }  else if(DeviceType.Network_device.getStrVal().equalsIgnoreCase(deviceType)){
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if(!hasPwrMonCapability(capabilities)){
                    eType[i] = 3;
                }  else{
                    eType[i] = 0;
                }
            }  else if(DeviceType.Storage_device.getStrVal().equalsIgnoreCase(deviceType)){
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if(!hasPwrMonCapability(capabilities)){
                    eType[i] = 4;
                }  else{
                    eType[i] = 0;
                }
            }  else if(DeviceType.Unknown.getStrVal().equalsIgnoreCase(deviceType)){
                // Unknown devices are classified by the first field of their customized info.
                typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                if(DeviceType.Unmanaged_network_device.getStrVal().equalsIgnoreCase(typeAndModel[0])){
                    eType[i] = 3;
                }  else if(DeviceType.Unmanaged_storage_device.getStrVal().equalsIgnoreCase(typeAndModel[0])){
                    eType[i] = 4;
                }  else{
                    eType[i] = 2;
                }
            }
        }

        /*
         * Devices of different estimator types give 0
         */
        int estimatorCapability = eType[0];
        for(int i =1; i < eType.length; i++){
            if(estimatorCapability != eType[i]){
                estimatorCapability = 0;
                break;
            }
        }

        IdResponse response = new IdResponse();
        response.setId(estimatorCapability);

        return response;
    }

    /**
     * Get the info of devices which might be estimated by the PDU whose id is the input
     * @param pduId
     * @return DevicesOnPDU which include the children devices of the PDU and the devices attched to the outlets of the PDU
     * @throws ConsoleIllegalArgumentException, ConsoleStubException
     */
    public static DevicesOnPDU getDevicesOnPDU(int pduId, boolean tenantUser, int userId) throws ConsoleStubException, ConsoleIllegalArgumentException {
        Property[] properties = DcmStub.getEntityProperties(pduId);
        //judge if it has pdu outlet attribute
        if(!hasCapability(getPropertyValue(EntityProperty.CAPABILITIES, properties), "Real-time outlet monitoring"))
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("OUTLET_MONITORING_UNSUPPORTED"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);

        // Integer.valueOf throws NumberFormatException if the outlet count is missing or not
        // numeric. A count of zero or less is rejected, because outlets are sized from it.
        int outletNum = Integer.valueOf(getPropertyValue(EntityProperty.OUTLET_NUM, properties));
        if(outletNum <= 0)
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("OUTLET_MONITORING_UNSUPPORTED"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);

        /*
         * Default is no outlet has attached a device
         * outlet id starts from 1
         */
        DeviceOnOutlet[] outlets = new DeviceOnOutlet[outletNum];
        // Every outlet starts with device id -1, meaning nothing is attached. Outlet numbers run
        // from 1 to outletNum.
        for(int i = 0; i < outletNum; i++){
            outlets[i] = new DeviceOnOutlet();
            outlets[i].setOutlet(i + 1);
            outlets[i].setDeviceId(-1);
        }
        /*
         * Get all nodes in the rack, then we can judge whether the device is a child of this PDU
         * assume each PDU contain only one rack
         */
        int rackId = DcmStub.getPhysicalParent(pduId);
        EntityDetailedInfo[] entityDetails = DcmStub.enumerateEntitiesWithDetails(rackId, EntityType.NODE);
        LinkedList<IdName> devices = new LinkedList<IdName>();
        for(EntityDetailedInfo detail: entityDetails) {
            Property[] ps = detail.getEntityProperty();
            String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            // Power sources such as PDUs and UPSes in the same rack are excluded from the
            // candidate list.
            if(DeviceType.PDU.getStrVal().equals(deviceType) || DeviceType.UPS.getStrVal().equals(deviceType))
                continue;
            
            String capability = getPropertyValue(EntityProperty.CAPABILITIES, ps);
            // Devices that can report their own power are not candidates for outlet estimation, so
            // they are skipped entirely.
            if(hasPwrMonCapability(capability))
                continue;

            // Tenant users see only the devices they own. Other devices are left out of the list,
            // and they also never mark an outlet as taken.
            if(tenantUser && userId != TenantDcModel.getOwnerId(detail.getEntityId()))
                continue;
            devices.add(new IdName(detail.getEntityId(), getPropertyValue(EntityProperty.NAME, ps)));
            String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
            // The estimator format is "PDUOutletEstimator:pdu,outlet;pdu,outlet...". Only pairs
            // naming pduId mark an outlet here. Pairs for other PDUs are ignored.
            if(estimator.startsWith("PDUOutletEstimator:")){
                String part = estimator.substring("PDUOutletEstimator:".length());
                String[] pduAndOutlets = part.split(";");
                
                for(String pduAndOutlet: pduAndOutlets) {
                    String[] dId = pduAndOutlet.split(",");
                    if(dId.length != 2) {
                        AppLogger.error("Invalid power estimator: " + estimator);
                    }
                    else {
                        if(Integer.parseInt(dId[0].trim()) == pduId) {
                            // The outlet number in the estimator is 1-based, so 1 is subtracted to
                            // index outlets. An outlet number above outletNum, or below 1, throws
                            // ArrayIndexOutOfBoundsException.
                            outlets[Integer.parseInt(dId[1].trim()) - 1].setDeviceId(detail.getEntityId());
                        }
                    }
                }
            }
        }

        DevicesOnPDU dop = new DevicesOnPDU();
        dop.setPduId(pduId);
        dop.setDevices(devices.toArray(new IdName[0]));
        dop.setOutlet(outlets);

        return dop;
    }

    /**
     * Put devices under control of the PDU
     * It will fetch power estimator of each device, replace its outlets of this PDU
     * and keep its outlets of other existing PDUs
     * @param dop which devices are estimated by the specified PDU's each outlet
     */
    public static void setDevicesOnPDU(DevicesOnPDU dop) {
        Hashtable<Integer, String> deviceEstimator = new Hashtable<Integer, String>();
        int pduId = dop.getPduId();
        for(DeviceOnOutlet outlet: dop.getOutlet()) {
            if(outlet.getDeviceId() != -1) {
                String estimator = deviceEstimator.get(outlet.getDeviceId());
                if(estimator == null)
                    deviceEstimator.put(outlet.getDeviceId(), "" + pduId + "," + outlet.getOutlet());
                else
                    deviceEstimator.put(outlet.getDeviceId(), estimator + ";" + pduId + "," + outlet.getOutlet());
            }
        }
        
        for(IdName device: dop.getDevices()) {
            /*
             * Get entity properties
             * Something may go wrong, so just skip it and go for the next
             */
            Property[] ps;
            try {
                ps = DcmStub.getEntityProperties(device.getId());
            } catch (ConsoleStubException e){
                continue;
            }
            String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
            // Only devices already using an outlet estimator have pairs to carry over. Pairs
            // naming this PDU are dropped, because the new assignment from dop replaces them.
            if(estimator.startsWith("PDUOutletEstimator:")) {
                String part = estimator.substring("PDUOutletEstimator:".length());
                String[] pduAndOutlets = part.split(";");
                for(String pduAndOutlet: pduAndOutlets) {
                    String[] dId = pduAndOutlet.split(",");
                    if(dId.length != 2) {
                        AppLogger.error("Invalid power estimator: " + estimator);
                    }
                    else {
                        int oldPDUId = Integer.parseInt(dId[0].trim());
                        // Pairs for other PDUs are kept and appended after the new ones. The
                        // result for a device always contains this PDU's pairs first, then the
                        // surviving pairs of other PDUs.
                        if(oldPDUId != pduId){
                            try {
                                /*
                                 * Skip outlets of PDUs that no longer exist
                                 */
                                DcmStub.getEntityProperties(oldPDUId);
                            } catch (ConsoleStubException e){
                                continue;
                            }

                            /*
                             * the old pduId is not this PDU
                             */
                            String newEstimator = deviceEstimator.get(device.getId());
                            if(newEstimator == null) {
                                deviceEstimator.put(device.getId(), pduAndOutlet);
                            }
                            else {
                                deviceEstimator.put(device.getId(), newEstimator + ";" + pduAndOutlet);
                            }
                        }
                    }
                }
                // An empty value marks a device that has lost all of its outlets. The final loop
                // turns it into a null estimator rather than leaving the old one in place.
                if(deviceEstimator.get(device.getId()) == null) {
                    deviceEstimator.put(device.getId(), "");
                }
            }
        }

        /*
         * Set all device power estimators
         * Here, we ignore exceptions
         */
        for(Map.Entry<Integer, String> kv: deviceEstimator.entrySet()) {
            String estimator = null;
            if(!kv.getValue().isEmpty())
                estimator = "PDUOutletEstimator:" + kv.getValue();
            setPowerEstimator(kv.getKey(), estimator);
        }
    }

   /**
    * Get the slot number of the chassis and the blades in it.
    * @param chassisId
    * @return
    * @throws ConsoleStubException 
    */
   public static GetChassisAndBladeInfoResponse getChassisAndBladeInfo(int chassisId) throws ConsoleStubException{
       GetChassisAndBladeInfoResponse response = new GetChassisAndBladeInfoResponse();
       EnclosureBladeInfo encloseInfo = DcmStub.getEnclosureAndBladeInfo(chassisId);
       response.setSlotNumber(encloseInfo.slotNumberinChassis);
       // The capacity is presized to the blade count. Blades keep the order in which the stub
       // returned them.
       List<BladeInfoBean> bladeBeans = new ArrayList<BladeInfoBean>(encloseInfo.blades.length);
       for (BladeInfo bladeInfo : encloseInfo.blades) {
           bladeBeans.add(new BladeInfoBean(bladeInfo));
       }
       response.setBlades(bladeBeans.toArray(new BladeInfoBean[bladeBeans.size()]));
       return response;
   }

    /**
     * Set the device.fullGroup
     *
     * @param devices
     */
    public static void setDeviceListPath(Device[] devices){
        for (Device device: devices){
            EntityFullPath entityFullPath = getFullPath(device.getDeviceId());
            // For a multi-level path, the last " > " segment, the rack, is cut off. For example
            // "DC > Room1 > RackA" becomes "DC > Room1". A single-level path is used as it stands.
            if(entityFullPath.pathString.contains(" > ")) {
                /*
                 *Get the root path without rack
                 */
                int last = entityFullPath.pathString.lastIndexOf(" > ");
                // last is always greater than 0 here unless the path begins with the separator. In
                // that case fullGroup is left unchanged.
                if (last > 0 && last < entityFullPath.pathString.length())
                    device.setFullGroup(entityFullPath.pathString.substring(0, last));
            }
            else {
                device.setFullGroup(entityFullPath.pathString);
            }

            device.setEntityPath(entityFullPath.entityPath);
            device.setGroup(entityFullPath.rackName);
        }
    }

    /*
     * Binary search by id over items sorted by id, -1 if not found
     */
    private static int findWithId(DevicevGatewayItem[] devicesInfo, int id) {
        int l = 0;
        int h = devicesInfo.length - 1;
        int m = -1;
        int pos = -1;
        while(l <= h) {
            // (l + h) / 2 cannot overflow here, because both values are valid array indices and
            // well below Integer.MAX_VALUE.
            m = (l + h) / 2;
            if (devicesInfo[m].getId() == id)
                return m;
            else if (devicesInfo[m].getId() > id)
                h = m - 1;
            else
                l = m + 1;
        }

        return pos;
    }
}
