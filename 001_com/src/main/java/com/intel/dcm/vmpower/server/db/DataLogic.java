/*
 * Stores and reads data in the two tables DBManager creates: Vm_Host maps a host id to an IP, and
 * Vm_Power holds power readings per host, VM and time. Each method takes its own connection from
 * the DBManager singleton, runs one prepared statement and closes everything in finally, so calls
 * share no connection. SQL failures are logged and swallowed: reads return whatever rows were
 * collected, possibly none, and writes simply return.
 */
package com.intel.dcm.vmpower.server.db;

import com.intel.dcm.vmpower.server.logger.Logger;
import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;
import com.intel.dcm.vmpower.server.service.VmServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DataLogic implements IDataLogic {

    @Override
    public VmServer[] getAllServer() {
        
        PreparedStatement st = null;
        Connection conn = null;
        ResultSet rs = null;
        LinkedList<VmServer> allServers = new LinkedList<VmServer>();
        
        try
        {
            conn = DBManager.getInstance().getConn();
            String sql = "SELECT id, ip FROM \"Vm_Host\"";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            
            while(rs.next())
            {
                // Each row becomes a VmServer built from its id and ip, with null as the third
                // argument.
                allServers.add(new VmServer(rs.getInt(1), rs.getString(2), null));
            }
        }
        catch(SQLException e)
        {
            Logger.error("fail to get all servers", e);
        }
        finally
        {
            DBManager.closeResource(conn, st, rs);
        }
        
        // Returns an empty array, never null, when the table is empty or the query fails.
        return allServers.toArray(new VmServer[0]);
    }
    
    /**
     * Because id is the primary key, inserting an existing id raises a SQLException that is only
     * logged.
     */
    @Override
    public void saveServer(int id, String ip) {
        PreparedStatement st = null;
        Connection conn = null;
        
        try
        {
            conn = DBManager.getInstance().getConn();

            String sql = "INSERT INTO \"Vm_Host\"(id, ip) VALUES(?, ?)";
            st = conn.prepareStatement(sql);
            st.setInt(1, id);
            st.setString(2, ip);
            st.executeUpdate();
            
        }
        catch(SQLException e)
        {
            Logger.error("fail to add server", e);
        }
        finally
        {
            DBManager.closeResource(conn, st, null);
        }
    }
    
    /**
     * Deleting a host also removes its Vm_Power rows through ON DELETE CASCADE; an unknown id
     * deletes nothing and reports nothing.
     */
    @Override
    public void rmServer(int id) {
        PreparedStatement st = null;
        Connection conn = null;
        
        try
        {
            conn = DBManager.getInstance().getConn();

            String sql = "DELETE FROM \"Vm_Host\" WHERE id = ?";
            st = conn.prepareStatement(sql);
            st.setInt(1, id);
            st.executeUpdate();
        }
        catch(SQLException e)
        {
            Logger.error("fail to delete server", e);
        }
        finally
        {
            DBManager.closeResource(conn, st, null);
        }
    }
    
    /**
     * An unknown id updates zero rows and no error is reported.
     */
    @Override
    public void changeServerIP(int id, String newIP) {
        PreparedStatement st = null;
        Connection conn = null;
        
        try
        {
            conn = DBManager.getInstance().getConn();

            String sql = "UPDATE \"Vm_Host\" SET ip = ? WHERE id = ?";
            st = conn.prepareStatement(sql);
            st.setString(1, newIP);
            st.setInt(2, id);
            st.executeUpdate();
        }
        catch(SQLException e)
        {
            Logger.error("fail to change ip", e);
        }
        finally
        {
            DBManager.closeResource(conn, st, null);
        }
    }
    
    /**
     * All readings go to the database in one JDBC batch on a single statement, and each host id
     * must already exist in Vm_Host because of the foreign key.
     */
    @Override
    public void processData(List<VmPowerDataWithTime> vData) {
        PreparedStatement st = null;
        Connection conn = null;
        
        try
        {
            conn = DBManager.getInstance().getConn();

            String sql = "INSERT INTO \"Vm_Power\"(host_id, vm_id, power, timestamp) VALUES(?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            
            for(VmPowerDataWithTime oneData : vData)
            {
                st.setInt(1, oneData.getHostid());
                st.setInt(2, oneData.getVmid());
                st.setInt(3, oneData.getPower());
                // The reading's Date becomes a SQL Timestamp through its epoch milliseconds.
                st.setTimestamp(4, new Timestamp(oneData.getTime().getTime()));
                st.addBatch();
            }
            
            int[] res = st.executeBatch();
            
            // executeBatch returns one update count per added command, so a length that differs
            // from the list size is logged. The individual counts are not checked.
            if (res.length != vData.size())
            {
                Logger.error("something wrong when adding power data");
            }
        }
        catch(SQLException e)
        {
            Logger.error("fail to add power data", e);
        }
        finally
        {
            DBManager.closeResource(conn, st, null);
        }
    }
    
    /**
     * Both time bounds are exclusive, so a reading stamped exactly at startTime or endTime is left
     * out. Sorting by vm_id and then timestamp groups each VM's readings together in time order.
     */
    @Override
    public VmPowerDataWithTime[] getPowerData(int id, Date startTime, Date endTime) {
        PreparedStatement st = null;
        Connection conn = null;
        ResultSet rs = null;
        LinkedList<VmPowerDataWithTime> vData = new LinkedList<VmPowerDataWithTime>();
        
        try
        {
            conn = DBManager.getInstance().getConn();
            String sql = "SELECT host_id, vm_id, power, timestamp FROM \"Vm_Power\" " +
                         "WHERE host_id = ? AND timestamp > ? AND timestamp < ? " +
                         "ORDER BY vm_id, timestamp";
            st = conn.prepareStatement(sql);
            st.setInt(1, id);
            st.setTimestamp(2, new Timestamp(startTime.getTime()));
            st.setTimestamp(3, new Timestamp(endTime.getTime()));
            rs = st.executeQuery();
            
            while(rs.next())
            {
                // Columns map in select order; for example, a row for host 3, VM 7, power 120
                // becomes VmPowerDataWithTime(3, 7, 120, date), with the date rebuilt from
                // milliseconds.
                vData.add(new VmPowerDataWithTime(rs.getInt(1), rs.getInt(2), rs.getInt(3), new Date(rs.getTimestamp(4).getTime())));
            }
        }
        catch(SQLException e)
        {
            Logger.error("fail to get power data", e);
        }
        finally
        {
            DBManager.closeResource(conn, st, null);
        }
        
        // An empty result or a failed query gives an empty array.
        return vData.toArray(new VmPowerDataWithTime[0]);
    }
}
