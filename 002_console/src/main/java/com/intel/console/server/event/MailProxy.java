/*
 * Keeps the console's mail receivers in memory as a copy of their database rows and hands each
 * event mail to an EmailProcessor, which groups or sends it. Every change writes to the database
 * first and updates the list only if that succeeds, all under the write lock. A failed write
 * therefore never leaves the list holding a receiver the database rejected. Readers take the read
 * lock and get clones or counts. The available flag is set once when the class loads, and
 * EventListener checks it before calling init and close.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.tenantServer.event.TenantMailProxy;

import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.mail.MessagingException;

/**
 * The console's (global) mail receivers, kept in step with T_Email_Receiver, and the mailing of
 * events to them; an event of a tenant's entity is also mailed to that tenant's receivers.
 */
public class MailProxy {
	/**
	 * Becomes true only when both JavaMail classes load in the static block; nothing resets it
	 * afterwards.
	 */
	private static boolean available = false;
	private static MailProxy instance = new MailProxy();

	/**
	 * Replaced whole by init and changed in place by the add, edit and delete methods; every
	 * access goes through lock.
	 */
	private LinkedList<EmailReceiverData> receivers = new LinkedList<EmailReceiverData>();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Owns the queueing, grouping and sending of event mails; init starts it and close stops it.
	 */
	private EmailProcessor emailProcessor = new EmailProcessor();

	static {
		try {
			// If either class is missing, ClassNotFoundException is logged and available stays
			// false.
			Class.forName("com.sun.mail.smtp.SMTPTransport");
			Class.forName("javax.mail.Session");
			available = true;
		} catch (ClassNotFoundException e) {
			AppLogger.warn("mail is not available with exception:" + e.getMessage());
		}
	}

	private MailProxy() {
	}

	public static boolean isAvailable() {
		return available;
	}

	public static MailProxy getInstance() {
		return instance;
	}

	public void init() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		// The database is read before the lock is taken, so readers are not blocked during the
		// query; if it throws, the old list stays and the processor is not started.
		LinkedList<EmailReceiverData> list = DatabaseAccess.getInstance().getEmailReceivers();
		lock.writeLock().lock();
		try {
			receivers = list;
		} finally {
			lock.writeLock().unlock();
		}
		emailProcessor.start();
	}

	public void close() {
		lock.writeLock().lock();
		try {
			// Only the list is emptied here, and the processor is closed after the lock is
			// released.
			receivers.clear();
		} finally {
			lock.writeLock().unlock();
		}
		emailProcessor.close();
	}

	public LinkedList<EmailReceiverData> getEmailReceivers() {
		lock.readLock().lock();
		try {
			// Each receiver is cloned, so a caller can change a result, such as its password,
			// without touching the cached list.
			LinkedList<EmailReceiverData> ret = new LinkedList<EmailReceiverData>();
			for (EmailReceiverData one : receivers) {
				ret.add(one.clone());
			}
			return ret;
		} finally {
			lock.readLock().unlock();
		}
	}

	public IdResponse getEmailReceiversCount() {
		lock.readLock().lock();
		try {
			IdResponse ret = new IdResponse();
			ret.setId(receivers.size());
			return ret;
		} finally {
			lock.readLock().unlock();
		}
	}

	public void addEmailReceiver(EmailReceiverData data)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		lock.writeLock().lock();
		try {
			// If the insert throws, the receiver is never cached, so the memory list and the table
			// stay alike.
			DatabaseAccess.getInstance().addEmailReceiver(data);
			receivers.add(data);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void editEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException,
			ConsoleSecurityException, ConsoleIllegalArgumentException {
		lock.writeLock().lock();
		try {
			// An unknown id throws ConsoleIllegalArgumentException here, before anything is
			// written.
			EmailReceiverData old = find(data.getId());
			// an empty password keeps the stored one
			if (data.getPassword() == null || data.getPassword().length() == 0) {
				data.setPassword(old.getPassword());
			}
			DatabaseAccess.getInstance().editEmailReceiver(data);
			// The edited object takes the old one's place at the same position in the list.
			receivers.set(receivers.indexOf(old), data);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void deleteEmailReceiver(int receiverId) throws ConsoleDbException {
		lock.writeLock().lock();
		try {
			DatabaseAccess.getInstance().deleteEmailReceiver(receiverId);
			// Removes every cached receiver with that id; an id not in the list leaves the memory
			// list unchanged.
			receivers.removeIf(one -> one.getId() == receiverId);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public EmailGroupConfig getEmailGroupConfig() {
		// The console's own grouping settings are stored under EmailUtil.defualtOwnerId as owner.
		return emailProcessor.getEmailGroupConfig(EmailUtil.defualtOwnerId);
	}

	public void editEmailGroupConfig(EmailGroupConfig data) {
		emailProcessor.editEmailGroupConfig(data);
	}

	/**
	 * Queues the event's mail to every receiver; the processor groups or sends it.
	 */
	public void postEmail(EventData eventData) {
		// The receivers are passed as clones, so editing a receiver later does not change mails
		// already queued.
		emailProcessor.addEmail(EmailUtil.defualtOwnerId, getEmailReceivers(), eventData);
		// Tenant receivers are handled after the global mail is queued, and only when the tenant
		// mail proxy is available.
		if (TenantMailProxy.isAvailable()) {
			TenantMailProxy.getInstance().checkAndSendTenantEvent(eventData);
		}
	}

	/**
	 * Sends a test mail to the receiver at once.
	 */
	public void testEmailReceiver(int receiverId)
			throws ConsoleIllegalArgumentException, ConsoleIoException, ConsoleSecurityException {
		EmailReceiverData receiver;
		lock.readLock().lock();
		try {
			// A clone is taken under the read lock so that the slow SMTP exchange below runs
			// without holding any lock.
			receiver = find(receiverId).clone();
		} finally {
			lock.readLock().unlock();
		}
		// A connection value of TLS chooses STARTTLS and SSL a direct SSL connection, both
		// compared case-insensitively, while any other value uses neither; login is asked for with
		// "true", and SmtpClient uses it only when an account is set.
		SmtpClient mailSender = new SmtpClient(receiver.getSmtp(), receiver.getPort(), "true",
				"TLS".equalsIgnoreCase(receiver.getConnection()), "SSL".equalsIgnoreCase(receiver.getConnection()),
				receiver.getAccount(), receiver.getSender(), receiver.getPassword());
		try {
			mailSender.send(new String[] { receiver.getReceiver() }, ConsoleResource.getMessage("settings_mail_subject"),
					ConsoleResource.getMessage("settings_mail_test_email_content"), EmailPriority.NORMAL);
		} catch (MessagingException e) {
			// Mail errors become ConsoleIoException and TLS or SSL failures become
			// ConsoleSecurityException; a missing sender or receiver passes through as
			// SmtpClient's ConsoleIllegalArgumentException.
			throw new ConsoleIoException(e.getMessage(), -1895890944);
		} catch (GeneralSecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(),
					ConsoleSecurityException.ConsoleSecurityExceptionReason.SSL_PROTOCOL, -1895890944);
		}
	}

	/**
	 * The caller must hold the lock; this returns the cached object itself, not a copy.
	 */
	private EmailReceiverData find(int receiverId) throws ConsoleIllegalArgumentException {
		for (EmailReceiverData one : receivers) {
			if (one.getId() == receiverId) {
				return one;
			}
		}
		throw new ConsoleIllegalArgumentException("", -1912012270);
	}
}
