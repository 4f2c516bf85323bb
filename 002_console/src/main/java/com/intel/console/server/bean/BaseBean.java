package com.intel.console.server.bean;

import java.io.Serializable;

/**
 * Base of the beans that servlets read from and write to JSON.
 */
public abstract class BaseBean implements Serializable {

    private static final long serialVersionUID = -4385163829510372101L;

}
