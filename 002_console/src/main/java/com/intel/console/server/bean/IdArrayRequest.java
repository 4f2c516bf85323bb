/*
 * Request bean holding an integer id array; the setter stores and the getter returns that same
 * array reference.
 */
package com.intel.console.server.bean;

public class IdArrayRequest extends BaseBean {

    private static final long serialVersionUID = 2716893634916182921L;

    private int[] id;

    public void setId(int[] Id) {
        this.id = Id;
    }

    public int[] getId() {
        return id;
    }

}
