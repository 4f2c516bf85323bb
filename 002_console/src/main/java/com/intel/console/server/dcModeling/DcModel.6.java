package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddDeviceResponse;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DcModel {
    /**
     * SimpleDateFormat is not thread-safe, and this shared static instance is used by every
     * addDevice call, so concurrent calls can interleave inside format(). XXX writes the offset as
     * "+08:00", or "Z" for UTC.
     */
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static AtomicBoolean isDeviceListDirty = new AtomicBoolean(false);

    /*
     * Adds a device (discovered entity) into model
     *
     * @reqData: request data
     * @return: entity identifier with its related information
     */
    public static AddDeviceResponse addDevice(AddEditDeviceInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException {

        validateAddDeviceRequest(reqData);

        // IP takes precedence; the hostname is used only when the IP is null or blank, and the
        // result may still be null.
        String address = reqData.getIp();
        if (address == null || address.trim().isEmpty()) {
            address = reqData.getHostname();
        }

        EntityType entityType = EntityType.NODE;
        DeviceType dType;

        try {
            dType = DeviceType.getEnumType(reqData.getType());
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_1"),
                    ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    -1895890944);
        }

        ConsoleProtocolType protocolType = null;
        // Unsupported and unmanaged types carry no protocol, so protocolType stays null for them.
        // A null protocol string from the request would throw NullPointerException on trim(),
        // which is not caught here.
        if (dType != DeviceType.Unsupported
                && dType != DeviceType.Unmanaged_server
                && dType != DeviceType.Unmanaged_network_device
                && dType != DeviceType.Unmanaged_storage_device
                && dType != DeviceType.Unmanaged_chassis){
            try {
                protocolType = ConsoleProtocolType.valueOf(reqData.getProtocolType().trim());
            } catch (IllegalArgumentException e) {
                throw new ConsoleIllegalArgumentException(
                        ConsoleResource.getMessage("DM_ERROR_3"),
                        ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        -1895890944);
            }
        }

        LinkedList<Property> properties = new LinkedList<Property>();
        PropertyBean[] pBean = reqData.getProtocolInfo();

        // The two characters are passed as CustomizedInfo constructor arguments and are kept as
        // they stand; every key written below goes into this one object.
        CustomizedInfo ci = new CustomizedInfo(null, "\u28ff", "\u2800");

        if (reqData.isHasTenantOwner()) {
        	int userid = reqData.getTenantOwnerId();
        	ci.SetValue("ownerid", String.format("%d", userid)); // set owner id
        }

        WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
        // Each case builds the connection properties that identifyEntityByProtocol needs to reach
        // the device. The first property added is the address under the protocol's own key.
        switch(dType) {
        case Server:
            if(protocolType == ConsoleProtocolType.IPMI){
                properties.add(new Property(EntityProperty.BMC_ADDRESS, address));
                addProperty(properties, EntityProperty.BMC_USER, pBean, true);
                addProperty(properties, EntityProperty.BMC_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.BMC_KEY, pBean, true);
                if (!addAdditionalInbandOSType(properties, pBean)) {
                    addProperty(properties, EntityProperty.INBAND_ADDRESS, pBean, true);
                    addProperty(properties, EntityProperty.INBAND_USERNAME, pBean, true);
                    addProperty(properties, EntityProperty.INBAND_PASSWORD, pBean, true);
                    addProperty(properties, EntityProperty.INBAND_SSH_PORT, pBean, true);
                }
            }else if(protocolType == ConsoleProtocolType.SSH_ON_LINUX || protocolType == ConsoleProtocolType.WMI){
                properties.add(new Property(EntityProperty.INBAND_ADDRESS, address));
                addProperty(properties, EntityProperty.INBAND_USERNAME, pBean, false);
                addProperty(properties, EntityProperty.INBAND_PASSWORD, pBean, false);
                addProperty(properties, EntityProperty.INBAND_SSH_PORT, pBean, true);
                if (protocolType == ConsoleProtocolType.WMI) {
                    boolean needAuth =
                            "true".equalsIgnoreCase(Configuration.getProperty(
                                    InternalProperty.VALIDATE_AUTH_IN_DISCOVERY.toString()));
                    if (needAuth) {
                        properties.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, "true"));
                    }
                }
            }else if(protocolType == ConsoleProtocolType.HTTPS){
                properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                addProperty(properties, EntityProperty.HTTP_BASIC_USER, pBean, true);
                addProperty(properties, EntityProperty.HTTP_BASIC_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.HTTPS_PORT, pBean, true);
                addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
            }
            
            if (reqData.getGridCountX() > 0) {
                ci.SetValue("GridCountX", String.format("%d", reqData.getGridCountX()));
            }
            if (reqData.getGridCountY() > 0) {
                ci.SetValue("GridCountY", String.format("%d", reqData.getGridCountY()));
            }
            if (reqData.getStartGridX() > 0) {
                ci.SetValue("StartGridX", String.format("%d", reqData.getStartGridX()));
            }
            if (reqData.getStartGridY() > 0) {
                ci.SetValue("StartGridY", String.format("%d", reqData.getStartGridY()));
            }

            break;
        case PDU:
        case UPS:
        case Network_device:
        case Storage_device:
            if(protocolType == ConsoleProtocolType.SNMPv1v2c){
                properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                addProperty(properties, EntityProperty.SNMP_COMMUNITY_STRING, pBean, false);
            }else if(protocolType == ConsoleProtocolType.SNMPv3){
                properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                properties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V3"));
                addProperty(properties, EntityProperty.SNMP_USER, pBean, false);
                addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, pBean, true);
                addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PROTOCOL, pBean, true);
            }else if(protocolType == ConsoleProtocolType.SSH){
                properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
                addProperty(properties, EntityProperty.SSH_PORT, pBean, true);
                addProperty(properties, EntityProperty.SSH_USER, pBean, true);
                addProperty(properties, EntityProperty.SSH_PASSWORD, pBean, true);
            }else{
                throw new ConsoleIllegalArgumentException(
                        ConsoleResource.getMessage("DM_ERROR_4"),
                        ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        -1895890944);
            }
            break;
        case Chassis:
            if(protocolType == ConsoleProtocolType.IPMI){
                // IPMI chassis get a requested timeout of 3, every other protocol 60; the value is
                // a string property.
                properties.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "3"));
            }else{ // WSMAN, SSH, SNMP and other none-IPMI cases
                properties.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
            }

            // A chassis with a protocol not listed here, such as HTTPS, gets only the timeout and
            // no address. Unlike the PDU/UPS branch, it does not throw.
            if(protocolType == ConsoleProtocolType.WS_MAN){
                properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                addProperty(properties, EntityProperty.HTTPS_PORT, pBean, true);
                addProperty(properties, EntityProperty.HTTP_BASIC_USER, pBean, true);
                addProperty(properties, EntityProperty.HTTP_BASIC_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
            }else if(protocolType == ConsoleProtocolType.SSH){
                properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
                addProperty(properties, EntityProperty.SSH_PORT, pBean, true);
                addProperty(properties, EntityProperty.SSH_USER, pBean, true);
                addProperty(properties, EntityProperty.SSH_PASSWORD, pBean, true);
            }else if(protocolType == ConsoleProtocolType.SNMPv1v2c){
                properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                addProperty(properties, EntityProperty.SNMP_COMMUNITY_STRING, pBean, false);
            }else if(protocolType == ConsoleProtocolType.SNMPv3){
                properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                properties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V3"));
                addProperty(properties, EntityProperty.SNMP_USER, pBean, false);
                addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, pBean, true);
                addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PROTOCOL, pBean, true);
            }else if(protocolType == ConsoleProtocolType.IPMI){
                properties.add(new Property(EntityProperty.BMC_ADDRESS, address));
                addProperty(properties, EntityProperty.BMC_USER, pBean, true);
                addProperty(properties, EntityProperty.BMC_PASSWORD, pBean, true);
                addProperty(properties, EntityProperty.BMC_KEY, pBean, true);
            }

            if (reqData.getGridCountX() > 0) {
                ci.SetValue("GridCountX", String.format("%d", reqData.getGridCountX()));
            }
            if (reqData.getGridCountY() > 0) {
                ci.SetValue("GridCountY", String.format("%d", reqData.getGridCountY()));
            }

            entityType = EntityType.ENCLOSURE;
            break;
        case Unsupported:
        case Unmanaged_server:
        case Unmanaged_network_device:
        case Unmanaged_storage_device:
            ci.SetValue(EntityProperty.DEVICE_TYPE.name(), dType.getStrVal());
            ci.SetValue(EntityProperty.DEVICE_MODEL.name(), reqData.getModel());

            if (reqData.getGridCountX() > 0) {
                ci.SetValue("GridCountX", String.format("%d", reqData.getGridCountX()));
            }
            if (reqData.getGridCountY() > 0) {
                ci.SetValue("GridCountY", String.format("%d", reqData.getGridCountY()));
            }
            if (reqData.getStartGridX() > 0) {
                ci.SetValue("StartGridX", String.format("%d", reqData.getStartGridX()));
            }
            if (reqData.getStartGridY() > 0) {
                ci.SetValue("StartGridY", String.format("%d", reqData.getStartGridY()));
            }
            break;
        case Unmanaged_chassis:
            ci.SetValue(EntityProperty.DEVICE_TYPE.name(), dType.getStrVal());
            ci.SetValue(EntityProperty.DEVICE_MODEL.name(), reqData.getModel());
            if (reqData.getGridCountX() > 0) {
                ci.SetValue("GridCountX", String.format("%d", reqData.getGridCountX()));
            }
            if (reqData.getGridCountY() > 0) {
                ci.SetValue("GridCountY", String.format("%d", reqData.getGridCountY()));
            }
            properties.add(new Property(EntityProperty.AGGREGATION_MULTIPLIER, "1.0"));
            entityType = EntityType.ENCLOSURE;
            break;
        default:
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_1"),
                    ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    -1895890944);
        }

        // CUSTOMIZED_INFO is added only when ci holds at least one key, so a device with no owner,
        // weight or grid values gets none.
        if (!ci.isEmpty()) {
            properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
        }

        String caps = "";
        String model = "";
        // Only managed types are probed. Unmanaged and unsupported devices skip discovery and get
        // a dummy connector, so caps and model stay empty strings.
        if (dType != DeviceType.Unsupported
                && dType != DeviceType.Unmanaged_server
                && dType != DeviceType.Unmanaged_network_device
                && dType != DeviceType.Unmanaged_storage_device
                && dType != DeviceType.Unmanaged_chassis){
            EntityDiscoverInfoExtend discoverInfo = DcModel.identifyEntityByProtocol(protocolType, properties.toArray(new Property[0]));

            model = discoverInfo.getModel();
            caps = discoverInfo.getNodeCaps();
            String discoverredType = discoverInfo.getDeviceType();
            // The type found by probing must agree with the requested one. A discovered Blade is
            // accepted only for a Server request, an Enclosure only for a Chassis request, and any
            // other discovered type must equal the requested type's string, ignoring case. The
            // connector must also pass isInbandTypeMatch. A null discovered type is always
            // rejected.
            if (discoverredType == null
                    || (discoverredType.equalsIgnoreCase(DeviceType.Blade.getStrVal()) && dType != DeviceType.Server)
                    || (discoverredType.equalsIgnoreCase(DeviceType.Enclosure.getStrVal()) && dType != DeviceType.Chassis)
                    || (!discoverredType.equalsIgnoreCase(DeviceType.Blade.getStrVal())
                            && !discoverredType.equalsIgnoreCase(DeviceType.Enclosure.getStrVal())
                            && !discoverredType.equalsIgnoreCase(dType.getStrVal()))
                    || !isInbandTypeMatch(protocolType, discoverInfo.getConnectorName())) {
                throw new ConsoleIllegalArgumentException(
                        ConsoleResource.getMessage("DM_ERROR_5"),
                        ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        -1895890944);
            }

            // The connector, the SNMP version and the platform id reported by discovery are stored
            // with the entity. For SNMPv1v2c, SNMP_PROTOCOL comes from the device, because the
            // request does not fix the version.
            properties.add(new Property(EntityProperty.CONNECTOR_NAME, discoverInfo.getConnectorName()));
            if(protocolType == ConsoleProtocolType.SNMPv1v2c){
                properties.add(new Property(EntityProperty.SNMP_PROTOCOL, discoverInfo.getSnmpVersion()));
            }
            if (discoverInfo.getPlatformId() != null && !discoverInfo.getPlatformId().isEmpty()) {
                properties.add(new Property(EntityProperty.PLATFORM_ID, discoverInfo.getPlatformId()));
            }
        } else {
            if (dType != DeviceType.Unmanaged_chassis) {
                properties.add(new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.DummyPlugin"));
            } else {
                properties.add(new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.DummyEnclosurePlugin"));
            }
        }
        properties.add(new Property(EntityProperty.NAME, reqData.getName()));

        if(reqData.getDescription() != null && !reqData.getDescription().trim().isEmpty()){
            properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));
        }
        // Size, location and the power values are stored only when positive; zero or negative
        // means not given.
        if(reqData.getSize() > 0){
            properties.add(new Property(EntityProperty.DIMENSION, reqData.getSize()+""));
        }
        if(reqData.getLocation() > 0){
            properties.add(new Property(EntityProperty.LOCATION, reqData.getLocation()+""));
        }

        // Derated and nameplate power apply only to NODE entities; enclosures ignore them even
        // when they are set.
        if(entityType == EntityType.NODE){
            if(reqData.getDeratedPower() > 0){
                properties.add(new Property(EntityProperty.DERATED_PWR, reqData.getDeratedPower()+""));
            }
            if(reqData.getNameplatePower() > 0){
                properties.add(new Property(EntityProperty.NAMEPLATE_PWR, reqData.getNameplatePower()+""));
            }
        }

        Date creationDate = new Date();
        properties.add(new Property(EntityProperty.CREATION_DATE, ""+dateFormatter.format(creationDate)));

        if(reqData.getAge() >= 0 && reqData.getAge() < 10000){
            // Age is in days, up to 9999; the trailing 1000L makes the product long so it cannot
            // overflow int. Example: age 365 gives 365*24*3600*1000 = 31,536,000,000 ms, past the
            // int limit. A negative age or one of 10000 or more leaves BIRTHDAY unset.
            Date birthday = new Date(creationDate.getTime() - reqData.getAge() * 24 * 3600 * 1000L);
            properties.add(new Property(EntityProperty.BIRTHDAY, ""+dateFormatter.format(birthday)));
        }

        int entityId = -1;
        // A null or empty custom-attribute collection takes the overload without the map, which
        // passes null through to DcmStub.
        if (reqData.getCustomAttributes() != null
            && !reqData.getCustomAttributes().isEmpty()) {

            Map<Integer, Object> customAttributes = convertCusomAttributesFromReq(reqData.getCustomAttributes());

            entityId = DcModel.addEntity(entityType, properties.toArray(new Property[0]), customAttributes, caps, model, true);

        } else {
            entityId = DcModel.addEntity(entityType, properties.toArray(new Property[0]), caps, model, true);
        }

        // An EPR action record is written only after the entity exists, because it needs the new
        // id. A failure in the database call leaves the entity added.
        if(dType == DeviceType.Server || dType == DeviceType.Blade){
            DatabaseAccess.getInstance().addEPRActionInfo(new EPRActionInfo(entityId, reqData.getEprUserAction()));
        }

        AddDeviceResponse ret = new AddDeviceResponse();
        ret.setId(entityId);
        ret.setCaps(caps);

        return ret;
    }

    /**
     * Adds entity to DCM
     * @param entityType
     * @param properties
     * @return Entity identifier
     */
    public static int addEntity(EntityType entityType, Property[] properties, String caps, String model, boolean forceAdd) throws ConsoleStubException {
        return addEntity(entityType, properties, null, caps, model, forceAdd);
    }

    public static int addEntity(EntityType entityType, Property[] properties, Map<Integer, Object> customAttributes, String caps, String model, boolean forceAdd) throws ConsoleStubException {
        int id;

        if (customAttributes == null) {
            id = DcmStub.addEntity(entityType, properties, forceAdd);
        } else {
            id = DcmStub.addEntity(entityType, properties, forceAdd, customAttributes);
        }
        // if the newly added entity is a chassis with power control capability,
        // mark it as having a group power limit on the enclosure
        if(entityType == EntityType.ENCLOSURE){
            if (caps != null && DcModel.hasCapability(caps, "power control")) {
                Property[] capOnEnclosure = new Property[1];
                capOnEnclosure[0] = new Property(EntityProperty.GROUP_LIMIT_ON_ENCLOSURE, "True");
                DcmStub.setEntityProperties(id, capOnEnclosure, true);
            }
        }

        // This is set after every successful add, so a reader of the device list knows to refresh
        // it.
        isDeviceListDirty.set(true);

        // add sensors to default event site for this entity
        EventReqHandler.addSensorNotificationsWithoutExceptions(id, entityType, caps, model);

        return id;
    }

    /* If not optional - must be present and valid */
    private static void addProperty(List<Property> properties, EntityProperty name, PropertyBean[] propertyArray, boolean optional) throws ConsoleIllegalArgumentException {
        boolean isAdded = false;
        // Only the first bean whose name matches is looked at. If that bean's value is null or
        // blank, the search stops there, even when a later duplicate bean holds a value. A null
        // propertyArray throws NullPointerException.
        for (PropertyBean bean : propertyArray) {
            if(name.name().equals(bean.getName())) {
                if (bean.getValue() == null || bean.getValue().trim().isEmpty()) {
                    break;
                }
                EntityProperty propertyName;
                try {
                    propertyName = EntityProperty.valueOf(bean.getName());
                } catch (IllegalArgumentException e) {
                    break;
                }
                String value = bean.getValue();
                switch(propertyName) {
                case BMC_USER:
                case INBAND_USERNAME:
                case SSH_USER:
                case HTTP_BASIC_USER:
                case SNMP_USER:
                case INBAND_OS_TYPE:
                    value = bean.getValue();
                    break;
                default:
                }
                if(!value.isEmpty()){
                    properties.add(new Property(propertyName, value));
                    isAdded = true;
                }
                break;
            }
        }
        // A required property that is absent, blank, or not a valid EntityProperty name is
        // rejected. An optional one in the same state is skipped silently.
        if (!isAdded && !optional) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_2"),
                    ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    -1895890944);
        }
    }

    private static boolean addAdditionalInbandOSType(List<Property> properties, PropertyBean[] propertyArray) {
        EntityProperty name = EntityProperty.INBAND_OS_TYPE;
        boolean isNone = true;
        // This returns true when no usable INBAND_OS_TYPE is found. The caller then adds the plain
        // inband address and credential properties instead.
        for (PropertyBean bean : propertyArray) {
            if(name.name().equals(bean.getName())) {
                if (bean.getValue() != null && !bean.getValue().trim().isEmpty()) {
                    properties.add(new Property(name, bean.getValue()));
                    isNone = false;
                }
                break;
            }
        }
        return isNone;
    }

    private static void validateAddDeviceRequest(AddEditDeviceInfo data)
            throws ConsoleIllegalArgumentException {
        // no validation performed
    }

    private static void setAddress(AddEditDeviceInfo info, String value) {
        Pattern pattern = Pattern.compile("^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])"
                + "(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){2}"
                + "(\\.([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5]))$");
        Matcher m = pattern.matcher(value);
        if (m.matches()) {
            info.setIp(value);
            info.setHostname("");
        } else {
            info.setIp("");
            info.setHostname(value);
        }
    }

    /**
     * This empties the caller's set of the four server protocols, so the caller's set is changed.
     * It is true only when the set was non-empty and held nothing else.
     */
    private static boolean isServerType(HashSet<DeviceInfoType> set) {
        if(set.size() == 0)
            return false;
        set.remove(DeviceInfoType.IPMI);
        set.remove(DeviceInfoType.WMI);
        set.remove(DeviceInfoType.SSH_ON_LINUX);
        set.remove(DeviceInfoType.HTTPS);
        return (set.size() == 0);
    }

}
