package com.intel.console.server.database;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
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

public class DatabaseAccess {
    private static volatile DatabaseAccess instance;
    private static final String[] tablesNeedToClean = {
        "T_Available_Device",
    };
    /**
     * Each lock guards one group of operations. The add methods and every method that touches
     * T_EPR_Action take their lock before running SQL, and release it in a finally block.
     */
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

    /**
     * These configuration names are the ones treated as encrypted.
     */
    private static HashSet<String> encryptedConfigurations = new HashSet<>();
    private static final String ServerComponentFaultAckSettingHeader = "ACFS";
    private static final String ServerComponentFaultAckValidTag = "1";
    /**
     * Setting header, valid tag and config id for server component fault acknowledgement.
     */
    private static final int ServerComponentFaultAckConfigID = 0;

    static {
        encryptedConfigurations.add("kvm_psw");
        encryptedConfigurations.add("ldap_bind_psw");
    }

    /**
     * The constructor is private, so outside code cannot create instances directly.
     */
    private DatabaseAccess() {
    }

    /**
     * All tables listed in tablesNeedToClean are emptied inside a single transaction, and
     * finalizeOperation is called only after every delete has succeeded.
     */
    public void clean() throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);

            for (String table : tablesNeedToClean) {
                String sql = "delete from \"" + table + "\"";
                st = conn.prepareStatement(sql);
                st.executeUpdate();
                // Each statement is closed inside the loop because st is reassigned on the next
                // pass. The finally block closes only the last one.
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
            String query = "select \"task_id\", \"create_date\", \"protocol\", \"start_ip\", \"end_ip\" , "
                    + "\"mask\", \"protocol_info\",\"discovered_count\",\"elapsed\", \"begin_date\", \"note\""
                    + "from \"T_Discovery_Task_Info\" order by task_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                DiscoveryTaskInfo task = new DiscoveryTaskInfo();
                task.setTaskId(res.getInt("task_id"));
                // create_date and begin_date must be non-null in every row, because getTime() is
                // called on the fetched timestamp without a null check.
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setProtocolType(res.getString("protocol"));
                task.setStartIp(res.getString("start_ip"));
                task.setEndIp(res.getString("end_ip"));
                task.setNetMask(res.getString("mask"));
                // The stored string is decrypted and then split back into "name=value" pairs,
                // which is the reverse of addDiscoveryTask. A pair with no "=" gets an empty
                // value. A piece that splits into more than two parts, such as a value that itself
                // holds "=", is skipped, and its slot in the array stays null.
                String protocolInfoString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("protocol_info"));
                String[] protocolInfoArray = protocolInfoString.split(";");
                PropertyBean[] protocolInfo = new PropertyBean[protocolInfoArray.length];
                int i = 0;
                for (String protocol : protocolInfoArray) {
                    String[] propertyArray = protocol.split("=");
                    // i only moves forward for pieces that are kept, so kept entries fill the
                    // array from the front.
                    if (propertyArray.length == 2) {
                        protocolInfo[i] = new PropertyBean();
                        protocolInfo[i].setName(propertyArray[0]);
                        protocolInfo[i].setValue(propertyArray[1]);
                        i ++;
                    } else if (propertyArray.length == 1) {
                        protocolInfo[i] = new PropertyBean();
                        protocolInfo[i].setName(propertyArray[0]);
                        protocolInfo[i].setValue("");
                        i ++;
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
        }

        finally {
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
            String query = "select \"task_id\", \"create_date\", \"file_name\", \"original_file_name\", \"end_date\", \"imported_count\", \"failed_count\", \"elapsed\", \"cancelled\", \"owner\" "
                    + "from \"T_Import_Task_Info\" order by task_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                ImportTaskInfo task = new ImportTaskInfo();
                task.setTaskId(res.getInt("task_id"));
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setSuccessCount(res.getInt("imported_count"));
                task.setFailCount(res.getInt("failed_count"));
                // end_date may be null, which means the import has not ended. It is passed through
                // as null instead of being converted.
                task.setEnd_date(res.getTimestamp("end_date") == null ? null : new Date(res.getTimestamp("end_date").getTime()));
                task.setFileName(res.getString("file_name"));
                task.setOriginalName(res.getString("original_file_name"));
                task.setElapsed(res.getLong("elapsed"));
                task.setCancelled(res.getBoolean("cancelled"));
                // getObject is checked first because getInt returns 0 for SQL NULL. Without this
                // check, 0 could not be told apart from "no owner". A missing owner is reported as
                // -1.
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

        // The lock is taken after the connection is acquired, so a failure in getConnection leaves
        // nothing to unlock.
        discovery_task_lock.lock();
        try {
            String sql = "insert into \"T_Discovery_Task_Info\"(create_date,protocol,start_ip,end_ip,mask,protocol_info,discovered_count,elapsed, begin_date, note) "
                    + " values (?,?,?,?,?,?,?,?,?,?);";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
            statement.setString(index++, task.getProtocolType());
            statement.setString(index++, task.getStartIp());
            statement.setString(index++, task.getEndIp());
            statement.setString(index++, task.getNetMask());
            // The protocol info is stored as one string, "name=value" pairs joined by ";". For
            // example, two properties give "user=a;port=22". The whole string is encrypted before
            // it is bound. An empty property array leaves the string null.
            String protoclInfoString = null;
            for (PropertyBean prop : task.getProtocolInfo()) {
                if (protoclInfoString == null) {
                    protoclInfoString = prop.getName() + "=" + prop.getValue();
                }
                else {
                    protoclInfoString = protoclInfoString + ";" + prop.getName() + "=" + prop.getValue();
                }
            }
            String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
            statement.setString(index++, protocol);
            statement.setInt(index++, task.getDiscoveredCount());
            // elapsed is cast to int before it is bound for discovery tasks. For import tasks,
            // addImportTask binds it as a long.
            statement.setInt(index++, (int) task.getElapsed());
            statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));
            statement.setString(index++, task.getNote());
            statement.executeUpdate();

            // The insert and the id lookup both run while discovery_task_lock is held, so no other
            // call to this method can insert a row between them and shift the id that is read
            // back.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Discovery_Task_Info", "task_id");
            task.setTaskId(generatedTaskId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addDiscoveryTask");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // The lock is released before the connection is closed, and the nested finally still
            // closes the connection if unlock throws.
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
            // An owner id of -1 means no owner. That SQL leaves the owner column out, so the
            // database decides its value. getImportTaskInfo maps a null owner back to -1.
            if (task.getOwnerId() == -1) {
                sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled) "
                        + " values (?,?,?,?,?,?,?);";
            }
            else {
                sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled, owner) "
                    + " values (?,?,?,?,?,?,?,?);";
            }
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setString(index++, task.getFileName());
            statement.setString(index++, task.getOriginalName());
            statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
            statement.setInt(index++, task.getSuccessCount());
            statement.setInt(index++, task.getFailCount());
            statement.setLong(index++, task.getElapsed());
            statement.setBoolean(index++, task.getCancelled());
            if (task.getOwnerId() != -1) {
                // index is not incremented here because owner is the last placeholder, number 8.
                statement.setInt(index, task.getOwnerId());
            }
            statement.executeUpdate();

            // The id lookup runs under import_task_lock, after this method's own insert, so
            // another addImportTask call cannot add a row in between.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Import_Task_Info", "task_id");

            task.setTaskId(generatedTaskId);

            statement.close();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add Import Task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);

        } finally {
            try {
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
            String sql = "insert into \"T_EPR_Action\" (\"entity_id\", \"user_action\", \"epr_action\", \"epr_room\") "
                    + " VALUES (?,?,?,?)";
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
            try {
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void editEPRActionInfo(int[] ids, int action) throws ConsoleDbException {
        // A null or empty id array returns before a connection is taken, so the statement never
        // gets an empty IN list.
        if (ids == null || ids.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try {
            // The statement has one placeholder per id. Parameter 1 is the new user_action, and
            // the ids fill parameters 2 through n+1. For example, three ids give four parameters.
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = "update \"T_EPR_Action\" set \"user_action\" = ?"
                    + " where \"entity_id\" in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index, action);
            index++;
            for (int entityId: ids) {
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

    public void updateEPRActionInfo(EPRActionInfo action) throws ConsoleDbException {
        // A null action is ignored. Otherwise entity_id picks the row, and only epr_action and
        // epr_room change. user_action is left as it is.
        if (action == null) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "update \"T_EPR_Action\" set \"epr_action\" = ?, \"epr_room\" = ?"
                + " where \"entity_id\" = ?";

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
            try {
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void editEPRTaskInfo(int[] entityIds, int roomId) throws ConsoleDbException {
        // Null or empty entity ids return early, before a connection is opened or the lock is
        // taken.
        if (entityIds == null || entityIds.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_task_lock.lock();
        try {
            // Parameter 1 is the room id, and the entity ids follow from parameter 2 onward, in
            // array order.
            String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            String sql = "update \"T_EPR_Record\" set \"room_id\" = ?"
                    + " where \"entity_id\" in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index, roomId);
            index++;
            for (int entityId: entityIds) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public HashSet<Integer> getEntitiesByEPRAction(int type) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        epr_action_lock.lock();
        try {

            // The type value is placed directly into the SQL text instead of being bound as a
            // parameter.
            String sql = "select \"entity_id\" from \"T_EPR_Action\" where user_action = " + type;

            statement = conn.prepareStatement(sql);
            // This result set is not given to ConnectionProvider.close; only the connection and
            // the statement are passed.
            ResultSet res= statement.executeQuery();
            HashSet<Integer> ret = new HashSet<>();
            while (res.next()) {
                ret.add(res.getInt("entity_id"));
            }
            return ret;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);

        } finally {
            try {
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public EPRActionInfo getEPRActionInfo(int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        epr_action_lock.lock();
        try {

            String sql = "select \"user_action\", \"epr_action\", \"epr_room\" from \"T_EPR_Action\" where entity_id = " + entityId;

            statement = conn.prepareStatement(sql);
            res= statement.executeQuery();
            // Only the first matching row is used. If there is no row, null is returned after the
            // lock and connection are released.
            if (res.next()) {
                // The columns are read by position, so their order must match the select list:
                // user_action, epr_action, epr_room.
                EPRActionInfo info = new EPRActionInfo(entityId, res.getInt(1), res.getInt(2), res.getInt(3));
                return info;
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);

        } finally {
            try {
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, res);
            }
        }
        return null;
    }

    public EPRActionInfo[] getRoomLevelEPRActionInfo(int roomId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        epr_action_lock.lock();
        try {

            String sql = "select \"entity_id\", \"user_action\", \"epr_action\" from \"T_EPR_Action\""
                    + "where \"epr_room\" =" + roomId;

            statement = conn.prepareStatement(sql);
            res= statement.executeQuery();
            ArrayList<EPRActionInfo> results = new ArrayList<>();
            while (res.next()) {
                EPRActionInfo info = new EPRActionInfo();
                // The positions follow the select list: entity_id, user_action, epr_action.
                // epr_room is not selected, so it is filled in from the roomId argument.
                info.setEntity_id(res.getInt(1));
                info.setUser_action(res.getInt(2));
                info.setEpr_action(res.getInt(3));
                info.setEpr_room(roomId);
                results.add(info);
            }
            // If no rows match, an empty array is returned, never null.
            return results.toArray(new EPRActionInfo[0]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);

        } finally {
            try {
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, res);
            }
        }
    }

}
