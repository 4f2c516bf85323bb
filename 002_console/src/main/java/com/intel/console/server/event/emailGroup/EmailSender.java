/*
 * Turns a batch of events into an Email and delivers it to one receiver over SMTP. Server, port,
 * login and transport mode all come from that receiver's data, and every send failure is logged
 * rather than thrown.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.SmtpClient;
import com.intel.console.server.event.emailGroup.email.Email;
import com.intel.console.server.event.emailGroup.email.EmailMulti;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.LinkedList;

import javax.mail.MessagingException;

public class EmailSender {

	/**
	 * An empty batch returns before any email is built, so no empty message is sent.
	 */
	public static void sendEmail(EmailGroupConfig config, EmailReceiverData receiver, LinkedList<EventData> eventDatasToSend) {
		if (eventDatasToSend.isEmpty()) {
			return;
		}
		Email email = new EmailMulti(config, receiver, eventDatasToSend);
		sendEmail(email);
	}

	public static void sendEmail(Email email) {
		String connection = email.getReceiver().getConnection();
		// The connection string picks the transport case-insensitively: "tls" sets only the TLS
		// flag, "SSL" sets only the SSL flag, and any other value leaves both false.
		SmtpClient mailSender = new SmtpClient(
				email.getReceiver().getSmtp(), 
				email.getReceiver().getPort(), 
				"true", 
				"TLS".equalsIgnoreCase(connection), 
				"SSL".equalsIgnoreCase(connection), 
				email.getReceiver().getAccount(), 
				email.getReceiver().getSender(), 
				email.getReceiver().getPassword()
				);

		// Messaging and argument errors are logged as warnings and anything else as an error. The
		// caller never learns whether delivery worked.
		try {
			AppLogger.debug("begin send email:" + email.getContent());
			mailSender.send(new String[] {email.getReceiver().getReceiver()}, email.getSubject(),
				email.getContent(), email.getPriority());
			AppLogger.debug("end send email");
		}
		catch(MessagingException e) {
			AppLogger.warn("Send email to " + email.getReceiver().getReceiver() + " with exception:"+e.getMessage());
		}
		catch(ConsoleIllegalArgumentException ee) {
			AppLogger.warn("Send email to " + email.getReceiver().getReceiver() + " with exception:"+ee.getMessage());
		}
		catch(Exception e) {
			AppLogger.error("send email exception:"+e.getMessage());
		}
	}
}
