package com.intel.console.server.bean;

/**
 * The message of a failed op and, for an illegal argument, its field errors.
 */
public class ErrorObj extends BaseBean {

    private static final long serialVersionUID = 2604717384263711316L;

    private String message;
    private String[] fieldErrors;

    public ErrorObj(String message, String[] fieldErrors) {
        this.message = message;
        this.fieldErrors = fieldErrors;
    }

    public String getMessage() {
        return message;
    }

    public String[] getFieldErrors() {
        return fieldErrors;
    }
}
