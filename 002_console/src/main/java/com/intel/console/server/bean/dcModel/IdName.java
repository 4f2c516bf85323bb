/*
 * Pairs an int id with a name string. It is built either empty, leaving id 0 and name null, or in
 * one step through the two-argument constructor, and both fields stay writable through setters
 * afterwards.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class IdName extends BaseBean {

    private static final long serialVersionUID = -336845712590816864L;

    private int id;
    private String name;

    public IdName() {
    }

    public IdName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
