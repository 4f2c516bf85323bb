/*
 * Gives the console a single entry point to tenant email features, with the manager class named
 * only as a string and used through reflection. A static initializer sets available by trying to
 * load the SMTP transport and Session classes. Every public operation then calls checkStatus,
 * which throws ConsoleInternalException when mail is unavailable. init loads
 * TenantEmailReceiverManager by name and invokes its init; each other method looks up the manager
 * method by name and parameter types and invokes it on that instance, so init must succeed first.
 * Checked exceptions thrown by the manager itself arrive wrapped in InvocationTargetException and
 * reach callers as IOException.
 */
package com.intel.console.tenantServer.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class TenantMailProxy {
    /**
     * Set by the static initializer and cleared by a failed init; once it is false, every later
     * call, including a retried init, fails in checkStatus.
     */
    private static boolean available = false;
    /**
     * Created lazily by getInstance; no lock guards that creation.
     */
    private static TenantMailProxy instance = null;

    public static boolean isAvailable() {
        return available;
    }

    public static TenantMailProxy getInstance() {
        if (instance == null) {
            instance = new TenantMailProxy();
        }

        return instance;
    }

    /**
     * Any reflection failure clears available. A database or security exception from the manager's
     * own init comes back as InvocationTargetException and is rethrown as IOException carrying
     * that wrapper's message.
     */
    public void init()
            throws ConsoleDbException,
            ConsoleSecurityException,
            IOException {
        try {
            AppLogger.info("MailProxy init");
            checkStatus();

            Class<?> managerClass = Class.forName("com.intel.console.tenantServer.event.TenantEmailReceiverManager");

            // newInstance needs a public no-argument constructor, which the manager has because it
            // declares no constructor.
            this.mailerInstance = managerClass.newInstance();

            Method method = managerClass.getMethod("init");
            method.invoke(this.mailerInstance);
        } catch (IllegalAccessException e) {
            available = false;
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            available = false;
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            available = false;
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            available = false;
            throw new IOException(e.getMessage());
        } catch (ClassNotFoundException e) {
            available = false;
            throw new IOException(e.getMessage());
        } catch (InstantiationException e) {
            available = false;
            throw new IOException(e.getMessage());
        }
    }

    /**
     * close leaves available and mailerInstance as they are, so later calls still reach the
     * manager, whose processor close has set to null.
     */
    public void close()
            throws ConsoleDbException,
            ConsoleSecurityException,
            ConsoleIllegalArgumentException,
            IOException {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                                               .getMethod("close");
            method.invoke(this.mailerInstance);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns the manager's list of clones through an unchecked cast. A CloneNotSupportedException
     * from the manager reaches the caller as IOException.
     */
    public LinkedList<EmailReceiverData> getEmailReceivers(int ownerId)
            throws ConsoleIllegalArgumentException,
            IOException {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                                               .getMethod("getEmailReceivers", int.class);
            return (LinkedList<EmailReceiverData>) method.invoke(this.mailerInstance, ownerId);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Follows the same path as getEmailReceivers and returns the manager's IdResponse holding the
     * count.
     */
    public IdResponse getEmailReceiversCount(int ownerId)throws IOException{
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                    .getMethod("getEmailReceiversCount", int.class);
            return (IdResponse) method.invoke(this.mailerInstance, ownerId);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Unlike the other methods, this swallows every exception, including unavailable mail and a
     * missing manager, prints the stack trace and returns false. Callers therefore only learn
     * whether an email was posted, never why not. The manager's boolean comes back boxed and is
     * unboxed on return.
     */
    public boolean checkAndSendTenantEvent(EventData eventData) {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                    .getMethod("checkAndSendTenantEvent", EventData.class);
            return (Boolean) method.invoke(this.mailerInstance, eventData);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The same translation runs in each forwarding method. IllegalArgumentException from invoke
     * becomes ConsoleIllegalArgumentException with code -1, and SecurityException from the method
     * lookup becomes ConsoleSecurityException with reason NONE. Access, lookup and target
     * exceptions become IOException.
     */
    public void addEmailReceiver(EmailReceiverData data)
            throws ConsoleDbException,
            ConsoleInternalException,
            ConsoleSecurityException,
            ConsoleIllegalArgumentException,
            IOException {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                                               .getMethod("addEmailReceiver", EmailReceiverData.class);
            method.invoke(this.mailerInstance, data);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * A receiver id unknown to that owner makes the manager throw ConsoleIllegalArgumentException,
     * which arrives here wrapped and is rethrown as IOException, not as
     * ConsoleIllegalArgumentException.
     */
    public void editEmailReceiver(EmailReceiverData data)
            throws ConsoleDbException,
            ConsoleInternalException,
            ConsoleSecurityException,
            ConsoleIllegalArgumentException,
            IOException {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                                               .getMethod("editEmailReceiver", EmailReceiverData.class);
            method.invoke(this.mailerInstance, data);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns whatever the manager's processor holds for the owner; an uninitialized processor
     * inside the manager also surfaces as IOException.
     */
    public EmailGroupConfig getEmailGroupConfig(int ownerId)
            throws ConsoleDbException,
            ConsoleInternalException,
            ConsoleSecurityException,
            ConsoleIllegalArgumentException,
            IOException {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                                               .getMethod("getEmailGroupConfig", int.class);
            return (EmailGroupConfig) method.invoke(this.mailerInstance, ownerId);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void editEmailGroupConfig(EmailGroupConfig data)
            throws ConsoleDbException,
            ConsoleInternalException,
            ConsoleSecurityException,
            ConsoleIllegalArgumentException,
            IOException {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                    .getMethod("editEmailGroupConfig", EmailGroupConfig.class);
            method.invoke(this.mailerInstance, data);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The manager ignores unknown ids silently, so this succeeds without effect when the receiver
     * does not exist.
     */
    public void deleteEmailReceiver(int receiverId, int ownerId)
            throws ConsoleDbException,
            ConsoleInternalException,
            ConsoleSecurityException,
            ConsoleIllegalArgumentException,
            IOException {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                                               .getMethod("deleteEmailReceiver", int.class, int.class);
            method.invoke(this.mailerInstance, receiverId, ownerId);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The manager logs its own send failures instead of throwing, so only availability and
     * reflection problems normally reach this caller.
     */
    public void postEmail(EventData eventData, int ownerId)
            throws ConsoleDbException,
            ConsoleInternalException,
            ConsoleSecurityException,
            ConsoleIllegalArgumentException,
            IOException {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                                               .getMethod("postEmail", EventData.class, int.class);
            method.invoke(this.mailerInstance, eventData, ownerId);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * A ConsoleIoException or SSL_PROTOCOL ConsoleSecurityException from the test send reaches the
     * caller as IOException, not as its original type.
     */
    public void testEmailReceiver(int receiverId, int ownerId)
            throws ConsoleDbException,
            ConsoleInternalException,
            ConsoleIllegalArgumentException,
            ConsoleSecurityException,
            IOException {
        try {
            checkStatus();

            Method method = this.mailerInstance.getClass()
                                               .getMethod("testEmailReceiver", int.class, int.class);
            method.invoke(this.mailerInstance, receiverId, ownerId);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    static {
        // Runs once when the class is loaded, so available is decided before getInstance can
        // return. Both classes must load for mail to count as available, and a missing one is
        // logged as a warning rather than thrown.
        try {
            Class.forName("com.sun.mail.smtp.SMTPTransport");
            Class.forName("javax.mail.Session");
            available = true;
            AppLogger.info("mail is available");
        } catch (ClassNotFoundException e) {
            AppLogger.warn("mail is not available with exception:" + e.getMessage());
            available = false;
        }
    }

    /**
     * Every public operation calls this first, so nothing is looked up or invoked while mail is
     * unavailable.
     */
    private void checkStatus()
            throws ConsoleInternalException {
        if (!available) {
            throw new ConsoleInternalException("mailer is not available", -1);
        }
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private TenantMailProxy() {
    }

    /**
     * Null until init succeeds; typed as Object and used only through reflection.
     */
    private Object mailerInstance = null;
}
