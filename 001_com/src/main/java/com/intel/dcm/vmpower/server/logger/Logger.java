/*
 * Prints every message to standard output with no level marker, and warn simply calls error. When
 * error gets an exception, it prints the message, then the exception's message, then the message
 * of each cause down the chain, one per line.
 */
package com.intel.dcm.vmpower.server.logger;

public class Logger {
    private static void saveLog(String msg)
    {
        System.out.println(msg);
    }
    
    public static void error(String msg)
    {
        saveLog(msg);
    }
    
    public static void error(String msg, Exception e)
    {
        saveLog(msg);
        saveLog(e.getMessage());
        Throwable t = e.getCause();
        while (t != null) {
            saveLog(t.getMessage());
            t = t.getCause();
        }
    }
    
    public static void warn(String msg)
    {
        error(msg);
    }
    
    public static void warn(String msg, Exception e)
    {
        error(msg, e);
    }
    
    public static void log(String msg)
    {
        saveLog(msg);
    }
}
