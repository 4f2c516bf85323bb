/*
 * Each test starts a GreenMail SMTP server on a free loopback port and a matching receiver. It
 * then hands events to the EmailProcessorGroupSilence singleton with an enabled config whose group
 * wait and repeat interval are both 1, and reads the mail bodies that arrive. The first test
 * expects events grouped per entity into separate mails, none sent at once. The second expects one
 * mail under All grouping in which an unchanged repeat is left out. A change to return-to-normal,
 * or a repeat past the interval, is still included.
 */
package com.intel.console.server.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.event.emailGroup.EmailGroupBy;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Grouping and silence of event mails, sent to a local SMTP server.
 */
public class EmailProcessorGroupSilenceTest {
	private GreenMail smtp;
	/**
	 * JUnit creates a new instance for each test, so this list holds exactly the one receiver
	 * added in startSmtp.
	 */
	private LinkedList<EmailReceiverData> receivers = new LinkedList<EmailReceiverData>();

	@BeforeClass
	public static void configure() {
		// the logger reads the configuration, which logs while it loads
		Configuration.getProperty(InternalProperty.APP_LOG_LEVEL.name());
	}

	@Before
	public void startSmtp() throws Exception {
		int port;
		// Binding port 0 makes the OS pick a free port. The socket is closed at once so GreenMail
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.start();
		EmailReceiverData receiver = new EmailReceiverData();
		receiver.setId(1);
		receiver.setSmtp("127.0.0.1");
		receiver.setPort(port);
		receiver.setConnection("None");
		receiver.setSender("console@localhost");
		receiver.setReceiver("admin@localhost");
		receivers.add(receiver);
	}

	@After
	public void stopSmtp() {
		// Stopping after each test lets the next one start a fresh server with an empty inbox on a
		// new port.
		smtp.stop();
	}

	/**
	 * Owner -1, enabled, grouped by the given key, with group wait and repeat interval of 1. The
	 * second test treats this repeat interval as one hour.
	 */
	private static EmailGroupConfig config(EmailGroupBy groupBy) {
		EmailGroupConfig config = new EmailGroupConfig();
		config.setOwnerId(-1);
		config.setEnabled(true);
		config.setGroupBy(groupBy.name());
		config.setGroupWait(1);
		config.setRepeatInterval(1);
		return config;
	}

	/**
	 * The entity name is "node-" plus the id, which is what the mail bodies are searched for.
	 * Every event is a Warning, timestamped with the given milliseconds.
	 */
	private static EventData event(int entityId, String type, int notificationId, boolean returnToNormal,
			long time, String description) {
		EventData data = new EventData();
		data.setEntityId(entityId);
		data.setEntityName("node-" + entityId);
		data.setFullPath("dc-1");
		data.setEventType(type);
		data.setNotificationId(notificationId);
		data.setReturnToNormal(returnToNormal);
		data.setSeverity(EventSeverity.Warning.getValue());
		data.setTimestamp(new Date(time));
		data.setDescription(description);
		return data;
	}

	/**
	 * Waits up to 10 s for at least count mails and fails if they do not arrive. Returns the
	 * bodies of every mail received, which may be more than count.
	 */
	private List<String> bodies(int count) throws Exception {
		assertTrue(smtp.waitForIncomingEmail(10000, count));
		List<String> bodies = new ArrayList<String>();
		for (MimeMessage message : smtp.getReceivedMessages()) {
			bodies.add(GreenMailUtil.getBody(message));
		}
		return bodies;
	}

	@Test
	public void eventsOfOneEntityShareAMailSentAfterTheGroupWait() throws Exception {
		long now = System.currentTimeMillis();
		EmailProcessorGroupSilence.get().addEmail(config(EmailGroupBy.Entity), receivers,
				event(1, "IT_EQPMNT_PWR", 7, false, now, "power high"));
		EmailProcessorGroupSilence.get().addEmail(config(EmailGroupBy.Entity), receivers,
				event(1, "MAX_INLET_TEMP", 8, false, now, "inlet hot"));
		EmailProcessorGroupSilence.get().addEmail(config(EmailGroupBy.Entity), receivers,
				event(2, "IT_EQPMNT_PWR", 9, false, now, "power high too"));
		// Mails are held for the group wait, so none may have arrived right after adding.
		assertEquals(0, smtp.getReceivedMessages().length);

		// Two mails are expected: one for entity 1 with both of its events, and one for entity 2.
		List<String> bodies = bodies(2);
		assertEquals(2, bodies.size());
		// The order of arrival is not fixed, so the mail for node-1 is picked by its content.
		String first = bodies.get(0).contains("node-1") ? bodies.get(0) : bodies.get(1);
		String second = bodies.get(0).contains("node-1") ? bodies.get(1) : bodies.get(0);
		assertTrue(first.contains("power high") && first.contains("inlet hot") && !first.contains("node-2"));
		assertTrue(second.contains("power high too") && !second.contains("node-1"));
	}

	@Test
	public void aRepeatIsSilencedUntilItsStatusChanges() throws Exception {
		long now = System.currentTimeMillis();
		EmailGroupConfig config = config(EmailGroupBy.All);
		// Same entity, type and notification 11 throughout. The first event opens the status and
		// is mailed. The second, a minute later with the same status, is silenced. The third
		// changes to return-to-normal and is mailed.
		EmailProcessorGroupSilence.get().addEmail(config, receivers, event(3, "CPU_TEMP", 11, false, now, "cpu hot"));
		EmailProcessorGroupSilence.get().addEmail(config, receivers,
				event(3, "CPU_TEMP", 11, false, now + 60000, "cpu still hot"));
		EmailProcessorGroupSilence.get().addEmail(config, receivers,
				event(3, "CPU_TEMP", 11, true, now + 120000, "cpu back to normal"));
		// a repeat after the repeat interval (1 hour) is mailed again
		EmailProcessorGroupSilence.get().addEmail(config, receivers,
				event(3, "CPU_TEMP", 11, true, now + 120000 + 3600000, "cpu normal an hour on"));

		// All grouping puts everything into a single mail.
		String body = bodies(1).get(0);
		assertTrue(body.contains("cpu hot") && body.contains("cpu back to normal")
				&& body.contains("cpu normal an hour on"));
		// The repeat within the interval with an unchanged status must be absent.
		assertTrue(!body.contains("cpu still hot"));
	}
}
