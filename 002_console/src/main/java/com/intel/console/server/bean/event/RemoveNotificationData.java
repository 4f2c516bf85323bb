/*
 * Request bean with an id and a notification flag. Only getters are declared, so the flag keeps
 * its default of false within this class.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class RemoveNotificationData extends BaseBean {

    private static final long serialVersionUID = -1306949622580296505L;

    private int id;
    private boolean notification;

    public int getId() {
        return id;
    }

    public boolean isNotification() {
        return notification;
    }
}
