/*
 * Request naming one item by a string; the name may be null, and nothing checks it here.
 */
package com.intel.console.server.bean;


public class NameRequest extends BaseBean {

    private static final long serialVersionUID = 64630563762490575L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
