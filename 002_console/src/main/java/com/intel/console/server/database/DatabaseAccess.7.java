package com.intel.console.server.database;

import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.exception.ConsoleDbException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseAccess
{

    /**
     * Writes the reference point selected by room.getSetPoint(). Points 1, 2 and 3 update only
     * that point's x, y, a and b columns. Point 0 updates all three points in one statement.
     */
    public void setRoomMappingPos (RoomBackgroundData room) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection ();
        PreparedStatement statement = null;
        boolean result = false;

        try
        {
            ConnectionProvider.openTransaction (conn);

            int point = room.getSetPoint();
            String sql;// update only one set of position data
            if(point == 1)
                sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ? where \"room_id\" = ?";
            else if(point == 2)
                sql = "update \"T_Room_Background\" set \"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ? where \"room_id\" = ?";
            else if(point == 3)
                sql = "update \"T_Room_Background\" set \"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";
            else// update all
                sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ?,\"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ?,\"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";

            statement = conn.prepareStatement (sql);
            // Values are bound in placeholder order, with room_id always last. For point 0 it
            // lands at index 13 (12 coordinates plus 1). For points 1 to 3 it lands at index 5.
            int index = 1; // parameter index in prep sql
            // The twelve values here must stay in the same order as the column list of the "update
            // all" statement.
            if(point == 0)
            {
                statement.setDouble (index++, (double)(room.getX1()));
                statement.setDouble (index++, (double)(room.getY1()));
                statement.setDouble (index++, (double)(room.getA1()));
                statement.setDouble (index++, (double)(room.getB1()));

                statement.setDouble (index++, (double)(room.getX2()));
                statement.setDouble (index++, (double)(room.getY2()));
                statement.setDouble (index++, (double)(room.getA2()));
                statement.setDouble (index++, (double)(room.getB2()));

                statement.setDouble (index++, (double)(room.getX3()));
                statement.setDouble (index++, (double)(room.getY3()));
                statement.setDouble (index++, (double)(room.getA3()));
                statement.setDouble (index++, (double)(room.getB3()));
            }
            else
            {
                // Each line picks the getter matching the selected point, so the four placeholders
                // of the single-point statement receive that point's x, y, a and b.
                statement.setDouble (index++, (double)(point == 1 ? (double)(room.getX1()) : (point == 2 ? (double)(room.getX2()) : (double)(room.getX3()))));
                statement.setDouble (index++, (double)(point == 1 ? (double)(room.getY1()) : (point == 2 ? (double)(room.getY2()) : (double)(room.getY3()))));
                statement.setDouble (index++, (double)(point == 1 ? (double)(room.getA1()) : (point == 2 ? (double)(room.getA2()) : (double)(room.getA3()))));
                statement.setDouble (index++, (double)(point == 1 ? (double)(room.getB1()) : (point == 2 ? (double)(room.getB2()) : (double)(room.getB3()))));
            }
            statement.setInt (index++, room.getRoomId());

            statement.executeUpdate ();

            statement.close ();

            // finalize the update
            result = true;
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to update Configuration: %1$s", room.toString());
            throw new ConsoleDbException (String.format ("%1$s; sqlException: %2$s", msg, sqlException.getMessage ()), sqlException, -1912078078);
        }
        finally
        {
            // The nested finally closes the connection and statement even if finalizeOperation
            // throws.
            try
            {
                ConnectionProvider.finalizeOperation (conn, result, "save configurations");
            }
            finally
            {
                ConnectionProvider.close (conn, statement, null);
            }
        }
    }
    
    /**
     * Stores the nine values h00 to h22 row by row (h00, h01, h02, then h10 ...), matching the
     * placeholder order. room_id is bound tenth.
     */
    public void setRoomMappingParam (RoomBackgroundData room) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection ();
        PreparedStatement statement = null;
        boolean result = false;

        try
        {
            ConnectionProvider.openTransaction (conn);

            String sql = "update \"T_Room_Background\" set \"h00\" = ?,\"h01\" = ?,\"h02\" = ?,\"h10\" = ?, \"h11\" = ?,\"h12\" = ?,\"h20\" = ?, \"h21\" = ?,\"h22\" = ? where \"room_id\" = ?";
            statement = conn.prepareStatement (sql);
            int index = 1; // parameter index in prep sql
            statement.setDouble (index++, (double)(room.getH00()));
            statement.setDouble (index++, (double)(room.getH01()));
            statement.setDouble (index++, (double)(room.getH02()));

            statement.setDouble (index++, (double)(room.getH10()));
            statement.setDouble (index++, (double)(room.getH11()));
            statement.setDouble (index++, (double)(room.getH12()));
            
            statement.setDouble (index++, (double)(room.getH20()));
            statement.setDouble (index++, (double)(room.getH21()));
            statement.setDouble (index++, (double)(room.getH22()));
            statement.setInt (index++, room.getRoomId());
  
            statement.executeUpdate ();

            statement.close ();

            // finalize the update
            result = true;
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to setRoomMappingParam: %1$s", room.toString());
            throw new ConsoleDbException (String.format ("%1$s; sqlException: %2$s", msg, sqlException.getMessage ()), sqlException, -1912078078);
        }
        finally
        {
            try
            {
                ConnectionProvider.finalizeOperation (conn, result, "setRoomMappingParam");
            }
            finally
            {
                ConnectionProvider.close (conn, statement, null);
            }
        }
    }
    
    
  /**
   * Deletes the background rows of all given rooms in one statement, inside a transaction.
   */
  public void removeRoomBackground (int[] roomIds) throws ConsoleDbException
  {  // remove room backgroud info indexed by given room ids
    Connection conn = ConnectionProvider.getConnection ();
    PreparedStatement statement = null;
    boolean result = false;

    try
    {
      ConnectionProvider.openTransaction (conn);

      // Builds a quoted id list. For example, {3, 7} gives ('3','7'), so the statement ends with
      // "in ('3','7')".
      String roomIdString = "(";
      for(int i=0; i<roomIds.length; i++) {
        if(i!=0) roomIdString += ",";
        roomIdString += "'" + roomIds[i] + "'";
      }
      roomIdString += ")";
      String sql = "delete from \"T_Room_Background\" where \"room_id\" in " + roomIdString;

      statement = conn.prepareStatement(sql);
      statement.executeUpdate();

      statement.close ();

      result = true;
    }
    catch (SQLException sqlException)
    {
      String msg = String.format("Error while trying to removeRoomBackground");
      throw new ConsoleDbException (String.format ("%1$s; sqlException: %2$s", msg, sqlException.getMessage ()), sqlException, -1912078078);
    }
    finally
    {
      try
      {
        ConnectionProvider.finalizeOperation (conn, result, "removeRoomBackground");
      }
      finally
      {
        ConnectionProvider.close (conn, statement, null);
      }

    }
  }
    
    /**
     * Updates u_size, grid_height and meter_size of one room. Parameters are bound in that order,
     * then room_id.
     */
    public void setRoomSettingParam (RoomBackgroundData room) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection ();
        PreparedStatement statement = null;
        boolean result = false;

        try
        {
            ConnectionProvider.openTransaction (conn);

            String sql = "update \"T_Room_Background\" set \"u_size\" = ?,\"grid_height\" = ?,\"meter_size\" = ? where \"room_id\" = ?";
            statement = conn.prepareStatement (sql);
            int index = 1; // parameter index in prep sql
            statement.setDouble (index++, (double)(room.getU_size()));
            statement.setDouble (index++, (double)(room.getGrid_height()));
            statement.setDouble (index++, (double)(room.getMeter_size()));
            statement.setInt (index++, room.getRoomId());
  
            statement.executeUpdate ();

            statement.close ();

            // finalize the update
            result = true;
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to setRoomSettingParam: %1$s", room.toString());
            throw new ConsoleDbException (String.format ("%1$s; sqlException: %2$s", msg, sqlException.getMessage ()), sqlException, -1912078078);
        }
        finally
        {
            try
            {
                ConnectionProvider.finalizeOperation (conn, result, "setRoomSettingParam");
            }
            finally
            {
                ConnectionProvider.close (conn, statement, null);
            }
        }
    }
    
    
    /**
     * Returns every shadow of the room with its grid cells, or an empty array when there are none.
     * The inner join means a shadow that has no rows in T_Shadow_Grid is not returned at all.
     */
    public Shadow[] getRoomShadow (int roomId) throws ConsoleDbException
    {
        LinkedList<Shadow> ret = new LinkedList<Shadow>();
        Connection conn = ConnectionProvider.getConnection ();
        PreparedStatement statement = null;
        ResultSet res = null;
        try
        {
            String query =
                    "select a.shadow_id, a.name, a.desc, b.grid_x, b.grid_y from \"T_Layout_Shadow\" a, \"T_Shadow_Grid\" b "
                            + "where a.shadow_id = b.shadow_id and a.room_id =" + roomId + " order by shadow_id";

            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            int lastShadowId = -1, shadowId;
            Shadow shadow = null;
            LinkedList<GridData> grids = new LinkedList<GridData>();

            // rows are ordered by shadow id; collect the grids of each shadow
            while (res.next())
            {
                shadowId = res.getInt("shadow_id");
                // A new shadow id closes the previous shadow. Its grids are copied into an array
                // before the list is cleared, so the list can be reused for the next shadow.
                if (shadowId != lastShadowId)
                {
                    if (shadow != null)
                    {
                        shadow.setGrids(grids.toArray(new GridData[grids.size()]));
                        ret.add(shadow);
                        grids.clear();
                    }
                    shadow = new Shadow();
                    shadow.setShadowId(shadowId);
                    shadow.setName(res.getString("name"));
                    shadow.setDesc(res.getString("desc"));

                    lastShadowId = shadowId;
                }
                grids.add(new GridData(res.getDouble("grid_x"), res.getDouble("grid_y")));
            }

            // The loop only flushes a shadow when the next id appears, so the last shadow is added
            // here.
            if (shadow != null)
            {
                shadow.setGrids(grids.toArray(new GridData[grids.size()]));
                ret.add(shadow);
            }
        }
        catch (SQLException sqlException)
        {
            String msg = String.format ("Error while trying to getRoomShadow");
            throw new ConsoleDbException (String.format ("%1$s; sqlException: %2$s", msg, sqlException.getMessage ()),
                    sqlException, -1912078079);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret.toArray(new Shadow[ret.size()]);
    }
    
    /**
     * Serialises the shadow writes made through this instance. This lets addRoomShadow read back
     * the id generated by its own insert, not one from a concurrent insert through the same
     * object.
     */
    private Lock shadow_lock = new ReentrantLock();
    
    /**
     * Inserts the shadow row, then its grids, and returns the generated shadow id. The shadow's
     * own id field is ignored on insert.
     */
    public int addRoomShadow(Shadow shadow) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection ();
        PreparedStatement statement = null;
        int shadowId = -1;
        // The lock is taken after the connection is obtained and released in the innermost
        // finally, so it is always released even if closing the connection fails.
        shadow_lock.lock();
        try {
          //first insert new shadow, get the shadow_id
          String sql = " insert into \"T_Layout_Shadow\" (\"room_id\", \"name\", \"desc\") "
              + " values (?,?,?) ";
          int index = 1;

          statement = conn.prepareStatement (sql);
          statement.setInt(index++, shadow.getRoomId());
          statement.setString(index++, shadow.getName());
          statement.setString(index++, shadow.getDesc());
          statement.executeUpdate();

          ConnectionProvider.close(statement);

          // get shadow id generated
          shadowId = getLatestGeneratedId(conn, "T_Layout_Shadow", "shadow_id");

          // then insert the grids, if any, whose shadow_id is new shadow id
          GridData[] grids = shadow.getGrids();
          // A null or empty grid array leaves a shadow with no grid rows. getRoomShadow will not
          // return such a shadow.
          if (grids != null && grids.length > 0) {
            sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\", \"grid_x\", \"grid_y\") values(?,?,?)";
            statement = conn.prepareStatement (sql);
            for (int i=0; i < grids.length; i++) {
              index = 1;
              statement.setInt(index++, shadowId);
              statement.setDouble(index++, grids[i].getX());
              statement.setDouble(index++, grids[i].getY());
              // All grid rows go to the database in one batch. Each row resets index to 1 because
              // the same three placeholders are rebound.
              statement.addBatch();
            }
            statement.executeBatch();
          }
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException (String.format ("%1$s; sqlException: %2$s", msg, sqlException.getMessage ()), sqlException, -1912078078);
        }
        finally
        {
            try
            {
                ConnectionProvider.close(conn, statement, null);
            }
            finally
            {
                shadow_lock.unlock();
            }
        }

        return shadowId;
    }
    
    /**
     * Removes only the T_Layout_Shadow row with this id.
     */
    public void delRoomShadow(int shadowId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection ();
        PreparedStatement statement = null;
        shadow_lock.lock();
        try {
          //delete shadow
          String sql = " delete from \"T_Layout_Shadow\" where shadow_id = " + shadowId;

          statement = conn.prepareStatement(sql);
          statement.executeUpdate();
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to delRoomShadow");
            throw new ConsoleDbException (String.format ("%1$s; sqlException: %2$s", msg, sqlException.getMessage ()), sqlException, -1912078078);
        }
        finally
        {
            try
            {
                ConnectionProvider.close(conn, statement, null);
            }
            finally
            {
                shadow_lock.unlock();
            }
        }
    }
    
  /**
   * Deletes every shadow row whose room is in roomIds. The id list is built the same way as in
   * removeRoomBackground.
   */
  public void delRoomShadow (int[] roomIds) throws ConsoleDbException
  {
    /**
     * delete room shadows for the specified rooms
     * !!! Note: use with caution !!!
     */
    Connection conn = ConnectionProvider.getConnection ();
    PreparedStatement statement = null;
    shadow_lock.lock();
    try
    {
      // get room ids condition for delete statement
      String roomIdString = "(";
      for(int i=0; i<roomIds.length; i++) {
        if(i!=0) roomIdString += ",";
        roomIdString += "'" + roomIds[i] + "'";
      }
      roomIdString += ")";
      String sql = "delete from \"T_Layout_Shadow\" where \"room_id\" in " + roomIdString;

      statement = conn.prepareStatement(sql);
      statement.executeUpdate ();
    }
    catch (SQLException sqlException)
    {
      String msg = String.format ("Error while trying to delRoomShadow");
      throw new ConsoleDbException (String.format("%1$s; sqlException: %2$s", msg,
          sqlException.getMessage ()), sqlException, -1912078078);
    }
    finally
    {
      try
      {
        ConnectionProvider.close(conn, statement, null);
      }
      finally
      {
        shadow_lock.unlock();
      }
    }


  }
    
    /**
     * update shadow from backend, replace all grids
     * @param shadow
     * @throws ConsoleDbException
     */
    
    public void updateRoomShadow(Shadow shadow) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection ();
        PreparedStatement statement = null;
        shadow_lock.lock();
        try {
            // The name update, grid delete and grid insert run in one transaction. Readers
            // therefore should not see the shadow with its old grids removed and the new ones not
            // yet inserted, once the commit is done.
            ConnectionProvider.openTransaction(conn);
            
            String sql = " update \"T_Layout_Shadow\" set \"name\"=?,\"desc\"=? where shadow_id=?";
            int index = 1;

            statement = conn.prepareStatement (sql);
            statement.setString(index++, shadow.getName());
            statement.setString(index++, shadow.getDesc());
            statement.setInt(index++, shadow.getShadowId());
            statement.executeUpdate();
            
            statement.close();
          
            // then delete the old grids of this shadow
            sql = " delete from \"T_Shadow_Grid\" where shadow_id=" + shadow.getShadowId();
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            
            ConnectionProvider.close(statement);
            // Nulled so the finally block does not close this statement a second time when no grid
            // insert follows.
            statement = null;
            
            // then insert the grids, if any, of this shadow
            GridData[] grids = shadow.getGrids();
            // A null or empty grid array leaves the shadow with no grids after the old ones are
            // deleted.
            if (grids != null && grids.length > 0) {
              sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\", \"grid_x\", \"grid_y\") values(?,?,?)";
              statement = conn.prepareStatement (sql);
              for (int i=0; i < grids.length; i++) {
                index = 1;
                statement.setInt(index++, shadow.getShadowId());
                statement.setDouble(index++, grids[i].getX());
                statement.setDouble(index++, grids[i].getY());
                statement.addBatch();
              }
              statement.executeBatch();
            }
            //commit
            ConnectionProvider.finalizeOperation(conn, true, "updateRoomShadow");
          }
          catch (SQLException sqlException)
          {
              String msg = String.format("Error while trying to add ERP records");
              throw new ConsoleDbException (String.format ("%1$s; sqlException: %2$s", msg, sqlException.getMessage ()), sqlException, -1912078078);
          }
          finally
          {
              try
              {
                  ConnectionProvider.close(conn, statement, null);
              }
              finally
              {
                  shadow_lock.unlock();
              }
          }

    }
    
    /**
     * Keeps at most one row per entity through the update path. An existing row is overwritten,
     * and a new row is inserted only when the update matched nothing.
     */
    public void addCoolingAnomalyData(CoolingAnomalyStatusData data) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String updateSql = "update \"T_Cooling_Anomaly\" set timestamp = ?, tmax = ?, tmin = ?, tavg = ?, dtmax = ?, dtmin = ?, dtavg = ? where \"entityId\" = ?";
        String insertSql = "insert into \"T_Cooling_Anomaly\" (\"entityId\",timestamp,tmax,tmin,tavg,dtmax,dtmin,dtavg) values (?,?,?,?,?,?,?,?)";
        
        try
        {
            int count = 0;
            statement = conn.prepareStatement(updateSql);
            
            // Parameter numbers follow the update statement, where entityId is the eighth
            // placeholder in the where clause. The values take placeholders 1 to 7.
            statement.setInt(8, data.getEntityId());
            statement.setTimestamp(1, new java.sql.Timestamp(data.getDate().getTime()));
            // A null field is written as SQL NULL of the matching type, not as 0.
            if(data.getTmax() != null)
                statement.setInt(2, data.getTmax());
            else
                statement.setNull(2, java.sql.Types.INTEGER);
            
            if(data.getTmin() != null)
                statement.setInt(3, data.getTmin());
            else
                statement.setNull(3, java.sql.Types.INTEGER);
            
            if(data.getTavg() != null)
                statement.setDouble(4, data.getTavg());
            else
                statement.setNull(4, java.sql.Types.DOUBLE);
    
            if(data.getDtmax() != null)
                statement.setInt(5, data.getDtmax());
            else
                statement.setNull(5, java.sql.Types.INTEGER);
    
            if(data.getDtmin() != null)
                statement.setInt(6, data.getDtmin());
            else
                statement.setNull(6, java.sql.Types.INTEGER);
    
            if(data.getDtavg() != null)
                statement.setDouble(7, data.getDtavg());
            else
                statement.setNull(7, java.sql.Types.DOUBLE);
    
            count = statement.executeUpdate();
    
            statement.close();
    
            // no existing row for this entity: insert a new one
            if(count == 0)
            {
                statement = conn.prepareStatement(insertSql);
    
                // In the insert statement entityId comes first, so every value shifts one
                // placeholder to the right compared to the update.
                statement.setInt(1, data.getEntityId());
                statement.setTimestamp(2, new java.sql.Timestamp(data.getDate().getTime()));
                if(data.getTmax() != null)
                    statement.setInt(3, data.getTmax());
                else
                    statement.setNull(3, java.sql.Types.INTEGER);
    
                if(data.getTmin() != null)
                    statement.setInt(4, data.getTmin());
                else
                    statement.setNull(4, java.sql.Types.INTEGER);
                
                if(data.getTavg() != null)
                    statement.setDouble(5, data.getTavg());
                else
                    statement.setNull(5, java.sql.Types.DOUBLE);
        
                if(data.getDtmax() != null)
                    statement.setInt(6, data.getDtmax());
                else
                    statement.setNull(6, java.sql.Types.INTEGER);
        
                if(data.getDtmin() != null)
                    statement.setInt(7, data.getDtmin());
                else
                    statement.setNull(7, java.sql.Types.INTEGER);
        
                if(data.getDtavg() != null)
                    statement.setDouble(8, data.getDtavg());
                else
                    statement.setNull(8, java.sql.Types.DOUBLE);
                
                statement.executeUpdate();
            }
        }
        catch(SQLException e)
        {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(), -1912078078);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, null);
        }
    }
    
    /**
     * Deletes rows older than interval milliseconds before now. For example, interval 3600000
     * removes rows older than one hour. Because interval is an int, the longest possible window is
     * about 24.8 days.
     */
    public void delExpiredCoolingAnomalyData(int interval) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "delete from \"T_Cooling_Anomaly\" where timestamp < ?";

        try
        {
            statement = conn.prepareStatement(sql);
            Date now = new Date();
            statement.setTimestamp(1, new java.sql.Timestamp(now.getTime() - interval));
            statement.executeUpdate();

        }
        catch(SQLException e)
        {
            throw new ConsoleDbException("Fail to delete expired cooling anomaly data; sqlException: " + e.toString(), -1912078078);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, null);
        }
    }
    
    /**
     * Returns the rows stamped within the last interval milliseconds, using the same cut-off
     * arithmetic as delExpiredCoolingAnomalyData.
     */
    public ArrayList<CoolingAnomalyStatusData> getCoolingAnomalyData(int interval) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "select * from \"T_Cooling_Anomaly\" where timestamp >= ?";
        ArrayList<CoolingAnomalyStatusData> ret = new ArrayList<>();
        ResultSet rs = null;
        try
        {
            statement = conn.prepareStatement(sql);
            Date now = new Date();
            statement.setTimestamp(1, new java.sql.Timestamp(now.getTime() - interval));
            rs = statement.executeQuery();
            while(rs.next())
            {
                CoolingAnomalyStatusData data = new CoolingAnomalyStatusData();
                // The columns are read by position from "select *". This relies on the table's
                // column order being entityId, timestamp, tmax, tmin, tavg, dtmax, dtmin, dtavg.
                data.setEntityId(rs.getInt(1));
                data.setDate(rs.getTimestamp(2));
                data.setTmax(rs.getInt(3));
                // getInt and getDouble return 0 for SQL NULL, so wasNull is checked right after
                // each read to restore null in the bean.
                if(rs.wasNull())
                    data.setTmax(null);
                data.setTmin(rs.getInt(4));
                if(rs.wasNull())
                    data.setTmin(null);
                data.setTavg(rs.getDouble(5));
                if(rs.wasNull())
                    data.setTavg(null);
                data.setDtmax(rs.getInt(6));
                if(rs.wasNull())
                    data.setDtmax(null);
                data.setDtmin(rs.getInt(7));
                if(rs.wasNull())
                    data.setDtmin(null);
                data.setDtavg(rs.getDouble(8));
                if(rs.wasNull())
                    data.setDtavg(null);
                ret.add(data);
            }
        }
        catch(SQLException e)
        {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(), -1912078078);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, rs);
        }
        return ret;
    }
    
    /**
     * Removes the anomaly row of one entity. An id with no row deletes nothing and raises no
     * error.
     */
    public void delCoolingAnomalyData(int entityId) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "delete from \"T_Cooling_Anomaly\" where \"entityId\" = ?";

        try
        {
            statement = conn.prepareStatement(sql);
            statement.setInt(1, entityId);
            statement.executeUpdate();

        }
        catch(SQLException e)
        {
            throw new ConsoleDbException("Fail to delete cooling anomaly data; sqlException: " + e.toString(), -1912078078);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, null);
        }
    }
}
