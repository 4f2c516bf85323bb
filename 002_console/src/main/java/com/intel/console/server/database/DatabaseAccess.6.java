package com.intel.console.server.database;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.bean.misc.PortalRoomConfigurationData;
import com.intel.console.server.bean.portal.PortalInstance;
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
import java.util.LinkedList;

public class DatabaseAccess {

    /**
     * Inserts one row; the id is not set here, so it is left to the table to assign.
     */
    public void saveManagedInstance(PortalInstance instance) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            String sql = "insert into \"T_Managed_Instance\"(url, name) values (?, ?)";
            st = conn.prepareStatement(sql);

            st.setString(1, instance.getUrl());
            st.setString(2, instance.getName());

            st.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add a managed instance");
            // Wraps the driver error so callers only deal with ConsoleDbException; the original
            // exception is kept as the cause.
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1911750644);
        } finally {
            // Runs on success and failure alike; nulls stand for resources that were never opened.
            ConnectionProvider.close(conn, st, null);
        }

    }

    /**
     * Rewrites url and name of the row whose id matches instance.getId(); an id with no row
     * changes nothing and raises no error.
     */
    public void updateManagedInstance(PortalInstance instance) throws ConsoleDbException {

        Connection conn = null;
        PreparedStatement st = null;

        try {
            conn = ConnectionProvider.getConnection();
            String sql = "update \"T_Managed_Instance\" set url = ?, name = ? where id = ?";
            st = conn.prepareStatement(sql);

            st.setString(1, instance.getUrl());
            st.setString(2, instance.getName());
            st.setInt(3, instance.getId());

            st.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update a managed instance");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1911750643);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }

    }

    /**
     * A missing id deletes nothing and does not throw.
     */
    public void deleteManagedInstance(int id) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;

        try {
            conn = ConnectionProvider.getConnection();
            String sql = "delete from \"T_Managed_Instance\" where id = ?";
            st = conn.prepareStatement(sql);
            st.setInt(1, id);

            st.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete a managed instance");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1911750642);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }

    }

    /**
     * Empties the whole table in one statement, with no transaction around it.
     */
    public void deleteAllManagedInstance() throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;

        try {
            conn = ConnectionProvider.getConnection();
            String sql = "delete from \"T_Managed_Instance\"";
            st = conn.prepareStatement(sql);
            st.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete all managed instances");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1911750642);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }

    }

    /**
     * Returns an empty list, never null, when the table has no rows.
     */
    public LinkedList<PortalInstance> getManagedInstances() throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        LinkedList<PortalInstance> lp = new LinkedList<PortalInstance>();
        try {

            conn = ConnectionProvider.getConnection();
            String sql = "select \"id\", \"url\", \"name\" from \"T_Managed_Instance\"";
            st = conn.prepareStatement(sql);

            rs = st.executeQuery();
            while (rs.next()) {
                // Columns are read by position, so the select list order id, url, name must match
                // the PortalInstance constructor arguments.
                lp.add(new PortalInstance(rs.getInt(1), rs.getString(2), rs.getString(3)));
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a managed instances");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1911750641);
        } finally {
            ConnectionProvider.close(conn, st, rs);
        }

        return lp;
    }

    /**
     * Returns an empty array, never null, when the user has no rows for this type.
     */
    public PortalRoomConfigurationData[] getPortalRoomConfiguration(int userId, int type) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<PortalRoomConfigurationData> ret = new LinkedList<PortalRoomConfigurationData>();
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        // The connection is opened outside the try, so if it fails there is nothing to close and
        // its exception goes straight to the caller.
        conn = ConnectionProvider.getConnection();
        try {
            String query = "select dc, room from \"T_Portal_Room_Configuration\" where user_id=" + userId + " and type=" + type
                    + " order by dc, room";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                PortalRoomConfigurationData data = new PortalRoomConfigurationData();
                data.setDc(res.getString("dc"));
                data.setRoom(res.getString("room"));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getPortalRoomConfiguration");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret.toArray(new PortalRoomConfigurationData[]{});
    }

    /**
     * Replaces the user's full set for this type: old rows are deleted, then the given ones are
     * inserted, all in one transaction.
     */
    public void setPortalRoomConfiguration(int userId, int type, PortalRoomConfigurationData[] configurations) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = null;
        PreparedStatement statement = null;
        // Stays false unless every step finishes, so finalizeOperation is told about any failure.
        boolean result = false;
        conn = ConnectionProvider.getConnection();
        try {
            ConnectionProvider.openTransaction(conn);
            String sql = "delete from \"T_Portal_Room_Configuration\" where user_id=" + userId + " and type=" + type;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            // The delete statement is closed here because the variable is reused for the insert;
            // only the last statement is closed in finally.
            ConnectionProvider.close(statement);

            sql = "insert into \"T_Portal_Room_Configuration\"(\"user_id\",\"type\",\"room\",\"dc\")" + " values (?,?,?,?)";
            statement = conn.prepareStatement(sql);

            // An empty array leaves the user with no rows for this type, because the delete above
            // has already run.
            for (PortalRoomConfigurationData data : configurations) {
                int index = 1;
                statement.setInt(index++, userId);
                statement.setInt(index++, type);
                statement.setString(index++, data.getRoom());
                statement.setString(index++, data.getDc());
                statement.addBatch();
            }
            // Every row is sent in one batch inside the same transaction as the delete.
            statement.executeBatch();
            result = true;
        } catch (SQLException sqlException) {
            result = false;
            String msg = String.format("Error while trying to setPortalRoomConfiguration");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // Nested finally so the connection is closed even when finalizeOperation itself
            // throws.
            try {
                ConnectionProvider.finalizeOperation(conn, result, "setPortalRoomConfiguration");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    /**
     * Writes a room's background image and bounds, updating the row if one exists for roomId and
     * inserting one if not. Returns the update count, 1 when a row was written.
     */
    public int setRoomBackground(int roomId, InputStream file, String name, long len, double minX, double minY, double maxX, double maxY) throws ConsoleDbException, IOException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        conn = ConnectionProvider.getConnection();
        try {
            String sql = "SELECT count(*) as cnt FROM \"T_Room_Background\" WHERE \"room_id\"= " + roomId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            // count(*) always yields exactly one row, so this branch decides between update and
            // insert.
            if (res.next()) {
                int index = 1;
                if (res.getInt(1) > 0) {
                    // The count statement is closed before the variable is reused; res is still
                    // closed in finally.
                    statement.close();
                    // Parameter order differs from the insert below: here the file comes first and
                    // room_id last.
                    sql = "UPDATE \"T_Room_Background\" SET \"file\"=?, \"file_name\"=?, \"min_x\"=?, \"min_y\"=?, \"max_x\"=?, \"max_y\"=? WHERE \"room_id\"=?;";
                    statement = conn.prepareStatement(sql);
                    // len is narrowed to int, so the stream length must fit in an int.
                    statement.setBinaryStream(index++, file, (int) len);
                    statement.setString(index++, name);
                    statement.setDouble(index++, minX);
                    statement.setDouble(index++, minY);
                    statement.setDouble(index++, maxX);
                    statement.setDouble(index++, maxY);
                    statement.setInt(index++, roomId);
                } else {
                    statement.close();
                    // Here room_id is first and the file is third; keep index++ order in step with
                    // the column list.
                    sql = "INSERT INTO \"T_Room_Background\" (\"room_id\",\"file_name\",\"file\",\"min_x\", \"min_y\", \"max_x\", \"max_y\") "
                            + " VALUES (?,?,?,?,?,?,?);";
                    statement = conn.prepareStatement(sql);
                    statement.setInt(index++, roomId);
                    statement.setString(index++, name);
                    statement.setBinaryStream(index++, file, (int) len);
                    statement.setDouble(index++, minX);
                    statement.setDouble(index++, minY);
                    statement.setDouble(index++, maxX);
                    statement.setDouble(index++, maxY);

                }
            }
            // Executes whichever statement the branch above prepared.
            return statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update a Configuration: name=%1$s, roomId=%2$s", name, roomId);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Returns null when the room has no background row. With needFile false the blob column is not
     * selected and the returned object has no file set.
     */
    public RoomBackgroundData getRoomBackground(int roomId, boolean needFile) throws ConsoleDbException, IOException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        conn = ConnectionProvider.getConnection();
        try {
            String query = "";
            if (needFile) {
                query = "SELECT \"file_name\", \"file\", \"x1\",\"y1\",\"a1\",\"b1\",\"x2\",\"y2\",\"a2\",\"b2\",\"x3\",\"y3\",\"a3\",\"b3\",\"min_x\",\"min_y\",\"max_x\",\"max_y\",\"h00\", \"h01\", \"h02\", \"h10\", \"h11\", \"h12\", \"h20\", \"h21\", \"h22\",\"u_size\", \"grid_height\", \"meter_size\" FROM \"T_Room_Background\" WHERE \"room_id\"= "
                        + roomId;
            } else {
                query = "SELECT \"file_name\",\"x1\",\"y1\",\"a1\",\"b1\",\"x2\",\"y2\",\"a2\",\"b2\",\"x3\",\"y3\",\"a3\",\"b3\",\"min_x\",\"min_y\",\"max_x\",\"max_y\",\"h00\", \"h01\", \"h02\", \"h10\", \"h11\", \"h12\", \"h20\", \"h21\", \"h22\",\"u_size\", \"grid_height\", \"meter_size\" FROM \"T_Room_Background\" WHERE \"room_id\"= "
                        + roomId;
            }
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            RoomBackgroundData ret = new RoomBackgroundData();

            if (!res.next()) {
                return null;
            }

            // With needFile false, reading "file" here would fail because that column is absent
            // from the select.
            ret.setFileName(res.getString("file_name"));

            if (needFile) {
                InputStream file = res.getBinaryStream("file");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int num = -1;
                // Copies the blob in 2048-byte chunks. For example, a 5000-byte file is read as
                // 2048, 2048 and 904 bytes, then read returns -1.
                byte[] buf = new byte[2048];
                while ((num = file.read(buf)) != -1) {
                    out.write(buf, 0, num);
                }
                ret.setFile(out.toByteArray());
            }

            // getDouble returns 0 for SQL NULL, so unset columns come back as 0.0 rather than
            // null.
            ret.setX1(res.getDouble("x1"));
            ret.setY1(res.getDouble("y1"));
            ret.setX2(res.getDouble("x2"));
            ret.setY2(res.getDouble("y2"));
            ret.setX3(res.getDouble("x3"));
            ret.setY3(res.getDouble("y3"));
            ret.setA1(res.getDouble("a1"));
            ret.setB1(res.getDouble("b1"));
            ret.setA2(res.getDouble("a2"));
            ret.setB2(res.getDouble("b2"));
            ret.setA3(res.getDouble("a3"));
            ret.setB3(res.getDouble("b3"));
            ret.setMinX(res.getDouble("min_x"));
            ret.setMinY(res.getDouble("min_y"));
            ret.setMaxX(res.getDouble("max_x"));
            ret.setMaxY(res.getDouble("max_y"));

            ret.setH00(res.getDouble("h00"));
            ret.setH01(res.getDouble("h01"));
            ret.setH02(res.getDouble("h02"));
            ret.setH10(res.getDouble("h10"));
            ret.setH11(res.getDouble("h11"));
            ret.setH12(res.getDouble("h12"));
            ret.setH20(res.getDouble("h20"));
            ret.setH21(res.getDouble("h21"));
            ret.setH22(res.getDouble("h22"));
            ret.setU_size(res.getDouble("u_size"));
            ret.setGrid_height(res.getDouble("grid_height"));
            ret.setMeter_size(res.getDouble("meter_size"));
            ret.setRoomId(roomId);
            // Closed early; the later close in finally runs on an already closed result set.
            res.close();
            return ret;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a getRoomBackground: roomId=%1$s", roomId);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Looks up stored positions for the given racks. Every requested id appears in the result: ids
     * with no stored row get a default entry.
     */
    public RoomPositionData getRoomRackPosition(int[] rackIds) throws ConsoleDbException, IOException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        conn = ConnectionProvider.getConnection();
        RoomPositionData ret = new RoomPositionData();
        LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
        try {
            // An empty id array returns no racks and skips the query, since "in ()" would not be
            // valid SQL.
            if (rackIds.length == 0) {
                ret.setRacks(new RackPositionData[] {});
            } else {
                String rackIdString = "(";
                for (int i = 0; i < rackIds.length; i++) {
                    if (i != 0)
                        rackIdString += ",";
                    // Builds a list of quoted ids, e.g. {4, 7} gives ('4','7').
                    rackIdString += "'" + rackIds[i] + "'";
                }
                rackIdString += ")";
                String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\" WHERE \"rack_id\" in " + rackIdString;
                statement = conn.prepareStatement(query);
                res = statement.executeQuery();
                while (res.next()) {
                    RackPositionData data = new RackPositionData();
                    data.setId(res.getInt("rack_id"));
                    data.setX(res.getDouble("x"));
                    data.setY(res.getDouble("y"));
                    data.setDir(res.getInt("dir"));
                    positionList.add(data);
                }
                res.close();
                // Racks without a stored position get an unplaced default entry
                for (int id : rackIds) {
                    boolean found = false;
                    for (RackPositionData data : positionList) {
                        if (data.getId() == id) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // A default entry has coordinates -1.0, -1.0 and dir 1, which marks the
                        // rack as not yet placed.
                        positionList.add(new RackPositionData(id, "", -1.0, -1.0, 1));
                    }
                }
                ret.setRacks(positionList.toArray(new RackPositionData[positionList.size()]));
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a getRoomRackPosition: roomId=%1$s", rackIds.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    /**
     * Returns every stored rack position, or an empty array when there are none.
     */
    public RackPositionData[] getAllRackPosition() throws ConsoleDbException, IOException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        conn = ConnectionProvider.getConnection();
        LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
        try {
            String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\"";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                RackPositionData data = new RackPositionData();
                data.setId(res.getInt("rack_id"));
                data.setX(res.getDouble("x"));
                data.setY(res.getDouble("y"));
                data.setDir(res.getInt("dir"));
                positionList.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a getAllRackPosition:", sqlException.getMessage());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return positionList.toArray(new RackPositionData[positionList.size()]);
    }

    /**
     * Applies deletes, then inserts, then updates in one transaction, so either all three take
     * effect or the failure goes to finalizeOperation. Null or empty arrays are skipped.
     */
    public void saveRoomRackChangeData(RoomRackPositionChangeData data) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;
        conn = ConnectionProvider.getConnection();
        boolean result = false;
        try {
            ConnectionProvider.openTransaction(conn);
            RackPositionData[] added = data.getAdded();
            RackPositionData[] deleted = data.getDeleted();
            RackPositionData[] updated = data.getUpdated();
            String sql = "";
            // Deleting first means an id that is both deleted and added ends up re-inserted rather
            // than clashing with an old row.
            if (deleted != null && deleted.length > 0) {
                String rackIdString = "(";
                for (int i = 0; i < deleted.length; i++) {
                    if (i != 0)
                        rackIdString += ",";
                    rackIdString += "'" + deleted[i].getId() + "'";
                }
                rackIdString += ")";

                sql = "delete from \"T_Rack_Position\" where \"rack_id\" in " + rackIdString;
                statement = conn.prepareStatement(sql);
                statement.executeUpdate();
                // Each statement is closed once its block is done because the variable is reused;
                // finally only closes the last one.
                statement.close();
            }
            if (added != null && added.length > 0) {
                sql = "insert into \"T_Rack_Position\"(\"rack_id\",\"x\",\"y\",\"dir\")" + " values (?,?,?,?)";
                statement = conn.prepareStatement(sql);

                for (RackPositionData rack : added) {
                    int index = 1;
                    statement.setInt(index++, rack.getId());
                    statement.setDouble(index++, rack.getX());
                    statement.setDouble(index++, rack.getY());
                    statement.setInt(index++, rack.getDir());
                    statement.addBatch();
                }
                statement.executeBatch();
                statement.close();
            }

            // Updates run last, so they can change rows inserted earlier in this same transaction.
            if (updated != null && updated.length > 0) {
                sql = "update \"T_Rack_Position\" set \"x\" = ?,\"y\" = ?,\"dir\" = ? where \"rack_id\" = ?";
                statement = conn.prepareStatement(sql);

                for (RackPositionData rack : updated) {
                    int index = 1;
                    statement.setDouble(index++, rack.getX());
                    statement.setDouble(index++, rack.getY());
                    statement.setInt(index++, rack.getDir());
                    statement.setInt(index++, rack.getId());
                    statement.addBatch();
                }
                statement.executeBatch();
                statement.close();
            }
            // Set only after all three steps succeed; any exception leaves it false for
            // finalizeOperation.
            result = true;

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to saveRoomRackChangeData: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                // Nested finally so the connection is still closed if finalizing throws.
                ConnectionProvider.finalizeOperation(conn, result, "saveRoomRackChangeData");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

}
