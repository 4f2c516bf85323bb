/*
 * Holds one owner's settings for grouping event mails, passed between MailProxy and
 * EmailProcessor; groupBy carries the name of an EmailGroupBy constant as a plain string, and
 * nothing here checks its value.
 */
package com.intel.console.server.event.emailGroup;

public class EmailGroupConfig {

    private String groupBy;
    private long groupWait;
    private int id;
    /**
     * MailProxy reads and edits the console's own settings under EmailUtil.defualtOwnerId.
     */
    private int ownerId;
    private long repeatInterval;
    private boolean enabled;

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public long getGroupWait() {
        return groupWait;
    }

    public void setGroupWait(long groupWait) {
        this.groupWait = groupWait;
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

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(long repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
