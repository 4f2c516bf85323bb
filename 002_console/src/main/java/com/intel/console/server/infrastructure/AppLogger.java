/*
 * Provides the application's general logger, built once in the static initializer as a rolling
 * app.log. Every line pattern starts with the host name and a UID generated at class load, so
 * lines from different machines or runs can be told apart. After creating the logger, it reads the
 * log4j configuration for the same name and keeps any CyclicAppender attached there. dumpLogs
 * later uses that appender to print buffered entries to a stream. debug and error quietly do
 * nothing while the logger is still unset.
 */
package com.intel.console.server.infrastructure;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class AppLogger {

  private static final String APP_LOGGER_NAME = AppLogger.class.getName();
  private static final String LOG_FILE_NAME = "." + File.separator + "logs" + File.separator + "app.log";

  private static final int LOG_FILE_BACKUP_NUMBER = 2;

  private static LoggerFactory.WrapperedLogger wrappedLogger;

  private static CyclicAppender cyclicAppender;

  static {
    initLogger();
  }

  /**
   * For example, an APP_LOG_MAX_SIZE of 30 gives each of the three files (the active file plus 2
   * backups) 30*1024*1024/3 = 10485760 bytes.
   */
  private static void initLogger() {
    // The configured total size (MB) is shared between the active file and its backups.
    long logFileMaxSize = Long.parseLong(Configuration.getProperty(InternalProperty.APP_LOG_MAX_SIZE.name())) * 1024 * 1024 / (LOG_FILE_BACKUP_NUMBER + 1);
    String logFileMaxSizeString = String.valueOf(logFileMaxSize);

    String appLogLevelString = Configuration.getProperty(InternalProperty.APP_LOG_LEVEL.name()).toUpperCase(Locale.US);
    Level appLogLevel = Level.getLevel(appLogLevelString);

    // If the host name cannot be resolved, the exception is printed and the prefix stays
    // "default".
    String machine = "default";
    InetAddress localHost = null;
    try {
      localHost = InetAddress.getLocalHost();
      machine = localHost.getHostName();
    } catch (UnknownHostException e) {
      DebugServices.printException(e);
    }
    UID uid = new UID();
    wrappedLogger = LoggerFactory.createLogger(APP_LOGGER_NAME, LOG_FILE_NAME, appLogLevel, logFileMaxSizeString,
        LOG_FILE_BACKUP_NUMBER, machine + "," + uid + ",%t,%C,%M,%d,%p,%m%n", true);
    // The configuration is read after createLogger has run. If no CyclicAppender is among the
    // logger's appenders, orElse(null) leaves cyclicAppender null.
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    org.apache.logging.log4j.core.config.Configuration cgf = ctx.getConfiguration();
    LoggerConfig loggerCfg = cgf.getLoggerConfig(APP_LOGGER_NAME);
    cyclicAppender = (CyclicAppender) loggerCfg.getAppenders().values().stream().filter(a -> a instanceof CyclicAppender).findFirst().orElse(null);
  }

  public static void debug(final Object msg) {
    // Configuration logs while it loads, which may be while initLogger reads it: not yet logged then
    if (wrappedLogger != null) wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.DEBUG, null, msg, null);
  }

  public static void error(final Object msg) {
    if (wrappedLogger != null) wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.ERROR, null, msg, null);
  }

  public static void error(final String msg, final Throwable t) {
    // DebugServices.dumpException folds the Throwable into the message text instead of passing it
    // as log4j's throwable argument.
    if (wrappedLogger != null) wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.ERROR, null, DebugServices.dumpException(t, msg), null);
  }

  public static void info(final Object msg) {
    wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.INFO, null, msg, null);
  }

  public static void trace(final Object msg) {
    wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.TRACE, null, msg, null);
  }

  public static void warn(final Object msg) {
    wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.WARN, null, msg, null);
  }

  public static void warn(final String msg, final Throwable t) {
    wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.WARN, null, DebugServices.dumpException(t, msg), null);
  }

  private AppLogger() {
  }

  /**
   * Synchronized on the AppLogger class, so two dumpLogs calls run one at a time. Does nothing if
   * no CyclicAppender was found.
   */
  synchronized static void dumpLogs(final PrintStream ps) {
    if(cyclicAppender != null) {
      cyclicAppender.dumpBuffer(ps);
    }
  }
}
