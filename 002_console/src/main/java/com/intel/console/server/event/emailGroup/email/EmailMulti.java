/*
 * Builds one HTML email for a batch of events. The constructor indexes the events by location,
 * then by entity, and sorts both levels and each event list. getContent then walks that index to
 * emit one block per entity, each with a header and an event table. Any event whose fault status
 * is "Abnormal" sets a flag that picks the alternative subject text and raises the priority to
 * HIGH.
 */
package com.intel.console.server.event.emailGroup.email;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/*
 * sample:
 * 	dc:
 * 		name:[full path]
 * 	entity:
 * 		name:
 *		desc:
 * 	[deviceType,bmcMacAddress,serialNumber,assetTag],only optionally include
 * email body : separate by entity.
 * 		event summary
 */
public class EmailMulti implements Email{

	private EmailReceiverData receiver;
	private LinkedList<EventData> eventData;
	private EmailGroupConfig config = null;
	private boolean isIncludeFaultComponent = false;
	/**
	 * Location path to entity key to events; entity keys are "name|id", so two entities with the
	 * same name stay apart.
	 */
	HashMap<String, HashMap<String, ArrayList<EventData>>> map = new HashMap<String, HashMap<String, ArrayList<EventData>>>();
	/**
	 * Per location, the distinct entity keys, sorted so getContent emits entities in a stable
	 * order.
	 */
	HashMap<String, ArrayList<String>> mapSortedEntity = new HashMap<String, ArrayList<String>>();
	/**
	 * Distinct locations in string order; this drives the outer loop in getContent.
	 */
	ArrayList<String> sortedLocationList = new ArrayList<String>();

	public EmailMulti(EmailGroupConfig config, EmailReceiverData receiver, LinkedList<EventData> eventData) {
		this.config = config;
		this.receiver = receiver;
		this.eventData = eventData;

		prepareBeforeSend();
	}

	/**
	 * Runs once from the constructor and fills the three maps; calling it again would append the
	 * same events a second time. Every entity list gets at least one event, which getContent
	 * relies on when it reads the first entry.
	 */
	public void prepareBeforeSend() {
		for(EventData one:eventData){
			if(one.getFaultStatus() !=null && one.getFaultStatus().equalsIgnoreCase("Abnormal"))
				isIncludeFaultComponent = true;

			String location = EmailUtil.getFullPath(one);
			HashMap<String, ArrayList<EventData>> mapLocation = map.get(location);
			if(mapLocation == null) {
				mapLocation = new HashMap<String, ArrayList<EventData>>();
				map.put(location, mapLocation);
				if(!sortedLocationList.contains(location)){
					sortedLocationList.add(location);
				}
			}

			String entityName = one.getEntityName() + "|" +one.getEntityId() ;
			ArrayList<EventData> list = mapLocation.get(entityName);
			if(list == null){
				list = new ArrayList<EventData>();
				mapLocation.put(entityName, list);
			}
			list.add(one);

			ArrayList<String> listName = mapSortedEntity.get(location);
			if(listName == null){
				listName = new ArrayList<String>();
				mapSortedEntity.put(location, listName);
			}

			if(!listName.contains(entityName))
				listName.add(entityName);
		}

		// String order, so "DC1/Rack10" comes before "DC1/Rack2".
		sortedLocationList = EmailUtil.sortByString(sortedLocationList);

		for(String key : mapSortedEntity.keySet()){
			ArrayList<String> list = mapSortedEntity.get(key);
			list = EmailUtil.sortByString(list);
			mapSortedEntity.put(key, list);
		}

		// Each entity's events are reordered newest first, because sortByTimeStamp defaults to
		// descending.
		for(String key : map.keySet()) {
			HashMap<String, ArrayList<EventData>> map1 = map.get(key);
			for(String key1 : map1.keySet()){
				ArrayList<EventData> list = map1.get(key1);
				list = EmailUtil.sortByTimeStamp(list);
				map1.put(key1, list);
			}
		}
	}


	@Override
	public  EmailReceiverData getReceiver() {
		return receiver;
	}

	public  LinkedList<EventData> getEventData() {
		return eventData;
	}

	public  int getOwnerId() {
		return config.getOwnerId();
	}

	/**
	 * The timestamp is the time the subject is requested, not the event time.
	 */
	@Override
	public String getSubject() {
		Date date = new Date();
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr = datetime.format(date);

		return dateStr + " - " +ConsoleResource.getMessage(
				isIncludeFaultComponent ? "settings_mail_group_subject2" : "settings_mail_group_subject1");
	}

	/**
	 * Locations come in sorted order, and within each location so do entity keys. Each entity
	 * block is built as a string and appended only if at least one event row was added.
	 */
	@Override
	public String getContent() throws ConsoleIllegalArgumentException {
		StringBuilder content = new StringBuilder();
		appendContentStyle(content);

		boolean hasConentForOne = false;
		for(String location : sortedLocationList) {

			ArrayList<String> listName = mapSortedEntity.get(location);
			HashMap<String, ArrayList<EventData>> dataMap = map.get(location);
			for(String name:listName) {

				ArrayList<EventData> dataList = dataMap.get(name);
				hasConentForOne = false;
				String tmpForOne = "";
				// The header fields come from the first event, which is the newest after sorting.
				tmpForOne += appendContentEntityBegin(dataList.get(0));
				for(EventData one : dataList) {
					tmpForOne += appendContentEntityOne(one);
					hasConentForOne = true;
				}
				tmpForOne += appendContentEntityEnd();

				//It should have content for one item, otherwise will not add to content.
				if (hasConentForOne) {
					content.append(tmpForOne);
				}
			}
		}

		appendContentFooter(content);
		return content.toString();
	}

	private String appendContentEntityBegin(EventData one) {
		StringBuilder content = new StringBuilder();
		content.append("<div>");
		content.append("<br/><br/>");
		content.append("<div><span class=\"bold\">"+ConsoleResource.getMessage("settings_mail_event_dc")+": </span><span>"+escapeHtml(EmailUtil.getFullPath(one))+"</span></div>");
		content.append("<div><span class=\"bold\">"+ConsoleResource.getMessage("settings_mail_entity_name")+": </span><span>"+escapeHtml(one.getEntityName())+"</span></div>");
		content.append("<div><span class=\"bold\">"+ConsoleResource.getMessage("settings_mail_entity_desc")+": </span><span>"+escapeHtml(one.getEntityDesc())+"</span></div>");
		appendContentEntityAdditionalInfo(content, one);
		content.append("<table>");
		content.append("<tr class=\"bold\">");
		content.append("<td>"+ConsoleResource.getMessage("settings_mail_event_severity")+"</td>");
		content.append("<td>"+ConsoleResource.getMessage("settings_mail_event_type")+"</td>");
		content.append("<td>"+ConsoleResource.getMessage("settings_mail_event_time")+"</td>");
		content.append("<td>"+ConsoleResource.getMessage("settings_mail_event_description")+"</td>");
		content.append("</tr>");
		return content.toString();
	}

	/**
	 * The extra device rows appear only when the DISPLAY_SERVER_ADDITIONAL_INFO property equals
	 * "true", ignoring case. Even then, each row is skipped when its value is null or empty.
	 */
	private void appendContentEntityAdditionalInfo(StringBuilder content, EventData one) {
		String checkProperty = InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name();
		if(null!= checkProperty && !"True".equalsIgnoreCase(Configuration.getProperty(checkProperty)) ) {
			return;
		}
		if(one.getDeviceType()!=null && one.getDeviceType().length()>0)
			content.append("<div><span class=\"bold\">"+ConsoleResource.getMessage("settings_mail_device_type")+": </span><span>"+escapeHtml(one.getDeviceType())+"</span></div>");
		if(one.getBmcMacAddress()!=null && one.getBmcMacAddress().length()>0)
			content.append("<div><span class=\"bold\">"+ConsoleResource.getMessage("settings_mail_bmc_mac_address")+": </span><span>"+escapeHtml(one.getBmcMacAddress())+"</span></div>");
		if(one.getSerialNumber()!=null && one.getSerialNumber().length()>0)
			content.append("<div><span class=\"bold\">"+ConsoleResource.getMessage("settings_mail_serial_number")+": </span><span>"+escapeHtml(one.getSerialNumber())+"</span></div>");
		if(one.getAssetTag()!=null && one.getAssetTag().length()>0)
			content.append("<div><span class=\"bold\">"+ConsoleResource.getMessage("settings_mail_asset_tag")+": </span><span>"+escapeHtml(one.getAssetTag())+"</span></div>");
	}

	private String appendContentEntityOne(EventData one) {
		StringBuilder content = new StringBuilder();
		content.append("<tr>");
		content.append("<td>"+escapeHtml(getSeverity(one))+"</td>");
		content.append("<td>"+escapeHtml(one.getEventType())+"</td>");
		content.append("<td>"+escapeHtml(one.getTimestamp())+"</td>");
		// SNMP events show their SNMP message in the description column instead of the event
		// description.
		if(one.isSnmpEvent()){
			content.append("<td>"+escapeHtml(one.getSnmpMsg())+"</td>");
		}else{
			content.append("<td>"+escapeHtml(one.getDescription())+"</td>");
		}
		content.append("</tr>");
		return content.toString();
	}

	/**
	 * String.valueOf makes null print as "null". The five HTML-special characters are replaced by
	 * entities, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String appendContentEntityEnd() {
		StringBuilder content = new StringBuilder();
		content.append("</table>");
		content.append("</div>");
		return content.toString();
	}

	/**
	 * Events with a fault component get Warning when the status is "Abnormal" and Informative
	 * otherwise. Other events map their stored severity name, and if EventSeverity.valueOf rejects
	 * it, the error is logged and the literal "Unknow" is shown.
	 */
	private String getSeverity(EventData one){
		if(one.getFaultComponent()!=null){
			if(one.getFaultStatus() !=null && one.getFaultStatus().equalsIgnoreCase("Abnormal"))
				return EventSeverity.Warning.toString();
			else
				return EventSeverity.Informative.toString();
		}else
			try {
				return EventSeverity.valueOf(one.getSeverity()).toString();
			} catch (ConsoleIllegalArgumentException e) {
				e.printStackTrace();
				AppLogger.error("Failed to getSeverity for EventData(" + one + ") with e=" + e, e);
				return "Unknow";
			}
	}

	/**
	 * Gives every table cell a light grey border and defines the bold class used by the entity
	 * headers.
	 */
	private void appendContentStyle(StringBuilder content) {
		content.append("<style type=\"text/css\">");
		content.append("table,tr,td{border:#CCC solid 1px;}");
		content.append(".bold{font-weight:bold;}");
		content.append("</style>");
	}

	private void appendContentFooter(StringBuilder content) {

	}

	/**
	 * Uses the same flag as the subject, so an email with any abnormal fault event is sent as
	 * HIGH.
	 */
	@Override
	public EmailPriority getPriority() {
		return isIncludeFaultComponent ? EmailPriority.HIGH : EmailPriority.NORMAL;
	}

}
