/*
 * Request holding one id, with a getter only. It is 0 by default, which jvGetServer reads as all
 * servers.
 */
package com.intel.console.server.bean;


public class IdRequest extends BaseBean {

    private static final long serialVersionUID = 2630958985397333384L;

    private int id;

    public int getId() {
        return id;
    }
}
