/*
 * Failure answer bean that enforces nothing between its fields. errorMessage and the message
 * inside errorObj may differ, and any of them may stay null.
 */
package com.intel.console.server.bean;

/**
 * The answer of an op that failed: the response code, the error object and the request it echoes.
 */
public class JobErrorResponse extends JobBaseResponse {

    private static final long serialVersionUID = -7311987905364727386L;

    /**
     * 0 until set.
     */
    private int responseCode;
    private String errorMessage;
    private ErrorObj errorObj;
    /**
     * Held as a plain Object, so whatever request was given is echoed back unchanged.
     */
    private Object requestObj;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorObj getErrorObj() {
        return errorObj;
    }

    public void setErrorObj(ErrorObj errorObj) {
        this.errorObj = errorObj;
    }

    public Object getRequestObj() {
        return requestObj;
    }

    public void setRequestObj(Object requestObj) {
        this.requestObj = requestObj;
    }
}
