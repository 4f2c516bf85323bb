/*
 * Carries an id and a caps string for an added device; they start as 0 and null and are filled
 * through setters.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class AddDeviceResponse extends BaseBean {

    private static final long serialVersionUID = 3149050667701120195L;

    private int id;
    private String caps;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCaps() {
        return caps;
    }

    public void setCaps(String caps) {
        this.caps = caps;
    }
}
