package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class DcModel {

    /**
     * SimpleDateFormat is not thread-safe, so sharing this static instance across concurrent
     * getDeviceEditInfo calls can corrupt a parse; XXX accepts an ISO offset such as +08:00 or Z.
     */
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * Derives one info type string covering all selected devices: a dummy chassis anywhere forces
     * REDUCED_OPT, a single shared type is used as is, a server-compatible mix gives SERVER, and
     * any WS_MAN, SSH or chassis SNMP entry gives REDUCED_OPT, else NORMAL_OPT.
     */
    private static void setProtocolType(int[] ids, AddEditDeviceInfo info) throws ConsoleStubException {
        //connector class name
        String connectorName = null;
        //device type
        String deviceType = null;
        Property[] ps = null;
        // Collects one or more protocol kinds per device; being a set, duplicates across devices
        // collapse, so three IPMI servers still count as a single type.
        HashSet<DeviceInfoType> set = new HashSet<>();
        boolean isFound = false;
        boolean isParentUcsChassis = false;
        boolean isDummyChassis = false;
        for (int i = 0; i < ids.length; i++) {
            // Reset per device so a UCS blade earlier in the list does not make later devices use
            // HTTPS.
            isParentUcsChassis = false;
            ps = DcmStub.getEntityProperties(ids[i]);
            isFound = false;
            // The connector name is dereferenced below without a null check, so every entity is
            // expected to carry CONNECTOR_NAME.
            connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
            //for child ucs blade we need set its parent ucs chassis
            if ("com.intel.dcm.plugin.ciscoUCSPlugin".equalsIgnoreCase(connectorName)) {
                isParentUcsChassis = true;
                info.setContainUcsChassisOrChild(true);
            }
            if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ciscoUCSChassisPlugin")) {
                info.setContainUcsChassisOrChild(true);
            }
            // A dummy chassis contributes no protocol type; it only sets the flag that
            // short-circuits the result after the loop.
            if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                isDummyChassis = true;
            } else {
                deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
                for (Property p : ps) {
                    switch (p.getName()) {
                        case BMC_ADDRESS:
                            isFound = true;
                            set.add(DeviceInfoType.IPMI);
                            break;
                        case SNMP_PROTOCOL:
                            if (p.getValue().equalsIgnoreCase("v3")) {
                                if (DeviceType.Enclosure.getStrVal().equals(deviceType)) {
                                    set.add(DeviceInfoType.SNMPv3_CHASSIS);
                                } else {
                                    set.add(DeviceInfoType.SNMPv3);
                                }
                            } else {
                                if (DeviceType.Enclosure.getStrVal().equals(deviceType)) {
                                    set.add(DeviceInfoType.SNMPv1v2c_CHASSIS);
                                } else {
                                    set.add(DeviceInfoType.SNMPv1v2c);
                                }
                            }
                            isFound = true;
                            break;
                        case HTTPS_ADDRESS:
                            // Redfish, UCS chassis and UCS blade connectors speak plain HTTPS,
                            // while any other HTTPS address is treated as WS-Management.
                            if (connectorName.contains("redfish") || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ciscoUCSChassisPlugin") || isParentUcsChassis) {
                                set.add(DeviceInfoType.HTTPS);
                            } else {
                                set.add(DeviceInfoType.WS_MAN);
                            }
                            isFound = true;
                            break;
                        case SSH_ADDRESS:
                            // An SSH address on a server or other type adds nothing to the set but
                            // still counts as found.
                            if (DeviceType.Network_device.getStrVal().equals(deviceType) ||
                                    DeviceType.Storage_device.getStrVal().equals(deviceType)) {
                                set.add(DeviceInfoType.GENERIC_SSH_NETWORK_DEVICE);
                            } else if (DeviceType.Enclosure.getStrVal().equals(deviceType)) {
                                set.add(DeviceInfoType.SSH);
                            }
                            isFound = true;
                            break;
                        case INBAND_ADDRESS:
                            if (isSSHInband(connectorName)) {
                                set.add(DeviceInfoType.SSH_ON_LINUX);
                            } else if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                                set.add(DeviceInfoType.WMI);
                            }
                            isFound = true;
                            break;
                    }
                }
                // A device with no recognised protocol property adds Unsupported, so mixing it
                // with others makes the set size above one.
                if (!isFound) {
                    set.add(DeviceInfoType.Unsupported);
                }
            }
        }
        // Checked after the loop so that UCS flags on info are still set for every device before
        // returning early.
        if (isDummyChassis) {
            //a dummy chassis is among the selected devices
            info.setInfoTypeString(DeviceInfoType.REDUCED_OPT.value);
            return;
        }
        // Zero devices leave the set empty and fall through to NORMAL_OPT; a single Unsupported
        // entry also maps to NORMAL_OPT.
        if (set.size() == 1) {
            DeviceInfoType type = set.toArray(new DeviceInfoType[0])[0];
            if (type == DeviceInfoType.Unsupported) {
                info.setInfoTypeString(DeviceInfoType.NORMAL_OPT.value);
            } else {
                info.setInfoTypeString(type.value);
            }
        } else if (isServerType((HashSet<DeviceInfoType>) set.clone())) {
            info.setInfoTypeString(DeviceInfoType.SERVER.value);
        } else if (set.contains(DeviceInfoType.WS_MAN) || set.contains(DeviceInfoType.SSH) ||
                set.contains(DeviceInfoType.SNMPv1v2c_CHASSIS) || set.contains(DeviceInfoType.SNMPv3_CHASSIS)) {
            info.setInfoTypeString(DeviceInfoType.REDUCED_OPT.value);
        } else {
            info.setInfoTypeString(DeviceInfoType.NORMAL_OPT.value);
        }
    }

    public static Map<Integer, Object> getEntityCustomAttributes(int id) throws ConsoleStubException {


        return DcmStub.getEntityCustomAttributes(id);
    }

    /**
     * this is for add/edit action
     */
    public static AddEditDeviceInfo getDeviceEditInfo(int[] ids, boolean isAdmin) throws ConsoleStubException {
        boolean isParentUcsChassis = false;

        AddEditDeviceInfo info = new AddEditDeviceInfo();
        info.setIds(ids);
        // -1 marks the weight as not shared; for several ids it stays -1 unless every device
        // reports the same weight.
        info.setWeight(-1D);
        //blade devices
        boolean[] blades = new boolean[ids.length];
        HashSet<String> deviceTypeSet = new HashSet<String>();
        for (int i = 0; i < ids.length; i++) {

            Property[] ps = DcmStub.getEntityProperties(ids[i]);
            blades[i] = false;
            String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
            // Once any device is UCS this flag stays true for the rest of the call, including the
            // HTTPS decision in the single-device branch.
            if ("com.intel.dcm.plugin.ciscoUCSChassisPlugin".equalsIgnoreCase(connectorName) || "com.intel.dcm.plugin.ciscoUCSPlugin".equalsIgnoreCase(connectorName)) {
                isParentUcsChassis = true;
                info.setParentUcsChassis(isParentUcsChassis);
            }
            int parentId = DcmStub.getPhysicalParent(ids[i]);
            //a non-positive parentId means it has no parent
            if (parentId > 0) {
                //if the parent is Enclosure, then it is a blade
                if (EntityType.ENCLOSURE.toString().equalsIgnoreCase(DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE))) {
                    blades[i] = true;
                }
            }
            String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            DeviceType dType = DeviceType.getEnumType(deviceType);
            //get device type for unsupported platform
            if (dType == DeviceType.Unknown) {
                String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                try {
                    dType = DeviceType.getEnumType(typeAndModel[0]);
                } catch (IllegalArgumentException ex) {
                    dType = DeviceType.Unknown;
                }
            }
            // Whether a device is a blade depends on its parent being an enclosure, not on its own
            // type: a Blade outside an enclosure is listed as a server, and a Server inside one as
            // a blade server.
            if (blades[i] && (dType == DeviceType.Server || dType == DeviceType.Blade)) {
                deviceTypeSet.add("Blade server");
            } else if (blades[i] && dType == DeviceType.Unmanaged_server) {
                deviceTypeSet.add("Unmanaged blade server");
            } else if (!blades[i] && dType == DeviceType.Blade) {
                deviceTypeSet.add(DeviceType.Server.getStrVal());
            } else if (dType == DeviceType.Enclosure) {
                String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                if (connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                    deviceTypeSet.add(DeviceType.Unmanaged_chassis.getStrVal());
                } else {
                    deviceTypeSet.add(DeviceType.Chassis.getStrVal());
                }
            } else {
                deviceTypeSet.add(dType.getStrVal());
            }
        }
        info.setBlades(blades);
        info.setContainDeviceType(deviceTypeSet.toArray(new String[0]));
        if (ids.length == 1) {

            //get custom attributes
            Map<Integer, Object> customAttributes = getEntityCustomAttributes(ids[0]);
            info.setCustomAttributes(convertCusomAttributeFromDcmStub(customAttributes));

            Property[] ps = DcmStub.getEntityProperties(ids[0]);
            //protocol properties
            LinkedList<PropertyBean> protocolInfo = new LinkedList<PropertyBean>();
            String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
            info.setConnectorName(connectorName);
            info.setMulti(false);
            // Protocol setters run in property order, so if a device has several protocol
            // addresses the last one seen decides the protocol and info type.
            for (Property p : ps) {
                switch (p.getName()) {
                    case NAME:
                        info.setName(p.getValue());
                        break;
                    case BMC_ADDRESS:
                        info.setProtocolType(ConsoleProtocolType.IPMI.name());
                        info.setInfoTypeString(DeviceInfoType.IPMI.value);
                        setAddress(info, p.getValue());
                        break;
                    case SNMP_ADDRESS:
                        setAddress(info, p.getValue());
                        break;
                    case SNMP_PROTOCOL:
                        if (p.getValue().equalsIgnoreCase("v3")) {
                            info.setProtocolType(ConsoleProtocolType.SNMPv3.name());
                            info.setInfoTypeString(DeviceInfoType.SNMPv3.value);
                        } else {
                            info.setProtocolType(ConsoleProtocolType.SNMPv1v2c.name());
                            info.setInfoTypeString(DeviceInfoType.SNMPv1v2c.value);
                        }
                        break;
                    case HTTPS_ADDRESS:
                        if (connectorName.contains("redfish") || connectorName.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin") || isParentUcsChassis) {
                            info.setProtocolType(ConsoleProtocolType.HTTPS.name());
                            info.setInfoTypeString(DeviceInfoType.HTTPS.value);
                        } else {
                            info.setProtocolType(ConsoleProtocolType.WS_MAN.name());
                            info.setInfoTypeString(DeviceInfoType.WS_MAN.value);
                        }
                        setAddress(info, p.getValue());
                        break;
                    case SSH_ADDRESS:
                        info.setProtocolType(ConsoleProtocolType.SSH.name());
                        info.setInfoTypeString(DeviceInfoType.SSH.value);
                        setAddress(info, p.getValue());
                        break;
                    case INBAND_ADDRESS:
                        if (isSSHInband(connectorName)) {
                            info.setProtocolType(ConsoleProtocolType.SSH_ON_LINUX.name());
                            info.setInfoTypeString(DeviceInfoType.SSH_ON_LINUX.value);
                            setAddress(info, p.getValue());
                        } else if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                            info.setProtocolType(ConsoleProtocolType.WMI.name());
                            info.setInfoTypeString(DeviceInfoType.WMI.value);
                            setAddress(info, p.getValue());
                        } else {
                            protocolInfo.add(new PropertyBean(p.getName().name(), p.getValue()));
                        }
                        break;
                    case DERATED_PWR:
                        // Numeric properties are parsed without a guard, so a malformed value
                        // raises NumberFormatException out of this method.
                        info.setDeratedPower(Integer.parseInt(p.getValue()));
                        break;
                    case DESCRIPTION:
                        info.setDescription(p.getValue());
                        break;
                    case DEVICE_TYPE:
                        // Enclosure is shown as Chassis and Blade as Server; later type logic
                        // compares against these display names.
                        if (p.getValue().equalsIgnoreCase(DeviceType.Enclosure.name())) {
                            info.setType(DeviceType.Chassis.name());
                        } else if (p.getValue().equalsIgnoreCase(DeviceType.Blade.name())) {
                            info.setType(DeviceType.Server.name());
                        } else if (p.getValue().equalsIgnoreCase(DeviceType.Server.name())) {
                            info.setType(DeviceType.Server.name());
                        } else {
                            info.setType(p.getValue());
                        }
                        break;
                    case BMC_USER:
                    case INBAND_USERNAME:
                    case SSH_USER:
                    case HTTP_BASIC_USER:
                    case SNMP_USER:
                    case UCS_USER:

                        // User names are exposed only to admins; other protocol settings are
                        // always returned.
                        if (isAdmin) {
                            protocolInfo.add(new PropertyBean(p.getName().name(), p.getValue()));
                        }
                        break;
                    case INBAND_OS_TYPE:
                    case SNMP_COMMUNITY_STRING:
                    case SNMP_AUTHENTICATION_PROTOCOL:
                    case SNMP_ENCRYPTION_PROTOCOL:
                    case HTTPS_PORT:
                    case AUTHENTICATE_ENTITY:
                    case INBAND_SSH_PORT:
                    case SSH_PORT:
                        protocolInfo.add(new PropertyBean(p.getName().name(), p.getValue()));
                        break;
                    case DIMENSION:
                        info.setSize(Double.parseDouble(p.getValue()));
                        break;
                    case LOCATION:
                        info.setLocation(Integer.parseInt(p.getValue()));
                        break;
                    case NAMEPLATE_PWR:
                        info.setNameplatePower(Integer.parseInt(p.getValue()));
                        break;
                    case BIRTHDAY:
                        try {
                            Date now = new Date();
                            Date birthday = dateFormatter.parse(p.getValue());
                            // Age in whole days, truncated; for example a birthday 36 hours ago
                            // gives 129600000 ms / 86400000 = 1.
                            int age = (int) ((now.getTime() - birthday.getTime()) / (24 * 60 * 60 * 1000));
                            info.setAge(age);
                        } catch (Throwable ex) {
                            PluginLogger.warn("Fail to parse creation date");
                        }
                }
            }
            String reportInletTemp = "n/a";
            // Only ChatsWorth PDUs report inlet temperature; a missing or empty value there means
            // false, and every other device gets n/a.
            if (connectorName.contains("chatsWorthPdu")) {
                reportInletTemp = getPropertyValue(EntityProperty.REPORT_INLET_TEMP, ps);
                if (reportInletTemp == null || reportInletTemp.isEmpty()) {
                    reportInletTemp = "false";
                }
            }
            info.setReportInletTemp(reportInletTemp);
            info.setProtocolInfo(protocolInfo.toArray(new PropertyBean[0]));

            //update for unknown type devices
            DeviceType dType = DeviceType.getEnumType(info.getType());
            // Customized info is a delimited key/value string; empty values returned by GetValue
            // mean the key is absent, so grid fields are set only when present.
            CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps), "\u28FF", "\u2800");
            String gridCountX = ci.GetValue("GridCountX");
            if (!gridCountX.isEmpty()) {
                info.setGridCountX(Integer.parseInt(gridCountX));
            }
            String gridCountY = ci.GetValue("GridCountY");
            if (!gridCountY.isEmpty()) {
                info.setGridCountY(Integer.parseInt(gridCountY));
            }
            String startGridX = ci.GetValue("StartGridX");
            if (!startGridX.isEmpty()) {
                info.setStartGridX(Integer.parseInt(startGridX));
            }
            String startGridY = ci.GetValue("StartGridY");
            if (!startGridY.isEmpty()) {
                info.setStartGridY(Integer.parseInt(startGridY));
            }
            info.setWeight(WeightUtil.getWeight(ci));
            // For a device still of unknown type, the type and model come from customized info and
            // default to Unmanaged_server, and the info type becomes Unsupported.
            if (dType == DeviceType.Unknown) {
                try {
                    dType = DeviceType.getEnumType(ci.GetValue(EntityProperty.DEVICE_TYPE.name()));
                } catch (IllegalArgumentException ex) {
                    dType = DeviceType.Unknown;
                }
                if (dType == DeviceType.Unknown) {
                    dType = DeviceType.Unmanaged_server;
                }
                info.setType(dType.getStrVal());
                info.setModel(ci.GetValue(EntityProperty.DEVICE_MODEL.name()));
                info.setInfoTypeString(DeviceInfoType.Unsupported.value);
            } else if (dType == DeviceType.Network_device || dType == DeviceType.Storage_device) {
                // Network and storage devices reached over SSH use the generic SSH device form
                // instead of the chassis SSH one.
                if (info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SSH.value)) {
                    info.setInfoTypeString(DeviceInfoType.GENERIC_SSH_NETWORK_DEVICE.value);
                }
            } else if (dType == DeviceType.Chassis) {
                //This is for configuring dummy chassis name and others
                if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                    String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                    try {
                        dType = DeviceType.getEnumType(typeAndModel[0]);
                    } catch (IllegalArgumentException ex) {
                        dType = DeviceType.Unmanaged_chassis;
                    }
                    info.setType(dType.getStrVal());
                    info.setModel(typeAndModel[1]);
                    info.setInfoTypeString(DeviceInfoType.Unsupported.value);
                } else {
                    // A managed chassis over SNMP switches to the chassis variant of the SNMP
                    // form.
                    if (info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SNMPv1v2c.value)) {
                        info.setInfoTypeString(DeviceInfoType.SNMPv1v2c_CHASSIS.value);
                    } else if (info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SNMPv3.value)) {
                        info.setInfoTypeString(DeviceInfoType.SNMPv3_CHASSIS.value);
                    }
                }

            }
            EPRActionInfo eprAction = null;
            // A database failure is ignored and treated as no EPR action, giving user action 0.
            try {
                eprAction = DatabaseAccess.getInstance().getEPRActionInfo(ids[0]);
            } catch (ConsoleDbException ex) {

            }
            info.setEprUserAction(eprAction != null ? eprAction.getUser_action() : 0);
        } else if (ids.length > 1) {
            HashSet<Double> weights = new HashSet<Double>();
            info.setProtocolInfo(new PropertyBean[0]);
            info.setMulti(true);
            // Must run before the loop; it sets the info type and UCS flags from all selected
            // devices together.
            setProtocolType(ids, info);
            Boolean needReportPduInletTemp = true;
            for (Integer id : ids) {
                Property[] ps = DcmStub.getEntityProperties(id);
                String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                // Inlet temperature is offered only if every selected device is a ChatsWorth PDU;
                // one other device turns it off for the batch.
                if (!connectorName.contains("chatsWorthPdu")) {
                    needReportPduInletTemp = false;
                }
                CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps), "\u28FF", "\u2800");
                weights.add(WeightUtil.getWeight(ci));
            }
            // A shared weight is shown only when all devices agree; any difference keeps -1.
            if (weights.size() == 1) {
                info.setWeight(weights.iterator().next());
            }
            EPRActionInfo batchEprAction = null;
            // Devices without an EPR action are skipped, so the batch value is the action shared
            // by the ones that have one. A leading device with none leaves the slot null so the
            // next device sets it, and any mismatch breaks out with null.
            for (Integer id : ids) {
                EPRActionInfo eprAction = null;
                try {
                    eprAction = DatabaseAccess.getInstance().getEPRActionInfo(id);
                } catch (ConsoleDbException ex) {
                    //do nothing here
                }
                if (batchEprAction == null) {
                    batchEprAction = eprAction;
                    continue;
                }
                if (eprAction == null) {
                    continue;
                }
                if (batchEprAction.getUser_action() != eprAction.getUser_action()) {
                    batchEprAction = null;
                    break;
                }
            }
            if (batchEprAction != null) {
                info.setEprUserAction(batchEprAction.getUser_action());
            } else {
                // -1 means mixed values, or that no selected device has an EPR action.
                info.setEprUserAction(-1);
            }
            if (needReportPduInletTemp) {
                // An empty string asks the form to show the inlet temperature option without a
                // preset value, unlike n/a which hides it.
                info.setReportInletTemp("");
            } else {
                info.setReportInletTemp("n/a");
            }
        }
        return info;
    }

}
