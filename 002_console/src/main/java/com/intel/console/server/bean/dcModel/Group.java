/*
 * Plain bean for a group, holding an int id, a name and a path string. Each is read and written
 * through its own getter and setter with no checks, so a null name or path passes through
 * unchanged.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class Group extends BaseBean {

    private static final long serialVersionUID = -4002257601252097536L;

    private int id;
    private String name;
    private String path;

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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
