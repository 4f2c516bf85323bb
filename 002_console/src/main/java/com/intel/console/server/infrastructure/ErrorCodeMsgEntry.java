package com.intel.console.server.infrastructure;

/**
 * One row of ErrorCodeMsg's table: a management-server error code, the console code it maps to
 * and the key of its message.
 */
public class ErrorCodeMsgEntry {
    public long sdkErrorCode;
    public int consoleErrorCode;
    public String key;

    public ErrorCodeMsgEntry(long sdkErrorCode, int consoleErrorCode, String key) {
        this.sdkErrorCode = sdkErrorCode;
        this.consoleErrorCode = consoleErrorCode;
        this.key = key;
    }

    /**
     * An entry that maps to the generic console error code.
     */
    public ErrorCodeMsgEntry(long sdkErrorCode, String key) {
        this(sdkErrorCode, -1912471552, key);
    }
}
