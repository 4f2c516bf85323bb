/*
 * Parses one XML event message received on a listener port and turns it into a stored, forwarded
 * event. run() parses the text with a shared DOM builder and dispatches on which element appears
 * exactly once: a predefined event type, a notification or a custom event. Each path checks the
 * HMAC signature with the port's key, reads entity ID, time and info, and calls
 * verifyAndSendEvent. That method drops same-second duplicates and unsupported evaluation
 * failures, stores the event, counts critical and custom events for queryEventCount, and sends
 * SNMP traps and email. Static state shared by all instances is guarded by locks: the builder, the
 * date format, the duplicate table, the cooling cool-down map and the event counter.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.configuration.NodeSensorTypeConfiguration;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.snmpEvent.SnmpEventHandler;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.PredefinedEventType;
import com.intel.dcm.global.DcmConstants;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//this class handled incoming event parsing and verification, it performs following processes for incoming event messages:
//1) verify the event message's signature
//2) parse event body and get required event info
//3) generate event data entity and store in DB
//4) send email and SNMP trap for the new incoming event
public class EventParser implements Runnable {
	/**
	 * Shared by every parser thread; run() parses under a lock on it, and it stays null when
	 * creation fails, in which case run() drops each message.
	 */
	private static DocumentBuilder builder = null;
	/**
	 * Counts critical and custom events stored since the last queryEventCount call; guarded by
	 * countSyncObj together with lastQueryTime.
	 */
	private static int eventCount = 0;
	/**
	 * Start of the current counting window; null means no window is open and incEventCount counts
	 * nothing.
	 */
	private static Date lastQueryTime = null;
	private static Object countSyncObj = new Object();
	private String msgContent;
	private String key;
	private static final long FIVE_MINITES_IN_MS = 5 * 60 * 1000L;
	/**
	 * Per entity ID, the second of the latest event and the events seen in that second; compound
	 * check-then-update steps are done under a lock on the table itself.
	 */
	private static Hashtable<Integer, TimeEventInfo> latestEvents = new Hashtable<Integer, TimeEventInfo>();
	/**
	 * Per entity ID, the event time of the last cooling anomaly that went on to notification; used
	 * to suppress repeats within an hour.
	 */
	private static ConcurrentHashMap<Integer, Date> coolingAnomalyCoolDownTime = new ConcurrentHashMap<Integer, Date>();

	static {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations so external entities are never resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
		} catch (Exception e) {
			AppLogger.error("Fail to create document builder!");
			builder = null;
		}
		// A private clone so the parse calls, each synchronized on DATE_FORMAT, do not share
		// parsing state with other users of the constant.
		DATE_FORMAT = (SimpleDateFormat) (DcmConstants.DATE_FORMAT.clone());
	}

	/**
	 * The key is looked up by the receiving port; if the port has no entry the key is null and
	 * every signature check fails, so only messages the message types accept unsigned are dropped
	 * before that point.
	 */
	public EventParser(int port, String eventMsg, Hashtable<Integer, String> keyMap) {
		msgContent = eventMsg;
		key = keyMap.get(port);
	}

	// the signature is the Base64 HMAC-SHA256, under the key this port subscribed with, of the
	// message text before the signature element
	private boolean isSigned(Node signature) {
		// The signed text is everything before the last opening signature tag, so the signature
		// element must come after all signed content.
		int end = msgContent.lastIndexOf("<dcm:Signature>");
		if (key == null || end < 0 || signature.getFirstChild() == null) {
			return false;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// Compares the computed MAC with the Base64-decoded signature text using
			// MessageDigest.isEqual; a bad Base64 string or any crypto failure lands in the catch
			// and counts as unsigned.
			return MessageDigest.isEqual(mac.doFinal(msgContent.substring(0, end).getBytes(StandardCharsets.UTF_8)),
					Base64.getDecoder().decode(signature.getFirstChild().getNodeValue().trim()));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Counts only inside an open window: if the query was at t=0, an event at 4 minutes adds one,
	 * while an event at 6 minutes closes the window and zeroes the count until queryEventCount
	 * opens a new one.
	 */
	private static void incEventCount() {
		synchronized (countSyncObj) {
			if (lastQueryTime == null) {
				return;
			}

			Date now = new Date();
			if (now.getTime() - lastQueryTime.getTime() > FIVE_MINITES_IN_MS) {
				lastQueryTime = null;
				eventCount = 0;
			} else {
				eventCount++;
			}
		}
	}

	// every time call this function will reset the event count and start
	// another query time windows
	public static int queryEventCount() {
		synchronized (countSyncObj) {
			lastQueryTime = new Date();
			int c = eventCount;
			eventCount = 0;
			return c;
		}
	}

	// after event message is verified, we need store the event info in DB and
	// send new event to all SNMP trap listeners
	public void verifyAndSendEvent(Date eventTime, String eventInfo,
			int entityId, boolean returnToNormal,
			SeverityLevel predefinedEventSeverity, String predefinedEventType) {
		EventData data = null;
		// An empty string lets the duplicate and evaluation filters call equals and contains
		// without a null check.
		if (eventInfo == null) {
			eventInfo = "";
		}

		try {
			if (filterDuplicatedEvents(entityId, predefinedEventType, eventInfo,
					eventTime))
				return;
			if (filterEvaluationEvents(entityId, predefinedEventType, eventInfo))
				return;
			data = EventData.valueOf(eventTime, eventInfo, entityId,
					predefinedEventSeverity, predefinedEventType,
					returnToNormal);
			// If this throws, data already holds the built event, so after logging the trap and
			// email steps below still run unless the special SDK code returned early.
			DatabaseAccess.getInstance().addEvent(data);

			// Event count is used for event balloon feature, we only increase
			// the event count if the new event is
			// a critical or custom event AND the DB is successfully updated
			if (data.getSeverity() == EventSeverity.Critical.getValue()
					|| data.getSeverity() == EventSeverity.Custom.getValue()) {
				incEventCount();
			}
		} catch (Exception e) {
			if (e instanceof ConsoleStubException) {
				// For this one SDK error code the failure is logged at info level only and the
				// method returns without sending a trap or email.
				if (((ConsoleStubException) e).getSDKErrorCode() == 2399799040L) {
					AppLogger.info("Failed to add event to db:"
							+ e.getMessage());
					return;
				}
			}
			AppLogger.error("Failed to add event to db", e);
		}
		if (data == null) {
			return;
		}
		// do not show the temperature source IP
		data.replaceMaxTempServerIpAddress(null);

		// Traps are sent for every event that got this far; email is decided separately by
		// needEmail.
		EventTrapSender.getInstance().sendTrapToAllDestination(data);
		try {
			if (needEmail(data)) {
				data.setAddtionalInfoForEmail();
				MailProxy.getInstance().postEmail(data);
			}
		} catch (Exception e) {
			AppLogger.error(
					"Failed to post email, exception:" + e.getMessage(), e);
		}
	}

	/**
	 * Email needs the mail proxy to be available, then any one of: a fault component, severity
	 * value 0 or 1, or a notification ID above zero.
	 */
	private boolean needEmail(EventData event) {
		if (!MailProxy.isAvailable()) {
			return false;
		}

		String faultComponent = event.getFaultComponent();
		if (faultComponent != null) {
			return true;
		} else {
			if (event.getSeverity() == 0
					|| event.getSeverity() == 1) {
				return true;
			} else {
				if (event.getNotificationId() > 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Duplicates are detected per entity at one-second granularity: events at 1500 ms and 1999 ms
	 * both map to second 1, so a second event with the same type (both null counts as equal) and
	 * same description is dropped.
	 */
	private boolean filterDuplicatedEvents(int entityId,
			String predefinedEventType, String eventInfo, Date eventTime) {
		boolean ret = false;

		synchronized (latestEvents) {
			long newTime = eventTime.getTime() / 1000;
			TimeEventInfo timeEvents = latestEvents.get(entityId);
			if (timeEvents == null) {
				timeEvents = new TimeEventInfo();
				timeEvents.time = newTime;
				timeEvents.events.add(new EventInfo(predefinedEventType,
						eventInfo));
				latestEvents.put(entityId, timeEvents);
				ret = false;
			} else {
				if (timeEvents.time == newTime) {
					for (EventInfo event : timeEvents.events) {
						if ((event.eventType == null && predefinedEventType == null
								|| event.eventType != null
								&& event.eventType
										.equals(predefinedEventType))
								&& eventInfo.equals(event.description)) {
							ret = true;
							break;
						}
					}

					if (!ret)
						timeEvents.events.add(new EventInfo(predefinedEventType,
								eventInfo));
				} else {
					// A newer or older second replaces the bucket, so only events in the entity's
					// most recent second are compared.
					timeEvents.time = newTime;
					timeEvents.events.clear();
					timeEvents.events.add(new EventInfo(predefinedEventType,
							eventInfo));
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Returns true to drop the event. Only evaluation-failure events whose info names one of seven
	 * temperature event types are considered; such an event is kept only when the node's sensor
	 * configuration, found from its connector and model, marks the matching sensor as present.
	 */
	private boolean filterEvaluationEvents(int entityId,
			String predefinedEventType, String eventInfo)
			throws ConsoleStubException {
		// If the event does not support to filter, return false directly.
		if (!PredefinedEventType.EVENT_EVALUATION_FAILURE.toString()
				.equalsIgnoreCase(predefinedEventType)
				|| (!eventInfo.contains(CustomEventType.CPU_TEMP.toString())
						&& !eventInfo.contains(CustomEventType.MEM_TEMP
								.toString())
						&& !eventInfo.contains(CustomEventType.PCH_TEMP
								.toString())
						&& !eventInfo.contains(CustomEventType.IOH_TEMP
								.toString())
						&& !eventInfo.contains(CustomEventType.OUTLET_TEMP
								.toString())
						&& !eventInfo
								.contains(CustomEventType.CPU_TEMP_MARGIN
										.toString()) && !eventInfo
							.contains(CustomEventType.MEM_TEMP_MARGIN
									.toString()))) {
			return false;
		}

		// Looking up the entity properties can throw ConsoleStubException, which
		// verifyAndSendEvent catches and logs, so the event is not stored.
		Property properties[] = DcmStub.getEntityProperties(entityId);

		String connector = getPropertyValue(properties,
				EntityProperty.CONNECTOR_NAME);
		String model = getPropertyValue(properties, EntityProperty.DEVICE_MODEL);
		Hashtable<NodeSensorType, Boolean> sensorTypes = NodeSensorTypeConfiguration
				.getSensorConfiguration(connector, model);

		// If there is no any sensor, no need to report this.
		if (sensorTypes.size() == 0) {
			return true;
		}

		Boolean hasSensor = sensorTypes.get(NodeSensorType.cpuTemp);
		if (hasSensor != null && hasSensor
				&& eventInfo.contains(CustomEventType.CPU_TEMP.toString())) {
			return false;
		}

		hasSensor = sensorTypes.get(NodeSensorType.memTemp);
		if (hasSensor != null && hasSensor
				&& eventInfo.contains(CustomEventType.MEM_TEMP.toString())) {
			return false;
		}

		hasSensor = sensorTypes.get(NodeSensorType.iohTemp);
		if (hasSensor != null && hasSensor
				&& eventInfo.contains(CustomEventType.IOH_TEMP.toString())) {
			return false;
		}

		hasSensor = sensorTypes.get(NodeSensorType.pchTemp);
		if (hasSensor != null && hasSensor
				&& eventInfo.contains(CustomEventType.PCH_TEMP.toString())) {
			return false;
		}

		hasSensor = sensorTypes.get(NodeSensorType.outletTemp);
		if (hasSensor != null && hasSensor
				&& eventInfo.contains(CustomEventType.OUTLET_TEMP.toString())) {
			return false;
		}

		hasSensor = sensorTypes.get(NodeSensorType.cpuThermalMargin);
		if (hasSensor != null
				&& hasSensor
				&& eventInfo.contains(CustomEventType.CPU_TEMP_MARGIN
						.toString())) {
			return false;
		}

		hasSensor = sensorTypes.get(NodeSensorType.memThermalMargin);
		if (hasSensor != null
				&& hasSensor
				&& eventInfo.contains(CustomEventType.MEM_TEMP_MARGIN
						.toString())) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the value of the last property whose name matches, or an empty string when none
	 * match.
	 */
	private static String getPropertyValue(Property[] properties,
			EntityProperty name) {
		String value = "";
		for (Property property : properties) {
			if (property.getName().equals(name)) {
				value = property.getValue();
			}
		}
		return value;
	}

	public void run() {
		try {
			// use DOM document builder to parse document
			if (builder == null) {
				return;
			}
			NodeList links;
			Document doc;
			synchronized (builder) {
				doc = builder
						.parse(new ByteArrayInputStream(msgContent.getBytes()));
			}
			doc.normalize();

			// The three checks run in this order, so a message with one predefined event type
			// element is handled as predefined even if it also holds a notification or event
			// element; zero or several matches fall through.
			if ((links = doc.getElementsByTagName("dcm:PredefinedEventType"))
					.getLength() == 1) {
				processPredefinedEvent(doc, links.item(0));
			} else if ((links = doc.getElementsByTagName("dcm:Notification"))
					.getLength() == 1) {
				processNotification(doc, links.item(0));
			} else if ((links = doc.getElementsByTagName("dcm:Event"))
					.getLength() == 1) {
				processCustomEvent(doc);
			} else {
				AppLogger.trace("receive invalid message with no event info!");
				return;
			}
		} catch (Exception e) {
			// Parse errors and number or enum conversion failures thrown by the process methods
			// all end here, so a malformed message is logged and dropped.
			AppLogger.error("error in handle event message, exception:"
					+ e.getMessage());
		}
	}

	private void processNotification(Document doc, Node node) {
		int entityId;
		Date notificationTime;
		String notificationInfo;
		String notificationType;
		boolean returnToNormal;
		NodeList links;

		// An empty notification element is rejected before the signature is checked.
		if ((node = node.getFirstChild()) != null) {
			links = doc.getElementsByTagName("dcm:Signature");
			if (links.getLength() != 1 || !isSigned(links.item(0))) {
				// this notification has no valid signature, do nothing
				AppLogger
						.warn("Receive unrecognized notification with with no valid signature!");
				return;
			}
		} else {
			AppLogger.warn("receive invalid notification with empty event ID!");
			return;
		}
		entityId = 0;
		node = null;
		notificationTime = null;
		notificationInfo = null;
		notificationType = null;
		links = doc.getElementsByTagName("dcm:EntityID");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				// A non-numeric entity ID throws NumberFormatException out to run(); a missing ID
				// leaves entityId at 0.
				entityId = Integer.parseInt(node.getNodeValue());
			}
		}
		links = doc.getElementsByTagName("dcm:NotificationTime");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				try {
					synchronized (DATE_FORMAT) {
						notificationTime = DATE_FORMAT.parse(node
								.getNodeValue());
					}
				} catch (ParseException e) {
					AppLogger.trace("fail to parse event time from text: "
							+ node.getNodeValue());
				}
			}
		}
		links = doc.getElementsByTagName("dcm:Info");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				notificationInfo = node.getNodeValue();
			}
		}
		returnToNormal = false;
		links = doc.getElementsByTagName("dcm:NotificationType");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				notificationType = node.getNodeValue();
				// Only a type of "Stop", in any case, marks the event as a return to normal.
				returnToNormal = "Stop".equalsIgnoreCase(notificationType);
			}
		}

		verifyAndSendEvent(notificationTime, notificationInfo, entityId,
				returnToNormal, null, null);
	}

	private void processPredefinedEvent(Document doc, Node node) {
		int entityId;
		String eventType;
		String eventData;
		Date eventTime;
		SeverityLevel severityLevel;
		String eventInfo;
		NodeList links;

		if ((node = node.getFirstChild()) != null) {
			eventType = node.getNodeValue();
			LinkedList<PredefinedEventSettingData> predefinedEventSettings = PredefinedEventSettingManager
					.getInstance().getEventSettingList();

			boolean RegisteredEvent = false;
			// The first setting whose type matches case-insensitively decides registration; no
			// match means unregistered.
			for (PredefinedEventSettingData eventSetting : predefinedEventSettings) {
				if (eventSetting.getEventType().equalsIgnoreCase(eventType)) {
					RegisteredEvent = eventSetting.isRegister();
					break;
				}
			}

			// Cooling anomaly and SNMP events go on even when unregistered, so their side handling
			// below still happens; they only skip verifyAndSendEvent at the end.
			if ((!RegisteredEvent) && !eventType.equals("COOLING_ANOMALY")
					&& !eventType.equals("SNMP_EVENT")) {
				return;
			}

			if ("SNMP_EVENT".equalsIgnoreCase(eventType)
					&& EventListener.receiveSnmpAlert.get() == 0) {
				return;
			}

			// The signature is checked only after the registration and SNMP filters, so dropped
			// event types are never verified.
			links = doc.getElementsByTagName("dcm:Signature");
			if (links.getLength() != 1 || !isSigned(links.item(0))) {
				// this event has no valid signature, do nothing
				AppLogger
						.warn("Receive unrecognized predefined event with no valid data signature!");
				return;
			}

			entityId = 0;
			node = null;
			eventData = null;
			eventTime = null;
			severityLevel = null;
			eventInfo = null;
			links = doc.getElementsByTagName("dcm:EntityID");
			if (links.getLength() == 1) {
				node = links.item(0);
				if ((node = node.getFirstChild()) != null) {
					entityId = Integer.parseInt(node.getNodeValue());
				}
			}
			links = doc.getElementsByTagName("dcm:EventTime");
			// The notification time element is used only when no event time element exists at all.
			if (links.getLength() == 0) {
				links = doc.getElementsByTagName("dcm:NotificationTime");
			}
			if (links.getLength() == 1) {
				node = links.item(0);
				if ((node = node.getFirstChild()) != null) {
					try {
						synchronized (DATE_FORMAT) {
							eventTime = DATE_FORMAT.parse(node.getNodeValue());
						}
					} catch (ParseException e) {
						AppLogger.trace("fail to parse event time from text: "
								+ node.getNodeValue());
					}
				}
			}
			links = doc.getElementsByTagName("dcm:Data");
			if (links.getLength() == 1) {
				node = links.item(0);
				if ((node = node.getFirstChild()) != null) {
					eventData = node.getNodeValue();
				}
			}
			links = doc.getElementsByTagName("dcm:SeverityLevel");
			if (links.getLength() == 1) {
				node = links.item(0);
				if ((node = node.getFirstChild()) != null) {
					// SeverityLevel.valueOf throws for a name that is not a constant, which aborts
					// the message in run().
					severityLevel = SeverityLevel.valueOf(node.getNodeValue());
				}
			}
			links = doc.getElementsByTagName("dcm:Info");
			if (links.getLength() == 1) {
				node = links.item(0);
				if ((node = node.getFirstChild()) != null) {
					eventInfo = node.getNodeValue();
				}
			}

			if (eventType.equalsIgnoreCase("COOLING_ANOMALY")) {
				CoolingAnomalyStatusData data = new CoolingAnomalyStatusData(
						entityId, eventTime, eventInfo);
				// The stored info is replaced with the text generated from the cooling anomaly
				// data.
				eventInfo = data.generateInfo();
				try {
					// The anomaly data is stored before the cool-down check, so it is recorded
					// even when the notification is suppressed.
					DatabaseAccess.getInstance().addCoolingAnomalyData(data);
				} catch (ConsoleDbException e) {
					AppLogger.warn("fail to store database");
				}

				// If the last notification for this entity was less than one
				// hour ago, do not notify again.
				if (coolingAnomalyCoolDownTime.containsKey(entityId)) {
					Date previousDate = coolingAnomalyCoolDownTime
							.get(entityId);
					// With the previous notification at 0 ms and this one at 1,800,000 ms, the gap
					// is below 3,600,000 and the method returns; the map is updated only for
					// events that pass.
					if (eventTime.getTime() - previousDate.getTime() < 3600000) {
						return;
					}
				}
				coolingAnomalyCoolDownTime.put(entityId, eventTime);
			}

			// SNMP event data goes to its own handler before the registration check, so it is
			// handled whether or not the type is registered.
			if (eventType.equalsIgnoreCase("SNMP_EVENT") && eventData != null) {
				SnmpEventHandler.handleNewEvent(entityId, eventTime, eventData,
						severityLevel, eventType, eventInfo);
			}

			if (!RegisteredEvent) {
				return;
			}

			verifyAndSendEvent(eventTime, eventInfo, entityId, false,
					severityLevel, eventType);
		} else {
			AppLogger
					.warn("receive invalid predefined event with empty event type!");
			return;
		}
	}

	private void processCustomEvent(Document doc) {
		// Custom events are verified first, before any field is read.
		NodeList links = doc.getElementsByTagName("dcm:Signature");
		if (links.getLength() != 1 || !isSigned(links.item(0))) {
			// this notification has no valid signature, do nothing
			AppLogger
					.warn("Receive unrecognized notification with with no valid signature!");
			return;
		}

		int entityId = 0;
		Node node = null;
		Date eventTime = null;
		String eventInfo = null;

		// check if severity level is CUSTOM level, ignore other level events
		links = doc.getElementsByTagName("dcm:SeverityLevel");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				// A missing severity element or empty text does not reject the event; only a
				// present non-CUSTOM value does.
				if (!"CUSTOM".equalsIgnoreCase(node.getNodeValue())) {
					// this is not custom event, ignore...
					return;
				}
			}
		}
		links = doc.getElementsByTagName("dcm:EntityID");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				entityId = Integer.parseInt(node.getNodeValue());
			}
		}
		links = doc.getElementsByTagName("dcm:EventTime");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				try {
					synchronized (DATE_FORMAT) {
						eventTime = DATE_FORMAT.parse(node.getNodeValue());
					}
				} catch (ParseException e) {
					AppLogger.trace("fail to parse event time from text: "
							+ node.getNodeValue());
				}
			}
		}
		links = doc.getElementsByTagName("dcm:Info");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				eventInfo = node.getNodeValue();
			}
		}

		// Custom events always carry the CUSTOM severity and no predefined type, so the evaluation
		// filter never drops them.
		verifyAndSendEvent(eventTime, eventInfo, entityId, false,
				SeverityLevel.CUSTOM, null);
	}

	public static SimpleDateFormat DATE_FORMAT;

	/**
	 * One event seen in the current second, matched by type and description in
	 * filterDuplicatedEvents.
	 */
	class EventInfo {
		public EventInfo(String eventType, String description) {
			super();
			this.eventType = eventType;
			this.description = description;
		}

		public String eventType;
		public String description;
	}

	/**
	 * The per-entity bucket: time is in whole seconds since the epoch, and events lists what was
	 * already seen in that second.
	 */
	class TimeEventInfo {
		public long time;
		public LinkedList<EventInfo> events = new LinkedList<EventInfo>();
	}
}
