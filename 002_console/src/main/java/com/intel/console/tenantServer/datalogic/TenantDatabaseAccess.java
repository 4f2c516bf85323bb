package com.intel.console.tenantServer.datalogic;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TenantDatabaseAccess {
    private static volatile TenantDatabaseAccess instance = null;
    private static final String[] tablesNeedToClean = {"T_Available_Device"};
    private Lock discovery_task_lock = new ReentrantLock();
    private Lock import_task_lock = new ReentrantLock();
    private Lock discovery_device_lock = new ReentrantLock();
    private Lock epr_task_lock = new ReentrantLock();
    private Lock event_data_lock = new ReentrantLock();
    private Lock lowUtilServerLock = new ReentrantLock();
    private Lock epr_action_lock = new ReentrantLock();
    private Lock power_control_task_lock = new ReentrantLock();
    private Lock configure_lock = new ReentrantLock();
    private Lock shadow_lock = new ReentrantLock();
    private Lock cabinet_lock = new ReentrantLock();

    private static HashSet<String> encryptedConfigurations;
    private static final String ServerComponentFaultAckSettingHeader = "ACFS";
    private static final String ServerComponentFaultAckValidTag = "1";
    private static final int ServerComponentFaultAckConfigID = 0;

    static {
        encryptedConfigurations = new HashSet<String>();
        encryptedConfigurations.add("kvm_psw");
        encryptedConfigurations.add("ldap_bind_psw");
    }

    private TenantDatabaseAccess() {
    }

    /**
     * Deletes every row of each table in tablesNeedToClean inside a single transaction, so either
     * all listed tables are emptied or none.
     */
    public void clean() throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);
            for (String table : tablesNeedToClean) {
                // Table names come only from the fixed array above, so concatenating them into the
                // SQL keeps the statement fixed.
                String sql = "delete from \"" + table + "\"";
                st = conn.prepareStatement(sql);
                st.executeUpdate();
                // Each statement is closed inside the loop because st is reassigned; only the last
                // one is left for the finally block.
                st.close();
            }
            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
        } catch (SQLException e) {
            String msg = String.format("Error while trying to clean table: ");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, -1912537085);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

   public LinkedList<DiscoveryTaskInfo> getDiscoveyTaskInfo() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        LinkedList<DiscoveryTaskInfo> ret = new LinkedList<DiscoveryTaskInfo>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select \"task_id\", \"create_date\", \"protocol\", \"start_ip\", \"end_ip\" , \"mask\", \"protocol_info\",\"discovered_count\",\"elapsed\", \"begin_date\", \"note\"" +
                    "from \"T_Discovery_Task_Info\" order by task_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                DiscoveryTaskInfo task = new DiscoveryTaskInfo();
                task.setTaskId(res.getInt("task_id"));
                // create_date and begin_date are read without a null check, so a row with either
                // column null throws a NullPointerException here.
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setProtocolType(res.getString("protocol"));
                task.setStartIp(res.getString("start_ip"));
                task.setEndIp(res.getString("end_ip"));
                task.setNetMask(res.getString("mask"));
                // The stored value is one encrypted string of name=value pairs joined by ';', as
                // written by addDiscoveryTask; a pair without '=' keeps only its name.
                String protocolInfoString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("protocol_info"));
                String[] protocolInfoArray = protocolInfoString.split(";");
                // Sized to the number of ';' segments, but a segment with more than one '=' (for
                // example "a=b=c") is skipped, so trailing slots can stay null.
                PropertyBean[] protocolInfo = new PropertyBean[protocolInfoArray.length];
                int i = 0;
                for (String protocol : protocolInfoArray) {
                    // Splitting on "=" drops trailing empty pieces, so "user=" gives one element
                    // and is kept as a name with an empty value.
                    String[] propertyArray = protocol.split("=");
                    if (propertyArray.length == 2) {
                        protocolInfo[i] = new PropertyBean();
                        protocolInfo[i].setName(propertyArray[0]);
                        protocolInfo[i].setValue(propertyArray[1]);
                        i++;
                    } else if (propertyArray.length == 1) {
                        //Property stored without a value.
                        protocolInfo[i] = new PropertyBean();
                        protocolInfo[i].setName(propertyArray[0]);
                        protocolInfo[i].setValue("");
                        i++;
                    }
                }
                task.setProtocolInfo(protocolInfo);
                task.setDiscoveredCount(res.getInt("discovered_count"));
                task.setElapsed(res.getInt("elapsed"));
                task.setBegin_date(new Date(res.getTimestamp("begin_date").getTime()));
                task.setNote(res.getString("note"));
                ret.add(task);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getDiscoveyTaskInfo");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    public LinkedList<ImportTaskInfo> getImportTaskInfo() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        LinkedList<ImportTaskInfo> ret = new LinkedList<ImportTaskInfo>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select \"task_id\", \"create_date\", \"file_name\", \"original_file_name\", \"end_date\", \"imported_count\", \"failed_count\", \"elapsed\", \"cancelled\", \"owner\" " +
                    "from \"T_Import_Task_Info\" order by task_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                ImportTaskInfo task = new ImportTaskInfo();
                task.setTaskId(res.getInt("task_id"));
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setSuccessCount(res.getInt("imported_count"));
                task.setFailCount(res.getInt("failed_count"));
                // end_date may be null (a task that has not finished), so it is mapped to a null
                // Date instead of being dereferenced.
                task.setEnd_date(res.getTimestamp("end_date") == null ? null : new Date(res.getTimestamp("end_date").getTime()));
                task.setFileName(res.getString("file_name"));
                task.setOriginalName(res.getString("original_file_name"));
                task.setElapsed(res.getLong("elapsed"));
                task.setCancelled(res.getBoolean("cancelled"));
                // getInt would return 0 for a SQL NULL, so the null check is needed to tell "no
                // owner" apart from owner 0; -1 is the marker for no owner.
                if (res.getObject("owner") != null) {
                    task.setOwnerId(res.getInt("owner"));
                } else {
                    task.setOwnerId(-1);
                }
                ret.add(task);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getImportTaskInfo");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    public void addDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // The connection is taken before the lock, so a failure in getConnection leaves the lock
        // untouched and the finally block never runs for it.
        discovery_task_lock.lock();
        try {
            String sql = "insert into \"T_Discovery_Task_Info\"(create_date,protocol,start_ip,end_ip,mask,protocol_info,discovered_count,elapsed, begin_date, note) " +
                    " values (?,?,?,?,?,?,?,?,?,?);";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setTimestamp(index++, new java.sql.Timestamp(task.getCreate_date().getTime()));
            statement.setString(index++, task.getProtocolType());
            statement.setString(index++, task.getStartIp());
            statement.setString(index++, task.getEndIp());
            statement.setString(index++, task.getNetMask());
            String protoclInfoString = null;
            // Builds "name=value;name=value" in the order of the beans; getDiscoveyTaskInfo splits
            // on the same separators, so a name or value containing ';' or '=' will not read back
            // the same.
            for (PropertyBean prop : task.getProtocolInfo()) {
                if (protoclInfoString == null) {
                    protoclInfoString = prop.getName() + "=" + prop.getValue();
                } else {
                    protoclInfoString = protoclInfoString + ";" + prop.getName() + "=" + prop.getValue();
                }
            }
            // If getProtocolInfo is empty, protoclInfoString is still null and null is passed to
            // encrypt.
            String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
            statement.setString(index++, protocol);
            statement.setInt(index++, task.getDiscoveredCount());
            // Elapsed is narrowed to int for this column, so a value above Integer.MAX_VALUE
            // wraps.
            statement.setInt(index++, (int) task.getElapsed());
            statement.setTimestamp(index++, new java.sql.Timestamp(task.getBegin_date().getTime()));
            statement.setString(index++, task.getNote());
            statement.executeUpdate();

            // The new id is read back on the same connection while discovery_task_lock is held, so
            // another insert through this class cannot slip in between and return its id instead.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Discovery_Task_Info", "task_id");
            task.setTaskId(generatedTaskId);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addDiscoveryTask");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
           // Unlocking is done before closing, and inside its own try, so the lock is released
           // even if closing the connection throws.
           try {
               discovery_task_lock.unlock();
           } finally {
               ConnectionProvider.close(conn, statement, null);
           }
        }
    }

    public void addImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        import_task_lock.lock();
        try {
            String sql;
            // An owner of -1 means no owner, so the owner column is left out of the insert
            // entirely and the row keeps the column's default.
            if (task.getOwnerId() == -1) {
                sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled) " +
                        " values (?,?,?,?,?,?,?);";
            } else {
                sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled, owner) " +
                        " values (?,?,?,?,?,?,?,?);";
            }
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setString(index++, task.getFileName());
            statement.setString(index++, task.getOriginalName());
            statement.setTimestamp(index++, new java.sql.Timestamp(task.getCreate_date().getTime()));
            statement.setInt(index++, task.getSuccessCount());
            statement.setInt(index++, task.getFailCount());
            statement.setLong(index++, task.getElapsed());
            statement.setBoolean(index++, task.getCancelled());
            // owner is the eighth parameter; index is already 8 after the seven increments above,
            // so it is used without a further increment.
            if (task.getOwnerId() != -1)
                statement.setInt(index, task.getOwnerId());
            statement.executeUpdate();

            // Same rule as for discovery tasks: the lock keeps the latest id equal to the row this
            // call inserted.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Import_Task_Info", "task_id");
            task.setTaskId(generatedTaskId);
            statement.close();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add Import Task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try{
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void addEPRActionInfo(EPRActionInfo info) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try {
            String sql = "insert into \"T_EPR_Action\" (\"entity_id\", \"user_action\", \"epr_action\", \"epr_room\") " +
                    " VALUES (?,?,?,?)";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, info.getEntity_id());
            statement.setInt(2, info.getUser_action());
            statement.setInt(3, info.getEpr_action());
            statement.setInt(4, info.getEpr_room());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add ERP action for entity " + info.getEntity_id());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try{
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Sets user_action to the same value for every entity listed; null or empty input returns
     * without opening a connection.
     */
    public void editEPRActionInfo(int[] ids, int action) throws ConsoleDbException {
        if (ids == null || ids.length == 0)
            return;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try {
            // One '?' per id, so placeholder 1 is the action and placeholders 2..n+1 are the ids
            // in array order.
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = "update \"T_EPR_Action\" set \"user_action\" = ? where \"entity_id\" in (" + idsPlaceHoldes +")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index, action);
            index++;
            for (int entityId : ids) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try{
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * A null action is ignored; an entity with no row in T_EPR_Action is updated zero times
     * without error.
     */
    public void updateEPRActionInfo(EPRActionInfo action) throws ConsoleDbException {
        if (action == null)
            return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "update \"T_EPR_Action\" set \"epr_action\" = ?, \"epr_room\" = ? where \"entity_id\" = ?";
        epr_action_lock.lock();
        try {
            statement = conn.prepareStatement(sql);
            statement.setInt(1, action.getEpr_action());
            statement.setInt(2, action.getEpr_room());
            statement.setInt(3, action.getEntity_id());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try{
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Moves all listed entities to roomId in T_EPR_Record; null or empty input is a no-op.
     */
    public void editEPRTaskInfo(int[] entityIds, int roomId) throws ConsoleDbException {
        if (entityIds == null || entityIds.length == 0)
            return;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_task_lock.lock();
        try {
            // Placeholder 1 is the room, the rest are the entity ids, matching the order set
            // below.
            String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            String sql = "update \"T_EPR_Record\" set \"room_id\" = ? where \"entity_id\" in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index, roomId);
            index++;
            for (int entityId : entityIds) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try{
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * type is an int, so concatenating it cannot change the shape of the query.
     */
    public HashSet<Integer> getEntitiesByEPRAction(int type) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try {
            String sql = "select \"entity_id\" from \"T_EPR_Action\" where user_action = " + type;
            statement = conn.prepareStatement(sql);
            // The ResultSet is not passed to close; it is left to be closed along with its
            // statement.
            ResultSet res = statement.executeQuery();
            HashSet<Integer> ret = new HashSet<Integer>();
            while (res.next()) {
                ret.add(res.getInt("entity_id"));
            }
            return ret;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try{
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns only the first matching row, or null when the entity has no EPR action.
     */
    public EPRActionInfo getEPRActionInfo(int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        epr_action_lock.lock();
        try {
            String sql = "select \"user_action\", \"epr_action\", \"epr_room\" from \"T_EPR_Action\" where entity_id = " + entityId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            if (res.next()) {
                // Columns are read by position: 1 user_action, 2 epr_action, 3 epr_room, in the
                // order of the select list.
                return new EPRActionInfo(entityId, res.getInt(1), res.getInt(2), res.getInt(3));
            } else {
                return null;
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try{
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns an empty array, not null, when no entity is in the room.
     */
    public EPRActionInfo[] getRoomLevelEPRActionInfo(int roomId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        epr_action_lock.lock();
        try {
            String sql = "select \"entity_id\", \"user_action\", \"epr_action\" from \"T_EPR_Action\"" + "where \"epr_room\" =" + roomId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            ArrayList<EPRActionInfo> results = new ArrayList<EPRActionInfo>();
            while (res.next()) {
                EPRActionInfo info = new EPRActionInfo();
                info.setEntity_id(res.getInt(1));
                info.setUser_action(res.getInt(2));
                info.setEpr_action(res.getInt(3));
                // epr_room is not selected; it is filled from the argument since every returned
                // row matched it.
                info.setEpr_room(roomId);
                results.add(info);
            }

            return results.toArray(new EPRActionInfo[0]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try{
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Rewrites every column except note, which keeps its stored value; the task id picks the row
     * and is not changed.
     */
    public void editDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        discovery_task_lock.lock();
        try {
            String sql = "update \"T_Discovery_Task_Info\"" +
                    "set create_date = ?, protocol = ?, start_ip = ?, end_ip = ?, mask = ?, protocol_info = ?, discovered_count = ?, elapsed = ?,begin_date = ? " +
                    "where task_id = " + task.getTaskId();
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setTimestamp(index++, new java.sql.Timestamp(task.getCreate_date().getTime()));
            statement.setString(index++, task.getProtocolType());
            statement.setString(index++, task.getStartIp());
            statement.setString(index++, task.getEndIp());
            statement.setString(index++, task.getNetMask());
            String protoclInfoString = null;
            for (PropertyBean prop : task.getProtocolInfo()) {
                if (protoclInfoString == null) {
                    protoclInfoString = prop.getName() + "=" + prop.getValue();
                } else {
                    protoclInfoString = protoclInfoString + ";" + prop.getName() + "=" + prop.getValue();
                }
            }
            String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
            statement.setString(index++, protocol);
            statement.setInt(index++, task.getDiscoveredCount());
            statement.setInt(index++, (int) task.getElapsed());
            statement.setTimestamp(index++, new java.sql.Timestamp(task.getBegin_date().getTime()));

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editDiscoveryTask");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try{
                discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

}
