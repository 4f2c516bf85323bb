package com.intel.console.server.database;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.policycontrol.EPRInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the SQL for discovery and import tasks, events and EPR records. Each method opens its own
 * connection from ConnectionProvider and closes it before returning.
 */
public class DatabaseAccess {
  private static volatile DatabaseAccess instance;

  //for discovery task, prevent delete and edit occurs at the same time
  private Lock discovery_task_lock = new ReentrantLock();

  //for import task, prevent delete and edit occurs at the same time
  private Lock import_task_lock = new ReentrantLock();

  //for epr task, prevent delete and add occurs at the same time
  private Lock epr_task_lock = new ReentrantLock();

  /**
   * Serializes adding and removing events, so the sequence read and the delete and insert in
   * addEvent are not interleaved with a removal.
   */
  private Lock event_data_lock = new ReentrantLock();

  /**
   * Guards deletes of EPR action rows.
   */
  private Lock epr_action_lock = new ReentrantLock();

  //Edit one discovery task
  public void editDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    // The lock is taken after the connection is obtained, so a failure to get a connection never
    // leaves the lock held.
    discovery_task_lock.lock();
    try {
      String sql = "update \"T_Discovery_Task_Info\"" +
          "set create_date = ?, protocol = ?, start_ip = ?, end_ip = ?, mask = ?, protocol_info = ?, " +
          "discovered_count = ?, elapsed = ?,begin_date = ? " +
          "where task_id = " + task.getTaskId();

      statement = conn.prepareStatement(sql);

      int index = 1;
      // Parameters are bound in the order of the SET list, and index must follow that order
      // exactly.
      statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
      statement.setString(index++, task.getProtocolType());
      statement.setString(index++, task.getStartIp());
      statement.setString(index++, task.getEndIp());
      statement.setString(index++, task.getNetMask());

      // process protocol info
      String protoclInfoString = null;
      // Properties are joined as name=value pairs separated by ';', e.g. a=1 and b=2 give
      // "a=1;b=2"; with no properties the string stays null when it is passed to the encrypter.
      for (PropertyBean prop : task.getProtocolInfo()) {
        if (protoclInfoString == null) {
          protoclInfoString = prop.getName() + "=" + prop.getValue();
        } else {
          protoclInfoString += ";" + prop.getName() + "=" + prop.getValue();
        }
      }

      // The joined protocol info is encrypted with the database password encrypter before it is
      // stored.
      String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
      statement.setString(index++, protocol);

      statement.setInt(index++, task.getDiscoveredCount());
      // Elapsed is narrowed to int here, whereas the import task updates store it with setLong.
      statement.setInt(index++, (int) task.getElapsed());

      statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));

      statement.executeUpdate();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to editDiscoveryTask");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      // The unlock comes first and the close is nested in its own finally, so the connection is
      // released even if the unlock throws.
      try {
        discovery_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  //Edit one import task
  public void editImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    // Edits, updates and deletes of import tasks share this lock, so a delete cannot run in the
    // middle of an edit.
    import_task_lock.lock();
    try {
      String sql = "update \"T_Import_Task_Info\"" +
          "set imported_count = ?, failed_count = ?,end_date = ? where task_id = " + task.getTaskId();

      statement = conn.prepareStatement(sql);

      int index = 1;
      statement.setInt(index++, task.getSuccessCount());
      statement.setInt(index++, task.getFailCount());
      statement.setTimestamp(index++, new Timestamp(task.getEnd_date().getTime()));

      statement.executeUpdate();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to editImportTask");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        import_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  public void updateImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    import_task_lock.lock();
    try {
      String sql = "update \"T_Import_Task_Info\"" +
          "set imported_count = ?, failed_count = ?,elapsed = ?,cancelled = ? where task_id = ?";

      statement = conn.prepareStatement(sql);
      int index = 1;
      statement.setInt(index++, task.getSuccessCount());
      statement.setInt(index++, task.getFailCount());
      statement.setLong(index++, task.getElapsed());
      // Unlike editImportTask, this update binds the task id as a parameter and also records
      // elapsed time and the cancelled flag.
      statement.setBoolean(index++, task.getCancelled());
      statement.setInt(index++, task.getTaskId());
      statement.executeUpdate();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to editImportTask");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        import_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  public void updateImportTaskBatch(ArrayList<GeneralTaskInfo> tasks) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    import_task_lock.lock();
    try {
      String sql = "update \"T_Import_Task_Info\"" +
          "set imported_count = ?, failed_count = ?,elapsed = ? where task_id = ?";

      statement = conn.prepareStatement(sql);
      // All rows go into one batch and run with a single executeBatch; an empty list gives an
      // empty batch.
      for (GeneralTaskInfo task : tasks) {
        int index = 1;
        statement.setInt(index++, task.getSuccessCount());
        statement.setInt(index++, task.getFailCount());
        statement.setLong(index++, task.getElapsed());
        // The last index is not incremented because the task id is the final parameter of each
        // batch entry.
        statement.setInt(index, task.getTaskId());
        statement.addBatch();
      }
      statement.executeBatch();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to editImportTask");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        import_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  /**
   * The caller owns the connection: only the statement and result set are closed here.
   */
  public int getLatestGeneratedId(Connection connect, String table, String field) throws ConsoleDbException {
    PreparedStatement statement = null;
    ResultSet result = null;
    try {
      // The table and field names are quoted identifiers joined into the SQL text, since
      // identifiers cannot be bound as parameters.
      String sql = "select max(\"" + field + "\") from \"" + table + "\"";
      statement = connect.prepareStatement(sql);
      result = statement.executeQuery();
      // An aggregate query always returns one row, so this branch only matters if the driver
      // returns none; a max over an empty table reads as 0 through getInt.
      if (!result.next()) {
        throw new ConsoleDbException("failed to get latest generated value for " + field, -1912078078);
      }
      int generatedId = result.getInt(1);
      return generatedId;
    } catch (SQLException sqlException) {
      String msg = String.format("failed to get latest generated value for " + field);
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      ConnectionProvider.close(null, statement, result);
    }
  }

  public void deleteDiscoveryTask(int taskId) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    // The same lock as editDiscoveryTask keeps a delete from overlapping an edit of a discovery
    // task.
    discovery_task_lock.lock();
    try {
      String sql = "delete from \"T_Discovery_Task_Info\" where task_id = ?";
      statement = conn.prepareStatement(sql);
      statement.setInt(1, taskId);
      statement.executeUpdate();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to deleteDiscoveryTask");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        discovery_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  public void deleteImportTask(int taskId) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    import_task_lock.lock();
    try {
      String sql = "delete from \"T_Import_Task_Info\" where task_id = ?";
      statement = conn.prepareStatement(sql);
      statement.setInt(1, taskId);
      statement.executeUpdate();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to delete import task");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        import_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  public int addEvent(EventData data) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet ret = null;
    // Starts at 0 so the method has a value to bind even when the sequence query yields nothing.
    int id = 0;
    event_data_lock.lock();
    try {
      ConnectionProvider.openTransaction(conn);
      // The id is drawn from the sequence inside the transaction opened above, so the returned id
      // and the inserted row belong to the same commit or rollback.
      String sql = "SELECT nextval('\"T_Event_id_seq\"');";
      statement = conn.prepareStatement(sql);

      ret = statement.executeQuery();
      // If the sequence query returns no row, id stays 0 and that value is used for both the
      // delete and the insert.
      if (ret.next()) {
        id = ret.getInt(1);
      }
      ret.close();
      statement.close();

      // The delete and insert are sent as one two-statement string, so the first placeholder binds
      // the delete's id and the second binds the insert's id; both get the same value below.
      sql = "delete from \"T_Event\" where id = ?;";

      sql += "INSERT INTO \"T_Event\"(" +
          "\"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", \"eventType\", " +
          "\"entityId\", \"condition\", \"threshold\", \"notificationId\", " +
          "\"entityName\", \"customEventId\", \"assetTag\") VALUES (?, ?, ?, ?, ?, ?, " +
          "?, ?, ?, ?, " +
          "?, ?, ?);";

      String eventType = data.getEventType();
      statement = conn.prepareStatement(sql);

      int fieldIndex = 1;
      // Two binds of the same id are intentional: one for the delete clause and one for the
      // insert's id column.
      statement.setInt(fieldIndex++, id);
      statement.setInt(fieldIndex++, id);
      statement.setString(fieldIndex++, data.getDescription());
      statement.setTimestamp(fieldIndex++, new Timestamp(data.getTimestamp().getTime()));
      statement.setInt(fieldIndex++, data.getCurrentValue());
      statement.setInt(fieldIndex++, data.getSeverity());
      statement.setString(fieldIndex++, eventType);
      statement.setInt(fieldIndex++, data.getEntityId());
      statement.setInt(fieldIndex++, data.getCondition());
      statement.setInt(fieldIndex++, data.getThreshold());
      statement.setInt(fieldIndex++, data.getNotificationId());
      statement.setString(fieldIndex++, data.getEntityName());
      statement.setInt(fieldIndex++, data.getCustomEventId());
      statement.setString(fieldIndex++, data.getAssetTag());

      statement.executeUpdate();
      // Commits the sequence read, delete and insert together while event_data_lock is still held.
      ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
      return id;
    } catch (SQLException sqlException) {
      try {
        // Rolls back the open transaction so a half-applied delete and insert is not left behind;
        // a rollback failure is only logged, and the original SQL error is still thrown.
        conn.rollback();
      } catch (SQLException e) {
        AppLogger.error("Fail to rollback:", e);
      }
      String msg = String.format("Error while trying to add a event: id=%1$s, description=%2$s", data.getId(), data.getDescription());
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012540);
    } finally {
      try {
        event_data_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, ret);
      }
    }
  }

  public void removeEvent(int[] eventIds) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    event_data_lock.lock();
    try {
      // A null or empty array does nothing, but the connection is still opened and closed and the
      // lock is still taken.
      if (eventIds != null && eventIds.length > 0) {
        String idsPlaceHoldes = getIdsPlaceHolders(eventIds.length);
        String sql = "delete from \"T_Event\" where id in (" + idsPlaceHoldes + ") ";
        statement = conn.prepareStatement(sql);
        int index = 1;
        for (int entityId : eventIds) {
          statement.setInt(index, entityId);
          index++;
        }
        statement.executeUpdate();
      }
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to delete event: id=%1$s", Arrays.toString(eventIds));
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012539);
    } finally {
      try {
        event_data_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  public void addEPRTaskInfo(EPRInfo record) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    // Inserts, deletes and reads of EPR records are serialized on epr_task_lock.
    epr_task_lock.lock();
    try {
      String sql = "insert into \"T_EPR_Record\" (\"entity_id\", \"policy_id\", \"start_date\", \"room_id\") " +
          " VALUES (?,?,?,?)";
      statement = conn.prepareStatement(sql);
      statement.setInt(1, record.getEntityId());
      statement.setInt(2, record.getPolicyId());
      //get rid of milliseconds in time
      statement.setTimestamp(3, new Timestamp(record.getStartDate().getTime() / 1000 * 1000));
      statement.setInt(4, record.getRoomId());
      statement.executeUpdate();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to add ERP records");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        epr_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  // builds "?,?,...,?" with one placeholder per id, for an IN clause
  public static String getIdsPlaceHolders(int length) {
    // Each id needs two characters, a placeholder and a comma, so the builder is sized to length *
    // 2 and never grows.
    StringBuilder idsPlaceholders = new StringBuilder(length * 2);
    for (int i = 0; i < length; i++) {
      idsPlaceholders.append("?,");
    }
    // Removes the trailing comma, so length must be at least 1; every caller here checks for a
    // null or empty id array before calling. Example: length 3 gives "?,?,?" from the
    // six-character "?,?,?,?,".
    idsPlaceholders.delete(idsPlaceholders.length() - 1, idsPlaceholders.length());
    return idsPlaceholders.toString();
  }

  public void deleteEPRActionInfo(int[] ids) throws ConsoleDbException {
    // Returning early keeps getIdsPlaceHolders from being called with zero, which would fail on
    // the comma removal.
    if (ids == null || ids.length == 0) {
      return;
    }

    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    epr_action_lock.lock();
    try {
      String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
      // Ids are matched against entity_id, not a row id, so every action row for each given entity
      // is removed.
      String sql = "delete from \"T_EPR_Action\" where \"entity_id\" in (" + idsPlaceHoldes + ")";
      statement = conn.prepareStatement(sql);

      int index = 1;
      for (int entityId : ids) {
        statement.setInt(index, entityId);
        index++;
      }

      statement.executeUpdate();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to update ERP action");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        epr_action_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  public void deleteEPRTaskInfo(int[] ids, boolean byRoom) throws ConsoleDbException {
    if (ids == null || ids.length == 0) {
      return;
    }
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    epr_task_lock.lock();
    try {
      String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
      String sql;
      // byRoom selects the column that the ids are matched against; every row with a matching
      // value is deleted, room-level or not.
      if (byRoom) {
        sql = "delete from \"T_EPR_Record\" where \"room_id\" in (" + idsPlaceHoldes + ")";
      } else {
        sql = "delete from \"T_EPR_Record\" where \"entity_id\" in (" + idsPlaceHoldes + ")";
      }

      statement = conn.prepareStatement(sql);
      int index = 1;
      for (int entityId : ids) {
        statement.setInt(index, entityId);
        index++;
      }

      statement.executeUpdate();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to remove EPR records");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        epr_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  public EPRInfo[] getRoomLevelEPRTaskInfo(int[] roomIds) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet res = null;
    ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();

    // Reads take the same lock as inserts and deletes, so a read never overlaps a delete.
    epr_task_lock.lock();
    try {
      String query = null;
      if (roomIds != null && roomIds.length > 0) {
        String idsPlaceHoldes = getIdsPlaceHolders(roomIds.length);
        // Rows where room_id equals entity_id are treated as room-level records; getEPRTaskInfo
        // reads the complementary rows where the two differ.
        query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where" +
            " \"room_id\" = \"entity_id\" and \"room_id\" in (" + idsPlaceHoldes + ")";
        statement = conn.prepareStatement(query);
        int index = 1;
        for (int entityId : roomIds) {
          statement.setInt(index, entityId);
          index++;
        }
      } else {
        // With no room ids, all room-level records are returned, ordered by start_date ascending;
        // the filtered branch sets no ordering.
        query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where " +
            " \"room_id\" = \"entity_id\" order by start_date asc";
        statement = conn.prepareStatement(query);
      }

      res = statement.executeQuery();

      while (res.next()) {
        EPRInfo task = new EPRInfo();
        task.setRoomId(res.getInt("room_id"));
        task.setEntityId(res.getInt("entity_id"));
        task.setPolicyId(res.getInt("policy_id"));
        task.setStartDate(res.getTimestamp("start_date"));
        ret.add(task);
      }
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to get EPR records");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        epr_task_lock.unlock();
      } finally {
        // Only the connection and statement are passed here, not the result set.
        ConnectionProvider.close(conn, statement, null);
      }
    }

    return ret.toArray(new EPRInfo[0]);
  }

  public EPRInfo[] getEPRTaskInfo(int[] ids, boolean getByRoom) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet res = null;

    ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();

    epr_task_lock.lock();
    try {
      String query = null;
      if (ids != null && ids.length > 0) {
        String idsPlaceHoldes = getIdsPlaceHolders(ids.length);

        if (getByRoom) {
          // Only non-room-level rows are returned; getByRoom chooses whether the ids are matched
          // against room_id or entity_id.
          query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" " +
              "where \"room_id\" <> \"entity_id\" and \"room_id\" in (" + idsPlaceHoldes + ")";
        } else {
          query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" " +
              "where \"room_id\" <> \"entity_id\" and \"entity_id\" in (" + idsPlaceHoldes + ")";
        }

        statement = conn.prepareStatement(query);
        int index = 1;
        for (int entityId : ids) {
          statement.setInt(index, entityId);
          index++;
        }
      } else {
        // A null or empty id array returns every non-room-level record rather than none.
        query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from " +
            "\"T_EPR_Record\" where  \"room_id\" <> \"entity_id\" ";
        statement = conn.prepareStatement(query);
      }

      res = statement.executeQuery();

      while (res.next()) {
        EPRInfo task = new EPRInfo();
        task.setRoomId(res.getInt("room_id"));
        task.setEntityId(res.getInt("entity_id"));
        task.setPolicyId(res.getInt("policy_id"));
        task.setStartDate(res.getTimestamp("start_date"));
        ret.add(task);
      }
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to get EPR records");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        epr_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, res);
      }
    }
    return ret.toArray(new EPRInfo[0]);
  }

  /**
   * Creates the instance lazily on first call and returns the same object afterwards.
   */
  public static DatabaseAccess getInstance() {
    if (instance == null) {
      instance = new DatabaseAccess();
    }
    return instance;
  }
}
