/*
 * Turns one receiver's SMTP settings into JavaMail session properties once, in the constructor.
 * Each send then builds a fresh Session from those properties. Whether to log in is decided at
 * construction and read back from the properties in send, so the two places must stay in
 * agreement.
 */
package com.intel.console.server.event;

import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends an HTML mail through the SMTP server of a mail receiver's settings (javax.mail).
 */
public class SmtpClient {
	/**
	 * Filled only by the constructor; send only reads it.
	 */
	private final Properties properties = new Properties();
	private final String account;
	private final String sender;
	private final String password;

	/**
	 * @param auth "true" to log in with the account and password, when an account is given
	 * @param tls  upgrade the connection with STARTTLS
	 * @param ssl  connect over SSL
	 */
	public SmtpClient(String smtp, int port, String auth, boolean tls, boolean ssl, String account, String sender,
			String password) {
		this.account = account;
		this.sender = sender;
		this.password = password;
		// Logs in only when auth is "true" in any case and the account is not empty; auth "true"
		// with no account sends without logging in.
		boolean login = "true".equalsIgnoreCase(auth) && account != null && account.length() > 0;
		properties.setProperty("mail.smtp.host", smtp);
		properties.setProperty("mail.smtp.port", String.valueOf(port));
		properties.setProperty("mail.smtp.auth", String.valueOf(login));
		properties.setProperty("mail.smtp.starttls.enable", String.valueOf(tls));
		// With TLS chosen, starttls.required makes the send fail when the server offers no
		// STARTTLS, instead of falling back to plain text.
		properties.setProperty("mail.smtp.starttls.required", String.valueOf(tls));
		properties.setProperty("mail.smtp.ssl.enable", String.valueOf(ssl));
		// Both timeouts are in milliseconds, so 30 seconds each to connect and to wait on a read.
		properties.setProperty("mail.smtp.connectiontimeout", "30000");
		properties.setProperty("mail.smtp.timeout", "30000");
	}

	public void send(String[] receivers, String subject, String content, EmailPriority priority)
			throws MessagingException, ConsoleIllegalArgumentException, GeneralSecurityException {
		// Checked before any session is built: a null or empty sender, or a null or empty receiver
		// array, throws.
		if (sender == null || sender.length() == 0 || receivers == null || receivers.length == 0) {
			throw new ConsoleIllegalArgumentException("mail sender or receiver is missing", -1);
		}
		Session session = Session.getInstance(properties);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		for (String receiver : receivers) {
			// InternetAddress.parse accepts a comma-separated list, so one entry can add several
			// recipients.
			message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(receiver));
		}
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		// X-Priority 1 is the highest and 3 is normal; any priority other than HIGH, null
		// included, gets 3.
		message.setHeader("X-Priority", priority == EmailPriority.HIGH ? "1" : "3");
		message.setContent(content, "text/html; charset=UTF-8");
		// Reads back the flag the constructor set, to choose the send that passes the credentials.
		if ("true".equals(properties.getProperty("mail.smtp.auth"))) {
			Transport.send(message, account, password);
		} else {
			Transport.send(message);
		}
	}
}
