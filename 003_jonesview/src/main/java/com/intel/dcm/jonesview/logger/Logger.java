/*
 * Static console logger: every level ends in saveLog, which prints to standard output, and warn
 * simply reuses error.
 */
package com.intel.dcm.jonesview.logger;

public class Logger
{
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
		
		Throwable cause = e.getCause();
	
		// Prints one message for each nested cause until the chain ends.
		while(null != cause)
		{
			saveLog(cause.getMessage());
			
			cause = cause.getCause();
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
