/*
 * Routes event emails per owner to either the grouping-and-silence processor or the default
 * one-email-per-receiver processor, and reads or edits the owner's grouping settings in the
 * database. Both processors are shared singletons that close() shuts down. start() does nothing
 * here.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.emailGroup.EmailGroupBy;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.LinkedList;

public class EmailProcessor {
    public void start() {
    }

    public void close() {
        EmailProcessorDefault.get().close();
        EmailProcessorGroupSilence.get().close();
    }

    public void addEmail(int ownerId, LinkedList<EmailReceiverData> receiver, EventData eventData) {
        // A null or empty receiver list sends nothing and skips the database lookup.
        if (receiver == null || receiver.size() == 0) {
            return;
        }

        EmailGroupConfig config = getEmailGroupConfig(ownerId);

        if (config.isEnabled()) {
            EmailProcessorGroupSilence.get().addEmail(config, receiver, eventData);
        } else {
            EmailProcessorDefault.get().addEmail(config, receiver, eventData);
        }
    }

    /**
     * Database errors are logged and replaced by a newly built EmailGroupConfig, so addEmail still
     * routes the email using that object's defaults.
     */
    public EmailGroupConfig getEmailGroupConfig(int ownerId) {
        try {
            return DatabaseAccess.getInstance().getEmailGroupConfig(ownerId);
        } catch (Throwable t) {
            t.printStackTrace();
            AppLogger.error("Failed to getEmailGroupConfig(ownerId=" + ownerId + ") with t=" + t, t);
        }
        return new EmailGroupConfig();
    }

    public void editEmailGroupConfig(EmailGroupConfig data) {
        try {
            DatabaseAccess.getInstance().editEmailGroupConfig(data);
        } catch (Throwable t) {
            t.printStackTrace();
            AppLogger.error("Failed to editEmailGroupConfig(data=" + data + ") with t=" + t, t);
        }
    }

    /**
     * Builds an enabled config that groups all events, with a group wait of 5 * 60 and a repeat
     * interval of 1, without touching the database.
     */
    public EmailGroupConfig getEmailGroupConfigTest(int ownerId) {
        EmailGroupConfig config = new EmailGroupConfig();
        config.setOwnerId(ownerId);
        config.setEnabled(true);

        config.setGroupBy(EmailGroupBy.All.name());
        config.setGroupWait(5 * 60);
        config.setRepeatInterval(1);

        return config;
    }
}
