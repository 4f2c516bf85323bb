/*
 * Answer carrying a list of ids; the boxed Integer entries may be null, and the array is not
 * copied.
 */
package com.intel.console.server.bean;

public class IdArrayResponse extends BaseBean {

    private static final long serialVersionUID = -1130744145439850636L;

    private Integer[] ids;

    public Integer[] getIds() {
        return ids;
    }

    public void setIds(Integer[] ids) {
        this.ids = ids;
    }
}
