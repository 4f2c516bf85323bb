/*
 * Builds SNMPv2c trap PDUs with snmp4j and sends them over UDP, either for a stored event or as a
 * test of one destination. For an event, the console's destinations are copied from
 * SnmpTrapRecieverManager and any destinations TenantSnmpTrapRecieverManager returns for that
 * event are added. One PDU is then built and sent to each destination in turn. Every PDU starts
 * with sysUpTime and snmpTrapOID before its own variables. All sends share one Snmp session that
 * the singleton creates on first use.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.tenantServer.event.TenantSnmpTrapRecieverManager;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends events as SNMPv2c traps (snmp4j) to the trap destinations: the console's own, and those of
 * the tenant that owns the event's entity. No MIB ships with the console; the trap and its
 * variables use OIDs under the enterprise number kept for documentation (32473, RFC 5612).
 */
public class EventTrapSender {
	/**
	 * The value placed in snmpTrapOID for a stored event, while TEST_TRAP marks a trap sent only
	 * to check a destination.
	 */
	public static final OID EVENT_TRAP = new OID("1.3.6.1.4.1.32473.1.0.1");
	public static final OID TEST_TRAP = new OID("1.3.6.1.4.1.32473.1.0.2");
	/** Variables of an event trap: base.1 entity id, .2 entity name, .3 asset tag, .4 severity, .5 event
	 * type, .6 time, .7 description. */
	public static final OID EVENT_VARIABLES = new OID("1.3.6.1.4.1.32473.1.1");

	/**
	 * Created eagerly, so every caller shares this one object and its Snmp session.
	 */
	private static EventTrapSender instance = new EventTrapSender();
	/**
	 * Null until the first send; only session() creates it, under the object's monitor.
	 */
	private Snmp snmp;

	private EventTrapSender() {
	}

	public static EventTrapSender getInstance() {
		return instance;
	}

	/**
	 * The list returned here is a copy, so adding the tenant destinations below changes neither
	 * SnmpTrapRecieverManager's cached list nor any later caller's view.
	 */
	public void sendTrapToAllDestination(EventData data) {
		LinkedList<SnmpTrapRecieverData> destinations = SnmpTrapRecieverManager.getInstance().getSnmpTrapRecievers();
		LinkedList<SnmpTrapRecieverData> tenantDestinations = TenantSnmpTrapRecieverManager.getInstance()
				.getTenantTrapDestination(data);
		if (tenantDestinations != null) {
			destinations.addAll(tenantDestinations);
		}
		// With no destination at all, no PDU is built and nothing is sent.
		if (destinations.isEmpty()) {
			return;
		}
		PDU pdu = eventTrap(data);
		// The same PDU object goes to every destination, and a failure is logged and skipped so
		// the remaining destinations still get the trap.
		for (SnmpTrapRecieverData destination : destinations) {
			try {
				send(pdu, destination);
			} catch (IOException e) {
				AppLogger.warn("Failed to send trap to " + destination.getDestination() + ":" + destination.getPort()
						+ ", exception:" + e.getMessage());
			}
		}
	}

	public void sendTestTrap(SnmpTrapRecieverData destination) throws ConsoleIoException {
		PDU pdu = trap(TEST_TRAP);
		try {
			send(pdu, destination);
		} catch (IOException e) {
			// Unlike event traps, a failed test trap reaches the caller as ConsoleIoException,
			// with the IOException kept as its cause.
			throw new ConsoleIoException(e.getMessage(), e, -1895890944);
		}
	}

	/**
	 * The trap of an event.
	 */
	public static PDU eventTrap(EventData data) {
		String severity;
		// The severity is sent as the EventSeverity constant's name when valueOf maps it, and as
		// its String.valueOf text if that lookup throws for any reason.
		try {
			severity = EventSeverity.valueOf(data.getSeverity()).name();
		} catch (Exception e) {
			severity = String.valueOf(data.getSeverity());
		}
		PDU pdu = trap(EVENT_TRAP);
		pdu.add(new VariableBinding(new OID(EVENT_VARIABLES).append(1), new Integer32(data.getEntityId())));
		pdu.add(new VariableBinding(new OID(EVENT_VARIABLES).append(2), text(data.getEntityName())));
		pdu.add(new VariableBinding(new OID(EVENT_VARIABLES).append(3), text(data.getAssetTag())));
		pdu.add(new VariableBinding(new OID(EVENT_VARIABLES).append(4), text(severity)));
		pdu.add(new VariableBinding(new OID(EVENT_VARIABLES).append(5), text(data.getEventType())));
		// SimpleDateFormat uses the server's default time zone and ends with a numeric offset such
		// as +0800; a null timestamp becomes an empty string through text().
		pdu.add(new VariableBinding(new OID(EVENT_VARIABLES).append(6), text(data.getTimestamp() == null ? null
				: new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").format(data.getTimestamp()))));
		// SNMP events carry their original trap message here in place of the description.
		pdu.add(new VariableBinding(new OID(EVENT_VARIABLES).append(7),
				text(data.isSnmpEvent() ? data.getSnmpMsg() : data.getDescription())));
		return pdu;
	}

	private static PDU trap(OID trapOid) {
		PDU pdu = new PDU();
		pdu.setType(PDU.TRAP);
		// RuntimeMXBean uptime is in milliseconds and TimeTicks count hundredths of a second, so
		// an uptime of 12345 ms is sent as 1234 ticks.
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime,
				new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOid));
		return pdu;
	}

	/**
	 * A null becomes an empty OctetString, so each of the seven variables is present even when its
	 * field is missing.
	 */
	private static OctetString text(String value) {
		return new OctetString(value == null ? "" : value);
	}

	private void send(PDU pdu, SnmpTrapRecieverData destination) throws IOException {
		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>();
		// A null community is sent as an empty OctetString rather than failing.
		target.setCommunity(new OctetString(destination.getCommunity() == null ? "" : destination.getCommunity()));
		// The host name is resolved on each send; an unknown host throws UnknownHostException,
		// which is an IOException and is handled like any other send failure.
		target.setAddress(new UdpAddress(InetAddress.getByName(destination.getDestination()), destination.getPort()));
		target.setVersion(SnmpConstants.version2c);
		session().send(pdu, target);
	}

	/**
	 * Synchronized, so two first sends running at once create only one session.
	 */
	private synchronized Snmp session() throws IOException {
		if (snmp == null) {
			// traps get no answer, so the session sends without listening
			snmp = new Snmp(new DefaultUdpTransportMapping());
		}
		return snmp;
	}
}
