/*
 * Console event built from a message the management server pushed, then enriched for display and
 * mail. valueOf sets time, entity and description and reads the entity's name and asset tag
 * through DcmStub. It then either keeps a predefined type with its mapped severity or parses a
 * notification or custom-event Info for id, type, value, condition and threshold.
 * handelComponentFaultEvent pulls a component and status from a fault description,
 * setAddtionalInfoForEmail walks physical parents to fill place fields and a path, and
 * replaceMaxTempServerIpAddress swaps addresses for server names. Those later methods read
 * eventType, description or entityId, so these must be filled first.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.PredefinedEventType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventData extends BaseBean {

    private static final long serialVersionUID = 4505365950992748140L;

    private String assetTag;
    private String bmcMacAddress;
    private String chassis;
    /**
     * Ordinal of the ConditionOperator parsed from the Info, or -1 when valueOf parsed none.
     */
    private int condition;
    private int currentValue;
    /**
     * Set only from a "Custom event" Info; otherwise it stays 0.
     */
    private int customEventId;
    private String dc;
    private String description;
    private String deviceType;
    private String entityDesc;
    private int entityId;
    private String entityName;
    private String eventType;
    private String faultComponent;
    private String faultStatus;
    private String fullPath;
    private int id;
    /**
     * Starts at 0 and stays 0 unless a "Notification" Info is parsed or the setter is called.
     */
    private Integer notificationId = 0;
    private String rack;
    private boolean returnToNormal;
    private String room;
    private String row;
    private String serialNumber;
    /**
     * Holds an EventSeverity value, for example 3 for Warning.
     */
    private int severity;
    /**
     * The raw Info of an SNMP_EVENT predefined event, and null for other predefined events.
     */
    private String snmpMsg;
    /**
     * Set to -1 by valueOf when no threshold was parsed.
     */
    private int threshold;
    private Date timestamp;
    private boolean snmpEvent;
    private boolean loginSplit;
    private int originEventType;
    private String entityType;
    private Integer[] entityPath;

    public String getAssetTag() {
        return assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public String getBmcMacAddress() {
        return bmcMacAddress;
    }

    public String getChassis() {
        return chassis;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public int getCustomEventId() {
        return customEventId;
    }

    public String getDc() {
        return dc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getFaultComponent() {
        return faultComponent;
    }

    public String getFaultStatus() {
        return faultStatus;
    }

    public String getFullPath() {
        return fullPath;
    }

    public int getId() {
        return id;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public String getRack() {
        return rack;
    }

    public boolean getReturnToNormal() {
        return returnToNormal;
    }

    public String getRoom() {
        return room;
    }

    public String getRow() {
        return row;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getSeverity() {
        return severity;
    }

    public String getSnmpMsg() {
        return snmpMsg;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSnmpEvent() {
        return snmpEvent;
    }

    public boolean isLoginSplit() {
        return loginSplit;
    }

    public void setLoginSplit(boolean loginSplit) {
        this.loginSplit = loginSplit;
    }

    public int getOriginEventType() {
        return originEventType;
    }

    public void setOriginEventType(int originEventType) {
        this.originEventType = originEventType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(Integer[] entityPath) {
        this.entityPath = entityPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
    }

    public void setReturnToNormal(boolean returnToNormal) {
        this.returnToNormal = returnToNormal;
    }

    /** The Info of a notification or custom event the management server pushes. */
    private static final Pattern THRESHOLD_INFO = Pattern
            .compile("^(Notification|Custom event) (\\d+): (\\w+) of .* is (-?\\d+), (\\w+) (-?\\d+)");
    /** The description of a device component fault: "Component NAME is STATUS[...]". */
    private static final Pattern COMPONENT_FAULT_INFO = Pattern.compile("^Component (.+?) is (\\w+)");
    /**
     * Four dot-separated groups of one to three digits between word boundaries, for example
     * 10.0.0.12.
     */
    private static final Pattern IP_ADDRESS = Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");

    /**
     * The event of a message the management server pushed: a notification (no severity and no
     * predefined type), a custom event (CUSTOM severity) or a predefined event. A notification or
     * custom event gets its id, type, value, condition and threshold from its Info, which reads
     * "Notification ID: TYPE of NAME is VALUE, OPERATOR THRESHOLD..." ("Custom event ID: ...").
     *
     * @throws ConsoleStubException when the entity is unknown to the server
     */
    public static EventData valueOf(Date eventTime, String eventInfo, int entityId, SeverityLevel severity,
            String predefinedEventType, boolean returnToNormal) throws ConsoleStubException {
        EventData data = new EventData();
        // A null event time falls back to the moment of conversion.
        data.timestamp = eventTime == null ? new Date() : eventTime;
        data.entityId = entityId;
        data.description = eventInfo;
        data.returnToNormal = returnToNormal;
        // -1 marks "not parsed"; only a matching Info below overwrites these two fields.
        data.condition = -1;
        data.threshold = -1;
        // Empty rather than null, so both fields are non-null even when the server reports no such
        // property.
        data.assetTag = "";
        data.entityName = "";
        // For an unknown entity this throws ConsoleStubException, and valueOf returns no event.
        for (Property property : DcmStub.getEntityProperties(entityId)) {
            // Property names are compared by identity (==) against the EntityProperty constants.
            if (property.getName() == EntityProperty.NAME) {
                data.entityName = property.getValue();
            } else if (property.getName() == EntityProperty.ASSET_TAG) {
                data.assetTag = property.getValue();
            }
        }
        // A predefined event skips Info parsing: its type is kept as given and its severity is
        // taken from the server level by name.
        if (predefinedEventType != null) {
            data.eventType = predefinedEventType;
            // A level whose name matches an EventSeverity name, ignoring case, gives that
            // severity; any other level gives Informative (4).
            data.severity = EventSeverity.covertFromSDK(severity).getValue();
            // The comparison ignores case, so "snmp_event" also counts as an SNMP event.
            data.snmpEvent = "SNMP_EVENT".equalsIgnoreCase(predefinedEventType);
            data.snmpMsg = data.snmpEvent ? eventInfo : null;
            // The early return keeps the threshold parsing and severity rules below away from
            // predefined events.
            handelComponentFaultEvent(data);
            return data;
        }
        // Because of the ^ anchor the Info must start with this shape, though any text may follow.
        // For example, "Notification 12: TYPE of rack A is -5, OP 40" gives notificationId 12,
        // eventType TYPE, currentValue -5, threshold 40, and condition set to the ordinal of OP.
        Matcher m = THRESHOLD_INFO.matcher(eventInfo);
        if (m.find()) {
            if (m.group(1).equals("Notification")) {
                data.notificationId = Integer.valueOf(m.group(2));
            } else {
                data.customEventId = Integer.parseInt(m.group(2));
            }
            data.eventType = m.group(3);
            // A digit run outside int range makes parseInt throw NumberFormatException, which
            // fails the whole conversion.
            data.currentValue = Integer.parseInt(m.group(4));
            // Enum valueOf throws IllegalArgumentException when the word is not an exact constant
            // name.
            data.condition = ConditionOperator.valueOf(m.group(5)).ordinal();
            data.threshold = Integer.parseInt(m.group(6));
        }
        // Here the server level matters only when it is CUSTOM, giving Custom (0). Otherwise a
        // return to normal gives Informative (4) and anything else gives Warning (3).
        if (severity == SeverityLevel.CUSTOM) {
            data.severity = EventSeverity.Custom.getValue();
        } else {
            data.severity = (returnToNormal ? EventSeverity.Informative : EventSeverity.Warning).getValue();
        }
        return data;
    }

    /**
     * The fault component and its status of a device component fault, from its description.
     */
    public static void handelComponentFaultEvent(EventData one) {
        // Only DEVICE_COMPONENT_FAULT events, matched ignoring case and having a description, are
        // parsed; every other event keeps its fault fields unchanged.
        if (!PredefinedEventType.DEVICE_COMPONENT_FAULT.name().equalsIgnoreCase(one.eventType)
                || one.description == null) {
            return;
        }
        // For example, "Component Fan 2 is Failed now" gives faultComponent "Fan 2" and
        // faultStatus "Failed". The lazy group stops at the first " is " that is followed by a
        // word.
        Matcher m = COMPONENT_FAULT_INFO.matcher(one.description);
        if (m.find()) {
            one.faultComponent = m.group(1);
            one.faultStatus = m.group(2);
        }
    }

    /**
     * The entity's description, device details and place (data center, room, row, rack, chassis
     * and full path) for its mail; left empty when the server no longer knows the entity.
     */
    public void setAddtionalInfoForEmail() {
        try {
            // Only properties the server returns are copied; the field for any missing property
            // keeps its earlier value.
            for (Property property : DcmStub.getEntityProperties(entityId)) {
                if (property.getName() == EntityProperty.DESCRIPTION) {
                    entityDesc = property.getValue();
                } else if (property.getName() == EntityProperty.DEVICE_TYPE) {
                    deviceType = property.getValue();
                } else if (property.getName() == EntityProperty.BMC_MAC_ADDRESS) {
                    bmcMacAddress = property.getValue();
                } else if (property.getName() == EntityProperty.SERIAL_NUMBER) {
                    serialNumber = property.getValue();
                }
            }
            // If any lookup throws, the catch skips the rest: fullPath stays unset, while place
            // fields already found keep their values.
            StringBuilder path = new StringBuilder();
            // The walk climbs from the entity's physical parent upward and stops once
            // getPhysicalParent returns 0 or less.
            for (int parent = DcmStub.getPhysicalParent(entityId); parent > 0; parent = DcmStub
                    .getPhysicalParent(parent)) {
                String name = DcmStub.getEntityProperty(parent, EntityProperty.NAME);
                String type = DcmStub.getEntityProperty(parent, EntityProperty.ENTITY_TYPE);
                // Each parent fills the place field matching its type. A parent of another type
                // still joins the path. If two parents share a type, the outer one is met later
                // and its name wins.
                if (EntityType.DATACENTER.name().equals(type)) {
                    dc = name;
                } else if (EntityType.ROOM.name().equals(type)) {
                    room = name;
                } else if (EntityType.ROW.name().equals(type)) {
                    row = name;
                } else if (EntityType.RACK.name().equals(type)) {
                    rack = name;
                } else if (EntityType.ENCLOSURE.name().equals(type)) {
                    chassis = name;
                }
                // Prepending puts the outermost parent first. For example, parents R1, then row 3,
                // then room A give "A > 3 > R1 > ", without the entity's own name.
                path.insert(0, name + " > ");
            }
            fullPath = path.toString();
        } catch (ConsoleStubException e) {
            // the mail goes out without them
        }
    }

    /**
     * A maximum inlet temperature event names the server of that temperature by its address; the
     * address is replaced by the server's name, or dropped when no server has it.
     *
     * @param idNames names already looked up, by entity id; null to look each up
     */
    public void replaceMaxTempServerIpAddress(HashMap<Integer, String> idNames) {
        // Only MAX_INLET_TEMP events with a description are rewritten. This type check is
        // case-sensitive, unlike the checks in valueOf and handelComponentFaultEvent.
        if (!CustomEventType.MAX_INLET_TEMP.name().equals(eventType) || description == null) {
            return;
        }
        Matcher m = IP_ADDRESS.matcher(description);
        // appendReplacement and appendTail copy the text between and after addresses into this
        // buffer.
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            // The empty default drops the address from the text when no entity has it.
            String name = "";
            try {
                // Finds the entities whose BMC address is the matched text; only the first id
                // found is used.
                int[] ids = DcmStub.findEntities(EntityProperty.BMC_ADDRESS, m.group(), true);
                if (ids.length > 0) {
                    // The map is checked first. On a miss, or when no map was given, the name is
                    // fetched from the server and stored back into a given map, so a repeated
                    // address is looked up only once.
                    name = idNames == null ? null : idNames.get(ids[0]);
                    if (name == null) {
                        name = DcmStub.getEntityProperty(ids[0], EntityProperty.NAME);
                        if (idNames != null) {
                            idNames.put(ids[0], name);
                        }
                    }
                }
            } catch (ConsoleStubException e) {
                // A failed lookup also just removes the address instead of aborting the rewrite.
                name = "";
            }
            // quoteReplacement stops a "$" or backslash in a name from being read as a group
            // reference.
            m.appendReplacement(text, Matcher.quoteReplacement(name));
        }
        // Copies the text after the last address; when no address matched, the description is
        // rebuilt unchanged.
        m.appendTail(text);
        description = text.toString();
    }
}
