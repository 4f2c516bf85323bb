/*
 * Translates a numeric SDK error code into a console error code and a string-table resource key by
 * scanning a fixed table of entries. Each lookup scans the table on its own, stops at the first
 * entry whose SDK code equals the argument, and falls back to a generic default when nothing
 * matches. The two methods share only the static table, so they can be called in any order and
 * independently of each other.
 */
package com.intel.console.server.infrastructure;

public class ErrorCodeMsg {

    public static final String GENERIC_ERROR_CODE_KEY = "generic_error";

    // Maps SDK error codes to console error codes and resource keys; the first match wins.
    private static final ErrorCodeMsgEntry[] map =
    {
        new ErrorCodeMsgEntry(0x8F0A2000L, -1911815402, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F030201L, "ec_entity_already_managed"),
        new ErrorCodeMsgEntry(0x8F0A0700L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A0800L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A0300L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A0400L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A0401L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A0600L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A1300L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A3000L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A2D00L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A2D00L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A2E00L, -1912012271, "ec_invalid_event_notification_id"),
        new ErrorCodeMsgEntry(0x8F0A2F00L, -1912012271, "ec_invalid_event_notification_id"),
        new ErrorCodeMsgEntry(0x8F011001L, "ec_fail_communicate_device"),
        new ErrorCodeMsgEntry(0x8F0A0000L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A2800L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F0A2900L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8F012801L, "ec_fail_communicate_device"),
        new ErrorCodeMsgEntry(0x8F012901L, "ec_fail_communicate_device"),
        new ErrorCodeMsgEntry(0x8F152801L, "Device_Power_On_Operation_Fail"),
        new ErrorCodeMsgEntry(0x8F152901L, "Device_Power_Off_Operation_Fail")
    };


    /**
     * Returns the console code of the first matching entry; for example 0x8F0A0700L yields
     * -1912471551, while a code absent from the table keeps the default set below.
     */
    public static int getConsoleErrorCode (long sdkErrorCode)
    {
        //default Generic error code value
        int errorCode = -1912471552;

        for (ErrorCodeMsgEntry entry : map)
        {
            // Both sides are longs, so table values above Integer.MAX_VALUE such as 0x8F0A2000L
            // compare exactly with no sign-extension surprises.
            if ( entry.sdkErrorCode == sdkErrorCode )
            {
                errorCode = entry.consoleErrorCode;
                // Leaving at the first hit is what makes table order decide between entries that
                // share an SDK code.
                break;
            }
        }
        return errorCode;
    }

    /**
     * Same scan as getConsoleErrorCode but returns the entry's key, so 0x8F152801L gives
     * "Device_Power_On_Operation_Fail" and an unknown code gives GENERIC_ERROR_CODE_KEY.
     */
    public static String getResourceKey (long sdkErrorCode)
    {
        //default value
        String resourceKey = GENERIC_ERROR_CODE_KEY;

        for (ErrorCodeMsgEntry entry : map)
        {
            if ( entry.sdkErrorCode == sdkErrorCode )
            {
                resourceKey = entry.key;
                break;
            }
        }

        return resourceKey;
    }
}
