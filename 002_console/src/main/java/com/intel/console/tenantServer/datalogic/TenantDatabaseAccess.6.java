package com.intel.console.tenantServer.datalogic;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.bean.misc.PortalRoomConfigurationData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;

// Database methods that save and read portal room configurations, room background
// images and settings, and rack positions for rooms.
public class TenantDatabaseAccess {

  /**
   * Replaces the whole room configuration for one user and type: all existing rows are deleted,
   * then every entry of configData is inserted. An empty array leaves no rows for that pair.
   */
  public void setPortalRoomConfiguration(int user,
                                         int type,
                                         PortalRoomConfigurationData[] configData)
      throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    boolean result = false;
    try {
      // Delete and insert share one transaction, so a failed insert leaves the earlier rows of
      // this user and type in place rather than an empty set.
      ConnectionProvider.openTransaction(con);
      String sqlQuery = "delete from \"T_Portal_Room_Configuration\" where user_id=" + user
          + " and type=" + type;
      statement = con.prepareStatement(sqlQuery);
      statement.executeUpdate();
      ConnectionProvider.close(statement);

      sqlQuery = "insert into \"T_Portal_Room_Configuration\"(\"user_id\",\"type\",\"room\",\"dc\")"
          + " values (?,?,?,?)";
      statement = con.prepareStatement(sqlQuery);
      for (PortalRoomConfigurationData configDatum : configData) {
        int i = 1;
        statement.setInt(i++, user);
        statement.setInt(i++, type);
        statement.setString(i++, configDatum.getRoom());
        statement.setString(i++, configDatum.getDc());
        statement.addBatch();
      }
      statement.executeBatch();
      // result stays false on any exception, and finalizeOperation receives it to decide how the
      // transaction ends. The nested finally closes the connection even if finalizeOperation
      // throws.
      result = true;
    } catch (final SQLException sqlException) {
      result = false;
      final String msg =
          String.format("Error while trying to setPortalRoomConfiguration");
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078078);
    } finally {
      try {
        ConnectionProvider.finalizeOperation(con, result, "setPortalRoomConfiguration");
      } finally {
        ConnectionProvider.close(con, statement, null);
      }
    }
  }

  /**
   * Stores a background image and its bounds for a room as a single row per room_id: updates the
   * row when one exists, otherwise inserts it. No transaction is opened here, so the count check
   * and the write run as separate statements.
   */
  public int setRoomBackground(int roomId,
                               InputStream bytes,
                               String name,
                               long len, double minX, double minY,
                               double maxX, double maxY) throws ConsoleDbException, IOException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      String sqlQuery = "SELECT count(*) as cnt FROM \"T_Room_Background\" WHERE \"room_id\"= "
          + roomId;
      statement = con.prepareStatement(sqlQuery);
      resultSet = statement.executeQuery();
      if (resultSet.next()) {
        int i = 1;
        int cnt = resultSet.getInt(1);
        if (cnt > 0) {
          // The count statement is closed before a new statement is prepared into the same
          // variable, so the finally block only has to close the last one.
          statement.close();
          sqlQuery = "UPDATE \"T_Room_Background\" SET \"file\"=?, \"file_name\"=?, "
              + "\"min_x\"=?, \"min_y\"=?, \"max_x\"=?, \"max_y\"=? "
              + "WHERE \"room_id\"=?;";

          statement = con.prepareStatement(sqlQuery);
          // Both branches fill parameter slots through the shared counter i, so the bind order
          // must follow the column order of whichever statement was just prepared; the UPDATE
          // binds the file first and room_id last. The stream length is cast to int, so len is
          // taken to fit in an int.
          statement.setBinaryStream(i++, bytes, (int) len);
          statement.setString(i++, name);
          statement.setDouble(i++, minX);
          statement.setDouble(i++, minY);
          statement.setDouble(i++, maxX);
          statement.setDouble(i++, maxY);
          statement.setInt(i++, roomId);
        } else {
          statement.close();
          sqlQuery = "INSERT INTO \"T_Room_Background\" (\"room_id\",\"file_name\",\"file\","
              + "\"min_x\", \"min_y\", \"max_x\", \"max_y\")  VALUES (?,?,?,?,?,?,?);";
          // In the INSERT the column order differs from the UPDATE: room_id, file_name, then file,
          // so the binds are reordered to match.
          statement = con.prepareStatement(sqlQuery);
          statement.setInt(i++, roomId);
          statement.setString(i++, name);
          statement.setBinaryStream(i++, bytes, (int) len);
          statement.setDouble(i++, minX);
          statement.setDouble(i++, minY);
          statement.setDouble(i++, maxX);
          statement.setDouble(i++, maxY);
        }
      }
      // Returns the row count of the UPDATE or INSERT, normally 1 when one row matches.
      return statement.executeUpdate();
    } catch (final SQLException sqlException) {
      final String msg =
          String.format("Error while trying to update a Configuration: name=%1$s, roomId=%2$s",
              name, roomId);
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078078);
    } finally {
      ConnectionProvider.close(con, statement, null);
    }
  }

  /**
   * Returns null when the room has no background row. With needFile false the image bytes are not
   * selected and the file field is left unset.
   */
  public RoomBackgroundData getRoomBackground(int roomId, boolean needFile)
      throws ConsoleDbException, IOException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      String sqlQuery = "";
      if (needFile) {
        sqlQuery = "SELECT \"file_name\", \"file\", "
            + "\"x1\",\"y1\",\"a1\",\"b1\",\"x2\",\"y2\",\"a2\",\"b2\","
            + "\"x3\",\"y3\",\"a3\",\"b3\",\"min_x\",\"min_y\",\"max_x\",\"max_y\","
            + "\"h00\", \"h01\", \"h02\", \"h10\", \"h11\", \"h12\", \"h20\", \"h21\", \"h22\","
            + "\"u_size\", \"grid_height\", \"meter_size\" "
            + "FROM \"T_Room_Background\" WHERE \"room_id\"= "
            + roomId;
      } else {
        sqlQuery = "SELECT \"file_name\","
            + "\"x1\",\"y1\",\"a1\",\"b1\",\"x2\",\"y2\",\"a2\",\"b2\","
            + "\"x3\",\"y3\",\"a3\",\"b3\",\"min_x\",\"min_y\",\"max_x\",\"max_y\","
            + "\"h00\", \"h01\", \"h02\", \"h10\", \"h11\", \"h12\", \"h20\", \"h21\", \"h22\","
            + "\"u_size\", \"grid_height\", \"meter_size\" "
            + "FROM \"T_Room_Background\" WHERE \"room_id\"= "
            + roomId;
      }
      statement = con.prepareStatement(sqlQuery);
      resultSet = statement.executeQuery();
      RoomBackgroundData roomBackgroundData = new RoomBackgroundData();
      if (resultSet.next()) {
        roomBackgroundData.setFileName(resultSet.getString("file_name"));
        if (needFile) {
          InputStream inputStream = resultSet.getBinaryStream("file");
          ByteArrayOutputStream output = new ByteArrayOutputStream();

          int nRead = -1;
          // Copies the blob in 2048-byte chunks until read returns -1, so an image of any size
          // ends up whole in one byte array.
          byte[] data = new byte[2048];
          while ((nRead = inputStream.read(data)) != -1) {
            output.write(data, 0, nRead);
          }
          roomBackgroundData.setFile(output.toByteArray());
        }
        roomBackgroundData.setX1(resultSet.getDouble("x1"));
        roomBackgroundData.setY1(resultSet.getDouble("y1"));
        roomBackgroundData.setX2(resultSet.getDouble("x2"));
        roomBackgroundData.setY2(resultSet.getDouble("y2"));
        roomBackgroundData.setX3(resultSet.getDouble("x3"));
        roomBackgroundData.setY3(resultSet.getDouble("y3"));
        roomBackgroundData.setA1(resultSet.getDouble("a1"));
        roomBackgroundData.setB1(resultSet.getDouble("b1"));
        roomBackgroundData.setA2(resultSet.getDouble("a2"));
        roomBackgroundData.setB2(resultSet.getDouble("b2"));
        roomBackgroundData.setA3(resultSet.getDouble("a3"));
        roomBackgroundData.setB3(resultSet.getDouble("b3"));
        roomBackgroundData.setMinX(resultSet.getDouble("min_x"));
        roomBackgroundData.setMinY(resultSet.getDouble("min_y"));
        roomBackgroundData.setMaxX(resultSet.getDouble("max_x"));
        roomBackgroundData.setMaxY(resultSet.getDouble("max_y"));
        roomBackgroundData.setH00(resultSet.getDouble("h00"));
        roomBackgroundData.setH01(resultSet.getDouble("h01"));
        roomBackgroundData.setH02(resultSet.getDouble("h02"));
        roomBackgroundData.setH10(resultSet.getDouble("h10"));
        roomBackgroundData.setH11(resultSet.getDouble("h11"));
        roomBackgroundData.setH12(resultSet.getDouble("h12"));
        roomBackgroundData.setH20(resultSet.getDouble("h20"));
        roomBackgroundData.setH21(resultSet.getDouble("h21"));
        roomBackgroundData.setH22(resultSet.getDouble("h22"));
        roomBackgroundData.setU_size(resultSet.getDouble("u_size"));
        roomBackgroundData.setGrid_height(resultSet.getDouble("grid_height"));
        roomBackgroundData.setMeter_size(resultSet.getDouble("meter_size"));
        // roomId is set from the argument because the query does not select room_id.
        roomBackgroundData.setRoomId(roomId);
      } else {
        return null;
      }
      resultSet.close();
      return roomBackgroundData;
    } catch (final SQLException sqlException) {
      final String msg =
          String.format("Error while trying to get a getRoomBackground: roomId=%1$s",
              roomId);
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078079);
    } finally {
      ConnectionProvider.close(con, statement, resultSet);
    }
  }

  /**
   * Reads stored positions from T_Rack_Position whose rack_id is in the given ids and fills in
   * missing ones. See the placeholder loop below.
   */
  public RoomPositionData getRoomRackPosition(int[] roomId)
      throws ConsoleDbException, IOException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    RoomPositionData roomPosition = new RoomPositionData();
    LinkedList<RackPositionData> racks = new LinkedList<>();
    try {
      // An empty id array returns early with an empty rack array, because "in ()" is not valid
      // SQL.
      if (roomId.length == 0) {
        roomPosition.setRacks(new RackPositionData[0]);
        return roomPosition;
      }
      // Builds a quoted, comma-separated list, e.g. {3, 7} becomes ('3','7').
      String rf = "(";
      for (int i = 0; i < roomId.length; i++) {
        if (i != 0) {
          rf += ",";
        }
        rf += "'" + roomId[i] + "'";
      }
      rf += ")";
      String sqlQuery = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM "
          + "\"T_Rack_Position\" WHERE \"rack_id\" in "
          + rf;
      statement = con.prepareStatement(sqlQuery);
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        RackPositionData rp = new RackPositionData();
        rp.setId(resultSet.getInt("rack_id"));
        rp.setX(resultSet.getDouble("x"));
        rp.setY(resultSet.getDouble("y"));
        rp.setDir(resultSet.getInt("dir"));
        racks.add(rp);
      }
      resultSet.close();
      // Racks without a stored position get a placeholder entry
      for (int i : roomId) {
        boolean found = false;
        for (RackPositionData rp : racks) {
          if (rp.getId() == i) {
            found = true;
            break;
          }
        }
        if (!found) {
          racks.add(new RackPositionData(i, "", -1.0, -1.0, 1));
        }
      }
      roomPosition.setRacks(racks.toArray(new RackPositionData[racks.size()]));
    } catch (final SQLException sqlException) {
      final String msg =
          String.format("Error while trying to get a getRoomRackPosition: roomId=%1$s",
              Arrays.toString(roomId));
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078079);
    } finally {
      ConnectionProvider.close(con, statement, resultSet);
    }
    return roomPosition;
  }

  /**
   * Returns every stored rack position with no placeholders. An empty table gives an empty array.
   */
  public RackPositionData[] getAllRackPosition() throws ConsoleDbException, IOException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    LinkedList<RackPositionData> racks = new LinkedList<>();
    try {
      String sqlQuery = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM "
          + "\"T_Rack_Position\"";
      statement = con.prepareStatement(sqlQuery);
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        RackPositionData rp = new RackPositionData();
        rp.setId(resultSet.getInt("rack_id"));
        rp.setX(resultSet.getDouble("x"));
        rp.setY(resultSet.getDouble("y"));
        rp.setDir(resultSet.getInt("dir"));
        racks.add(rp);
      }
    } catch (final SQLException sqlException) {
      final String msg =
          String.format("Error while trying to get a getAllRackPosition:",
              sqlException.getMessage());
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078079);
    } finally {
      ConnectionProvider.close(con, statement, resultSet);
    }
    return racks.toArray(new RackPositionData[racks.size()]);
  }

  /**
   * Applies deleted, added and updated rack positions in one transaction. A null or empty array
   * skips that step, and an SQLException rolls all steps back through finalizeOperation with
   * result false.
   */
  public void saveRoomRackChangeData(RoomRackPositionChangeData changeData)
      throws ConsoleDbException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    boolean result = false;
    try {
      ConnectionProvider.openTransaction(con);
      RackPositionData[] added = changeData.getAdded();
      RackPositionData[] deleted = changeData.getDeleted();
      RackPositionData[] updated = changeData.getUpdated();
      // Deletes run before inserts, so a rack listed in both deleted and added ends with the newly
      // added position rather than being removed. Updates run last and see the inserted rows.
      if (deleted != null && deleted.length > 0) {
        // Builds a quoted id list, e.g. ids 4 and 9 become ('4','9'). The length check above keeps
        // the list from being empty.
        String rf = "(";
        for (int i = 0; i < deleted.length; i++) {
          if (i != 0) {
            rf += ",";
          }
          rf += "'" + deleted[i].getId() + "'";
        }
        rf += ")";
        String sqlQuery = "delete from \"T_Rack_Position\" where \"rack_id\" in " + rf;
        statement = con.prepareStatement(sqlQuery);
        statement.executeUpdate();
        statement.close();
      }
      if (added != null && added.length > 0) {
        String sqlQuery = "insert into \"T_Rack_Position\"(\"rack_id\",\"x\",\"y\",\"dir\")"
            + " values (?,?,?,?)";
        statement = con.prepareStatement(sqlQuery);
        for (RackPositionData r : added) {
          int i = 1;
          statement.setInt(i++, r.getId());
          statement.setDouble(i++, r.getX());
          statement.setDouble(i++, r.getY());
          statement.setInt(i++, r.getDir());
          statement.addBatch();
        }
        statement.executeBatch();
        statement.close();
      }
      if (updated != null && updated.length > 0) {
        String sqlQuery = "update \"T_Rack_Position\" set \"x\" = ?,\"y\" = ?,"
            + "\"dir\" = ? where \"rack_id\" = ?";
        statement = con.prepareStatement(sqlQuery);
        for (RackPositionData r : updated) {
          int i = 1;
          statement.setDouble(i++, r.getX());
          statement.setDouble(i++, r.getY());
          statement.setInt(i++, r.getDir());
          statement.setInt(i++, r.getId());
          statement.addBatch();
        }
        statement.executeBatch();
        statement.close();
      }
      result = true;
    } catch (final SQLException sqlException) {
      final String msg =
          String.format("Error while trying to saveRoomRackChangeData: %1$s", changeData.toString());
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078078);
    } finally {
      try {
        ConnectionProvider.finalizeOperation(con, result, "saveRoomRackChangeData");
      } finally {
        ConnectionProvider.close(con, statement, null);
      }
    }
  }

  /**
   * Updates the mapping points of a room background. getSetPoint selects which point: 1, 2 or 3
   * updates that point alone, and any other value updates all three.
   */
  public void setRoomMappingPos(RoomBackgroundData data)
      throws ConsoleDbException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    boolean result = false;
    try {
      ConnectionProvider.openTransaction(con);
      String sqlQuery;
      // The same value p picks both the SQL text and the bind branch below, so the two must change
      // together.
      int p = data.getSetPoint();
      if (p == 1) {
        sqlQuery = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,"
            + "\"a1\" = ?,\"b1\" = ? where \"room_id\" = ?";
      } else if (p == 2) {
        sqlQuery = "update \"T_Room_Background\" set \"x2\" = ?,\"y2\" = ?,"
            + "\"a2\" = ?,\"b2\" = ? where \"room_id\" = ?";
      } else if (p == 3) {
        sqlQuery = "update \"T_Room_Background\" set \"x3\" = ?,\"y3\" = ?,"
            + "\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";
      } else {
        sqlQuery = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,"
            + "\"a1\" = ?,\"b1\" = ?,\"x2\" = ?,\"y2\" = ?,"
            + "\"a2\" = ?,\"b2\" = ?,\"x3\" = ?,\"y3\" = ?,"
            + "\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";
      }
      statement = con.prepareStatement(sqlQuery);
      int i = 1;
      // Only p == 0 binds all twelve values. The SQL chosen above uses the all-points form for any
      // p outside 1 to 3. A p such as 4 or -1 would therefore get the twelve-column statement with
      // only four values bound here.
      if (p == 0) {
        statement.setDouble(i++, data.getX1());
        statement.setDouble(i++, data.getY1());
        statement.setDouble(i++, data.getA1());
        statement.setDouble(i++, data.getB1());
        statement.setDouble(i++, data.getX2());
        statement.setDouble(i++, data.getY2());
        statement.setDouble(i++, data.getA2());
        statement.setDouble(i++, data.getB2());
        statement.setDouble(i++, data.getX3());
        statement.setDouble(i++, data.getY3());
        statement.setDouble(i++, data.getA3());
        statement.setDouble(i++, data.getB3());
      } else {
        // For a single point p of 1, 2 or 3, the nested conditionals pick that point's x, y, a and
        // b in the same order as the columns of the matching UPDATE. Any p other than 1 or 2 reads
        // point 3 here.
        statement.setDouble(i++, p == 1 ? data.getX1() : (p == 2 ? data.getX2() : data.getX3()));
        statement.setDouble(i++, p == 1 ? data.getY1() : (p == 2 ? data.getY2() : data.getY3()));
        statement.setDouble(i++, p == 1 ? data.getA1() : (p == 2 ? data.getA2() : data.getA3()));
        statement.setDouble(i++, p == 1 ? data.getB1() : (p == 2 ? data.getB2() : data.getB3()));
      }
      statement.setInt(i++, data.getRoomId());
      statement.executeUpdate();
      statement.close();

      result = true;
    } catch (final SQLException sqlException) {
      final String msg =
          String.format("Error while trying to update Configuration: %1$s", data.toString());
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078078);
    } finally {
      try {
        ConnectionProvider.finalizeOperation(con, result, "save configurations");
      } finally {
        ConnectionProvider.close(con, statement, null);
      }
    }
  }

  /**
   * Overwrites the nine h values of a room's background row. If no row exists for roomId, nothing
   * changes and no error is raised.
   */
  public void setRoomMappingParam(RoomBackgroundData data) throws ConsoleDbException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    boolean result = false;
    try {
      ConnectionProvider.openTransaction(con);
      String sqlQuery = "update \"T_Room_Background\" set \"h00\" = ?,\"h01\" = ?,"
          + "\"h02\" = ?,\"h10\" = ?, \"h11\" = ?,\"h12\" = ?,\"h20\" = ?, \"h21\" = ?,"
          + "\"h22\" = ? where \"room_id\" = ?";
      statement = con.prepareStatement(sqlQuery);
      int i = 1;
      statement.setDouble(i++, data.getH00());
      statement.setDouble(i++, data.getH01());
      statement.setDouble(i++, data.getH02());
      statement.setDouble(i++, data.getH10());
      statement.setDouble(i++, data.getH11());
      statement.setDouble(i++, data.getH12());
      statement.setDouble(i++, data.getH20());
      statement.setDouble(i++, data.getH21());
      statement.setDouble(i++, data.getH22());
      statement.setInt(i++, data.getRoomId());
      statement.executeUpdate();
      statement.close();

      result = true;
    } catch (final SQLException sqlException) {
      final String msg =
          String.format("Error while trying to setRoomMappingParam: %1$s", data.toString());
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078078);
    } finally {
      try {
        ConnectionProvider.finalizeOperation(con, result, "setRoomMappingParam");
      } finally {
        ConnectionProvider.close(con, statement, null);
      }
    }
  }

  /**
   * Deletes background rows for all given room ids in one transaction. Unlike getRoomRackPosition,
   * there is no early return for an empty array.
   */
  public void removeRoomBackground(int[] roomId) throws ConsoleDbException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    boolean result = false;
    try {
      ConnectionProvider.openTransaction(con);
      String rf = "(";
      for (int i = 0; i < roomId.length; i++) {
        if (i != 0) {
          rf += ",";
        }
        rf += "'" + roomId[i] + "'";
      }
      rf += ")";
      String sqlQuery = "delete from \"T_Room_Background\" where \"room_id\" in " + rf;
      statement = con.prepareStatement(sqlQuery);
      statement.executeUpdate();
      statement.close();
      result = true;
    } catch (final SQLException sqlException) {
      final String msg =
          String.format("Error while trying to removeRoomBackground");
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078078);
    } finally {
      try {
        ConnectionProvider.finalizeOperation(con, result, "removeRoomBackground");
      } finally {
        ConnectionProvider.close(con, statement, null);
      }
    }
  }

  /**
   * Overwrites u_size, grid_height and meter_size for one room. If the room has no background row,
   * zero rows are updated without an error.
   */
  public void setRoomSettingParam(RoomBackgroundData data) throws ConsoleDbException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    boolean result = false;
    try {
      ConnectionProvider.openTransaction(con);
      String sqlQuery = "update \"T_Room_Background\" set \"u_size\" = ?,"
          + "\"grid_height\" = ?,\"meter_size\" = ?"
          + " where \"room_id\" = ?";
      statement = con.prepareStatement(sqlQuery);
      int i = 1;
      statement.setDouble(i++, data.getU_size());
      statement.setDouble(i++, data.getGrid_height());
      statement.setDouble(i++, data.getMeter_size());
      statement.setInt(i++, data.getRoomId());
      statement.executeUpdate();
      statement.close();
      result = true;
    } catch (final SQLException sqlException) {
      final String msg =
          String.format("Error while trying to setRoomSettingParam: %1$s", data.toString());
      throw new ConsoleDbException(
          String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
          sqlException,
          -1912078078);
    } finally {
      try {
        ConnectionProvider.finalizeOperation(con, result, "setRoomSettingParam");
      } finally {
        ConnectionProvider.close(con, statement, null);
      }
    }
  }
}
