/*
 * Writes an audit trail of user actions to a rolling action.log through a logger built once, in
 * the static initializer, from the configured size and level. Each public method looks up the full
 * path of the affected entity through DataAccess, or for policies first looks up the policy
 * record. It then builds one comma-separated key=value line and hands it to info at INFO level.
 * The layout puts the timestamp and level first, so each record reads as one row of
 * comma-separated fields.
 */
package com.intel.console.server.infrastructure;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.helpers.PolicyDataEx;

import java.io.File;
import java.util.Locale;

import org.apache.logging.log4j.Level;

public class ActionLogger {
  private static final String ACTION_LOGGER_NAME = ActionLogger.class.getName();
  private static final String LOG_PATTERN_LAYOUT =
      "%d{yyyy-MM-dd,HH:mm:ss.SSS,zzz},%p,%m%n";
  private static final String LOG_FILE_NAME = "." + File.separator + "logs" + File.separator + "action.log";

  private static final int LOG_FILE_BACKUP_NUMBER = 20;

  private static LoggerFactory.WrapperedLogger wrappedLogger;

  static {
    initLogger();
  }

  /**
   * For example, an ACTION_LOG_MAX_SIZE of 21 gives 21*1024*1024/21 = 1048576 bytes for each of
   * the 21 files (the active file plus 20 backups). The level name is upper-cased with Locale.US
   * so that "info" maps to INFO whatever the default locale is. A name that Level.getLevel does
   * not recognise yields null.
   */
  private static void initLogger() {
    // The configured total size (MB) is shared between the active file and its backups.
    long logFileMaxSize = Long.parseLong(Configuration.getProperty(InternalProperty.ACTION_LOG_MAX_SIZE.name())) * 1024 * 1024 / (LOG_FILE_BACKUP_NUMBER + 1);
    String logLevel = Configuration.getProperty(InternalProperty.ACTION_LOG_LEVEL.name()).toUpperCase(Locale.US);
    Level fileAppenderThreshold = Level.getLevel(logLevel);
    wrappedLogger = LoggerFactory.createLogger(ACTION_LOGGER_NAME, LOG_FILE_NAME, fileAppenderThreshold,
        logFileMaxSize + "", LOG_FILE_BACKUP_NUMBER, LOG_PATTERN_LAYOUT, false);
  }

  public static void info(final Object msg) {
    wrappedLogger.logIfEnabled(ACTION_LOGGER_NAME, Level.INFO, null, msg, null);
  }

  private ActionLogger() {
  }

  /**
   * Logs msg followed by the caller's stack, one tab-indented frame per line. Any exception while
   * building or writing the text is ignored, so this call never disturbs the caller.
   */
  public static void logStackTrace(Object msg){
    try {
      StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
      StringBuilder sb = new StringBuilder();
      if(msg != null){
        sb.append(msg.toString());
      }
      // Index 0 is Thread.getStackTrace and index 1 is this method, so starting at 2 begins with
      // the caller's frame.
      for (int i = 2; i < stackTraces.length; i++){
        sb.append("\n\t");
        sb.append(stackTraces[i].toString());
      }
      info(sb.toString());
    }catch (Exception e){
    }
  }

  /**
   * The path lookup happens before anything is written, so if DataAccess throws
   * ConsoleStubException, no line is logged.
   */
  public static void logAction(String user, String action, int id) throws ConsoleStubException {
    EntityFullPath fullPathName = DataAccess.getFullPathName(id);
    info("username=" + user + ",action=" +action + ",entity id=" + id + ",entity name=" + fullPathName.pathString);
  }

  /**
   * Adds one more field, named by description, whose value is the parent's path; for example,
   * description "parent" ends the line with ",parent=<parent path>".
   */
  public static void logActionExpand(String user, String action, int id, String description, int parentId) throws ConsoleStubException {
    EntityFullPath fullPathName = DataAccess.getFullPathName(id);
    EntityFullPath fullPathParentName = DataAccess.getFullPathName(parentId);
    info("username=" + user + ",action=" +action + ",entity id=" + id + ",entity name=" + fullPathName.pathString + "," +
        description +"=" + fullPathParentName.pathString);
  }

  /**
   * Two lookups are chained: the policy record supplies the description and the owning entity id,
   * and that id's path is then resolved.
   */
  public static void logPolicyAction(String user, String action, int policyId) throws ConsoleStubException {
    PolicyDataEx pDataEx = DcmStub.getPolicyDataEx(policyId);
    int entityId = pDataEx.getEntityId();
    EntityFullPath fullPathName = DataAccess.getFullPathName(entityId);
    info("username=" + user + ",action=" + action + ",policy id=" + policyId + ",policy name="
        + pDataEx.getPolicyDescription() + ",entity id=" + entityId + ",entity name=" + fullPathName.pathString);
  }

  public static void logTaskAction(String user, String action, int taskId, String taskName, int groupId) throws ConsoleStubException {
    EntityFullPath fullPathName = DataAccess.getFullPathName(groupId);
    info("username=" + user +",action=" +action + ",task id=" + taskId +",task name=" + taskName
        +",group id=" + groupId + ",group name=" + fullPathName.pathString);
  }

  /**
   * Unlike the other methods, this one writes only the room's path and leaves out its id.
   */
  public static void logEPRAction(String user, String action, int roomId) throws ConsoleStubException {
    EntityFullPath fullPathName = DataAccess.getFullPathName(roomId);
    info("username=" + user +",action=" + action
        +",entity name=" + fullPathName.pathString);
  }
}
