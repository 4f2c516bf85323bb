package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.SelectedEntity;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpBinding;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TenantDatabaseAccess {

    public void addServerComponentFaultHistory(HealthData healthData) throws ConsoleDbException {
        if (healthData == null ||
                healthData.getHealthRawData() == null ||
                healthData.getHealthRawData().length < 1) {
            return;
        }

        Connection conn = null;
        PreparedStatement st=null;

        HealthRawData[] faults = healthData.getHealthRawData();
        Date timestamp = healthData.getTimeStamp();
        int entityId = healthData.getEntityId();

        try {
            conn = ConnectionProvider.getConnection();
            // The NOT EXISTS guard skips a fault when a row for the same entity and component
            // already has a timestamp at or after this sample's, so repeated reports of a
            // still-active fault add one row, not one per poll; a later sample for the same
            // component is still inserted.
            String sql = "INSERT INTO \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\", \"timestamp\")" +
                    "SELECT ?, ?, ?, ? WHERE NOT EXISTS " +
                    "(SELECT timestamp FROM \"T_Component_Fault_History\" WHERE timestamp >= ? and \"component_name\" = ? and \"entityId\" = ?);";
            st = conn.prepareStatement(sql);

            for (HealthRawData fault: faults) {
                // Components whose status matches NORMAL, ignoring case, are skipped;
                // back-to-normal rows are written separately by
                // addServerComponentBackToNormalHistory.
                if (fault.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString())){
                    continue;
                }

                st.setInt(1, entityId);
                st.setString(2, fault.getComponentname());
                // The description is trimmed before storing, so a null description throws here
                // rather than storing null.
                st.setString(3, fault.getDesc().trim());
                st.setObject(4, new Timestamp(timestamp.getTime()));
                // Parameters 5 to 7 feed the NOT EXISTS subquery and must match parameters 4, 2
                // and 1, or the duplicate check compares against a different row than the one
                // being inserted.
                st.setObject(5, new Timestamp(timestamp.getTime()));
                st.setString(6, fault.getComponentname());
                st.setInt(7, entityId);
                st.addBatch();
            }

            // If every fault is NORMAL the batch is empty and nothing is written.
            st.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component " +
                    "fault history data into to database");

            // batch failures carry the real cause in the next exception
            SQLException nextException = sqlException.getNextException();
            // The SQLException chain is consulted because a batch failure usually reports only a
            // generic message at the top level.
            String detail = nextException != null ? nextException.getMessage() : sqlException.getMessage();

            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s",
                            msg,
                            detail),
                    sqlException,
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    public ArrayList<ServerComponentFaultHistoryData> getServerComponentFaultHistoryData(int entityId) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st=null;
        ResultSet res = null;

        try {
            conn = ConnectionProvider.getConnection();
            // The entity id is an int, so concatenating it into the SQL cannot inject text; rows
            // come back in no guaranteed order.
            String sql = "select component_name, description, timestamp from \"T_Component_Fault_History\" where \"entityId\" = " + entityId;

            st = conn.prepareStatement(sql);
            res=st.executeQuery();

            ArrayList<ServerComponentFaultHistoryData> ret = new ArrayList<ServerComponentFaultHistoryData>();
            while(res.next()) {
                ServerComponentFaultHistoryData data= new ServerComponentFaultHistoryData();
                data.setComponentName(res.getString("component_name"));
                data.setDesc(res.getString("description"));
                data.setTimestamp(res.getTimestamp("timestamp"));

                ret.add(data);
            }

            return ret;
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while retrieving component fault data from database");

            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s",
                            msg,
                            sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, res);
        }
    }

    /**
     * Writes one row per component with the same description and the current time; unlike fault
     * inserts there is no duplicate check, so every call adds rows.
     */
    public void addServerComponentBackToNormalHistory(int entityId, ArrayList<String> components, String healthStr)
            throws ConsoleDbException {
        // A null or empty list returns before a connection is taken.
        if(components == null || components.isEmpty()) {
            return;
        }

        Connection conn = null;
        PreparedStatement st=null;

        try {
            conn = ConnectionProvider.getConnection();
            String sql = "insert into \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\", \"timestamp\") " +
                    " VALUES (?, ?, ?, ?)";

            st = conn.prepareStatement(sql);

            for (String str : components) {
                st.setInt(1, entityId);
                st.setString(2, str);
                st.setString(3, healthStr);
                st.setObject(4, new Timestamp(new java.util.Date().getTime()));
                st.addBatch();
            }

            st.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component " +
                    "back to normal data into to database");

            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s",
                                msg,
                                sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Returns entity ids for the user, most recently selected first; an empty list when the user
     * has none.
     */
    public List<SelectedEntity> getSelectedEntitySortedByTime(int userId) throws ConsoleDbException {
        List<SelectedEntity> ret = new LinkedList<SelectedEntity>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            String query = "select \"entity_id\" from \"T_User_Entity\" where user_id=? order by timestamp desc";
            statement = conn.prepareStatement(query);
            statement.setInt(1, userId);

            res = statement.executeQuery();
            while (res.next()) {
                SelectedEntity data = new SelectedEntity();
                data.setEntityId(res.getInt("entity_id"));

                ret.add(data);
            }
        } catch (java.sql.SQLException sqlException) {
            String msg = String.format("Error while trying to getUserEntitySortedByTime");

            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s",
                                    msg,
                                    sqlException.getMessage()),
                    sqlException,
                    -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    /**
     * Re-selecting entities moves them to the top of the recency order: existing rows for these
     * ids are deleted and reinserted with one shared timestamp, inside one transaction so a
     * failure leaves the previous selection intact.
     */
    public void addSelectedEntity(int userId, int[] entityIds) throws ConsoleDbException {
        // A null or empty array returns before a connection or transaction is opened.
        if (entityIds == null || entityIds.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        boolean successful = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            // With ids {4, 9} the clause becomes "entity_id in (?,?)" with user id as parameter 1,
            // so the id loop must start at index 2.
            String sql = "delete from \"T_User_Entity\" where user_id=? and entity_id in (" + idsPlaceHoldes + ")";
            st = conn.prepareStatement(sql);
            int paramIndex = 1;
            st.setInt(paramIndex++, userId);
            for (int entityId : entityIds) {
                st.setInt(paramIndex++, entityId);
            }
            st.executeUpdate();
            // The delete statement is closed before the variable is reused, because the finally
            // block only closes the last statement assigned.
            st.close();

            sql = "insert into \"T_User_Entity\" (\"user_id\", \"entity_id\", \"timestamp\") " +
                    " values (?, ?, ?)";
            st = conn.prepareStatement(sql);

            Timestamp currentTime = new Timestamp(new java.util.Date().getTime());
            for (int entityId : entityIds) {
                paramIndex = 1;
                st.setInt(paramIndex++, userId);
                st.setInt(paramIndex++, entityId);
                st.setTimestamp(paramIndex++, currentTime);
                st.addBatch();
            }

            st.executeBatch();

            successful = true;
        } catch (java.sql.SQLException sqlException) {
            String msg = String.format("Failed to execute addSelectedEntity");

            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s",
                                    msg,
                                    sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        } finally {
            try {
                // The nested finally makes sure the connection is closed even if committing or
                // rolling back throws.
                ConnectionProvider.finalizeOperation(conn, successful, "addSelectedEntity");
            } finally {
                ConnectionProvider.close(conn, st, null);
            }
        }
    }

    /**
     * An entityId of -1 removes every selected entity of the user; any other value removes only
     * that one row.
     */
    public void removeSelectedEntity(int userId, int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            String sql;
            if (entityId == -1) {
                sql = "delete from \"T_User_Entity\" where user_id=?";
            } else {
                sql = "delete from \"T_User_Entity\" where user_id=? and entity_id=?";
            }

            st = conn.prepareStatement(sql);
            int paramIndex = 1;
            st.setInt(paramIndex++, userId);
            if (entityId != -1) {
                st.setInt(paramIndex++, entityId);
            }

            st.executeUpdate();
        } catch (java.sql.SQLException sqlException) {
            String msg = String.format("Failed to execute removeSelectedEntity");

            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s",
                                    msg,
                                    sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Removes the ids from every user's selection. A null array throws a NullPointerException; an
     * empty one returns without touching the database.
     */
    public void removeSelectedEntity(int[] entityIds) throws ConsoleDbException {
        if(entityIds.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            String sql = "delete from \"T_User_Entity\" where \"entity_id\" in (" + idsPlaceHoldes + ")";
            st = conn.prepareStatement(sql);
            int paramIndex = 1;
            for (int entityId : entityIds) {
                st.setInt(paramIndex++, entityId);
            }

            st.executeUpdate();
        } catch (java.sql.SQLException sqlException) {
            String msg = String.format("Failed to execute removeSelectedEntity");

            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s",
                                    msg,
                                    sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Stores the event and its bindings in one transaction. oids and octetValue are paired by
     * index, so octetValue must have at least as many entries as oids, otherwise an
     * IndexOutOfBoundsException rolls everything back.
     */
    public void storeSnmpEvent(String enterpriseId, int genericTrap, int specificTrap, int entityId,
                               Date eventTime, String message, ArrayList<String> oids, ArrayList<String> octetValue)
            throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;

        try {
            ConnectionProvider.openTransaction(conn);

            // reserve the event id from the sequence
            String sql = "SELECT nextval('\"T_Snmp_Event_id_seq\"');";

            statement = conn.prepareStatement(sql);
            ret = statement.executeQuery();

            // If the sequence returns no row, id stays 0 and the event is stored under id 0.
            if(ret.next()) {
                id = ret.getInt(1);
            }

            ret.close();
            statement.close();

            sql = "INSERT INTO \"T_Snmp_Event\"(" +
                    "\"id\", \"genericTrap\", \"specificTrap\", \"entityId\", \"timestamp\", \"message\", \"enterpriseId\")" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?);";

            statement = conn.prepareStatement(sql);
            int fieldIndex=1;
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
            for (int i = 0; i < oids.size(); i++) {
                statement.setInt(1, id);
                statement.setString(2, octetValue.get(i));
                statement.setString(3, oids.get(i));
                statement.addBatch();
            }

            statement.executeBatch();
            statement.close();

            ConnectionProvider.finalizeOperation(conn, true, "store snmp event finalized");
        }
        //rollback transaction if exception occurs
        catch (Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }

            String msg = "Error while trying to add a snmp event";
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912012540);
        } finally {
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    public void maintainSnmpEvents() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            // Open a transaction
            ConnectionProvider.openTransaction(conn);

            // The interval is built into the SQL text; Integer.parseInt ensures only a number is
            // inserted, and a missing or non-numeric property throws NumberFormatException, which
            // is not caught here. With a value of 30, events older than 30 days are deleted.
            String sql = "delete from \"T_Snmp_Event\" where now() - timestamp > interval '" +
                    Integer.parseInt(Configuration.getProperty(InternalProperty.SNMP_EVENT_RECYCLING_INTERVAL.toString())) +
                    " day'";

            st = conn.prepareStatement(sql);
            st.executeUpdate();

        } catch (SQLException e) {
            String msg = String.format("Error while trying to clean snmp event table:");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, e.getMessage()),
                    e,
                    -1912537085);
        } finally {
            try {
                // Close transaction
                ConnectionProvider.finalizeOperation(conn, true, "clean snmp event table in DB");
            } finally {
                ConnectionProvider.close(conn, st, null);
            }
        }
    }


    /**
     * Returns a map from event id to its oid-to-data bindings; events without bindings have no
     * entry, and for a repeated oid within one event the last row read wins.
     */
    public HashMap<Integer, HashMap<String, String>> getSnmpBindings(int[] ids) throws ConsoleDbException {
        HashMap<Integer, HashMap<String, String>> ret = new HashMap<Integer, HashMap<String, String>>();
        // A null or empty array returns an empty map, which also avoids building an "in ()"
        // clause.
        if(ids == null || ids.length == 0) {
            return ret;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            String idsPlaceHolders = getIdsPlaceHolders(ids.length);
            String sql = "select \"eventId\", data, oid from \"T_Snmp_Binding\" where \"eventId\" in (" + idsPlaceHolders + ")";
            statement = conn.prepareStatement(sql);

            int index=1;
            for(int eventId : ids) {
                statement.setInt(index, eventId);
                index++;
            }

            rs = statement.executeQuery();

            while(rs.next()) {
                int eventId = rs.getInt("eventId");
                if(!ret.containsKey(eventId)) {
                    ret.put(eventId, new HashMap<String, String>());
                }

                HashMap<String, String> hm = ret.get(eventId);
                hm.put(rs.getString("oid"), rs.getString("data"));
            }
        } catch (java.sql.SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp bindings");

            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s",
                            msg,
                            sqlException.getMessage()),
                    sqlException,
                    -1912012531);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }

        return ret;
    }

    public GetSnmpEventDetailResponse getSnmpEventDetail(int id) throws ConsoleDbException {
        // The left join keeps the event row even with no bindings, so one row with null oid and
        // data means an event without bindings, while no rows means the id does not exist.
        String sql = "select id, \"genericTrap\", \"specificTrap\", \"enterpriseId\", data, oid from " +
                " (select * from \"T_Snmp_Event\" where id= ?) as t1 " +
                "left join \"T_Snmp_Binding\" on id = \"eventId\"";

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            GetSnmpEventDetailResponse resp = new GetSnmpEventDetailResponse();
            SnmpEventConfiguration conf = new SnmpEventConfiguration();

            statement = conn.prepareStatement(sql);
            statement.setInt(1, id);

            rs = statement.executeQuery();
            if(!rs.next()) {
                // This ConsoleDbException is not a SQLException, so it passes through the catch
                // below unchanged.
                throw new ConsoleDbException("Invalid Snmp Event Id while getting snmp event detail",
                        -1912012531);
            }

            ArrayList<SnmpBinding> bindings = new ArrayList<SnmpBinding>();
            conf.setEnterpriseId(rs.getString("enterpriseId"));
            conf.setGenericTrap(rs.getInt("genericTrap"));
            conf.setSpecificTrap(rs.getInt("specificTrap"));

            // a null oid means the event has no bindings (left join)
            String oid = rs.getString("oid");
            // The first row already holds the first binding, so it is added before the loop
            // advances the cursor.
            if(oid != null && !"".equalsIgnoreCase(oid)) {
                String data = rs.getString("data");
                bindings.add(new SnmpBinding(oid, data));

                while(rs.next()) {
                    bindings.add(new SnmpBinding(rs.getString("oid"), rs.getString("data")));
                }
            }

            resp.setConf(conf);
            resp.setBindings(bindings.toArray(new SnmpBinding[0]));

            return resp;
        } catch (java.sql.SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp event detail");

            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912012531);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    /**
     * Marks the events as handled in one transaction. A null array throws a NullPointerException
     * inside the try and is reported as a ConsoleDbException after rollback.
     */
    public void handleSnmpEvent(int[] ids) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            ConnectionProvider.openTransaction(conn);

            String idsPlaceHolders = getIdsPlaceHolders(ids.length);
            String sql = "update \"T_Snmp_Event\" set \"handled\" = 1 where \"id\" in (" + idsPlaceHolders + ")";

            statement = conn.prepareStatement(sql);
            int index=1;
            for(int eventId : ids) {
                statement.setInt(index, eventId);
                index++;
            }

            statement.executeUpdate();
            statement.close();

            ConnectionProvider.finalizeOperation(conn, true, "handle snmp event finalized");
        }
        //rollback transaction if exception occurs
        catch (Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }

            String msg = "Error while trying to handle snmp event";
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912012530);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes every stored event matching the enterprise id and both trap numbers, not just one
     * event.
     */
    public void disableSnmpEvent(SnmpEventConfiguration c) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            ConnectionProvider.openTransaction(conn);
            String sql = "delete from \"T_Snmp_Event\" where \"enterpriseId\"=? and \"genericTrap\"=? and \"specificTrap\"=?";

            statement = conn.prepareStatement(sql);
            statement.setString(1, c.getEnterpriseId());
            statement.setInt(2, c.getGenericTrap());
            statement.setInt(3, c.getSpecificTrap());

            statement.executeUpdate();
            statement.close();

            ConnectionProvider.finalizeOperation(conn, true, "disable snmp event finalized");
        }
        //rollback transaction if exception occurs
        catch (Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }

            String msg = "Error while trying to disable snmp event";
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912012539
            );
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }
}
