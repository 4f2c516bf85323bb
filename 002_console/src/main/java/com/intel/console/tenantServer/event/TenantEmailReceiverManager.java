/*
 * Keeps each tenant's email receivers in an in-memory map keyed by owner id, loaded from
 * TenantDatabaseAccess at init and guarded by a read-write lock. Add, edit and delete write to the
 * database first and change the map only after that call returns, so a database exception leaves
 * the map as it was. Events are routed by looking up the owner of the event's entity through
 * TenantDcModel.getOwnerId and handing cloned receivers to an EmailProcessor that init creates and
 * starts. init must run before the other methods; close clears the map and closes the processor.
 */
package com.intel.console.tenantServer.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.EmailProcessor;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.tenantServer.datalogic.TenantDatabaseAccess;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.mail.MessagingException;

public class TenantEmailReceiverManager {

    /**
     * Loads the receivers under the write lock so no reader sees the map while it is being
     * replaced, then starts the processor outside the lock. If the database load throws, no
     * processor is created.
     */
    public void init()
            throws ConsoleDbException,
            ConsoleSecurityException {
        this.destination_table_rw_lock.writeLock().lock();
        try {
            // get destinations by owner id
            this.ownerIdDestinationMap = TenantDatabaseAccess.getInstance().getEmailReceivers();
        } finally {
            this.destination_table_rw_lock.writeLock().unlock();
        }

        this.emailProcessor = new EmailProcessor();
        this.emailProcessor.start();
    }

    public void close()
            throws ConsoleDbException,
            ConsoleSecurityException {
        this.destination_table_rw_lock.writeLock().lock();
        try {
            this.ownerIdDestinationMap.clear();
        } finally {
            this.destination_table_rw_lock.writeLock().unlock();
        }
        if (this.emailProcessor != null) {
            this.emailProcessor.close();
            this.emailProcessor = null;
        }
    }
    /**
     * Returns clones of the owner's receivers, so callers, including the email processor reached
     * through postEmail, can change them without touching the cached entries. An unknown owner
     * yields an empty list.
     */
    public LinkedList<EmailReceiverData> getEmailReceivers(int ownerId) throws CloneNotSupportedException {
        this.destination_table_rw_lock.readLock().lock();
        try {
            LinkedList<EmailReceiverData> ret = new LinkedList<EmailReceiverData>();
            if (this.ownerIdDestinationMap.containsKey(ownerId)) {
                for (EmailReceiverData one : this.ownerIdDestinationMap.get(ownerId)) {
                    ret.add(one.clone());
                }
            }

            return ret;
        } finally {
            this.destination_table_rw_lock.readLock().unlock();
        }
    }

    /**
     * An unknown owner gives a count of 0; the count travels in the id field of IdResponse.
     */
    public IdResponse getEmailReceiversCount(int ownerId){
        this.destination_table_rw_lock.readLock().lock();
        try {
            IdResponse ret = new IdResponse();
            int count = 0;
            if (this.ownerIdDestinationMap.containsKey(ownerId)) {
                count = this.ownerIdDestinationMap.get(ownerId).size();
            }
            ret.setId(count);
            return ret;
        } finally {
            this.destination_table_rw_lock.readLock().unlock();
        }
    }

    /**
     * The caller's object itself, not a copy, is stored in the map after the database insert, so
     * later changes the caller makes to it also show up in the cache.
     */
    public void addEmailReceiver(EmailReceiverData data)
            throws ConsoleDbException,
            ConsoleInternalException,
            ConsoleSecurityException {
        this.destination_table_rw_lock.writeLock().lock();
        try {
            TenantDatabaseAccess.getInstance().addEmailReceiver(data);

            LinkedList<EmailReceiverData> destination = this.ownerIdDestinationMap.get(data.getOwnerId());
            if (destination == null) {
                destination = new LinkedList<EmailReceiverData>();
                this.ownerIdDestinationMap.put(data.getOwnerId(), destination);
            }
            destination.add(data);
        } finally {
            this.destination_table_rw_lock.writeLock().unlock();
        }
    }

    /**
     * Delegates to the processor created in init, so this requires init to have run and close not
     * to have run yet.
     */
    public EmailGroupConfig getEmailGroupConfig(int ownerId) {
        return emailProcessor.getEmailGroupConfig(ownerId);
    }

    public void editEmailGroupConfig(EmailGroupConfig data) {
        emailProcessor.editEmailGroupConfig(data);
    }

    /**
     * Looks for the receiver id only among the given owner's entries, so an id that belongs to
     * another owner is rejected with ConsoleIllegalArgumentException, just like an unknown id.
     */
    public void editEmailReceiver(EmailReceiverData data)
            throws ConsoleDbException,
            ConsoleIllegalArgumentException,
            ConsoleInternalException,
            ConsoleSecurityException {
        this.destination_table_rw_lock.writeLock().lock();
        try {
            EmailReceiverData oldData = null;
            for (EmailReceiverData existingData : this.ownerIdDestinationMap.getOrDefault(data.getOwnerId(), new LinkedList<>())) {
                if (existingData.getId() == data.getId()) {
                    oldData = existingData;
                    break;
                }
            }

            if (oldData == null) {
                throw new ConsoleIllegalArgumentException("", -1912012270);
            }

            // set origin password if no new password is set
            if ((data.getPassword() == null) || (data.getPassword().length() == 0)) {
                // This writes the old password into the caller's object, so the database update
                // below stores the unchanged password.
                data.setPassword(oldData.getPassword());
            }

            TenantDatabaseAccess.getInstance().editEmailReceiver(data);

            // Fields are copied onto the cached object instead of replacing it, so the list keeps
            // the same element and its id and owner id stay as they were.
            oldData.setSmtp(data.getSmtp());
            oldData.setPort(data.getPort());
            oldData.setConnection(data.getConnection());
            oldData.setAccount(data.getAccount());
            oldData.setPassword(data.getPassword());
            oldData.setSender(data.getSender());
            oldData.setReceiver(data.getReceiver());
            oldData.setCustomEventOnly(data.isCustomEventOnly());
        } finally {
            this.destination_table_rw_lock.writeLock().unlock();
        }
    }

    /**
     * An unknown id, or an id from another owner's list, returns silently with no database call.
     * Otherwise the row is deleted first and then removed from the cache. The owner's list stays
     * in the map even when it becomes empty.
     */
    public void deleteEmailReceiver(int receiverId, int ownerId)
            throws ConsoleDbException {
        this.destination_table_rw_lock.writeLock().lock();
        try {
            EmailReceiverData oldData = null;
            for (EmailReceiverData existingData : this.ownerIdDestinationMap.getOrDefault(ownerId, new LinkedList<>())) {
                if (existingData.getId() == receiverId) {
                    oldData = existingData;
                    break;
                }
            }

            if (oldData == null) {
                return;
            }
            TenantDatabaseAccess.getInstance().deleteEmailReceiver(receiverId);
            // get(ownerId) cannot be null here because the match was just found in that list.
            this.ownerIdDestinationMap.get(ownerId).remove(oldData);
        } finally {
            this.destination_table_rw_lock.writeLock().unlock();
        }
    }

    /**
     * Reads receivers through getEmailReceivers, which takes the read lock itself, and logs any
     * Throwable instead of propagating it, so a failing email never reaches the event path. When
     * the processor is null, before init or after close, the event is dropped.
     */
    public void postEmail(EventData eventData, int ownerId)
            throws ConsoleStubException {
        if (this.emailProcessor != null) {
            try {
                LinkedList<EmailReceiverData> receivers = this.getEmailReceivers(ownerId);
                this.emailProcessor.addEmail(ownerId, receivers, eventData);
            } catch (Throwable e) {
                AppLogger.error("Failed to postEmail(eventData=" + eventData + ") with e=" + e, e);
            }
        }
    }

    /**
     * An owner id of zero or below, including the -1 that getOwnerId returns for every lookup
     * failure, means nothing is sent. The return value says whether the event was posted.
     */
    public boolean checkAndSendTenantEvent(EventData eventData)
            throws ConsoleStubException {
        int ownerId = TenantDcModel.getOwnerId(eventData.getEntityId());
        if (ownerId > 0) {
            postEmail(eventData, ownerId);
            return true;
        }

        return false;
    }

    public void testEmailReceiver(int receiverId, int ownerId)
            throws IOException,
            ConsoleIllegalArgumentException,
            ConsoleIoException,
            ConsoleSecurityException {
        // The read lock is held through the whole SMTP send below, so add, edit and delete wait
        // until the test mail finishes or fails.
        this.destination_table_rw_lock.readLock().lock();

        try {
            EmailReceiverData receiver = null;
            for (EmailReceiverData existingData : this.ownerIdDestinationMap.getOrDefault(ownerId, new LinkedList<>())) {
                if (existingData.getId() == receiverId) {
                    receiver = existingData;
                    break;
                }
            }

            if (receiver == null) {
                throw new ConsoleIllegalArgumentException("", -1912012270);
            }

            // The connection setting is matched case-insensitively, so "tls" or "Ssl" set the
            // matching flag, and any other value leaves both flags false.
            TenantSmtpClient mailSender = new TenantSmtpClient(
                    receiver.getSmtp(),
                    receiver.getPort(),
                    "true",
                    "TLS".equalsIgnoreCase(receiver.getConnection()),
                    "SSL".equalsIgnoreCase(receiver.getConnection()),
                    receiver.getAccount(),
                    receiver.getSender(),
                    receiver.getPassword()
            );
            try {
                mailSender.send(new String[]{receiver.getReceiver()},
                        ConsoleResource.getMessage("settings_mail_subject"),
                        ConsoleResource.getMessage("settings_mail_test_email_content"),
                        EmailPriority.NORMAL
                );
            } catch (MessagingException e) {
                // Mail failures surface as ConsoleIoException, and security failures surface as
                // ConsoleSecurityException with reason SSL_PROTOCOL.
                e.printStackTrace();
                throw new ConsoleIoException(e.getMessage(), -1895890944);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.SSL_PROTOCOL, -1895890944);
            }

        } finally {
            this.destination_table_rw_lock.readLock().unlock();
        }
    }

    /**
     * Maps an owner id to that owner's receivers; it is read and written only while
     * destination_table_rw_lock is held.
     */
    private HashMap<Integer, LinkedList<EmailReceiverData>> ownerIdDestinationMap = new HashMap<>();
    private ReentrantReadWriteLock destination_table_rw_lock = new ReentrantReadWriteLock();
    /**
     * Set by init and null before init and after close; postEmail checks for null, but the
     * group-config methods do not.
     */
    private EmailProcessor emailProcessor;
}
