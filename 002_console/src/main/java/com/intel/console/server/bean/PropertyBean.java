/*
 * Carries one name and value pair of strings.
 */
package com.intel.console.server.bean;

public class PropertyBean extends BaseBean {

    private static final long serialVersionUID = -400341569100080992L;

    private String name;
    private String value;

    public PropertyBean() {
    }

    /**
     * Stores both strings as given. The no-argument constructor instead leaves both null until the
     * setters run, and neither path checks for null or empty text.
     */
    public PropertyBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
