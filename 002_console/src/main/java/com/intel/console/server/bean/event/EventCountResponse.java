/*
 * Response bean that pairs an event count with an integer setting, both plain ints that default to
 * 0.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class EventCountResponse extends BaseBean {

    private static final long serialVersionUID = -922714162588493570L;

    private int count;
    private int setting;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSetting() {
        return setting;
    }

    public void setSetting(int setting) {
        this.setting = setting;
    }
}
