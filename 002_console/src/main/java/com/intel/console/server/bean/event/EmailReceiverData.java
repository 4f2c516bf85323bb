/*
 * Bean for one email receiver's settings: SMTP server, port, connection kind, sender and receiver,
 * account and password, an owner id, and a flag for custom events only. clone gives a
 * field-by-field copy. Because the fields are strings, ints and a boolean, the copy shares only
 * immutable strings, and setting a field on the copy leaves the original unchanged.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class EmailReceiverData extends BaseBean implements Cloneable {

    private static final long serialVersionUID = -1734869814255448773L;

    private String account;
    private String connection;
    private int id;
    private int ownerId;
    /**
     * Held as a plain string in this bean and carried over as-is by clone.
     */
    private String password;
    private int port;
    private String receiver;
    private String sender;
    private String smtp;
    /**
     * Defaults to false when a receiver is built without calling the setter.
     */
    private boolean customEventOnly;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSmtp() {
        return smtp;
    }

    public void setSmtp(String smtp) {
        this.smtp = smtp;
    }

    public boolean isCustomEventOnly() {
        return customEventOnly;
    }

    public void setCustomEventOnly(boolean customEventOnly) {
        this.customEventOnly = customEventOnly;
    }

    @Override
    public EmailReceiverData clone() {
        try {
            // Object.clone makes the shallow copy; the cast is safe because the copy has this
            // object's runtime class.
            return (EmailReceiverData) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable. Wrapping it keeps a
            // checked exception out of clone's signature.
            throw new AssertionError(e);
        }
    }
}
