/*
 * Builds the subject line, priority and HTML body of one alert email about a single event for a
 * single receiver. The constructor records whether the event's fault status equals "Abnormal"
 * ignoring case, and that one flag picks the subject text, raises the priority to HIGH and picks
 * the body's header line. getContent chooses among three table layouts: SNMP when the owner id is
 * zero or below and the event is an SNMP event, the component layout when a fault component is
 * set, and the normal layout otherwise. Every layout builds its rows through appendItemToEMail,
 * which drops rows with null values, hides rows gated by a configuration property unless that
 * property is "True", and HTML-escapes each value.
 */
package com.intel.console.server.event.emailGroup.email;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EmailSingle implements Email {

    /**
     * Read only by getOwnerId, so it must be non-null before getContent or getOwnerId is called.
     */
    private EmailGroupConfig config = null;
    private EmailReceiverData receiver;
    private EventData eventData;

    /**
     * Set once by the constructor and never changed afterwards; read by getSubject, getPriority
     * and getComponentFaultContent.
     */
    private boolean isIncludeFaultComponent = false;

    public EmailSingle(EmailGroupConfig config, EmailReceiverData receiver, EventData eventData) {
        this.config = config;
        this.receiver = receiver;
        this.eventData = eventData;

        // The null check must come first because equalsIgnoreCase is called on the status itself;
        // a null or any other status leaves the flag false, while "abnormal" or "ABNORMAL" set it.
        if (eventData.getFaultStatus() != null) {
            if (eventData.getFaultStatus().equalsIgnoreCase("Abnormal")) {
                isIncludeFaultComponent = true;
            }
        }
    }

    @Override
    public EmailReceiverData getReceiver() {
        return receiver;
    }

    public EventData getEventData() {
        return eventData;
    }

    public int getOwnerId() {
        return config.getOwnerId();
    }

    @Override
    public String getSubject() {
        // append datetime in subject
        Date date = new Date();
        // The stamp is the moment the subject is built, not the event's timestamp, and is
        // formatted in the JVM's default time zone as four-digit year, month, day, then 24-hour
        // time with seconds.
        SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = datetime.format(date);

        // For component on event email subject.
        if (eventData.getFaultComponent() != null)
        {
            // A component event whose status is Abnormal gets the first subject message; any other
            // component status, null included, gets the second one.
            return dateStr + " - " + ConsoleResource.getMessage(isIncludeFaultComponent ? "settings_mail_component_event_subject" : "settings_mail_component_event_subject2");
        }

        // For server on event email subject.
        return dateStr + " - " + ConsoleResource.getMessage("settings_mail_subject");
    }

    @Override
    public String getContent() throws ConsoleIllegalArgumentException {

        // For SNMP events whose owner id is not positive.
        if (getOwnerId() <= 0 && eventData.isSnmpEvent()) {
            return getSnmpContent();
        }

        //construct the email content, "FaultComponent != null" means this is for component event email.
        return eventData.getFaultComponent() != null ? getComponentFaultContent() : getNormalContent();
    }

    /**
     * Unlike the other two layouts this one has no severity row and no gated BMC MAC, serial
     * number or asset tag rows; rows appear in the order of the calls below.
     */
    public String getSnmpContent() throws ConsoleIllegalArgumentException {
        StringBuilder content = new StringBuilder();
        content.append("<style type=\"text/css\">");
        content.append(".frame{border:#CCC solid 1px;}");
        content.append("</style>");
        content.append("<table class=\"frame\">");

        //append SNMP basic info into email body.
        appendItemToEMail(content, "settings_mail_entity_name", eventData.getEntityName());
        appendItemToEMail(content, "settings_mail_event_type",  eventData.getEventType());
        appendItemToEMail(content, "settings_mail_snmp_alert_msg",  eventData.getSnmpMsg());
        appendItemToEMail(content, "settings_mail_entity_desc", eventData.getEntityDesc());

        //append path info into email body.
        appendPathInfoToEmail(content);

        //append time info into email body.
        appendTimeInfoToEmail(content);

        content.append("</table>");

        return content.toString();
    }

    @Override
    public EmailPriority getPriority(){
        //Abnormal fault status gets high priority.
        return isIncludeFaultComponent ? EmailPriority.HIGH : EmailPriority.NORMAL;
    }

    public String getNormalContent() throws ConsoleIllegalArgumentException {
        StringBuilder content = new StringBuilder();
        content.append("<style type=\"text/css\">");
        content.append(".frame{border:#CCC solid 1px;}");
        content.append("</style>");
        content.append("<table class=\"frame\">");

        //append normal basic info into email body.
        appendItemToEMail(content,"settings_mail_entity_name",  eventData.getEntityName());
        appendItemToEMail(content,"settings_mail_event_type",  eventData.getEventType());
        appendItemToEMail(content,"settings_mail_event_severity", EventSeverity.valueOf(eventData.getSeverity()).toString());

        //append path info into email body.
        appendPathInfoToEmail(content);

        //append time info into email body.
        appendTimeInfoToEmail(content);

        //append BMC MAC, serial number, asset tag into email body.
        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_bmc_mac_address", eventData.getBmcMacAddress());
        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_serial_number", eventData.getSerialNumber());
        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_asset_tag", eventData.getAssetTag());

        //append event description into email body.
        appendItemToEMail(content, "settings_mail_event_description", eventData.getDescription());

        //append source device description into email body.
        appendItemToEMail(content, "settings_mail_entity_desc", eventData.getEntityDesc());

        content.append("</table>");
        return content.toString();
    }

    public String getComponentFaultContent() throws ConsoleIllegalArgumentException {
        StringBuilder content = new StringBuilder();
        content.append("<style type=\"text/css\">");
        content.append(".frame{border:#CCC solid 1px;}");
        content.append("</style>");

        //append table header into email body.
        String tableHeader;
        // The header message sits above the table and, like every title, is appended without
        // escaping.
        if ( isIncludeFaultComponent )
        {
            tableHeader = ConsoleResource.getMessage("settings_mail_component_event_table_header");
        }
        else
        {
            tableHeader = ConsoleResource.getMessage("settings_mail_component_event_table_header2");
        }
        content.append("<br><span>"+tableHeader+"</span><br/><br/>");
        content.append("<table class=\"frame\">");

        //append component event basic info into email body.
        appendItemToEMail(content, "settings_mail_entity_name", eventData.getEntityName());
        // The device type takes the place of the event type used by the other layouts.
        appendItemToEMail(content, "settings_mail_device_type", eventData.getDeviceType());
        appendItemToEMail(content, "settings_mail_event_severity", EventSeverity.valueOf(eventData.getSeverity()).toString());

        //append path info into email body.
        appendPathInfoToEmail(content);

        //append component name and fault status into email body.
        appendItemToEMail(content, "settings_mail_component_name", eventData.getFaultComponent());
        // Component name and status go between the location rows and the time rows, so the row
        // order differs from the normal layout.
        appendItemToEMail(content, "settings_mail_fault_status", eventData.getFaultStatus());

        //append time info into email body.
        appendTimeInfoToEmail(content);

        //append BMC MAC, serial number, asset tag into email body.
        appendItemToEMail(content,InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_bmc_mac_address", eventData.getBmcMacAddress());
        appendItemToEMail(content,InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_serial_number", eventData.getSerialNumber());
        appendItemToEMail(content,InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_asset_tag", eventData.getAssetTag());
        appendItemToEMail(content, "settings_mail_event_description", eventData.getDescription());
        appendItemToEMail(content, "settings_mail_entity_desc", eventData.getEntityDesc());
        content.append("</table>");
        return content.toString();
    }

    /**
     * Four or more E letters give the full weekday name; the month is abbreviated and the day has
     * no leading zero. Names follow the default locale and the date follows the default time zone.
     */
    private String getDateString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEEEEEE MMM d yyyy");
        String str = format.format(date);
        return str;
    }

    /**
     * Gives 24-hour time with seconds followed by the default time zone's short name, for example
     * 09:05:03 and then the zone name.
     */
    private String getTimeString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss z");
        String str = format.format(date);
        return str;
    }

    private void appendPathInfoToEmail(StringBuilder content) {
        // Each location level is its own row and a null level is skipped, so a partial path yields
        // only the levels that are set.
        appendItemToEMail(content, "settings_mail_event_dc", eventData.getDc());
        appendItemToEMail(content, "settings_mail_event_room", eventData.getRoom());
        appendItemToEMail(content, "settings_mail_event_row", eventData.getRow());
        appendItemToEMail(content, "settings_mail_event_rack", eventData.getRack());
        appendItemToEMail(content, "settings_mail_event_chassis", eventData.getChassis());
    }

    private void appendTimeInfoToEmail(StringBuilder content) {
        // The timestamp is formatted before the null check in appendItemToEMail runs, so unlike
        // the other event fields it has to be non-null here. Time comes before date.
        appendItemToEMail(content, "settings_mail_event_time", getTimeString(eventData.getTimestamp()));
        appendItemToEMail(content, "settings_mail_event_date", getDateString(eventData.getTimestamp()));
    }

    private void appendItemToEMail(StringBuilder content, String title, String data) {
        // A null property means the row depends only on its value being non-null.
        appendItemToEMail(content, null, title, data);
    }

    private void appendItemToEMail(StringBuilder content, String checkProperty, String title, String data) {
        // A missing property compares as not "True", so gated rows stay hidden by default; an
        // empty string value still produces a row with an empty cell.
        if (data == null || ((checkProperty != null) && !"True".equalsIgnoreCase(Configuration.getProperty(checkProperty)))) {
            return;
        }

        content.append("<tr>");
        content.append("<td class=\"frame\" style=\"font-weight:bold;\">");
        // The title is a resource key turned into display text and is not escaped; only the data
        // cell goes through escapeHtml.
        content.append(ConsoleResource.getMessage(title));
        content.append("</td>");
        content.append("<td class=\"frame\">");
        content.append(escapeHtml(data));
        content.append("</td>");
        content.append("</tr>");
    }

    private static String escapeHtml(String text) {
        // Escapes the five HTML-special characters, quotes included, so a value is also safe
        // inside an attribute. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        StringBuilder escaped = new StringBuilder(text.length());
        // Each character is checked on its own, and any character other than the five is copied
        // unchanged, so non-ASCII text passes through.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
