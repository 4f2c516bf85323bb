/*
 * Request bean that carries an integer id and one property name and value, both plain strings.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class SetEntityPropertyReq extends BaseBean {

    private static final long serialVersionUID = 2978717335965820247L;

    private int id;
    private String name;
    /**
     * Nothing ties the value to the name. Any string, null included, is stored exactly as passed
     * to setValue.
     */
    private String value;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
