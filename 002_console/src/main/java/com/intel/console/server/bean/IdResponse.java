/*
 * Answer holding one id, such as the event id jvDefineEvent returns. The no-argument constructor
 * and the setter let it be built empty and filled later.
 */
package com.intel.console.server.bean;

public class IdResponse extends BaseBean {

    private static final long serialVersionUID = -548722145357747609L;

    private int id;

    public IdResponse() {
    }

    public IdResponse(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
