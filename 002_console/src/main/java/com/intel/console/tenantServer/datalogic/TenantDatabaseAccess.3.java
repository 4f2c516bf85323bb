package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.bean.misc.DashboardComponentData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data access for the tenant server. Each public method takes its own connection from
 * ConnectionProvider and closes it in finally, while the private helpers take a connection from
 * the caller and never close it.
 */
public class TenantDatabaseAccess {

    /**
     * Guards the low utilization task tables so that a delete and a read of the latest task never
     * run at the same time on this instance.
     */
    private Lock lowUtilServerLock = new ReentrantLock();

    /**
     * Save a row to create a low utilization servers dataset, read back by
     * {@link TenantDatabaseAccess#getLowUtilServers()}
     * 
     * @param conn
     *            database connection to be shared
     * @return the task id of the the new row
     * @throws ConsoleDbException
     */
    private int trySaveTask(Connection conn) throws ConsoleDbException {

        // Stays -1 only until the insert returns its id, because a missing row throws instead of
        // returning.
        int latestTaskId = -1;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // The "returning id" clause makes the insert yield a result set, which is why
            // executeQuery is used rather than executeUpdate.
            String sql = "insert into \"T_Low_Util_Task\"(timestamp) values (?) returning id;";
            st = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            Date now = new Date();
            st.setTimestamp(1, new Timestamp(now.getTime()));
            rs = st.executeQuery();
            if (rs.next()) {
                latestTaskId = rs.getInt(1);
            } else {
                String msg = "Error while trying to add analyzing task for low utilization servers";
                throw new ConsoleDbException(msg, null, -1909456639);
            }

        } catch (SQLException e) {
            String msg = "Error while trying to add analyzing task for low utilization servers";
            throw new ConsoleDbException(msg, e, -1909456639);
        } finally {
            // The connection is passed as null so only the statement and result set are closed;
            // the caller still owns and closes the connection.
            ConnectionProvider.close(null, st, rs);
        }

        return latestTaskId;
    }

    /**
     * Save the utilization analysis data to database
     * 
     * @param taskId
     *            the task id
     * @param conn
     *            the database connection to be shared
     * @param servers
     *            the utilization analysis data
     * @param patterns
     *            the pattern analysis data
     * @throws ConsoleDbException
     */
    private void trySaveTaskInfo(int taskId, Connection conn, ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns) throws ConsoleDbException {
        // Rows are keyed by taskId so that getLowUtilServers can read back exactly the set written
        // for one task.
        String sql = "insert into \"T_Low_Util_Task_Info\"(task_id, entity_id, idle_power, avg_util, dist_util, score, energy_save) values (?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql);
            for (LowUtilizationServer server : servers) {
                st.setInt(1, taskId);
                st.setInt(2, server.getEntityId());
                st.setInt(3, server.getEstimatedActiveIdlePower());
                // Double values are narrowed to float to match the float setters used here, so
                // some precision beyond float is lost on the way in.
                st.setFloat(4, (float) server.getEstimatedAverageUtilization());
                st.setFloat(5, (float) server.getEstimatedDistributionUtilization());
                st.setFloat(6, (float) server.getScore());
                st.setString(7, server.getPotentialEnergySave());
                st.addBatch();
            }
            // A batch holds one entry per server, so an empty server list sends an empty batch and
            // gives a zero-length result.
            int[] res = st.executeBatch();
            // Closed here because the variable is reused for the pattern insert; the finally block
            // only closes whatever statement is current.
            st.close();

            // One result per batched row is expected, so a length that differs from the list size
            // is reported as a failure.
            if (res.length != servers.size()) {
                throw new ConsoleDbException("fail to add low util server", null, -1909456638);
            }

            sql = "insert into \"T_Pattern_Task_Info\"(task_id, entity_id, pattern, score) values (?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            for (PowerPattern pattern : patterns) {
                st.setInt(1, taskId);
                st.setInt(2, pattern.getEntityId());
                st.setInt(3, pattern.getPatternInt());
                st.setFloat(4, (float) pattern.getScore());
                st.addBatch();
            }
            res = st.executeBatch();
            st.close();

            // Same count rule as for the servers; an empty pattern list passes with a zero-length
            // result.
            if (res.length != patterns.size()) {
                throw new ConsoleDbException("fail to add server pattern", null, -1909456638);
            }

        } catch (SQLException e) {
            throw new ConsoleDbException("fail to add lus server pattern", e, -1909456638);
        } finally {
            // Only the statement is closed because the connection belongs to the caller.
            ConnectionProvider.close(null, st, null);
        }

    }

    /**
     * Deletes every row in the task table, not just the latest task.
     */
    public void delLowUtilServers() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        // Taken after the connection is obtained, so a failure to get a connection never leaves
        // the lock held.
        lowUtilServerLock.lock();
        try {
            String sql = "delete from \"T_Low_Util_Task\"";
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = "Error while trying to delLowUtilServers";
            throw new ConsoleDbException(msg, sqlException, -1909456637);
        } finally {
            // Unlocked before closing so other callers are not held back while resources are
            // released.
            lowUtilServerLock.unlock();
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Reads only the newest task, meaning the one with the highest id, along with its server and
     * pattern rows. Returns null when no task exists.
     */
    public UtilAnalysisResponse getLowUtilServers() throws ConsoleDbException {
        UtilAnalysisResponse res;

        String sql = "select id, timestamp from \"T_Low_Util_Task\" order by id DESC limit 1";
        String sqlInfo = "select entity_id, idle_power, avg_util, dist_util, score, energy_save from \"T_Low_Util_Task_Info\" where task_id = ?";
        String sqlPat = "select entity_id, pattern, score from \"T_Pattern_Task_Info\" where task_id = ?";
        PreparedStatement st = null;
        ResultSet rs = null;
        Connection conn = ConnectionProvider.getConnection();

        // Held for the whole read so that the task row and its detail rows come from one state
        // that a concurrent delete cannot split.
        lowUtilServerLock.lock();

        try {
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            // Returning from inside the try still runs the finally block, so the lock is released
            // and the connection is closed.
            if (!rs.next()) {
                // if no result, return null;
                return null;
            }

            res = new UtilAnalysisResponse();
            // get utilization analysis result
            int taskId = rs.getInt(1);
            // Converted to java.util.Date so the response does not carry a java.sql.Timestamp.
            res.setTimestamp(new Date(rs.getTimestamp(2).getTime()));
            // The first statement and result set are closed before their variables are reused for
            // the detail query.
            st.close();
            rs.close();
            st = conn.prepareStatement(sqlInfo);
            st.setInt(1, taskId);
            rs = st.executeQuery();

            // A task with no server rows gives an empty array, never null, so callers can tell "no
            // task" (null response) apart from "task with no servers".
            if (!rs.next()) {
                res.setLowUtilizationServer(new LowUtilizationServer[0]);

            } else {
                ArrayList<LowUtilizationServer> servers = new ArrayList<LowUtilizationServer>();
                // The do-while is used because the first row has already been read by the
                // rs.next() check above.
                do {
                    LowUtilizationServer server = new LowUtilizationServer();
                    server.setEntityId(rs.getInt(1));
                    server.setEstimatedActiveIdlePower(rs.getInt(2));
                    server.setEstimatedAverageUtilization(rs.getFloat(3));
                    server.setEstimatedDistributionUtilization(rs.getFloat(4));
                    server.setScore(rs.getFloat(5));
                    server.setPotentialEnergySave(rs.getString(6));

                    servers.add(server);
                } while (rs.next());
                res.setLowUtilizationServer(servers.toArray(new LowUtilizationServer[0]));
            }
            st.close();
            rs.close();
            st = conn.prepareStatement(sqlPat);
            st.setInt(1, taskId);
            rs = st.executeQuery();

            // Same rule as for the servers: no pattern rows gives an empty array.
            if (!rs.next()) {
                res.setPowerPattern(new PowerPattern[0]);
            } else {
                ArrayList<PowerPattern> patterns = new ArrayList<PowerPattern>();
                do {
                    PowerPattern pattern = new PowerPattern();
                    pattern.setEntityId(rs.getInt(1));
                    pattern.setPatternInt(rs.getInt(2));
                    pattern.setScore(rs.getFloat(3));
                    patterns.add(pattern);

                } while (rs.next());

                res.setPowerPattern(patterns.toArray(new PowerPattern[0]));
            }

        } catch (SQLException sqlException) {
            String msg = "Error while trying to getLowUtilServers";
            throw new ConsoleDbException(msg, sqlException, -1909456637);
        } finally {
            lowUtilServerLock.unlock();
            ConnectionProvider.close(conn, st, rs);
        }
        return res;
    }

    /**
     * Groups receivers by owner id. Because the query orders by owner and then receiver id, each
     * list holds its receivers in ascending id order.
     */
    public HashMap<Integer, LinkedList<SnmpTrapRecieverData>> getSnmpTrapRecievers() throws ConsoleDbException {
        HashMap<Integer, LinkedList<SnmpTrapRecieverData>> ownerIdReceiversMap = new HashMap<>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            String query = "select \"reciever_id\", \"owner_id\", \"destination\", \"port\", \"community\"" + "from \"T_Tenant_Snmp_Trap_Reciever\" order by owner_id, reciever_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                SnmpTrapRecieverData data = new SnmpTrapRecieverData();
                data.setId(res.getInt("reciever_id"));
                data.setOwnerId(res.getInt("owner_id"));
                data.setDestination(res.getString("destination"));
                data.setPort(res.getInt("port"));
                data.setCommunity(res.getString("community"));

                // The first receiver seen for an owner creates that owner's list; later ones are
                // appended to it.
                LinkedList<SnmpTrapRecieverData> destination = ownerIdReceiversMap.get(data.getOwnerId());
                if (destination == null) {
                    destination = new LinkedList<>();
                    ownerIdReceiversMap.put(data.getOwnerId(), destination);
                }
                destination.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getSnmpTrapRecievers");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ownerIdReceiversMap;
    }

    public void addSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "insert into \"T_Tenant_Snmp_Trap_Reciever\"(owner_id,destination,port,community) "
                    + " values (?,?,?,?);";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, data.getOwnerId());
            statement.setString(index++, data.getDestination());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getCommunity());

            statement.executeUpdate();

            // The new id is read back on the same connection, straight after the insert, and
            // stored into data so the caller sees the assigned id.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Tenant_Snmp_Trap_Reciever", "reciever_id");

            data.setId(generatedTaskId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public void editSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // The receiver id is written into the statement text, so only destination, port and
            // community are bound, at indexes 1 to 3.
            String sql = "update \"T_Tenant_Snmp_Trap_Reciever\"" + "set destination = ?, port = ?, community = ?" + " where reciever_id = " + data.getId();
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setString(index++, data.getDestination());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getCommunity());

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deleting an id that does not exist affects no rows and raises no error.
     */
    public void deleteSnmpTrapReciever(int recieverId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "delete from \"T_Tenant_Snmp_Trap_Reciever\"" + " where reciever_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, recieverId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public LinkedList<PredefinedEventSettingData> getPredefinedEventSettings() throws ConsoleDbException {
        LinkedList<PredefinedEventSettingData> ret = new LinkedList<>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {

            String query = "select \"event_type\", \"severity\", \"register\" from \"T_Predefined_Event_Settings\"";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                PredefinedEventSettingData data = new PredefinedEventSettingData();
                // Event type and severity are trimmed so surrounding whitespace stored in the
                // columns is not passed on to callers.
                data.setEventType(res.getString("event_type").trim());
                data.setServerity(res.getString("severity").trim());
                data.setRegister(res.getBoolean("register"));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getPredefinedEventSettings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    /**
     * Updates only the register flag, matched by event type. An event type with no row updates
     * nothing, and an empty list sends an empty batch.
     */
    public void savePredefinedEventSettings(LinkedList<PredefinedEventSettingData> settings) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean transaction_result = false;
        try {
            // All updates run in one transaction, so either every setting is saved or none of them
            // are.
            ConnectionProvider.openTransaction(conn);
            String sql = "update \"T_Predefined_Event_Settings\" set \"register\" = ? where \"event_type\" = ?";

            statement = conn.prepareStatement(sql);
            for (PredefinedEventSettingData data : settings) {
                int index = 1;
                statement.setBoolean(index++, data.isRegister());
                statement.setString(index++, data.getEventType());
                statement.addBatch();
            }

            statement.executeBatch();
            // Set only after the whole batch succeeds. finalizeOperation receives false on any
            // exception, including one thrown before the batch runs.
            transaction_result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to savePredefinedEventSettings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // Finalizing must come before close so the transaction is settled while the connection
            // is still open.
            ConnectionProvider.finalizeOperation(conn, transaction_result, "save Predefined Event Settings");
            ConnectionProvider.close(conn, statement, null);
        }

    }

    /**
     * Groups email receivers by owner id, with each owner's list in ascending receiver id order
     * because of the ORDER BY.
     */
    public HashMap<Integer, LinkedList<EmailReceiverData>> getEmailReceivers() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        HashMap<Integer, LinkedList<EmailReceiverData>> ownerIdReceiversMap = new HashMap<>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            String query = "select \"receiver_id\", \"owner_id\", \"smtp\", \"port\", \"connection\"," + "\"account\", \"password\", \"sender\", \"receiver\", \"customeventonly\""
                    + " from \"T_Tenant_Email_Receiver\" order by owner_id, receiver_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                EmailReceiverData data = new EmailReceiverData();
                data.setId(res.getInt("receiver_id"));
                data.setOwnerId(res.getInt("owner_id"));
                data.setSmtp(res.getString("smtp"));
                data.setPort(res.getInt("port"));
                data.setConnection(res.getString("connection"));
                data.setAccount(res.getString("account"));
                // Passwords are stored encrypted, so each one is decrypted here before it is
                // handed to the caller.
                String password = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("password"));
                data.setPassword(password);
                data.setSender(res.getString("sender"));
                data.setReceiver(res.getString("receiver"));
                data.setCustomEventOnly(res.getBoolean("customeventonly"));

                LinkedList<EmailReceiverData> destination = ownerIdReceiversMap.get(data.getOwnerId());
                if (destination == null) {
                    destination = new LinkedList<>();
                    ownerIdReceiversMap.put(data.getOwnerId(), destination);
                }
                destination.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getEmailReceivers");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ownerIdReceiversMap;
    }

    public void addEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "insert into \"T_Tenant_Email_Receiver\"(owner_id,smtp,port,connection,account,password,sender,receiver,customeventonly) "
                    + " values (?,?,?,?,?,?,?,?,?);";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, data.getOwnerId());
            statement.setString(index++, data.getSmtp());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getConnection());
            statement.setString(index++, data.getAccount());
            // The password is encrypted before storage, which matches the decryption done in
            // getEmailReceivers.
            String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(data.getPassword());
            statement.setString(index++, password);
            statement.setString(index++, data.getSender());
            statement.setString(index++, data.getReceiver());
            statement.setBoolean(index++, data.isCustomEventOnly());

            statement.executeUpdate();

            // The generated id is read on the same connection right after the insert and written
            // back into data.
            int generatedId = getLatestGeneratedId(conn, "T_Tenant_Email_Receiver", "receiver_id");
            data.setId(generatedId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public void editEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // The receiver id is part of the statement text, and the eight placeholders are bound
            // in column order.
            String sql = "update \"T_Tenant_Email_Receiver\"" + "set smtp = ?, port = ?, connection = ?, account = ?, password = ?,"
                    + "sender = ?, receiver = ?, customeventonly = ?" + " where receiver_id = " + data.getId();
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setString(index++, data.getSmtp());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getConnection());
            statement.setString(index++, data.getAccount());
            // Every edit encrypts and rewrites the password, so data must carry the plain password
            // even when it has not changed.
            String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(data.getPassword());
            statement.setString(index++, password);
            statement.setString(index++, data.getSender());
            statement.setString(index++, data.getReceiver());
            statement.setBoolean(index++, data.isCustomEventOnly());

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public void deleteEmailReceiver(int ReceiverId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "delete from \"T_Tenant_Email_Receiver\"" + " where receiver_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, ReceiverId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    // ============================ dashboard

    public LinkedList<DashboardComponentData> getDashboardComponents() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<DashboardComponentData> ret = new LinkedList<>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            String query = "select \"id\", \"name\", \"page\",\"type\",\"setting\""
                    + " ,\"goto_event\" from \"T_Dashboard_Component\" order by id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                DashboardComponentData data = new DashboardComponentData();
                data.setId(res.getInt("id"));
                data.setName(res.getString("name"));
                data.setPage(res.getString("page"));
                data.setType(res.getInt("type"));
                data.setSetting(res.getBoolean("setting"));
                data.setGotoEvent(res.getBoolean("goto_event"));

                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getDashboardComponents");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;

    }

}
