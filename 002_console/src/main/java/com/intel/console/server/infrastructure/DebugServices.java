package com.intel.console.server.infrastructure;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for the logs.
 */
public class DebugServices {

    private DebugServices() {
    }

    /**
     * Prints the stack trace to standard error; used where the logs cannot be written yet.
     */
    public static void printException(Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
    }

    /**
     * The message followed by the exception's stack trace, for one log entry.
     */
    public static String dumpException(Throwable t, String msg) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print(msg);
        if (t != null) {
            pw.println();
            t.printStackTrace(pw);
        }
        pw.flush();
        return sw.toString();
    }
}
