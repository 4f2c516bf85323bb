package com.intel.console.server.database;

import com.intel.console.server.bean.dcModel.Disk;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpBinding;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dcModeling.SmartMonitorManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.SmartAttribute;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DatabaseAccess {

    /**
     * Store the snmp event related data into the tables
     *
     * @throws ConsoleDbException
     *             : it could be because of database access error, or invalid data.
     */
    public void storeSnmpEvent(String enterpriseId, int genericTrap, int specificTrap, int entityId, Date eventTime,
            String message, ArrayList<String> oids, ArrayList<String> octetValue)
            throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        try {
            ConnectionProvider.openTransaction(conn);
            // Reserves the event id from the sequence first so the same id can be written into the
            // event row and into every binding row in one transaction. If no row comes back, id
            // stays 0.
            String sql = "SELECT nextval('\"T_Snmp_Event_id_seq\"');";
            statement = conn.prepareStatement(sql);
            ret = statement.executeQuery();
            if (ret.next()) {
                id = ret.getInt(1);
            }
            ret.close();
            statement.close();

            sql = "INSERT INTO \"T_Snmp_Event\""
                    + "(\"id\", \"genericTrap\", \"specificTrap\", \"entityId\", \"timestamp\", \"message\", \"enterpriseId\")"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?);";
            statement = conn.prepareStatement(sql);
            int fieldIndex = 1;
            statement.setInt(fieldIndex++, id);
            statement.setInt(fieldIndex++, genericTrap);
            statement.setInt(fieldIndex++, specificTrap);
            statement.setInt(fieldIndex++, entityId);
            statement.setTimestamp(fieldIndex++, new Timestamp(eventTime.getTime()));
            statement.setString(fieldIndex++, message);
            statement.setString(fieldIndex++, enterpriseId);
            statement.executeUpdate();
            statement.close();

            sql = "insert into \"T_Snmp_Binding\"(\"eventId\",\"data\",\"oid\") values (?, ?, ?)";
            statement = conn.prepareStatement(sql);
            // oids and octetValue are paired by index. octetValue must hold at least oids.size()
            // entries, or get(i) throws and the whole transaction is rolled back. An empty oids
            // list stores the event with no bindings.
            for (int i = 0; i < oids.size(); i++) {
                statement.setInt(1, id);
                statement.setString(2, octetValue.get(i));
                statement.setString(3, oids.get(i));
                statement.addBatch();
            }
            statement.executeBatch();

            statement.close();
            ConnectionProvider.finalizeOperation(conn, true, "store snmp event finalized");
        } catch(Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to add a snmp event";
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912012540);

        } finally {
            ConnectionProvider.close(conn, statement, ret);
        }
    }
    
    /**
     * delete events older than the configured snmp event recycling interval (in days) out of T_Snmp_Event table
     * @throws ConsoleDbException
     */
    public void maintainSnmpEvents() throws ConsoleDbException {
    	Connection conn = ConnectionProvider.getConnection();
    	PreparedStatement st = null;
    	try {
    		ConnectionProvider.openTransaction(conn);
    		// The retention period is a parsed integer put directly into the interval literal,
    		// because an interval literal cannot take a bind parameter. A non-numeric setting
    		// throws NumberFormatException, which this catch does not handle.
    		String sql = "delete from \"T_Snmp_Event\" where now() - timestamp > interval '"
    				+ Integer.parseInt(Configuration.getProperty(InternalProperty.SNMP_EVENT_RECYCLING_INTERVAL.toString()))
    				+ " day'";
        	st = conn.prepareStatement(sql);
        	st.executeUpdate();
    	} catch (SQLException e) {
    		String msg = String.format("Error while trying to clean snmp event table:");
    		throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e,
    					-1912537085);
    	} finally {
    		// The nested finally releases the connection even when finalizeOperation itself
    		// throws.
    		try {
    			ConnectionProvider.finalizeOperation(conn, true, "clean snmp event table in DB");
    		} finally {
    			ConnectionProvider.close(conn, st, null);
    		}
    	}
    
    }
    /**
     * get the snmp bindings for the request event ids and return the bindings in a hashmap: {event_id,{oid, binding}}
     *
     * @param ids
     *            : all the event ids.
     * @return : bindings like: {event_id,{oid, binding}}
     * @throws ConsoleDbException
     *             : it could be because of database access error, or invalid data.
     */
    public HashMap<Integer, HashMap<String, String>> getSnmpBindings(int[] ids) throws ConsoleDbException {
        HashMap<Integer, HashMap<String, String>> ret = new HashMap<Integer, HashMap<String, String>>();
        if (ids == null || ids.length == 0) {
            return ret;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            // generate the sql statement like: ?,?,?,?
            String idsPlaceHolders = getIdsPlaceHolders(ids.length);
            String sql = "select \"eventId\", data, oid from \"T_Snmp_Binding\" where \"eventId\" in (" + idsPlaceHolders
                    + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int eventId : ids) {
                statement.setInt(index, eventId);
                index++;
            }

            rs = statement.executeQuery();
            while (rs.next()) {
                int eventId = rs.getInt("eventId");
                // Groups binding rows by event id. An event with no bindings gets no key at all,
                // so callers must handle a missing entry. If an event has a repeated oid, the last
                // row read wins.
                if (!ret.containsKey(eventId)) {
                    ret.put(eventId, new HashMap<String, String>());
                }
                HashMap<String, String> hm = ret.get(eventId);
                hm.put(rs.getString("oid"), rs.getString("data"));
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp bindings");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912012531);

        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }

        return ret;
    }
    
    public GetSnmpEventDetailResponse getSnmpEventDetail(int id) throws ConsoleDbException {
        String sql = "select id, \"genericTrap\", \"specificTrap\", \"enterpriseId\", data, oid from "
                + " (select * from \"T_Snmp_Event\" where id= ?) as t1 left join \"T_Snmp_Binding\" on id = \"eventId\"";
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            GetSnmpEventDetailResponse resp = new GetSnmpEventDetailResponse();
            SnmpEventConfiguration conf = new SnmpEventConfiguration();
            statement = conn.prepareStatement(sql);
            statement.setInt(1, id);
            rs = statement.executeQuery();
            // No row means the id does not exist. The ConsoleDbException thrown here is not an
            // SQLException, so it passes through the catch unchanged.
            if (!rs.next()) {
                throw new ConsoleDbException("Invalid Snmp Event Id while getting snmp event detail",
                        -1912012531);
            }

            ArrayList<SnmpBinding> bindings = new ArrayList<SnmpBinding>();
            conf.setEnterpriseId(rs.getString("enterpriseId"));
            conf.setGenericTrap(rs.getInt("genericTrap"));
            conf.setSpecificTrap(rs.getInt("specificTrap"));
            String oid = rs.getString("oid");
            // A null or empty oid in the first row means the left join found no bindings, and the
            // response carries an empty bindings array. Otherwise the first row and every later
            // row each give one binding.
            if (null != oid && !"".equalsIgnoreCase(oid)) {
                String data = rs.getString("data");
                bindings.add(new SnmpBinding(oid, data));
                while (rs.next()) {
                    bindings.add(new SnmpBinding(rs.getString("oid"), rs.getString("data")));
                }
            }
            resp.setConf(conf);
            resp.setBindings(bindings.toArray(new SnmpBinding[0]));
            return resp;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp event detail");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912012531);

        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }

    }

    /**
     * handle the snmp events for the request event ids.
     *
     * @throws ConsoleDbException
     *             : it could be because of database access error, or invalid data.
     */
    public void handleSnmpEvent(int[] ids) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            ConnectionProvider.openTransaction(conn);
            // generate the sql statement like: ?,?,?,?
            String idsPlaceHolders = getIdsPlaceHolders(ids.length);
            String sql = "update \"T_Snmp_Event\" set \"handled\" = 1 where \"id\" in (" + idsPlaceHolders
                    + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int eventId : ids) {
                statement.setInt(index, eventId);
                index++;
            }
            statement.executeUpdate();
            statement.close();
            ConnectionProvider.finalizeOperation(conn, true, "handle snmp event finalized");
        } catch(Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to handle snmp event";
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912012530);

        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }
    
    public void disableSnmpEvent(SnmpEventConfiguration c) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            ConnectionProvider.openTransaction(conn);
            // Disabling deletes every stored event with this enterprise id and trap pair. Their
            // bindings are not deleted by this statement.
            String sql = "delete from \"T_Snmp_Event\" where \"enterpriseId\"=? and \"genericTrap\"=? and \"specificTrap\"=?"; 
            statement = conn.prepareStatement(sql);
            statement.setString(1, c.getEnterpriseId());
            statement.setInt(2, c.getGenericTrap());
            statement.setInt(3, c.getSpecificTrap());
            statement.executeUpdate();
            statement.close();
            ConnectionProvider.finalizeOperation(conn, true, "disable snmp event finalized");
        } catch(Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to disable snmp event";
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912012539);

        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public ArrayList<Integer> getAllEntityIdWithSNMPEvent()  throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            // DISTINCT returns each entity once, no matter how many events it has. The order of
            // the list is not defined.
            String sql = "select DISTINCT \"entityId\" from \"T_Snmp_Event\"";
            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("entityId"));
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get entityId list from snmp event table");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912012531);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
        return ids;
    }
    
    public ArrayList<Disk> getAllDisk() throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        ArrayList<Disk> disks = new ArrayList<Disk>();
        try {
            String sql = "select \"serial_number\", \"entity_id\", \"device_model\","
                    + "\"firmware_version\", \"user_capacity\", \"rotation_rate\", \"capacity_byte\", \"date\", \"sector_size\" from \"T_Disk\"";
            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            while (rs.next()) {
                Disk d = new Disk();
                d.setSerialNumber(rs.getString("serial_number"));
                d.setEntityId(rs.getInt("entity_id"));
                d.setDeviceModel(rs.getString("device_model"));
                d.setFirmwareVersion(rs.getString("firmware_version"));
                d.setUserCapacity(rs.getString("user_capacity"));
                d.setRotationRate(rs.getString("rotation_rate"));
                d.setCapacityByte(rs.getLong("capacity_byte"));
                // The date column must not be null; a null timestamp here throws
                // NullPointerException, which this catch does not handle.
                d.setDate(new Date(rs.getTimestamp("date").getTime()));
                d.setSectorSize(rs.getString("sector_size"));
                disks.add(d);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get disk list from disk table");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1911750641);
        } finally {
          ConnectionProvider.close(conn, statement, rs);
        }
        return disks;
    }
    
    /**
     * Updates only the date and firmware version of disks that already exist, matched on entity id
     * and serial number. A disk with no matching row changes nothing and raises no error.
     */
    public void updateDisk(Disk[] disks) throws ConsoleDbException  {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            String sql = "update \"T_Disk\" set \"date\" = ?, \"firmware_version\" = ? "
                    + "where \"entity_id\" = ? and \"serial_number\" = ?";
            st = conn.prepareStatement(sql); 
            // Each Disk must have a non-null date. With an empty array the batch is empty and
            // nothing is written.
            for (Disk d : disks) {
                st.setTimestamp(1, new Timestamp(d.getDate().getTime()));
                st.setString(2, d.getFirmwareVersion());
                st.setInt(3, d.getEntityId());
                st.setString(4, d.getSerialNumber());
                st.addBatch();
            }
            st.executeBatch();
        } catch(SQLException sqlException) {
            String msg = String.format("Error occured while update disk into database");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1911750643);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }
    
    /**
     * Insert new disk into database
     * @param d
     * @throws ConsoleDbException
     */
    public void storeDisk(Disk d) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            String sql = "insert into \"T_Disk\" (\"serial_number\", \"entity_id\",\"device_model\", "
                    + "\"firmware_version\", \"user_capacity\",\"rotation_rate\", \"date\", \"capacity_byte\",\"sector_size\") " 
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            
            st = conn.prepareStatement(sql);
            st.setString(1,  d.getSerialNumber());
            st.setInt(2,  d.getEntityId());
            st.setString(3, d.getDeviceModel());
            st.setString(4, d.getFirmwareVersion());
            st.setString(5, d.getUserCapacity());
            st.setString(6, d.getRotationRate());
            st.setTimestamp(7, new Timestamp(d.getDate().getTime()));
            st.setLong(8,  d.getCapacityByte());
            st.setString(9, d.getSectorSize());
            st.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while insert disk into database");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1911750644);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }
    
    /**
     * Store the SMART attributes of one disk on a server
     */
    public void storeSmartAttributes(int entityId, RealTimeSmartData data, Date date) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            String sql = "INSERT INTO \"T_Smart_Attribute\" (\"serial_number\", \"name\", \"raw\", "
                    + "\"value\", \"threshold\", \"date\", \"entity_id\", \"id\") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            // Every attribute row shares the disk's serial number, the server id and one sample
            // time. That shared time is what getLatestSmartAttributes groups on through max(date).
            for (SmartAttribute attr : data.getAttributes()) {
                st.setString(1, data.getSerialNumber());
                st.setString(2, attr.getName());
                st.setLong(3, attr.getRaw());
                st.setLong(4,  attr.getValue());
                st.setLong(5, attr.getThreshold());
                // The same timestamp is used for all attributes in the batch, so the whole sample
                // can be found by one exact date match.
                st.setObject(6, new Timestamp(date.getTime()));
                st.setInt(7, entityId);
                st.setInt(8, attr.getId());
                st.addBatch();
            }
            st.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component fault history data into to database");
            // batch failures carry the real cause in the next exception
            SQLException cause = sqlException.getNextException() != null ? sqlException.getNextException() : sqlException;
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, cause.getMessage()),
                    sqlException, -1911750644);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }
   
    /**
     * Get the SMART attributes of the server recorded at the latest date, if that date lies within
     * 1.5 times the SMART monitor interval, grouped by disk serial number.
     * 
     * @return The latest SMART attributes of each disk of the server.
     * @throws ConsoleDbException
     */
    public HashMap<String, ArrayList<SmartAttribute>> getLatestSmartAttributes(int id) throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            String sql = "select \"serial_number\", \"entity_id\", \"name\", \"raw\", "
                    + "\"value\", \"threshold\", \"date\", \"id\" from \"T_Smart_Attribute\" where date >= ? and entity_id = ? and date = ((select max(date) as date from \"T_Smart_Attribute\" where entity_id=?))";
            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);
            // Keeps only rows no older than 1.5 monitor intervals, read as seconds and turned into
            // milliseconds; with an interval of 3600 the cutoff is now minus 5,400,000 ms. A
            // server whose newest sample is staler than that yields an empty map.
            statement.setTimestamp(1, new Timestamp(new Date().getTime() - (long)(SmartMonitorManager.interval * 1000 * 1.5)));
            statement.setInt(2, id);
            statement.setInt(3, id);

            rs = statement.executeQuery();
            HashMap<String, ArrayList<SmartAttribute>> ret = new HashMap<String, ArrayList<SmartAttribute>>();
            while (rs.next()) {
                SmartAttribute attr = new SmartAttribute();
                String sn = rs.getString("serial_number");
                // Groups attributes by disk serial number. Only disks with at least one row in the
                // latest snapshot appear as keys.
                if (!ret.containsKey(sn)) {
                    ret.put(sn, new ArrayList<SmartAttribute>());
                }
                
                attr.setName(rs.getString("name"));
                attr.setRaw(rs.getLong("raw"));
                attr.setValue(rs.getLong("value"));
                attr.setThreshold(rs.getLong("threshold"));
                attr.setId(rs.getInt("id"));
                ret.get(sn).add(attr);
            }
            return ret;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get data from smart attribute");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1911750641);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }
    
    
    /**
     * delete the disk records of the given entity ids
     * @throws ConsoleDbException
     */
    public void deleteDisks(int[] ids)  throws ConsoleDbException{
        // Returning early on null or empty input avoids building an invalid "in ()" clause.
        if(ids == null || ids.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        try {
            // As in maintainSnmpEvents, the finally block commits through finalizeOperation with
            // true whether or not the delete succeeded.
            ConnectionProvider.openTransaction(conn);
            String idsPlaceHolder = getIdsPlaceHolders(ids.length);
            String sql = "delete from \"T_Disk\" where entity_id in (" + idsPlaceHolder + ")";
            st = conn.prepareStatement(sql); 
            for (int i = 0; i < ids.length; i++) {
                // JDBC parameter indexes start at 1, so ids[i] binds to placeholder i+1.
                st.setInt(i+1, ids[i]);
            }
            st.executeUpdate();
        } catch (SQLException e) {
            String msg = String.format("Error while trying to clean disk table:");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e,
                        -1912537085);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, true, "clean disk table in DB");
            } finally {
                ConnectionProvider.close(conn, st, null);
            }
        }
    }
    
    public UnhealthySSDData[] getLatestUnhealthySmartAttributesList() throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        UnhealthySSDData[] ret = null;
        try {
            String sql = "select \"serial_number\", \"entity_id\", \"name\", \"raw\", "
                    + "\"value\", \"threshold\", \"date\" from \"T_Smart_Attribute\" where date >= ? "
                    + "and value < threshold and name in (?,?,?,?,?,?,?,?,?,?,?) "
                    + "and date = ((select max(date) as date from \"T_Smart_Attribute\" ))";
            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);
            // Same staleness window as in getLatestSmartAttributes: 1.5 monitor intervals in
            // seconds, converted to milliseconds.
            statement.setTimestamp(1, new Timestamp(new Date().getTime() - (long)(SmartMonitorManager.interval * 1000 * 1.5)));
            statement.setString(2, "Reported Uncorrect");
            statement.setString(3, "Program Fail Count");
            statement.setString(4, "Erase Fail Count");
            statement.setString(5, "Runtime Bad Block");
            statement.setString(6, "Airflow Temperature");
            statement.setString(7, "Power-On Hours");
            statement.setString(8, "Power Cycle Count");
            statement.setString(9, "Total LBAs Written");
            statement.setString(10, "Total LBAs Read");   
            statement.setString(11, "Temperature Case");
            statement.setString(12, "Temperature Internal");
            rs = statement.executeQuery();
            ArrayList<UnhealthySSDData> datas = new ArrayList<UnhealthySSDData>();
            // Each row is one attribute whose normalized value has fallen below its threshold in
            // the latest snapshot. A single disk can therefore show up several times.
            while (rs.next()) {
                UnhealthySSDData unhealthySSDData = new UnhealthySSDData();
                unhealthySSDData.setEntityId(rs.getInt("entity_id"));
                unhealthySSDData.setSerialNumber(rs.getString("serial_number"));
                unhealthySSDData.setAttribute(rs.getString("name"));
                unhealthySSDData.setRawValue(rs.getLong("raw"));
                unhealthySSDData.setValue(rs.getLong("value"));
                unhealthySSDData.setThreshold(rs.getLong("threshold"));
                datas.add(unhealthySSDData);
            }
            // An empty result gives an empty array, never null, because any failure throws before
            // this point.
            ret = datas.toArray(new UnhealthySSDData[0]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get data from smart attribute");
                throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1911750641);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
        return ret;
    }

}
