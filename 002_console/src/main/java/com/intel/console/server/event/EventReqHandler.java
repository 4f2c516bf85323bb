/*
 * Serves the console's event features: querying and deleting stored events, defining threshold
 * notifications and custom events on entities through DcmStub, keeping sensor temperature
 * notifications in step with the global sensor-monitoring switch and the stored thresholds,
 * recording predefined events, and exporting a component-fault health report as CSV. All state is
 * static: a bitmask of alert display settings loaded from the database at class load, a lazily
 * cached evaluation period, and one ReentrantLock that serializes the notification and
 * custom-event create, update and remove paths. Sensor notifications flow from processSensorEvent
 * or addSensorNotificationsWithoutExceptions through addSensorNotifications into addNotification.
 * addNotification updates an existing definition with the same type and operator before it defines
 * a new one. The export path runs getEventData, which builds filters for enumerateEventData, then
 * groups, pairs and sorts the events before printing rows.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.event.EventCountResponse;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventDataHeathReport;
import com.intel.console.server.bean.event.EventExportData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.setting.SensorThreshold;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.configuration.NodeSensorTypeConfiguration;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.ClassTableMapping;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.CustomEventData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class EventReqHandler {
    /**
     * Sentinel entity ids. -1 means every entity: getAllSubEntityIds then returns an empty list,
     * and a predefined event gets an empty entity name. 0 selects all data centers and -2 all
     * logical groups as roots in getAllSubEntityIds. -2 also gives a predefined event a fixed
     * server name.
     */
    public static final int ALL_ENTITY_ID = -1;
    public static final int ALL_DATA_CENTER = 0;
    public static final int ALL_LOGICAL_GROUP_ID = -2;
    public static final int INVALID_ENTITY_ID = -3;

    public static final int ALL_SEVERITY = -1;
    /**
     * Bitmask returned by getAlertCount: value 1 is blink and value 2 is sound, so both enabled
     * gives 3 and neither gives 0. It is atomic so setAlertSetting can replace it while other
     * threads read it.
     */
    private static AtomicInteger alertSetting = new AtomicInteger(0);
    private static final String ALERT_SETTING_SOUND_CFG = "setting_alert_sound";
    private static final String ALERT_SETTING_BLINK_CFG = "setting_alert_blink";
    /**
     * Guards notification and custom-event changes. It is reentrant because processSensorEvent
     * holds it while addSensorNotifications calls addNotification, which locks it again on the
     * same thread.
     */
    private static ReentrantLock notification_lock = new ReentrantLock();
    /**
     * -1 means not loaded yet; getEventEvaluationPeriod fills it from configuration and tries
     * again on each call while it stays -1.
     */
    private static int eventEvaluationPeriod = -1;

    static {
        // Loads the initial alert bitmask from the stored settings, where only the exact string
        // "1" enables a flag; any exception here leaves both flags off.
        try {
            String soundCfg = DatabaseAccess.getInstance().getConfiguration(0, ALERT_SETTING_SOUND_CFG);
            String blinkCfg = DatabaseAccess.getInstance().getConfiguration(0, ALERT_SETTING_BLINK_CFG);
            int value = 0;
            if ("1".equals(blinkCfg)) {
                value = value | 1;
            }

            if ("1".equals(soundCfg)) {
                value = value | 2;
            }

            alertSetting.set(value);
        } catch (Exception e) {
            alertSetting.set(0);
        }

    }

    /**
     * Maps T_Event columns one to one onto EventData fields of the same name and lets
     * CriteriaObjHandler apply the caller's criteria. Being static synchronized, this method and
     * removeFilteredEvents lock on the class and never run at the same time; that lock is separate
     * from notification_lock.
     */
    public static synchronized JobBaseResponse enumerateEventData(CriteriaDescriptor crDes) throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException {
        ClassTableMapping classMap = new ClassTableMapping();
        classMap.uid = "id";
        classMap.tName = "T_Event";
        String columns[] = {"id", "severity", "entityName", "assetTag", "eventType", "description", "timestamp","entityId","notificationId"};
        for (int i = 0; i < columns.length; i++) {
            classMap.tableColumns.add(columns[i]);
            classMap.classMembers.add(columns[i]);
        }
        JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(EventData.class, crDes, classMap);
        return baseRep;
    }

    /**
     * Uses the same mapping approach as enumerateEventData but with a wider column list, including
     * condition, threshold and currentValue, so the criteria can refer to those fields when
     * selecting the rows to delete.
     */
    public static synchronized JobBaseResponse removeFilteredEvents(CriteriaDescriptor crDes) throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException {
        ClassTableMapping classMap = new ClassTableMapping();
        classMap.uid = "id";
        classMap.tName = "T_Event";
        String columns[] = {"id", "hasComments", "description", "timestamp", "currentValue", "severity", "eventType", "entityId", "condition", "threshold", "notificationId", "entityName", "assetTag"};
        for (int i = 0; i < columns.length; i++) {
            classMap.tableColumns.add(columns[i]);
            classMap.classMembers.add(columns[i]);
        }
        JobBaseResponse baseRep = CriteriaObjHandler.removeFilteredEvents(EventData.class, crDes, classMap);
        return baseRep;
    }

    public static void removeEventData(IdArrayRequest id) throws ConsoleStubException, ConsoleDbException {
        int[] eventIds = id.getId();
        // A null or empty id array returns without touching the database.
        if (eventIds == null || eventIds.length == 0) {
            return;
        }
        DatabaseAccess.getInstance().removeEvent(eventIds);
        return;
    }

    /**
     * Unlike getEntityType and getEntityAssetTag, stub failures propagate to the caller; an entity
     * without a NAME property yields an empty string.
     */
    public static String getEntityName(int entityId) throws ConsoleStubException {
        Property[] properties = DcmStub.getEntityProperties(entityId);
        return getPropertyValue(properties, EntityProperty.NAME);
    }


    /**
     * Any exception is swallowed and yields an empty string, so enrichment code such as
     * addEntityPathInfo keeps going for entities that can't be read.
     */
    public static String getEntityType(int entityId) {
        try {
            Property[] properties = DcmStub.getEntityProperties(entityId);
            return getPropertyValue(properties, EntityProperty.ENTITY_TYPE);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getEntityAssetTag(int entityId) {
        try {
            return DcmStub.getEntityProperty(entityId, EntityProperty.ASSET_TAG);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the ids as decimal strings. Example: rootId 0 with two data centers that both
     * contain entity 7 yields the two data center ids, their other descendants, and 7 once. A node
     * root is returned alone because nodes are not expanded; ALL_ENTITY_ID returns an empty list
     * at once.
     */
    public static ArrayList<String> getAllSubEntityIds(int rootId) throws ConsoleStubException {
        ArrayList<String> retArrayList = new ArrayList<>();
        int roots[] = null;
        if (rootId == ALL_ENTITY_ID) {
            return retArrayList;
        } else if (rootId == ALL_DATA_CENTER) {
            roots = DcmStub.enumerateEntities(ALL_ENTITY_ID, EntityType.DATACENTER);
        } else if (rootId == ALL_LOGICAL_GROUP_ID) {
            roots = DcmStub.enumerateEntities(ALL_ENTITY_ID, EntityType.LOGICAL_GROUP);
        } else {
            roots = new int[1];
            roots[0] = rootId;
        }

        //deduplicate
        HashMap<Integer, String> idMap = new HashMap<>();
        // Keying by id makes an entity reached from several roots appear once; the map's value
        // order is not the root order, so callers get the ids in no set order.
        for (int id : roots) {
            idMap.put(id, new Integer(id).toString());
            Property[] properties = DcmStub.getEntityProperties(id);
            String entityType = getPropertyValue(properties, EntityProperty.ENTITY_TYPE);
            // Compares the type name as a string, so every non-node type is expanded recursively,
            // not only data centers and groups.
            if (!entityType.equals(EntityType.NODE.name())) {                // node not a container
                int[] subs = DcmStub.enumerateEntitiesRecursively(id, null);
                for (int subId : subs) {
                    idMap.put(subId, new Integer(subId).toString());
                }
            }
        }

        retArrayList.addAll(idMap.values());
        return retArrayList;
    }


    /**
     * Returns null for the sensor temperature types; callers leave those out.
     */
    private static NotificationData generateCreatedCustomEvents(CustomEventData eventData, int eventId, boolean isNotification) throws ConsoleStubException {
        // sensor temperature events are not listed here
        CustomEventType type = eventData.getEventType();
        if (type == CustomEventType.CPU_TEMP || type == CustomEventType.MEM_TEMP || type == CustomEventType.PCH_TEMP || type == CustomEventType.IOH_TEMP || type == CustomEventType.OUTLET_TEMP || type == CustomEventType.CPU_TEMP_MARGIN || type == CustomEventType.MEM_TEMP_MARGIN) {
            return null;
        }

        // Builds the row from the stored definition, then adds the display type label, entity
        // name, path and type. A failure in getEntityName propagates, while a failure in
        // getEntityType becomes an empty string.
        int entityIdofEvent = eventData.getEntityId();
        NotificationData notificationData = new NotificationData(entityIdofEvent, eventId, eventData.getEventType(),
                eventData.getConditionOperator(), eventData.getThreshold(), eventData.getEvalPeriod(),
                eventData.getEventDescription(), isNotification);
        try {
            // Looks up a display message keyed by the enum name; if that lookup throws, the raw
            // enum name is shown instead.
            notificationData.setEventType(ConsoleResource.getMessage(eventData.getEventType().toString()));
        } catch (Exception e) {
            notificationData.setEventType(eventData.getEventType().toString());
        }

        notificationData.setEntityName(getEntityName(entityIdofEvent));
        EntityFullPath entityFullPath = DcModel.getFullPath(entityIdofEvent);
        notificationData.setEntityPath(entityFullPath.entityPath);
        notificationData.setFullGroup(entityFullPath.pathString);
        notificationData.setEntityType(getEntityType(entityIdofEvent));
        return notificationData;
    }

    /**
     * Lists every definition on the entity: notifications first with isNotification true, then
     * custom events with false, leaving out the sensor temperature types. A stub failure on any
     * single id aborts the whole listing.
     */
    public static NotificationData[] enumerateCreatedNotifications(int entityId) throws ConsoleStubException {
        LinkedList<NotificationData> notificationList = new LinkedList<>();
        int[] allNotificationIds = DcmStub.enumerateNotifications(entityId);
        for (int id : allNotificationIds) {
            CustomEventData eventData = DcmStub.getNotificationData(id);
            NotificationData notificationData = generateCreatedCustomEvents(eventData, id, true);
            if (notificationData != null) {
                notificationList.add(notificationData);
            }
        }

        int[] allCustomEventIds = DcmStub.enumerateCustomEvents(entityId);
        for (int id : allCustomEventIds) {
            CustomEventData eventData = DcmStub.getCustomEventData(id);
            NotificationData notificationData = generateCreatedCustomEvents(eventData, id, false);
            if (notificationData != null) {
                notificationList.add(notificationData);
            }
        }

        return notificationList.toArray(new NotificationData[0]);
    }

    /**
     * Returns five fixed slots, one per type and operator pair, and fills in each one that a
     * stored definition matches. Slots with no match keep notification id 0, threshold -1,
     * evaluation period -1 and a null description.
     */
    public static NotificationData[] enumerateNotifications(int entityId) throws ConsoleStubException {
        LinkedList<NotificationData> notificationList = new LinkedList<>();
        NotificationData notificationData = new NotificationData(entityId, 0, CustomEventType.IT_EQPMNT_PWR,
                ConditionOperator.GREATER_THAN, -1, -1, null, false);
        notificationList.add(notificationData);

        notificationData = new NotificationData(entityId, 0, CustomEventType.MAX_INLET_TEMP,
                ConditionOperator.GREATER_THAN, -1, -1, null, false);
        notificationList.add(notificationData);

        notificationData = new NotificationData(entityId, 0, CustomEventType.MIN_INLET_TEMP,
                ConditionOperator.LESS_THAN, -1, -1, null, false);
        notificationList.add(notificationData);

        // AVG_INLET_TEMP gets two slots, one for each operator, because the matching below uses
        // both type and operator.
        notificationData = new NotificationData(entityId, 0, CustomEventType.AVG_INLET_TEMP,
                ConditionOperator.GREATER_THAN, -1, -1, null, false);
        notificationList.add(notificationData);

        notificationData = new NotificationData(entityId, 0, CustomEventType.AVG_INLET_TEMP,
                ConditionOperator.LESS_THAN, -1, -1, null, false);
        notificationList.add(notificationData);

        int[] allNotificationIds = DcmStub.enumerateNotifications(entityId);
        for (int id : allNotificationIds) {
            CustomEventData eventData = DcmStub.getNotificationData(id);
            CustomEventType type = eventData.getEventType();
            ConditionOperator op = eventData.getConditionOperator();
            // The five type and operator pairs are distinct, so a stored definition fills at most
            // one slot and definitions for other pairs are ignored.
            for (NotificationData data : notificationList) {
                if (type == data.getEventData().getEventType() && op == data.getEventData().getConditionOperator()) {
                    data.setNotificationId(id);
                    data.getEventData().setEvalPeriod(eventData.getEvalPeriod());
                    data.getEventData().setEventDescription(eventData.getEventDescription());
                    data.getEventData().setThreshold(eventData.getThreshold());
                    data.setNotification(true);
                }
            }
        }

        // Custom events are applied after notifications, so if both exist for the same pair the
        // slot ends up showing the custom event with isNotification false.
        int[] allCustomEventIds = DcmStub.enumerateCustomEvents(entityId);
        for (int id : allCustomEventIds) {
            CustomEventData eventData = DcmStub.getCustomEventData(id);
            CustomEventType type = eventData.getEventType();
            ConditionOperator op = eventData.getConditionOperator();
            for (NotificationData data : notificationList) {
                if (type == data.getEventData().getEventType() && op == data.getEventData().getConditionOperator()) {
                    data.setNotificationId(id);
                    data.getEventData().setEvalPeriod(eventData.getEvalPeriod());
                    data.getEventData().setEventDescription(eventData.getEventDescription());
                    data.getEventData().setThreshold(eventData.getThreshold());
                    data.setNotification(false);
                }
            }
        }
        return notificationList.toArray(new NotificationData[0]);
    }

    /**
     * Returns the id of the notification or custom event that now holds this definition: either an
     * existing one that was updated or a newly defined one.
     */
    public static int addNotification(NotificationData notificationData) throws ConsoleStubException, ConsoleNotSupportedException {
        Property[] properties = DcmStub.getEntityProperties(notificationData.getEventData().getEntityId());
        String deviceType = getPropertyValue(properties, EntityProperty.DEVICE_TYPE);
        // UPS devices never accept notifications. PDUs accept only the three inlet temperature
        // types, and only when their capability string lists inlet temperature monitoring. Other
        // device types pass these checks.
        if ("UPS".equalsIgnoreCase(deviceType)) {
            throw new ConsoleNotSupportedException(ConsoleResource.getMessage("ec_notification_entity_does_not_support"), -1912012272);
        }

        if ("PDU".equalsIgnoreCase(deviceType)) {
            String capability = getPropertyValue(properties, EntityProperty.CAPABILITIES);
            CustomEventType eventType = notificationData.getEventData().getEventType();
            if (eventType == null || (eventType != CustomEventType.AVG_INLET_TEMP && eventType != CustomEventType.MIN_INLET_TEMP && eventType != CustomEventType.MAX_INLET_TEMP)) {
                throw new ConsoleNotSupportedException(ConsoleResource.getMessage("ec_notification_entity_does_not_support"), -1912012272);
            }
            if (!capability.contains("Inlet temperature monitoring")) {
                throw new ConsoleNotSupportedException(ConsoleResource.getMessage("ec_notification_entity_does_not_support"), -1912012272);
            }
        }

        // The lookup and the define run under one lock; otherwise two callers could both miss an
        // existing definition and each create one for the same type and operator.
        notification_lock.lock();
        try {
            CustomEventData eventData = notificationData.getEventData();
            int[] existingNotificationIds = DcmStub.enumerateNotifications(eventData.getEntityId());
            //check the notification defined before
            for (int id : existingNotificationIds) {
                CustomEventData existingEventData = DcmStub.getNotificationData(id);
                if (existingEventData.getEventType() == eventData.getEventType() && existingEventData.getConditionOperator() == eventData.getConditionOperator()) {
                    // An existing notification stays a notification and takes the caller's
                    // threshold, period and description.
                    DcmStub.updateNotification(id, notificationData.getEventData().getThreshold(), notificationData.getEventData().getEvalPeriod(), notificationData.getEventData().getEventDescription());
                    return id;
                }
            }

            existingNotificationIds = DcmStub.enumerateCustomEvents(eventData.getEntityId());
            //check the notification defined before
            for (int id : existingNotificationIds) {
                CustomEventData existingEventData = DcmStub.getCustomEventData(id);
                if (existingEventData.getEventType() == eventData.getEventType() && existingEventData.getConditionOperator() == eventData.getConditionOperator()) {
                    // An existing custom event is updated with the configured evaluation period,
                    // not the caller's period.
                    DcmStub.updateCustomEvent(id, notificationData.getEventData().getThreshold(), getEventEvaluationPeriod(), notificationData.getEventData().getEventDescription());
                    return id;
                }
            }

            // not defined, do adding
            if (getEventEvaluationPeriod() != 0) {
                return DcmStub.defineCustomEvent(eventData.getEntityId(), eventData.getEventType(), eventData.getConditionOperator(), eventData.getThreshold(), getEventEvaluationPeriod(), eventData.getEventDescription(), true);
            } else {
                return DcmStub.defineNotification(eventData.getEntityId(), eventData.getEventType(), eventData.getConditionOperator(), eventData.getThreshold(), eventData.getEvalPeriod(), eventData.getEventDescription(), true);
            }
        } finally {
            notification_lock.unlock();
        }

    }

    public static void updateNotification(NotificationData notificationData) throws ConsoleStubException {
        notification_lock.lock();
        try {
            // Picks the update call from the row's isNotification flag; for custom events the
            // period again comes from getEventEvaluationPeriod rather than from the row.
            if (notificationData.isNotification()) {
                DcmStub.updateNotification(notificationData.getNotificationId(), notificationData.getEventData().getThreshold(), notificationData.getEventData().getEvalPeriod(), notificationData.getEventData().getEventDescription());
            } else {
                DcmStub.updateCustomEvent(notificationData.getNotificationId(), notificationData.getEventData().getThreshold(), getEventEvaluationPeriod(), notificationData.getEventData().getEventDescription());
            }
        } finally {
            notification_lock.unlock();
        }
    }

    public static void removeNotification(int eventId, boolean isNotification) throws ConsoleStubException {
        notification_lock.lock();
        try {
            // The caller supplies the kind because notification ids and custom-event ids are
            // removed through separate stub calls.
            if (isNotification) {
                DcmStub.removeNotification(eventId);
            } else {
                DcmStub.removeCustomEvent(eventId);
            }

        } finally {
            notification_lock.unlock();
        }

    }

    /**
     * Linear scan comparing property names; when a name appears more than once the last value
     * wins, and a missing name yields an empty string rather than null.
     */
    private static String getPropertyValue(Property properties[], EntityProperty name) {
        String value = "";
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
            }
        }
        return value;
    }

    public static void addEntityPathInfo(EventData datas[]) {
        // Enriches each event in place with its path, full path string and entity type.
        for (EventData data : datas) {
            addEntityPathInfo(data);
        }

    }

    public static void addEntityPathInfo(EventData data) {
        EntityFullPath entityFullPath = DcModel.getFullPath(data.getEntityId());
        data.setEntityPath(entityFullPath.entityPath);
        data.setFullPath(entityFullPath.pathString);
        data.setEntityType(getEntityType(data.getEntityId()));
    }

    public static void replaceIdWithNameInNotification(EventData datas[]) {
        // The map starts empty on each call, so names collected while processing one batch are not
        // kept for the next call.
        HashMap<Integer, String> idNames = new HashMap<>();
        for (EventData data : datas) {
            data.replaceMaxTempServerIpAddress(idNames); // shared cache across all events
        }
    }

    /**
     * @param predefinedEventType is in string format, not corresponding to CustomEventType
     * @param predefinedEventSeverity is SeverityLevel
     */
    public static void sendCustomizedPredefinedEvent(final int entityId,
                                                     final String predefinedEventType, final SeverityLevel predefinedEventSeverity, final int eventValue, final Date eventTime,
                                                     final String eventInfo) throws ConsoleStubException, ConsoleDbException {
        LinkedList<PredefinedEventSettingData> predefinedEventSettings = PredefinedEventSettingManager.getInstance()
                .getEventSettingList();
        // A matching setting (case-insensitive type) with registration off drops the event, and a
        // matching registered setting stops the scan. If no setting has this type, the loop ends
        // without returning and the event is still recorded.
        for (PredefinedEventSettingData eventSetting : predefinedEventSettings) {
            if (eventSetting.getEventType().equalsIgnoreCase(predefinedEventType)) {
                if (!eventSetting.isRegister()) {
                    return;
                } else {
                    break;
                }
            } else {
                continue;
            }
        }

        EventData data = new EventData();
        data.setTimestamp(eventTime);
        data.setEntityId(entityId);
        data.setAssetTag("");
        // Names the entity: the logical-group sentinel gets a fixed server name and ALL_ENTITY_ID
        // an empty name. A real id takes NAME and ASSET_TAG from its properties and keeps empty
        // strings for any that are absent.
        if (entityId == EventReqHandler.ALL_LOGICAL_GROUP_ID) {
            data.setEntityName("DCM Server");
        } else if (entityId != EventReqHandler.ALL_ENTITY_ID) {
            data.setEntityName("");
            Property pro[] = DcmStub.getEntityProperties(entityId);
            for (Property property : pro) {
                if (property.getName() == EntityProperty.NAME) {
                    data.setEntityName(property.getValue());
                } else if (property.getName() == EntityProperty.ASSET_TAG) {
                    data.setAssetTag(property.getValue());
                }
            }
        } else {
            data.setEntityName("");
        }
        data.setCondition(-1);

        data.setEventType(predefinedEventType);
        // Keeps the caller's numeric value alongside the string event type.
        data.setOriginEventType(eventValue);
        //predefined event sdk severity to EventSeverity
        data.setSeverity(EventSeverity.covertFromSDK(predefinedEventSeverity).getValue());
        data.setCondition(-1);
        data.setThreshold(-1);
        data.setDescription(eventInfo);

        // The row is stored first; a database failure throws before any trap or email is sent.
        DatabaseAccess.getInstance().addEvent(data);

        data.replaceMaxTempServerIpAddress(null);
        EventTrapSender.getInstance().sendTrapToAllDestination(data);

        // Email is sent only for Custom severity and only when the mail proxy reports itself
        // available. Email errors are logged and not rethrown, so the caller still returns
        // normally.
        if (data.getSeverity() == EventSeverity.Custom.getValue() && MailProxy.isAvailable()) {
            try {
                data.setAddtionalInfoForEmail();
                MailProxy.getInstance().postEmail(data);
            } catch (Exception e) {
                AppLogger.error("Failed to post email, exception:" + e.getMessage(), e);
            }
        }
    }

    public static void asynRemoveSensorEvent() {
        // Runs the removal on a new thread and returns at once; overlapping runs wait on
        // notification_lock inside processSensorEvent.
        new Thread() {
            @Override
            public void run() {
                processSensorEvent(false);
            }

        }.start();
    }

    public static void asynAddSensorEvent() {
        // Like asynRemoveSensorEvent but adds instead; setSensorThreshold calls this so its
        // database writes return without waiting for every node to be updated.
        new Thread() {
            @Override
            public void run() {
                processSensorEvent(true);
            }

        }.start();
    }

    /**
     * Adds or removes sensor temperature notifications on every node, but only when the request
     * agrees with the global monitoring switch: adding needs monitoring on and removing needs it
     * off. Otherwise it returns without changes.
     */
    public static void processSensorEvent(boolean toAdd) {
        notification_lock.lock();
        try {
            boolean monitoringSensorFlag = Boolean.valueOf(DcmStub.getGlobalProperty(GlobalProperty.ENABLE_SENSOR_MONITORING));
            if ((toAdd && !monitoringSensorFlag) || (!toAdd && monitoringSensorFlag)) {
                return;
            }

            int IDs[] = DcmStub.enumerateEntities(ALL_ENTITY_ID, EntityType.NODE);
            // Each node is handled in its own try block, so one node's failure is logged and the
            // loop moves on to the next node.
            for (int id : IDs) {
                try {
                    // Removal looks only at notifications of the seven sensor types; custom events
                    // of those types are not touched here.
                    if (!toAdd) {
                        int[] existingNotifications = DcmStub.enumerateNotifications(id);
                        for (int notificationId : existingNotifications) {
                            CustomEventData eventData = DcmStub.getNotificationData(notificationId);
                            CustomEventType type = eventData.getEventType();
                            if (type == CustomEventType.CPU_TEMP || type == CustomEventType.MEM_TEMP
                                    || type == CustomEventType.PCH_TEMP || type == CustomEventType.IOH_TEMP
                                    || type == CustomEventType.OUTLET_TEMP
                                    || type == CustomEventType.CPU_TEMP_MARGIN || type == CustomEventType.MEM_TEMP_MARGIN) {
                                DcmStub.removeNotification(notificationId);
                            }
                        }
                    } else {
                        // add
                        Property[] properties = DcmStub.getEntityProperties(id);
                        // EntityType.valueOf throws if the type property is missing or unknown;
                        // the per-node catch logs that and skips the node.
                        EntityType entityType = EntityType.valueOf(getPropertyValue(properties, EntityProperty.ENTITY_TYPE));
                        String caps = getPropertyValue(properties, EntityProperty.CAPABILITIES);
                        String model = getPropertyValue(properties, EntityProperty.DEVICE_MODEL);
                        addSensorNotifications(id, entityType, caps, model);
                    }
                } catch (Exception e) {
                    AppLogger.warn("process sensor threshold exception:" + e.getMessage(), e.getCause());
                }
            }
        } catch (ConsoleStubException e) {
            e.printStackTrace();
            AppLogger.warn("process sensor threshold exception:" + e.getMessage(), e.getCause());
        } finally {
            notification_lock.unlock();
        }
    }

    /**
     * For callers that must not fail: any exception, including an unsupported device, is logged as
     * a warning and dropped.
     */
    public static void addSensorNotificationsWithoutExceptions(int entityId, EntityType entityType, String caps, String model) {
        try {
            addSensorNotifications(entityId, entityType, caps, model);
        } catch (Exception e) {
            AppLogger.warn("Add sensor notification exception:" + e.getMessage());
        }
    }

    /**
     * Defines up to seven GREATER_THAN sensor notifications on a node that has sensor monitoring
     * capability, while monitoring is enabled, each using the stored threshold for its type. A
     * repeat call updates the existing definitions rather than adding duplicates, because
     * addNotification matches on type and operator.
     */
    public static void addSensorNotifications(int entityId, EntityType entityType, String caps, String model) throws ConsoleDbException, ConsoleNotSupportedException, ConsoleStubException, ConsoleInternalException, ConsoleSecurityException {
        if (entityType != EntityType.NODE) {
            return;
        }

        if (!caps.contains("Sensor monitoring")) {
            return;
        }

        boolean monitoringSensorFlag = Boolean.valueOf(DcmStub.getGlobalProperty(GlobalProperty.ENABLE_SENSOR_MONITORING));
        if (!monitoringSensorFlag) {
            return;
        }

        // Thresholds are read before anything is defined, so an unparsable stored value aborts the
        // call with no notification added.
        SensorThreshold thresholds = getSensorThresholds();
        // One CustomEventData is reused for every sensor type: each block sets the type and
        // threshold, and addNotification reads them before the next block changes them.
        CustomEventData eventData = new CustomEventData();
        eventData.setEntityId(entityId);
        eventData.setEvalPeriod(0);
        eventData.setConditionOperator(ConditionOperator.GREATER_THAN);
        eventData.setEventDescription("");

        NotificationData notificationData = new NotificationData();
        notificationData.setEventData(eventData);

        Property[] properties = DcmStub.getEntityProperties(entityId);
        String connector = getPropertyValue(properties, EntityProperty.CONNECTOR_NAME);
        // Maps each sensor type this connector and model supports to a flag; a type absent from
        // the table counts as unsupported unless forceAdd is set.
        Hashtable<NodeSensorType, Boolean> sensorTypes = NodeSensorTypeConfiguration.getSensorConfiguration(connector, model);
        // no sensor configuration for these connectors: add all sensor events
        boolean forceAdd = false;
        // forceAdd applies only when the table is empty and the connector name ends with one of
        // the three listed plugin names; a non-empty table is always followed.
        if (sensorTypes.size() == 0 && (connector.endsWith("Nm15Plugin") || connector.endsWith("Nm20Plugin")
                || connector.endsWith("Dcmi10Plugin"))) {
            forceAdd = true;
        }

        // Example: a table holding cpuTemp true and memTemp false adds only CPU_TEMP, with the
        // stored CPU threshold; with forceAdd all seven types are added.
        Boolean hasSensor = sensorTypes.get(NodeSensorType.cpuTemp);
        if ((hasSensor != null && hasSensor) || forceAdd) {
            eventData.setEventType(CustomEventType.CPU_TEMP);
            eventData.setThreshold(thresholds.getSensor_cpu_temp_threshold());
            addNotification(notificationData);
        }

        hasSensor = sensorTypes.get(NodeSensorType.memTemp);
        if ((hasSensor != null && hasSensor) || forceAdd) {
            eventData.setEventType(CustomEventType.MEM_TEMP);
            eventData.setThreshold(thresholds.getSensor_mem_temp_threshold());
            addNotification(notificationData);
        }

        hasSensor = sensorTypes.get(NodeSensorType.iohTemp);
        if ((hasSensor != null && hasSensor) || forceAdd) {
            eventData.setEventType(CustomEventType.IOH_TEMP);
            eventData.setThreshold(thresholds.getSensor_ioh_temp_threshold());
            addNotification(notificationData);
        }

        hasSensor = sensorTypes.get(NodeSensorType.pchTemp);
        if ((hasSensor != null && hasSensor) || forceAdd) {
            eventData.setEventType(CustomEventType.PCH_TEMP);
            eventData.setThreshold(thresholds.getSensor_pch_temp_threshold());
            addNotification(notificationData);
        }

        hasSensor = sensorTypes.get(NodeSensorType.outletTemp);
        if ((hasSensor != null && hasSensor) || forceAdd) {
            eventData.setEventType(CustomEventType.OUTLET_TEMP);
            eventData.setThreshold(thresholds.getSensor_outlet_temp_threshold());
            addNotification(notificationData);
        }

        hasSensor = sensorTypes.get(NodeSensorType.cpuThermalMargin);
        if ((hasSensor != null && hasSensor) || forceAdd) {
            eventData.setEventType(CustomEventType.CPU_TEMP_MARGIN);
            eventData.setThreshold(thresholds.getSensor_cpu_thermal_margin_threshold());
            addNotification(notificationData);
        }

        hasSensor = sensorTypes.get(NodeSensorType.memThermalMargin);
        if ((hasSensor != null && hasSensor) || forceAdd) {
            eventData.setEventType(CustomEventType.MEM_TEMP_MARGIN);
            eventData.setThreshold(thresholds.getSensor_mem_thermal_margin_threshold());
            addNotification(notificationData);
        }

    }

    /**
     * Reads eight thresholds from entity 0's configuration. Integer.parseInt throws the unchecked
     * NumberFormatException for a null or non-numeric value, which propagates to the caller.
     */
    public static SensorThreshold getSensorThresholds() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        SensorThreshold data = new SensorThreshold();
        String conf = DatabaseAccess.getInstance().getConfiguration(0, "sensor_cpu_temp_threshold");
        data.setSensor_cpu_temp_threshold(Integer.parseInt(conf));

        conf = DatabaseAccess.getInstance().getConfiguration(0, "sensor_cpu_thermal_margin_threshold");
        data.setSensor_cpu_thermal_margin_threshold(Integer.parseInt(conf));

        conf = DatabaseAccess.getInstance().getConfiguration(0, "sensor_mem_temp_threshold");
        data.setSensor_mem_temp_threshold(Integer.parseInt(conf));

        conf = DatabaseAccess.getInstance().getConfiguration(0, "sensor_mem_thermal_margin_threshold");
        data.setSensor_mem_thermal_margin_threshold(Integer.parseInt(conf));

        conf = DatabaseAccess.getInstance().getConfiguration(0, "sensor_ioh_thermal_margin_threshold");
        data.setSensor_ioh_thermal_margin_threshold(Integer.parseInt(conf));

        conf = DatabaseAccess.getInstance().getConfiguration(0, "sensor_ioh_temp_threshold");
        data.setSensor_ioh_temp_threshold(Integer.parseInt(conf));

        conf = DatabaseAccess.getInstance().getConfiguration(0, "sensor_pch_temp_threshold");
        data.setSensor_pch_temp_threshold(Integer.parseInt(conf));

        conf = DatabaseAccess.getInstance().getConfiguration(0, "sensor_outlet_temp_threshold");
        data.setSensor_outlet_temp_threshold(Integer.parseInt(conf));

        return data;
    }

    public static void setSensorThreshold(SensorThreshold data) throws ConsoleDbException, ConsoleConfigException, ConsoleInternalException, ConsoleSecurityException {
        // Stores the eight thresholds, then starts a background pass so existing node
        // notifications take the new values through addNotification's update path.
        DatabaseAccess.getInstance().setConfiguration(0, "sensor_cpu_temp_threshold", Integer.toString(data.getSensor_cpu_temp_threshold()));
        DatabaseAccess.getInstance().setConfiguration(0, "sensor_cpu_thermal_margin_threshold", Integer.toString(data.getSensor_cpu_thermal_margin_threshold()));
        DatabaseAccess.getInstance().setConfiguration(0, "sensor_mem_temp_threshold", Integer.toString(data.getSensor_mem_temp_threshold()));
        DatabaseAccess.getInstance().setConfiguration(0, "sensor_mem_thermal_margin_threshold", Integer.toString(data.getSensor_mem_thermal_margin_threshold()));
        DatabaseAccess.getInstance().setConfiguration(0, "sensor_ioh_thermal_margin_threshold", Integer.toString(data.getSensor_ioh_thermal_margin_threshold()));
        DatabaseAccess.getInstance().setConfiguration(0, "sensor_ioh_temp_threshold", Integer.toString(data.getSensor_ioh_temp_threshold()));
        DatabaseAccess.getInstance().setConfiguration(0, "sensor_pch_temp_threshold", Integer.toString(data.getSensor_pch_temp_threshold()));
        DatabaseAccess.getInstance().setConfiguration(0, "sensor_outlet_temp_threshold", Integer.toString(data.getSensor_outlet_temp_threshold()));
        //async
        asynAddSensorEvent();
    }

    /**
     * Rebuilds the bitmask from scratch: a setting absent from the array, or with any value other
     * than "1", ends up off. Only the in-memory value changes here.
     */
    public static void setAlertSetting(PropertyBean[] bean) {
        int value = 0;
        for (PropertyBean b : bean) {
            if (ALERT_SETTING_BLINK_CFG.equals(b.getName()) && "1".equals(b.getValue())) {
                value = value | 1;
            }

            if (ALERT_SETTING_SOUND_CFG.equals(b.getName()) && "1".equals(b.getValue())) {
                value = value | 2;
            }
        }

        alertSetting.set(value);
        return;
    }

    /**
     * Pairs the event count from EventParser with the current alert bitmask in one response.
     */
    public static EventCountResponse getAlertCount() {
        EventCountResponse response = new EventCountResponse();
        response.setCount(EventParser.queryEventCount());
        response.setSetting(alertSetting.get());
        return response;
    }

    /**
     * Loads the period from the internal configuration on first use and caches it. If the property
     * is missing or not a number, the exception is ignored and -1 stays, so the next call tries
     * again.
     */
    public static int getEventEvaluationPeriod() {
        if (eventEvaluationPeriod == -1) {
            try {
                String periodicalEvent = Configuration.getProperty(InternalProperty.PERIODICAL_EVENT.name());
                eventEvaluationPeriod = Integer.valueOf(periodicalEvent);
            } catch (Exception e) {

            }
        }
        return eventEvaluationPeriod;
    }


    /************************************************************************/
    /* functions used for exporting report
    /************************************************************************/
    public static void exportEventReport(PrintWriter writer, EventExportData data) throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException {
        // Only the "HealthReport" type writes anything; any other type leaves the writer
        // untouched.
        if (data.getType().equals("HealthReport")) {
            exportEventReportHealth(writer, data);
        }
    }

    /**
     * Groups fault events by entity and then by component, turns each group into fault and
     * recovery intervals, and prints one CSV row per interval. Keys join IP, name, asset tag and
     * component with a control character, so the same key string links the first-seen key list to
     * the report map.
     */
    private static void exportEventReportHealth(PrintWriter writer, EventExportData data) throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException {
        EventData[] datas = getEventData(data);

        //key = ip+device+assetTag+componentName
        ArrayList<String> listKeys = new ArrayList<>();

        // Device lookups are cached per entity. An entity whose lookup throws is skipped, and
        // since nothing is cached on failure, the lookup is tried again for its next event.
        HashMap<Integer, Device> mapEntity = new HashMap<>();
        HashMap<Integer, HashMap<String, ArrayList<EventData>>> mapEvent = new HashMap<>();
        for (EventData one : datas) {
            int entityId = one.getEntityId();
            Device device = mapEntity.get(entityId);
            if (device == null) {
                try {
                    device = DcModel.getDeviceManagementInfo(entityId);
                } catch (ConsoleStubException e) {
                    continue;
                }
                mapEntity.put(entityId, device);
            }

            HashMap<String, ArrayList<EventData>> mapComponent = mapEvent.get(entityId);
            if (mapComponent == null) {
                mapComponent = new HashMap<>();
                mapEvent.put(entityId, mapComponent);
            }

            // A key is recorded only when a component list is first created, so each entity and
            // component pair appears once in listKeys.
            ArrayList<EventData> list = mapComponent.get(one.getFaultComponent());
            if (list == null) {
                list = new ArrayList<>();
                mapComponent.put(one.getFaultComponent(), list);
                String key = device.getIpAddress().getIp() + "\u001a" + device.getName() + "\u001a"
                        + device.getAssetTag() + "\u001a" +
                        one.getFaultComponent();
                listKeys.add(key);
            }

            list.add(one);
        }

        HashMap<String, ArrayList<EventDataHeathReport>> mapReport = new HashMap<>();
        for (Integer one : mapEvent.keySet()) {
            Device device = mapEntity.get(one);
            HashMap<String, ArrayList<EventData>> mapComponent = mapEvent.get(one);
            for (String name : mapComponent.keySet()) {
                ArrayList<EventData> list = mapComponent.get(name);
                // Each component's events are sorted by timestamp, with the descending flag false,
                // before being paired into intervals.
                list = EmailUtil.sortByTimeStamp(list, false);
                String key = device.getIpAddress().getIp() + "\u001a" + device.getName() + "\u001a"
                        + device.getAssetTag() + "\u001a" + name;
                ArrayList<EventDataHeathReport> listReport = getOneEntityOneComponentHealthReport(device, name, list);
                mapReport.put(key, listReport);
            }
        }

        // Rows are grouped by key in the order sortByString gives, and within a key by fault start
        // time.
        listKeys = EmailUtil.sortByString(listKeys);
        writer.println("Address, Entity Name, Serial Number, Component Name, Fault Timestamp, Recovery Timestamp, Duration(hour), Fault Description");

        for (String key : listKeys) {
            ArrayList<EventDataHeathReport> listReport = mapReport.get(key);
            // Orders each key's intervals by fault start, oldest first.
            listReport = sortByTimeStamp(listReport, false);
            for (EventDataHeathReport one : listReport) {
                long duration = one.getDuration();
                // Rounds up to whole hours. Example: 5,400,000 ms is 1 hour with a remainder, so 2
                // is printed, while exactly 3,600,000 ms prints 1. An open interval keeps -1 and a
                // zero duration stays 0; both print N/A.
                if (duration >= 0) {
                    long hour = 3600000;
                    boolean partialHour = duration % hour != 0;
                    duration = (duration / hour) + (partialHour ? 1 : 0);
                }
                StringBuilder sb = new StringBuilder(256);
                sb.append(one.getAddress());sb.append(',');
                // Text fields are wrapped in double quotes, and missing ones print N/A.
                sb.append(one.getEntityName() != null ? "\"" + one.getEntityName() + "\"" : "N/A");
                sb.append(',');
                sb.append(one.getAssetTag() != null ? "\"" + one.getAssetTag() + "\"" : "N/A");sb.append(',');
                sb.append(one.getComponentName() != null ? one.getComponentName() : "N/A");sb.append(',');
                sb.append(one.getUnhealthyBegin()!= null ? "\"" + one.getUnhealthyBegin().toString() + "\"" : "N/A");sb.append(',');
                sb.append(one.getUnhealthyEnd()!= null ? "\"" + one.getUnhealthyEnd().toString() + "\"" : "N/A");sb.append(',');
                sb.append(duration > 0 ? duration : "N/A");sb.append(',');
                sb.append(one.getDesc() != null ? "\"" + one.getDesc() + "\"" : "N/A");
                // Each data row ends with CR LF written directly, while the header line uses
                // println and so the platform line separator.
                sb.append("\r\n");
                writer.print(sb.toString());
            }
        }
        writer.flush();
    }

    /**
     *
     * @param list EventDataHeathReport
     * @param isDesc true:from big to small;false:from small to big
     * @return the sorted list
     */
    private static ArrayList<EventDataHeathReport> sortByTimeStamp(ArrayList<EventDataHeathReport> list, final boolean isDesc){
        // Orders by fault start time, ascending when isDesc is false. If reading a time throws,
        // for example on a null start, the error is logged and the first argument is treated as
        // the smaller one.
        java.util.Comparator<EventDataHeathReport> comparator = new java.util.Comparator<EventDataHeathReport>(){
            public int compare(EventDataHeathReport m1, EventDataHeathReport m2) {
                try {
                    if (m1.getUnhealthyBegin().getTime() == m2.getUnhealthyBegin().getTime()) {
                        return 0;
                    } else if (m1.getUnhealthyBegin().getTime() < m2.getUnhealthyBegin().getTime()) {
                        if (isDesc) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        if (isDesc) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                } catch (Throwable e) {
                    AppLogger.error("sortByTimeStamp error=" + e, e);
                    return -1;
                }
            }
        };
        java.util.Collections.sort(list, comparator);
        return list;
    }

    /**
     * Walks the events in list order, pairing each Abnormal event that opens a fault with the next
     * event whose status is non-empty and not Abnormal. Repeated Abnormal events inside an open
     * fault, and recovery events with no open fault, are skipped; events with an empty or null
     * status are ignored.
     */
    private static ArrayList<EventDataHeathReport> getOneEntityOneComponentHealthReport(Device device, String componentName, ArrayList<EventData> list){
        ArrayList<EventDataHeathReport> ret = new ArrayList<>();
        EventData latestEvent = null;
        EventDataHeathReport latestReport = null;
        for (EventData one : list) {
            if (one.getFaultStatus()==null || one.getFaultStatus().length() == 0) {
                continue;
            }

            // Example: Abnormal at t1, Abnormal at t2, Normal at t3, Normal at t4, Abnormal at t5
            // gives one interval from t1 to t3 with duration t3 minus t1 in milliseconds. It
            // ignores t2 and t4 and leaves t5 open.
            if (latestEvent == null) {
                if (one.getFaultStatus().equals("Abnormal")) {
                    latestReport = new EventDataHeathReport(device, componentName, one);
                    latestEvent = one;
                } else {
                    continue;
                }
            } else {
                if (one.getFaultStatus().equals("Abnormal")) {
                    continue;
                } else {
                    latestReport.setUnhealthyEnd(one.getTimestamp());
                    latestReport.setDuration(one.getTimestamp().getTime() - latestReport.getUnhealthyBegin().getTime());
                    ret.add(latestReport);
                    latestEvent = null;
                    latestReport = null;
                }
            }
        }

        // A fault still open at the end is reported with no end and duration -1, which the export
        // prints as N/A.
        if (latestReport != null) {
            latestReport.setUnhealthyEnd(null);
            latestReport.setDuration(-1);
            ret.add(latestReport);
            latestEvent = null;
            latestReport = null;
        }
        return ret;
    }


    /**
     * transform date to String according to format
     *
     * @param date
     * @param format
     * @return String
     */
    public static String getStringFromDate(Date date, String format) {
        // A new SimpleDateFormat is created on each call, so concurrent callers share no formatter
        // state.
        SimpleDateFormat datetime = new SimpleDateFormat(format);
        return datetime.format(date);
    }

    /**
     * Builds up to three filters: event type DEVICE_COMPONENT_FAULT for health reports, timestamp
     * greater than begin, and timestamp at most end. A row at exactly begin is excluded and one at
     * exactly end is included; a null or empty bound adds no filter.
     */
    private static EventData[] getEventData(EventExportData data) throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException {
        // criteria
        CriteriaDescriptor criteria = new CriteriaDescriptor();
        ArrayList<FilterDescriptor> filters = new ArrayList<>();
        if (data.getType().equals("HealthReport")) {
            // health report
            FilterDescriptor filter = new FilterDescriptor();
            filter.setField("eventType");
            filter.setOp("=");
            String[] target = {"DEVICE_COMPONENT_FAULT"};
            filter.setOpTarget(target);
            filters.add(filter);
        }

        if (data.getBegin()!=null && data.getBegin().length() > 0) {
            String time = data.getBegin();
            FilterDescriptor filter = new FilterDescriptor();
            filter.setField("timestamp");
            filter.setOp(">");
            String[] target = {time};
            filter.setOpTarget(target);
            filters.add(filter);
        }

        if (data.getEnd()!=null && data.getEnd().length() > 0) {
            String time = data.getEnd();
            FilterDescriptor filter = new FilterDescriptor();
            filter.setField("timestamp");
            filter.setOp("<=");
            String[] target = {time};
            filter.setOpTarget(target);
            filters.add(filter);
        }

        criteria.setFilterObj(filters.toArray(new FilterDescriptor[0]));
        JobBaseResponse baseRep = enumerateEventData(criteria);
        // Any response that is not a JobResponse yields an empty array, so the report prints only
        // its header.
        if (!(baseRep instanceof JobResponse)) {
            return new EventData[0];
        }

        JobResponse jobResponse = (JobResponse) baseRep;
        EventData[] datas = (EventData[]) jobResponse.getResponseObj();
        // Health-report events pass through EventData.handelComponentFaultEvent before they are
        // returned; the grouping then reads their fault component and fault status.
        if (data.getType().equals("HealthReport")) {
            for (EventData one : datas) {
                EventData.handelComponentFaultEvent(one);
            }
        }
        return datas;
    }
}
