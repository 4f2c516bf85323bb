package com.intel.console.server.infrastructure;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * It defining the constants for used in Console
 */
public class ConsoleConstants {

  /**
   * It's the entity id of "All Root Entity"
   * Root entity means it has not parent entity, like data center in EntityType
   */
  public static final int ALL_ROOT_ENTITY_ID = -3;

  /**
   * It's the entity id of "All Logical Group" which is defined by user
   */
  public static final int ALL_LOGICAL_GROUP_ID = -2;

  /**
   * It's the entity id of "All Plugin" which is Discovered by plugin
   */
  public static final int ALL_MANAGED_DEVICE_ID = -1;

  /**
   * It's the entity id of "All Free Slot" which is not managed by plugin
   */
  public static final int ALL_FREE_DEVICE_ID = 0;

  /**
   * The entity id of "All Data Center"
   */
  public static final int ALL_DATA_CENTER_ID = 0;

  /**
   * The first valid entity id
   */
  public static final int FIRST_ENTITY_ID = 2;

  /**
   * used to wrap all exception for UI
   */
  @Deprecated
  public static final int ERR_RESPONSE_CODE = -1;

  /**
   * The illegal id
   */
  public static final int ILLEGAL_ID = -10000;

  /**
   * ready task status
   */
  public static final int TASK_STATUS_READY = 0;
  /**
   * on-going task status
   */
  public static final int TASK_STATUS_ONGOING = 1;
  /**
   * finished task status
   */
  public static final int TASK_STATUS_FINISHED = 2;
  /**
   * stopped task status
   */
  public static final int TASK_STATUS_STOPPED = 3;
  /**
   * error task status
   */
  public static final int TASK_STATUS_ERROR = 4;

  /**
   * any slot available
   */
  public static final int ANY_SLOT_AVAILABLE = -1;

  /**
   * all data center type
   */
  public static final String ALL_DATA_CENTER_TYPE = "ALL_DATA_CENTER";

  /**
   * all plugin type
   */
  public static final String ALL_MANAGED_DEVICE_TYPE = "ALL_MANAGED_DEVICE_TYPE";

  /**
   * SimpleDateFormat is not thread-safe, and this shared mutable field is public and non-final.
   */
  public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'Z'");
  static {
    // Formats in GMT so that the literal 'Z' suffix matches the zone that is actually used.
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }
}
