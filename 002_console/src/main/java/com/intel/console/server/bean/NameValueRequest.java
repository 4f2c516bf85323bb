/*
 * Fixed pair of a name and an integer value. The fields are set only by the constructor, and there
 * is no no-argument constructor.
 */
package com.intel.console.server.bean;

public class NameValueRequest extends BaseBean {

    private static final long serialVersionUID = -653250672536850223L;
    private String name;
    private int value;

    public NameValueRequest(String name, int value) {
        this.name = name;
        this.value = value;
    }


    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
