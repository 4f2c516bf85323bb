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
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.policycontrol.EPRInfo;
import java.util.Arrays;
import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.bean.misc.DashboardComponentData;
import com.intel.console.server.bean.misc.DashboardConfigurationData;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.bean.misc.PortalRoomConfigurationData;
import com.intel.console.server.bean.portal.PortalInstance;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.SelectedEntity;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.dcModel.RackConnectionsData;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import com.intel.console.server.bean.dcModel.Disk;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpBinding;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dcModeling.SmartMonitorManager;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.SmartAttribute;
import java.util.HashMap;

/**
 * The only instance state is the set of locks below, so every piece of data lives in the database
 * and each call reads or writes it afresh; objects come only from getInstance because the
 * constructor is private.
 */
public class DatabaseAccess {
    /**
     * Holds the single shared object once getInstance has created it; it stays null until the
     * first call to getInstance.
     */
    private static volatile DatabaseAccess instance;
    /**
     * Tables that clean() empties row by row inside one transaction; adding a name here makes
     * clean() delete every row of that table too, and the name must be the exact table name, since
     * clean() quotes it.
     */
    private static final String[] tablesNeedToClean = {
        "T_Available_Device",
    };
    /**
     * Each lock guards one group of operations. The add methods and every method that touches
     * T_EPR_Action take their lock before running SQL, and release it in a finally block.
     */
    //for discovery task, prevent delete and edit occurs at the same time
    private Lock discovery_task_lock = new ReentrantLock();
    //for import task, prevent delete and edit occurs at the same time
    private Lock import_task_lock = new ReentrantLock();
    private Lock discovery_device_lock = new ReentrantLock();
    //for epr task, prevent delete and add occurs at the same time
    private Lock epr_task_lock = new ReentrantLock();
    /**
     * Serializes addEvent, removeEvent and maintainEvents, so the count-then-delete pruning in
     * maintainEvents cannot interleave with inserts or deletes made through this object.
     */
    private Lock event_data_lock = new ReentrantLock();
    /**
     * Guards saving, deleting and reading low-utilization analysis results, so getLowUtilServers
     * waits while saveLowUtilServers or delLowUtilServers runs in another thread of this process.
     */
    private Lock lowUtilServerLock = new ReentrantLock();
    /**
     * Taken by every method that touches T_EPR_Action, reads included, so a reader sees either the
     * state before or after a whole add, edit or delete done through this object.
     */
    private Lock epr_action_lock = new ReentrantLock();
    /**
     * Taken by every power-control method, reads included; in addPowerControlTask it keeps the
     * insert and the max(task_id) lookup that assigns the new id together.
     */
    private Lock power_control_task_lock = new ReentrantLock();
    /**
     * Taken by setConfiguration(int, String, String) around its check-then-insert-or-update and by
     * removeConfigurations; the batch setConfiguration and the getters do not take it.
     */
    private Lock configure_lock = new ReentrantLock();
    /**
     * Guards adding, updating and deleting shadows; getRoomShadow reads without it.
     */
    private Lock shadow_lock = new ReentrantLock();
    /**
     * Guards the changes to T_Cabinet_PDU_Mapping and getRacksFromCabinetPDU; getRackConnections
     * reads the same table without it.
     */
    private Lock cabinet_lock = new ReentrantLock();

    /**
     * Configuration names whose values are encrypted before storage by both setConfiguration
     * methods and decrypted after reading by both getConfiguration methods; values of any other
     * name are stored as given.
     */
    private static HashSet<String> encryptedConfigurations = new HashSet<>();
    /**
     * Prefix of the global configuration names that record component-fault acknowledgements;
     * ackComponentFault and ifComponentFaultAcked build the same "ACFS:" prefix inline, so the two
     * spellings must stay equal.
     */
    private static final String ServerComponentFaultAckSettingHeader = "ACFS";
    /**
     * Value that marks a fault as acknowledged: ackComponentFault stores "1" and
     * ifComponentFaultAcked accepts only "1", compared without regard to case.
     */
    private static final String ServerComponentFaultAckValidTag = "1";
    /**
     * Owner id used for acknowledgements; user id 0 selects the global T_Configuration table in
     * getConfiguration and setConfiguration.
     */
    private static final int ServerComponentFaultAckConfigID = 0;

    static {
        // Filled once when the class loads; the set is never changed afterwards, so lookups from
        // several threads only read it.
        encryptedConfigurations.add("kvm_psw");
        encryptedConfigurations.add("ldap_bind_psw");
    }

    /**
     * Private so the only instance comes from getInstance.
     */
    private DatabaseAccess() {
    }

    /**
     * Empties each table named in tablesNeedToClean inside one transaction and then reports
     * success to finalizeOperation. On an SQLException the throw happens before finalizeOperation
     * is reached, so the finally block only closes the connection and the last statement.
     */
    public void clean() throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);

            for (String table : tablesNeedToClean) {
                // A table name cannot be bound as a parameter, so it is written into the SQL text;
                // the double quotes keep the mixed-case name exactly as spelled.
                String sql = "delete from \"" + table + "\"";
                st = conn.prepareStatement(sql);
                st.executeUpdate();
                // The statement is closed inside the loop because st is reused for the next table;
                // the finally block only closes the one left in st.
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

    /**
     * Reads every discovery task ordered by task_id and rebuilds each DiscoveryTaskInfo, including
     * its decrypted protocol properties. The connection is taken before the try, so a failure in
     * getConnection leaves the method without any close call. create_date and begin_date must be
     * non-null, because getTime is called on the timestamps directly.
     */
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
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setProtocolType(res.getString("protocol"));
                task.setStartIp(res.getString("start_ip"));
                task.setEndIp(res.getString("end_ip"));
                task.setNetMask(res.getString("mask"));
                // The stored string is decrypted and then split back into "name=value" pairs,
                // which is the reverse of addDiscoveryTask. A pair with no "=" gets an empty
                // value. Only the first "=" separates name from value, so a value that itself
                // holds "=" is kept whole.
                String protocolInfoString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("protocol_info"));
                String[] protocolInfoArray = protocolInfoString.split(";");
                // Every piece produces one bean, because split with limit 2 returns one or two
                // parts, so no slot stays null. Example: "community=public;port" gives community
                // with value "public" and port with value "".
                PropertyBean[] protocolInfo = new PropertyBean[protocolInfoArray.length];
                int i = 0;
                for (String protocol : protocolInfoArray) {
                    String[] propertyArray = protocol.split("=", 2);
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
                // elapsed was narrowed to int on insert and is read back as int here.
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

    /**
     * Reads every import task ordered by task_id. A NULL end_date is passed on as null rather than
     * dereferenced, and a NULL owner becomes -1, the marker addImportTask uses to leave the owner
     * column out.
     */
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
                task.setEnd_date(res.getTimestamp("end_date") == null ? null : new Date(res.getTimestamp("end_date").getTime()));
                task.setFileName(res.getString("file_name"));
                task.setOriginalName(res.getString("original_file_name"));
                task.setElapsed(res.getLong("elapsed"));
                task.setCancelled(res.getBoolean("cancelled"));
                // getObject is checked first because getInt returns 0 for SQL NULL, which could
                // not be told apart from an owner whose id is 0.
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

    /**
     * Inserts the task and then writes the new task_id back into the bean. The id is read as
     * max(task_id) on the same connection while discovery_task_lock is held, so another add
     * through this object cannot insert in between. create_date and begin_date must be non-null.
     */
    public void addDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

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
            // Properties are joined as name=value pairs separated by ";", the format
            // getDiscoveyTaskInfo splits again. Example: properties (user, root) and (port, 22)
            // give "user=root;port=22". An empty property array leaves the string null before
            // encryption.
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
            // The elapsed value is cast to int to match the column, and getDiscoveyTaskInfo reads
            // it back with getInt.
            statement.setInt(index++, (int) task.getElapsed());
            statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));
            statement.setString(index++, task.getNote());
            statement.executeUpdate();

            // Uses the same connection as the insert, so the max query sees the row just written.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Discovery_Task_Info", "task_id");
            task.setTaskId(generatedTaskId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addDiscoveryTask");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // Unlock and close are nested so the connection is closed even if unlock throws.
            try {
                discovery_task_lock.unlock();
            } finally {

                ConnectionProvider.close(conn, statement, null);
            }

        }

    }

    /**
     * Inserts an import task and stores the generated task_id back in the bean, under
     * import_task_lock. An owner id of -1 means no owner: the shorter INSERT leaves the owner
     * column out so it stays NULL, which getImportTaskInfo maps back to -1.
     */
    public void addImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        import_task_lock.lock();
        try {
            String sql;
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
            // Seven values are bound in both variants; only the longer SQL has an eighth
            // placeholder for the owner.
            statement.setBoolean(index++, task.getCancelled());
            if (task.getOwnerId() != -1) {
                // index is 8 here, the owner placeholder; it is not incremented because nothing
                // follows.
                statement.setInt(index, task.getOwnerId());
            }
            statement.executeUpdate();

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

    /**
     * Inserts one T_EPR_Action row for an entity with its user action, EPR action and room, under
     * epr_action_lock. The message string on failure is built eagerly from the entity id.
     */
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

    /**
     * Sets user_action to action for every entity in ids with one UPDATE ... IN statement. A null
     * or empty array returns before any connection is taken. Parameter 1 is the action and the ids
     * follow; for ids {4, 9} the clause is "in (?,?)", bound as action, 4, 9.
     */
    public void editEPRActionInfo(int[] ids, int action) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try {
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

    /**
     * Updates epr_action and epr_room of the row whose entity_id matches the bean; user_action is
     * left untouched. A null bean returns before any connection is taken, and no row is inserted
     * when none matches.
     */
    public void updateEPRActionInfo(EPRActionInfo action) throws ConsoleDbException {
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

    /**
     * Moves the EPR records of the given entities to roomId in T_EPR_Record under epr_task_lock; a
     * null or empty array returns at once. Binding follows editEPRActionInfo: the room id first,
     * then one id per placeholder.
     */
    public void editEPRTaskInfo(int[] entityIds, int roomId) throws ConsoleDbException {
        if (entityIds == null || entityIds.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_task_lock.lock();
        try {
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

    /**
     * Returns the ids of all entities whose user_action equals type, as a set that is empty when
     * none match. type is an int, so it enters the SQL text as a plain number.
     */
    public HashSet<Integer> getEntitiesByEPRAction(int type) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        epr_action_lock.lock();
        try {

            String sql = "select \"entity_id\" from \"T_EPR_Action\" where user_action = " + type;

            statement = conn.prepareStatement(sql);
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

    /**
     * Returns the action row for entityId, or null when none exists; only the first row is read.
     * The constructor receives entityId followed by user_action, epr_action and epr_room, matching
     * the selected column order.
     */
    public EPRActionInfo getEPRActionInfo(int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        epr_action_lock.lock();
        try {

            String sql = "select \"user_action\", \"epr_action\", \"epr_room\" from \"T_EPR_Action\" where entity_id = " + entityId;

            statement = conn.prepareStatement(sql);
            res= statement.executeQuery();
            if (res.next()) {
                // Columns are read by position 1 to 3, so the select list order must stay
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

    /**
     * Returns every action whose epr_room is roomId, as an array that is empty when none match.
     * epr_room is not selected; it is set from the argument, which equals it for every returned
     * row.
     */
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
                info.setEntity_id(res.getInt(1));
                info.setUser_action(res.getInt(2));
                info.setEpr_action(res.getInt(3));
                info.setEpr_room(roomId);
                results.add(info);
            }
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

/**
 * Holds the SQL for discovery and import tasks, events and EPR records. Each method opens its own
 * connection from ConnectionProvider and closes it before returning.
 */
  //Edit one discovery task
  public void editDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    // Rewrites create_date, protocol, the IP range, mask, protocol info, discovered count, elapsed
    // and begin_date of the task whose id the bean carries; note is not updated. The protocol info
    // is re-encrypted in the same name=value format as addDiscoveryTask. An unknown id updates
    // nothing and raises no error.
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    discovery_task_lock.lock();
    try {
      String sql = "update \"T_Discovery_Task_Info\"" +
          "set create_date = ?, protocol = ?, start_ip = ?, end_ip = ?, mask = ?, protocol_info = ?, " +
          "discovered_count = ?, elapsed = ?,begin_date = ? " +
          "where task_id = " + task.getTaskId();

      statement = conn.prepareStatement(sql);

      int index = 1;
      statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
      statement.setString(index++, task.getProtocolType());
      statement.setString(index++, task.getStartIp());
      statement.setString(index++, task.getEndIp());
      statement.setString(index++, task.getNetMask());

      // process protocol info
      String protoclInfoString = null;
      // Same joining as addDiscoveryTask, so getDiscoveyTaskInfo can split the stored string again
      // after decryption.
      for (PropertyBean prop : task.getProtocolInfo()) {
        if (protoclInfoString == null) {
          protoclInfoString = prop.getName() + "=" + prop.getValue();
        } else {
          protoclInfoString += ";" + prop.getName() + "=" + prop.getValue();
        }
      }

      String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
      statement.setString(index++, protocol);

      statement.setInt(index++, task.getDiscoveredCount());
      statement.setInt(index++, (int) task.getElapsed());

      statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));

      statement.executeUpdate();
    } catch (SQLException sqlException) {
      String msg = String.format("Error while trying to editDiscoveryTask");
      throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
    } finally {
      try {
        discovery_task_lock.unlock();
      } finally {
        ConnectionProvider.close(conn, statement, null);
      }
    }
  }

  //Edit one import task
  public void editImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    // Updates only imported_count, failed_count and end_date of the task; end_date must be
    // non-null because getTime is called on it. elapsed, cancelled and the file names are left as
    // stored.
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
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

  /**
   * Updates the counters, elapsed and the cancelled flag; unlike editImportTask it binds task_id
   * as a parameter and leaves end_date untouched.
   */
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

  /**
   * Queues one UPDATE of counters and elapsed per task and sends them as a single JDBC batch; the
   * list must be non-null, and an empty list sends an empty batch. cancelled and end_date are not
   * written.
   */
  public void updateImportTaskBatch(ArrayList<GeneralTaskInfo> tasks) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    import_task_lock.lock();
    try {
      String sql = "update \"T_Import_Task_Info\"" +
          "set imported_count = ?, failed_count = ?,elapsed = ? where task_id = ?";

      statement = conn.prepareStatement(sql);
      for (GeneralTaskInfo task : tasks) {
        int index = 1;
        statement.setInt(index++, task.getSuccessCount());
        statement.setInt(index++, task.getFailCount());
        statement.setLong(index++, task.getElapsed());
        // index is 4 here, the task_id placeholder; the same statement is rebound for every task
        // before addBatch.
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
   * Returns the largest value of field in table, which the add methods take as the id of the row
   * they just inserted on the same connection. Table and column names are quoted into the SQL
   * text. The caller owns the connection, so only the statement and result set are closed here.
   */
  public int getLatestGeneratedId(Connection connect, String table, String field) throws ConsoleDbException {
    PreparedStatement statement = null;
    ResultSet result = null;
    try {
      String sql = "select max(\"" + field + "\") from \"" + table + "\"";
      statement = connect.prepareStatement(sql);
      result = statement.executeQuery();
      // An aggregate query returns one row even on an empty table, where max is NULL and getInt
      // gives 0, so this branch is reached only if the driver returns no row at all.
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

  /**
   * Deletes the discovery task with the given id under discovery_task_lock; deleting an id that
   * does not exist is not an error.
   */
  public void deleteDiscoveryTask(int taskId) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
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

  /**
   * Deletes the import task with the given id under import_task_lock; an unknown id deletes
   * nothing.
   */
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

  /**
   * Stores an event under a new id drawn from the T_Event_id_seq sequence and returns that id; the
   * bean's own id is not used. The id is fetched first so it is known before the insert and can be
   * returned. Delete and insert travel as one two-statement SQL text in one transaction, so any
   * existing row with that id is replaced. On SQLException the connection is rolled back and the
   * error rewrapped.
   */
  public int addEvent(EventData data) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet ret = null;
    int id = 0;
    event_data_lock.lock();
    try {
      ConnectionProvider.openTransaction(conn);
      String sql = "SELECT nextval('\"T_Event_id_seq\"');";
      statement = conn.prepareStatement(sql);

      ret = statement.executeQuery();
      // If the sequence returns no row, id stays 0 and the event is stored under id 0.
      if (ret.next()) {
        id = ret.getInt(1);
      }
      // Result set and statement are closed here because both variables are reused for the
      // delete-and-insert statement.
      ret.close();
      statement.close();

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
      // The id is bound twice: parameter 1 feeds the delete's where clause and parameter 2 is the
      // inserted id.
      statement.setInt(fieldIndex++, id);
      statement.setInt(fieldIndex++, id);
      statement.setString(fieldIndex++, data.getDescription());
      // The event timestamp must be non-null, because getTime is called on it directly.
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
      ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
      return id;
    } catch (SQLException sqlException) {
      try {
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

  /**
   * Deletes the listed events with one IN statement under event_data_lock. A null or empty array
   * still takes a connection and the lock but runs no SQL.
   */
  public void removeEvent(int[] eventIds) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    event_data_lock.lock();
    try {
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

  /**
   * Inserts one EPR record linking entity, policy, start time and room, under epr_task_lock.
   */
  public void addEPRTaskInfo(EPRInfo record) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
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
    // Capacity two per id fits "?," exactly. The loop leaves a trailing comma that the delete
    // removes: length 3 gives "?,?,?," and then "?,?,?". With length 0 the builder is empty and
    // delete(-1, 0) throws StringIndexOutOfBoundsException, so callers check for an empty array
    // before calling.
    StringBuilder idsPlaceholders = new StringBuilder(length * 2);
    for (int i = 0; i < length; i++) {
      idsPlaceholders.append("?,");
    }
    idsPlaceholders.delete(idsPlaceholders.length() - 1, idsPlaceholders.length());
    return idsPlaceholders.toString();
  }

  /**
   * Deletes the action rows of the listed entities under epr_action_lock; a null or empty array
   * returns before any connection is taken.
   */
  public void deleteEPRActionInfo(int[] ids) throws ConsoleDbException {
    if (ids == null || ids.length == 0) {
      return;
    }

    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    epr_action_lock.lock();
    try {
      String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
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

  /**
   * byRoom selects the column matched: true deletes every record of the listed rooms, false every
   * record of the listed entities. A null or empty array returns at once.
   */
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

  /**
   * Returns the room-level records, those whose room_id equals entity_id. With ids given, only
   * those rooms are returned, without ORDER BY; with a null or empty array, every room-level
   * record is returned sorted by start_date ascending.
   */
  public EPRInfo[] getRoomLevelEPRTaskInfo(int[] roomIds) throws ConsoleDbException {
    Connection conn = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet res = null;
    ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();

    epr_task_lock.lock();
    try {
      String query = null;
      if (roomIds != null && roomIds.length > 0) {
        String idsPlaceHoldes = getIdsPlaceHolders(roomIds.length);
        query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where" +
            " \"room_id\" = \"entity_id\" and \"room_id\" in (" + idsPlaceHoldes + ")";
        statement = conn.prepareStatement(query);
        int index = 1;
        for (int entityId : roomIds) {
          statement.setInt(index, entityId);
          index++;
        }
      } else {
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
        ConnectionProvider.close(conn, statement, null);
      }
    }

    return ret.toArray(new EPRInfo[0]);
  }

  /**
   * Counterpart of getRoomLevelEPRTaskInfo: only rows whose room_id differs from entity_id.
   * getByRoom chooses whether the ids match room_id or entity_id; a null or empty array returns
   * every such row, in no stated order.
   */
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
   * Creates the object on the first call and returns the same object on later calls.
   */
  public static DatabaseAccess getInstance() {
    if (instance == null) {
      instance = new DatabaseAccess();
    }
    return instance;
  }

/**
 * Data access for event maintenance, low utilization analysis results, SNMP trap receivers,
 * predefined event settings and email receivers. Every method borrows a connection from
 * ConnectionProvider and closes it before returning.
 */
	// =============== Maintain tables ===================//
	
	public void maintainEvents() throws ConsoleDbException {
		// Keeps T_Event at about 200,000 rows by pruning the oldest, in one transaction under
		// event_data_lock. It counts the rows, finds the latest timestamp among the oldest total
		// minus 200,000 rows, and deletes every row at or before that timestamp.
		long total = 0;
		String sql;
		Timestamp max_time;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet res = null;
		
		boolean successful = false;
		
		event_data_lock.lock();
		
		try {
			conn = ConnectionProvider.getConnection();
			ConnectionProvider.openTransaction(conn);
			
			// check total number of event rows
			sql = "select count(*) as total from \"T_Event\"";
			st = conn.prepareStatement(sql);
			res = st.executeQuery();
			if (res.next()) {
				total = res.getInt("total");
			}
			// Statement and result set are closed here while the connection stays open, because st
			// and res are reused for the next query.
			ConnectionProvider.close(null, st, res);
			
			// delete the oldest rows beyond 200,000
			long countToDelete = total - 200000;
			if (countToDelete > 0) {
				max_time = null;
				// countToDelete is a computed long, so it is written into the LIMIT clause as a
				// number.
				sql = "select max(\"timestamp\") as time from (select \"timestamp\" from \"T_Event\" order by \"timestamp\" asc limit " + countToDelete + ") as temp";
				st = conn.prepareStatement(sql);
				res = st.executeQuery();
				if (res.next()) {
					max_time = res.getTimestamp("time"); 
				}
				st.close();	
				
				// max_time stays null only when the subquery yields no value, in which case
				// nothing is deleted.
				if (max_time != null) {
					sql = "delete from \"T_Event\" where \"timestamp\" <= ?";
					st = conn.prepareStatement(sql);			
					st.setTimestamp(1, max_time);
					st.executeUpdate();
				}
			}
			// Set only after every step succeeded; finalizeOperation in the finally receives false
			// when an exception left the try.
			successful = true;
		} catch(SQLException e) {
			String msg = String.format("Error while trying to clean event table:");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, -1912537085);			
		} finally {
			try {
				// The nested finally blocks make sure the connection is closed and the lock
				// released even if finalizeOperation or close throws.
				ConnectionProvider.finalizeOperation(conn, successful, "clean event table in DB");
			} finally {
				try {
					ConnectionProvider.close(conn, st, res);
				} finally {
					event_data_lock.unlock();
				}
			}
		}
		
	}

    //save the server and its pattern which are possible to be turned off
    public void saveLowUtilServers(ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns) throws ConsoleDbException{
        // Stores one analysis run: a new T_Low_Util_Task row and, tagged with its id, the server
        // and pattern rows, all in one transaction under lowUtilServerLock. isSuccess turns true
        // only after both helpers return, and finalizeOperation receives it. A ConsoleDbException
        // from a helper passes out unchanged, since there is no catch.
        Connection conn = null;
        int taskId = -1;
        boolean isSuccess = false;
        lowUtilServerLock.lock();
        try {
            // getConnection is inside the try here, so conn can still be null in the finally,
            // which the null check covers.
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);
            taskId = trySaveTask(conn);
            trySaveTaskInfo(taskId, conn, servers, patterns);
            isSuccess = true;
        } finally {
            // The lock is released first; finalization and closing run only when a connection was
            // obtained.
            lowUtilServerLock.unlock();
            if(conn != null) {
                try {
                    ConnectionProvider.finalizeOperation(conn, isSuccess, "Add low utilization server");
                } finally {
                    ConnectionProvider.close(conn, null, null);
                }
            }
        }
    }
    
    /**
     * Inserts a task stamped with the current time and returns its id. The RETURNING clause makes
     * the insert produce a result row, which is why executeQuery is used. No row back is treated
     * as a failure. The caller owns the connection, so only the statement and result set are
     * closed here.
     */
    private int trySaveTask(Connection conn) throws ConsoleDbException{
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String sql = "insert into \"T_Low_Util_Task\"(timestamp) values (?) returning id;";
            st = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            Date now = new Date();
            st.setTimestamp(1, new java.sql.Timestamp(now.getTime()));
            rs = st.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new ConsoleDbException("Error while trying to add analyzing task for low utilization servers", null, -1909456639);
            }
        } catch (SQLException e) {
            String msg = "Error while trying to add analyzing task for low utilization servers";
            throw new ConsoleDbException(msg, e, -1909456639);
        } finally {
            ConnectionProvider.close(null, st, rs);
        }
    }

    /**
     * Batch-inserts one T_Low_Util_Task_Info row per server and one T_Pattern_Task_Info row per
     * pattern, each tagged with taskId, on the caller's connection. A batch whose result count
     * differs from the list size is reported as ConsoleDbException; an empty list sends an empty
     * batch.
     */
    private void trySaveTaskInfo(int taskId, Connection conn, ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns) throws ConsoleDbException{
        int[] res;
        String sql = "insert into \"T_Low_Util_Task_Info\"(task_id, entity_id, idle_power, avg_util, dist_util, score, energy_save) values (?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql);
            for(LowUtilizationServer server: servers) {
                st.setInt(1, taskId);
                st.setInt(2, server.getEntityId());
                st.setInt(3, server.getEstimatedActiveIdlePower());
                st.setFloat(4, server.getEstimatedAverageUtilization());
                st.setFloat(5, server.getEstimatedDistributionUtilization());
                st.setFloat(6, server.getScore());
                st.setString(7, server.getPotentialEnergySave());
                st.addBatch();
            }

            res = st.executeBatch();
            // The first statement is closed before the variable is reused, because the finally
            // only closes the statement left in st.
            st.close();
            if(res.length != servers.size())
                throw new ConsoleDbException("fail to add low util server", null, -1909456638);

            // Patterns are written after the servers, so a failed server batch means no pattern
            // batch runs.
            sql = "insert into \"T_Pattern_Task_Info\"(task_id, entity_id, pattern, score) values (?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            for(PowerPattern pattern: patterns) {
                st.setInt(1, taskId);
                st.setInt(2, pattern.getEntityId());
                st.setInt(3, pattern.getPatternInt());
                st.setFloat(4, pattern.getScore());
                st.addBatch();
            }
            res = st.executeBatch();
            st.close();
            if(res.length != patterns.size())
                throw new ConsoleDbException("fail to add server pattern", null, -1909456638);

        } catch(SQLException e) {
            throw new ConsoleDbException("fail to add lus server pattern", e, -1909456638);
        } finally {
            ConnectionProvider.close(null, st, null);
        }
    }

    /**
     * Deletes every row of T_Low_Util_Task under lowUtilServerLock; the two info tables are not
     * named in this statement.
     */
    public void delLowUtilServers() throws ConsoleDbException{
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        lowUtilServerLock.lock();
        try {
            String sql = "delete from \"T_Low_Util_Task\"";
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = "Error while trying to delLowUtilServers";
            throw new ConsoleDbException(msg, sqlException, -1909456637);
        } finally {
            lowUtilServerLock.unlock();
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Returns the newest analysis run, the row with the highest id, with its servers and patterns,
     * or null when no run exists. The three queries share one statement/result-set pair, each
     * closed before reuse. A run without servers or without patterns gets an empty array rather
     * than null.
     */
    public UtilAnalysisResponse getLowUtilServers() throws ConsoleDbException{
        String sql = "select id, timestamp from \"T_Low_Util_Task\" order by id DESC limit 1";
        String sqlInfo = "select entity_id, idle_power, avg_util, dist_util, score, energy_save from \"T_Low_Util_Task_Info\" where task_id = ?";
        String sqlPat = "select entity_id, pattern, score from \"T_Pattern_Task_Info\" where task_id = ?";
        int taskId;
        PreparedStatement st = null;
        ResultSet rs = null;
        Connection conn = ConnectionProvider.getConnection();
        lowUtilServerLock.lock();
        try {
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            if(rs.next()) {
                UtilAnalysisResponse res = new UtilAnalysisResponse();
                taskId = rs.getInt(1);
                // The run's timestamp must be non-null, because getTime is called on it directly.
                res.setTimestamp(new Date(rs.getTimestamp(2).getTime()));
                //close st and rs
                st.close();
                rs.close();
                st = conn.prepareStatement(sqlInfo);
                st.setInt(1, taskId);
                rs = st.executeQuery();
                // A do-while loop is used because the first row was already consumed by this
                // rs.next() check.
                if(rs.next()) {
                    ArrayList<LowUtilizationServer> servers = new ArrayList<>();
                    do {
                        LowUtilizationServer server = new LowUtilizationServer();
                        server.setEntityId(rs.getInt(1));
                        server.setEstimatedActiveIdlePower(rs.getInt(2));
                        server.setEstimatedAverageUtilization(rs.getFloat(3));
                        server.setEstimatedDistributionUtilization(rs.getFloat(4));
                        server.setScore(rs.getFloat(5));
                        server.setPotentialEnergySave(rs.getString(6));
                        servers.add(server);
                    } while(rs.next());
                    res.setLowUtilizationServer(servers.toArray(new LowUtilizationServer[0]));
                } else {
                    res.setLowUtilizationServer(new LowUtilizationServer[0]);
                }

                st.close();
                rs.close();
                st = conn.prepareStatement(sqlPat);
                st.setInt(1, taskId);
                rs = st.executeQuery();
                // Same first-row check and do-while pattern as the servers, so an empty result
                // gives an empty array.
                if(rs.next()) {
                    ArrayList<PowerPattern> patterns = new ArrayList<>();
                    do {
                        PowerPattern pattern = new PowerPattern();
                        pattern.setEntityId(rs.getInt(1));
                        pattern.setPatternInt(rs.getInt(2));
                        pattern.setScore(rs.getFloat(3));
                        patterns.add(pattern);
                    } while(rs.next());
                    res.setPowerPattern(patterns.toArray(new PowerPattern[0]));
                } else {
                    res.setPowerPattern(new PowerPattern[0]);
                }
                return res;
            } else {
                return null;
            }
        } catch (SQLException sqlException) {
            String msg = "Error while trying to getLowUtilServers";
            throw new ConsoleDbException(msg, sqlException, -1909456637);
        } finally {
            lowUtilServerLock.unlock();
            ConnectionProvider.close(conn, st, rs);
        }
    }
	
	// =============== SNMP Trap Recievers ===================//
	
	public LinkedList<SnmpTrapRecieverData> getSnmpTrapRecievers() throws ConsoleDbException{
		// Reads every SNMP trap receiver ordered by reciever_id into a new list; an empty table
		// gives an empty list.
		LinkedList<SnmpTrapRecieverData> ret = new LinkedList<SnmpTrapRecieverData>();
		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		String query;
		
		try {
			query = "select \"reciever_id\", \"destination\", \"port\", \"community\"" + 
					"from \"T_Snmp_Trap_Reciever\" order by reciever_id";
			
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			while(res.next()){
				SnmpTrapRecieverData data = new SnmpTrapRecieverData();
				data.setId(res.getInt("reciever_id"));
				data.setDestination(res.getString("destination"));
				data.setPort(res.getInt("port"));
				data.setCommunity(res.getString("community"));
				
				ret.add(data);
			}
			
		}catch(SQLException sqlException) {
			String msg = String.format("Error while trying to getSnmpTrapRecievers");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		}finally{
            ConnectionProvider.close(conn, statement, res);
        }
		
		return ret;
	}

	/**
	 * Inserts a receiver and sets the bean's id to the largest reciever_id, read right after on
	 * the same connection.
	 */
	public void addSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException{

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql;
		int index;
		
		try {
			sql = "insert into \"T_Snmp_Trap_Reciever\"(destination,port,community) "
					+ " values (?,?,?);";
			statement = conn.prepareStatement(sql);
            index = 1;
            statement.setString(index++, data.getDestination());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getCommunity());
            statement.executeUpdate();
            
            int generatedTaskId = getLatestGeneratedId(conn, "T_Snmp_Trap_Reciever", "reciever_id");
			data.setId(generatedTaskId);
            
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to addSnmpTrapReciever");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			ConnectionProvider.close(conn, statement, null);			
		}
	}

	/**
	 * Overwrites destination, port and community of the receiver whose id the bean carries; the id
	 * is an int and enters the SQL text as a number. An unknown id updates nothing.
	 */
	public void editSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException{
		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		String sql;
		int index;
		
		try {
			sql = "update \"T_Snmp_Trap_Reciever\"" + 
						"set destination = ?, port = ?, community = ? " + 
					"where reciever_id = " + data.getId();
			
			statement = conn.prepareStatement(sql);
            index = 1;
            statement.setString(index++, data.getDestination());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getCommunity());
            statement.executeUpdate();

            
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to editSnmpTrapReciever");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			ConnectionProvider.close(conn, statement, null);			
		}
	}

	/**
	 * Deletes the receiver with the given id; an unknown id deletes nothing.
	 */
	public void deleteSnmpTrapReciever(int recieverId) throws ConsoleDbException{

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql;
		
		try {
			sql = "delete from \"T_Snmp_Trap_Reciever\" where reciever_id = ?";
			statement = conn.prepareStatement(sql);
            statement.setInt(1, recieverId);
            statement.executeUpdate();
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to deleteSnmpTrapReciever");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			ConnectionProvider.close(conn, statement, null);			
		}
	}

	// =============== Predefined events ===================//
	
	public LinkedList<PredefinedEventSettingData> getPredefinedEventSettings() throws ConsoleDbException{
		// Reads every predefined event setting in table order. event_type and severity are trimmed
		// before being stored in the bean, so a NULL in either column would throw on trim.
		LinkedList<PredefinedEventSettingData> ret = new LinkedList<PredefinedEventSettingData>();
		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		String query;
		
		try{
			query = "select \"event_type\", \"severity\", \"register\" from \"T_Predefined_Event_Settings\"";
			
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			while(res.next()){
				PredefinedEventSettingData data = new PredefinedEventSettingData();
				data.setEventType(res.getString("event_type").trim());
				data.setServerity(res.getString("severity").trim());
				data.setRegister(res.getBoolean("register"));
				
				ret.add(data);
			}
		}catch(SQLException sqlException) {
			String msg = String.format("Error while trying to getPredefinedEventSettings");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		}
        finally{
            ConnectionProvider.close(conn, statement, res);
        }
		
		return ret;
	}

	/**
	 * Updates only the register flag of each listed event type, in one batch inside a transaction;
	 * severity is not written. transaction_result stays false when the batch fails, and
	 * finalizeOperation receives it in the finally.
	 */
	public void savePredefinedEventSettings(LinkedList<PredefinedEventSettingData> settings) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql;
		int index;
		boolean transaction_result = false;
		
		try {
			
			ConnectionProvider.openTransaction(conn);
			
			sql = "update \"T_Predefined_Event_Settings\" set \"register\" = ? where \"event_type\" = ?";
			statement = conn.prepareStatement(sql);
			// One batch entry per setting, matched by event_type; a type with no row updates
			// nothing.
			for(PredefinedEventSettingData data: settings){
				index = 1;
	            statement.setBoolean(index++, data.isRegister());
	            statement.setString(index++, data.getEventType());
	            statement.addBatch();
			}
			statement.executeBatch();
			
			transaction_result = true;
            
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to savePredefinedEventSettings");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			ConnectionProvider.finalizeOperation(conn, transaction_result, "save Predefined Event Settings");
			ConnectionProvider.close(conn, statement, null);
		}
	}

	// =============== Email recievers ===================//

	public LinkedList<EmailReceiverData> getEmailReceivers() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		// Reads every email receiver ordered by receiver_id, decrypting each stored password
		// before it goes into the bean.
		LinkedList<EmailReceiverData> ret = new LinkedList<EmailReceiverData>();
		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		String query;
		
		try {
			query = "select \"receiver_id\", \"smtp\", \"port\", \"connection\"," + 
					"\"account\", \"password\", \"sender\", \"receiver\", \"customeventonly\" " + 
					"from \"T_Email_Receiver\" order by receiver_id";
			
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			while(res.next()){
				EmailReceiverData data = new EmailReceiverData();
				data.setId(res.getInt("receiver_id"));
				data.setSmtp(res.getString("smtp"));
				data.setPort(res.getInt("port"));
				data.setConnection(res.getString("connection"));
				data.setAccount(res.getString("account"));
				String password = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("password"));
				data.setPassword(password);
				data.setSender(res.getString("sender"));
				data.setReceiver(res.getString("receiver"));
				data.setCustomEventOnly(res.getBoolean("customeventonly"));
				
				ret.add(data);
			}
			
		}catch(SQLException sqlException) {
			String msg = String.format("Error while trying to getEmailReceivers");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		}finally{
            ConnectionProvider.close(conn, statement, res);
        }
		
		return ret;
	}

	/**
	 * Encrypts the password, inserts the receiver, and sets the bean's id to the largest
	 * receiver_id read right after on the same connection.
	 */
	public void addEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql;
		int index;
		
		try {
			sql = "insert into \"T_Email_Receiver\"(smtp,port,connection,account,password,sender,receiver,customeventonly) "
					+ " values (?,?,?,?,?,?,?,?);";
			statement = conn.prepareStatement(sql);
            index = 1;
            statement.setString(index++, data.getSmtp());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getConnection());
            statement.setString(index++, data.getAccount());
            String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(data.getPassword());
            statement.setString(index++, password);
            statement.setString(index++, data.getSender());
            statement.setString(index++, data.getReceiver());
            statement.setBoolean(index++, data.isCustomEventOnly());
            statement.executeUpdate();
            
            int generatedId = getLatestGeneratedId(conn, "T_Email_Receiver", "receiver_id");
			data.setId(generatedId);
            
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to addEmailReceiver");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			ConnectionProvider.close(conn, statement, null);			
		}
	}

	/**
	 * Overwrites every column of the receiver whose id the bean carries, re-encrypting the
	 * password on each call. The id is an int and enters the SQL text as a number.
	 */
	public void editEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql;
		int index;
		
		try {
			sql = "update \"T_Email_Receiver\"" + 
					"set smtp = ?, port = ?, connection = ?, account = ?, " +
					"password = ?," + 
					"sender = ?, receiver = ?, customeventonly = ? " +
					"where receiver_id = " + data.getId();
			
			statement = conn.prepareStatement(sql);
            index = 1;
            statement.setString(index++, data.getSmtp());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getConnection());
            statement.setString(index++, data.getAccount());
            String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(data.getPassword());
            statement.setString(index++, password);
            statement.setString(index++, data.getSender());
            statement.setString(index++, data.getReceiver());
            statement.setBoolean(index++, data.isCustomEventOnly());
            statement.executeUpdate();

            
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to editEmailReceiver");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			ConnectionProvider.close(conn, statement, null);			
		}
	}

    /**
     * Never returns null. With no row for the owner, it returns a fresh EmailGroupConfig of that
     * owner. With several rows, the last one read wins.
     */
    public EmailGroupConfig getEmailGroupConfig(int ownerId)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        // The default object carries only the owner id; its other fields keep the values
        // EmailGroupConfig starts with.
        EmailGroupConfig data = new EmailGroupConfig();
        data.setOwnerId(ownerId);
        try {
            int index = 1;
            String query = "select \"id\", \"ownerId\", \"enabled\", \"groupBy\",\"groupWait\", \"repeatInterval\" from \"T_Email_Group_Config\" where \"ownerId\"=?";
            statement = conn.prepareStatement(query);
            statement.setInt(index++, ownerId);
            res = statement.executeQuery();
            while (res.next()) {
                data = new EmailGroupConfig();
                data.setId(res.getInt("id"));
                data.setOwnerId(res.getInt("ownerId"));
                data.setEnabled(res.getBoolean("enabled"));
                data.setGroupBy(res.getString("groupBy"));
                data.setGroupWait(res.getLong("groupWait"));
                data.setRepeatInterval(res.getLong("repeatInterval"));
            }
            return data;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Upserts the email grouping settings of input's owner: it reads the rows for that owner, then
     * updates the found row by id or inserts a new one. Both steps share one connection.
     */
    public void editEmailGroupConfig(EmailGroupConfig input)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        EmailGroupConfig data = null;
        try {
            int index = 1;
            String query = "select \"id\", \"ownerId\", \"enabled\", \"groupBy\",\"groupWait\", \"repeatInterval\" from \"T_Email_Group_Config\" where \"ownerId\"=?";
            statement = conn.prepareStatement(query);
            statement.setInt(index++, input.getOwnerId());
            res = statement.executeQuery();

            while (res.next()) {
                data = new EmailGroupConfig();
                data.setId(res.getInt("id"));
                data.setOwnerId(res.getInt("ownerId"));
                data.setEnabled(res.getBoolean("enabled"));
                data.setGroupBy(res.getString("groupBy"));
                data.setGroupWait(res.getLong("groupWait"));
                data.setRepeatInterval(res.getLong("repeatInterval"));
            }
            // Closed here because res and statement are reassigned for the write below; the
            // finally closes only the later statement.
            res.close();
            statement.close();

            // data is null only when no row exists for the owner; with several rows, the id of the
            // last one read is the one updated.
            if (data == null) {
                String sql = "INSERT INTO \"T_Email_Group_Config\"(\"ownerId\", \"enabled\", \"groupBy\", \"groupWait\", \"repeatInterval\") VALUES (?, ?, ?, ?, ?);";
                statement = conn.prepareStatement(sql);

                index = 1;
                statement.setInt(index++, input.getOwnerId());
                statement.setBoolean(index++, input.isEnabled());
                statement.setString(index++, input.getGroupBy());
                statement.setLong(index++, input.getGroupWait());
                statement.setLong(index++, input.getRepeatInterval());

                statement.executeUpdate();
            } else {
                String sql = "update \"T_Email_Group_Config\"set \"ownerId\" = ?, \"enabled\" = ?, \"groupBy\" = ?, \"groupWait\" = ?, \"repeatInterval\" = ? where \"id\" = ?;";
                statement = conn.prepareStatement(sql);

                index = 1;
                statement.setInt(index++, input.getOwnerId());
                statement.setBoolean(index++, input.isEnabled());
                statement.setString(index++, input.getGroupBy());
                statement.setLong(index++, input.getGroupWait());
                statement.setLong(index++, input.getRepeatInterval());
                statement.setInt(index++, data.getId());

                statement.executeUpdate();
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes the email receiver with the given id; an unknown id deletes nothing.
     */
    public void deleteEmailReceiver(int ReceiverId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "delete from \"T_Email_Receiver\" where receiver_id = ?";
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

    /**
     * Reads every dashboard component ordered by id into a new list.
     */
    public LinkedList<DashboardComponentData> getDashboardComponents()
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<DashboardComponentData> ret = new LinkedList<DashboardComponentData>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        try {
            String query = "select \"id\", \"name\", \"page\",\"type\",\"setting\" ,\"goto_event\" from \"T_Dashboard_Component\" order by id";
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

    /**
     * type 0 reads the console layout table and any other value the portal layout table.
     * Components are joined with T_Dashboard_Component by id and returned in the stored order; a
     * user without a layout gets an empty array.
     */
    public DashboardConfigurationData[] getDashboardConfigurationData(int userId, int type)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<DashboardConfigurationData> ret = new LinkedList<DashboardConfigurationData>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        try {
            String query = "select a.order as order, a.component_id as id, b.name as name,b.page as page, b.type as type, b.setting as setting, b.goto_event as gotoEvent from" + (type == 0 ? "\"T_Dashboard_Configuration\" a, " : "\"T_Portal_Dashboard_Configuration\" a, ") + "\"T_Dashboard_Component\" b where a.component_id=b.id and a.user_id=" + userId + " order by a.order";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                DashboardConfigurationData data = new DashboardConfigurationData();
                data.setOrder(res.getInt("order"));
                data.setId(res.getInt("id"));
                data.setName(res.getString("name"));
                data.setPage(res.getString("page"));
                data.setType(res.getInt("type"));
                data.setSetting(res.getBoolean("setting"));
                data.setGotoEvent(res.getBoolean("gotoEvent"));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getDashboardComponents");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret.toArray(new DashboardConfigurationData[0]);
    }

    /**
     * Replaces a user's whole layout: delete, then one batch insert, in one transaction. result is
     * true only when both finished, and finalizeOperation receives it. type chooses the table the
     * same way as getDashboardConfigurationData.
     */
    public void saveDashboardConfigurationData(int userId, int type, DashboardConfigurationData[] configurations)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);
            //Clear the old configuration
            String table = type == 0 ? "\"T_Dashboard_Configuration\"" : "\"T_Portal_Dashboard_Configuration\"";
            String sql = "delete from " + table + " where user_id=" + userId;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            statement.close();

            sql = "insert into " + table + "(\"user_id\",\"order\",\"component_id\") values (?, ?,?)";
            statement = conn.prepareStatement(sql);
            for (DashboardConfigurationData data : configurations) {
                int index = 1;
                statement.setInt(index++, userId);
                statement.setInt(index++, data.getOrder());
                statement.setInt(index++, data.getId());
                statement.addBatch();
            }

            statement.executeBatch();
            result = true;
        } catch (SQLException sqlException) {
            result = false;
            String msg = String.format("Error while trying to saveDashboardConfigurationData");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.finalizeOperation(conn, result, "save dashboard configuration");
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * True only when the global display_fahrenheit value equals "1" ignoring case. A missing value
     * is returned as null, so equalsIgnoreCase throws NullPointerException, and the catch turns it
     * into false with a warning.
     */
    public boolean getDisplayFahrenheitConfiguration() {
        try {
            return getInstance().getConfiguration(0, "display_fahrenheit").equalsIgnoreCase("1");
        } catch (Exception e) {
            AppLogger.warn("Error: " + e.getMessage() + " while trying to get display_fahrenheit configuration");
            return false;
        }
    }

    /**
     * Parses the global electricity rate. parseDouble(null) throws, so a missing value, a
     * non-numeric value or a failed lookup all give null.
     */
    public Double getElectricityRateConfiguration() {
        try {
            return Double.parseDouble(getInstance().getConfiguration(0, "electricity_rate"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A failed lookup gives ""; a missing row still gives null, because getConfiguration returns
     * null without throwing.
     */
    public String getElectricityRateCurrencyConfiguration() {
        try {
            return getInstance().getConfiguration(0, "electricity_rate_currency");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing value makes parseInt(null) throw, so missing, non-numeric and failed lookups all
     * give 0.
     */
    public int getReceiveSnmpAlertConfiguration() {
        try {
            return Integer.parseInt(getInstance().getConfiguration(0, "enable_snmp_alerts"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Per-user setting; -1 stands for missing, not an integer, or a failed lookup.
     */
    public int getDashboardEntityConfiguration(int userId) {
        try {
            return Integer.parseInt(getInstance().getConfiguration(userId, "dashboard_entity"));
        } catch (Exception e) {
            AppLogger.debug("Error: " + e.getMessage() + " while trying to get dashboard_entity configuration");
            return -1;
        }
    }

    /**
     * Stores the entity id as its decimal text, the form getDashboardEntityConfiguration parses
     * back.
     */
    public void setDashboardEntityConfiguration(int userId, int entity)
        throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        getInstance().setConfiguration(userId, "dashboard_entity", entity + "");
    }

    /**
     * Stores "1" under the global name "ACFS:<entityId>:<componentName>"; entity 12 and component
     * "Fan1" give "ACFS:12:Fan1". A null name or an entity id of 0 or less writes nothing and
     * still returns true; only a failed write returns false.
     */
    public boolean ackComponentFault(int entityId, String componentName) {
        if (componentName != null && entityId > 0) {
            String confname = "ACFS:" + entityId + ":" + componentName;
            try {
                getInstance().setConfiguration(0, confname, "1");
            } catch (Exception e) {
                AppLogger.error("fail to set ackComponentFault " + entityId + "," + componentName + ","
                    + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the same global name that ackComponentFault writes. Returns true only for a stored
     * "1" ignoring case; a missing value, another value or any exception gives false.
     */
    public boolean ifComponentFaultAcked(int entityId, String compName) {
        try {
            String confname = "ACFS:" + entityId + ":" + compName;
            String conf = getInstance().getConfiguration(0, confname);
            if (conf == null) {
                return false;
            } else if (!conf.equalsIgnoreCase("1")) {
                return false;
            }

            return true;
        } catch (Exception e) {
            AppLogger.error("fail to check acknowledge conf " + entityId + "," + compName + ","
                + e.getMessage());
        }

        return false;
    }

    /**
     * userId 0 reads the global T_Configuration; any other id reads T_User_Configuration filtered
     * by that user. Returns the first row's value or null when none matches. Values of names in
     * encryptedConfigurations are decrypted before they are returned.
     */
    public String getConfiguration(int userId, String configName)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        try {
            String table = userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"";
            // userId is an int, so the filter enters the SQL text as a number; the name is bound
            // as a parameter.
            String userFilter = userId == 0 ? "" : (" and \"user_id\"=" + userId);
            String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\"=?" + userFilter + ";";
            statement = conn.prepareStatement(query);
            statement.setString(1, configName);
            res = statement.executeQuery();
            if (!res.next()) {
                return null;
            }

            String valueString = res.getString(2);
            if (encryptedConfigurations.contains(configName)) {
                valueString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(valueString);
            }

            return valueString;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a Configuration: name=%1$s", configName);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Looks up many names in one IN query and returns beans in the same order as the input, each
     * holding null unless a row was found. Rows are matched to beans by name; if the input repeats
     * a name, only its first bean receives the value because of the break.
     */
    public PropertyBean[] getConfiguration(int userId, PropertyBean[] configName)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        // Result beans are created up front so names with no row still appear, with value null.
        PropertyBean[] ret = new PropertyBean[configName.length];
        for (int i = 0; i < configName.length; i++) {
            ret[i] = new PropertyBean(configName[i].getName(), null);
        }

        try {
            String names = "(";
            // Builds one placeholder per name; three names give "(?,?,?)".
            for (int i = 0; i < configName.length; i++) {
                if (i > 0) {
                    names = names + ",";
                }
                names = names + "?";
            }
            names = names + ")";

            String table = userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"";
            String userFilter = userId == 0 ? "" : (" and \"user_id\"=" + userId);
            String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\" in " + names + userFilter;
            statement = conn.prepareStatement(query);
            for (int i = 0; i < configName.length; i++) {
                statement.setString(i + 1, configName[i].getName());
            }
            res = statement.executeQuery();
            while (res.next()) {
                String name = res.getString("name");
                String value = res.getString("value");
                for (int i = 0; i < configName.length; i++) {
                    if (name.equals(ret[i].getName())) {
                        // Decryption happens per matched row, so names outside
                        // encryptedConfigurations come back exactly as stored.
                        if (encryptedConfigurations.contains(name)) {
                            value = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(value);
                        }
                        ret[i].setValue(value);
                        break;
                    }
                }
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a Configuration: name=%1$s", configName.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    /**
     * Writes one value under configure_lock and returns the affected row count. It calls
     * getConfiguration, on its own connection, to decide between INSERT and UPDATE for the chosen
     * table, then encrypts values of names in encryptedConfigurations.
     */
    public int setConfiguration(int userId, String configName, String value)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        configure_lock.lock();

        try {
            // A stored value that reads back as null is treated the same as no row, which selects
            // the INSERT form.
            String existingConf = getConfiguration(userId, configName);

            String sql;
            if (userId == 0) {
                if (existingConf == null) {
                    sql = "INSERT INTO \"T_Configuration\" (value,name,modification_date)  VALUES (?,?,?);";
                } else {
                    sql = "UPDATE \"T_Configuration\" SET \"value\"=?, \"modification_date\"=?  WHERE \"name\"=?;";
                }
            } else {
                if (existingConf == null) {
                    sql = "INSERT INTO \"T_User_Configuration\" (user_id,value,name,modification_date)  VALUES (" + userId + ",?,?,?);";
                } else {
                    sql = "UPDATE \"T_User_Configuration\" SET \"value\"=?,\"modification_date\"=?  WHERE \"name\"=? and \"user_id\"=" + userId + ";";
                }
            }

            if (encryptedConfigurations.contains(configName)) {
                value = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(value);
            }

            statement = conn.prepareStatement(sql);
            statement.setString(1, value);
            // The INSERT lists value, name, date while the UPDATE lists value, date, name, so name
            // and timestamp swap places: INSERT binds the name at 2 and the time at 3, UPDATE the
            // time at 2 and the name at 3.
            statement.setString(existingConf == null ? 2 : 3, configName);
            statement.setTimestamp(existingConf == null ? 3 : 2, new Timestamp(new Date().getTime()));

            int res = statement.executeUpdate();
            return res;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update a Configuration: name=%1$s, value=%2$s", configName, value);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            configure_lock.unlock();
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Replaces the listed names for one owner inside a transaction: delete every row with those
     * names, then batch-insert each name with its value and the current time. Values of names in
     * encryptedConfigurations are encrypted first. result is true only after both steps, and
     * finalizeOperation receives it.
     */
    public void setConfiguration(int userId, PropertyBean[] datas)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String names = "(";
            for (int i = 0; i < datas.length; i++) {
                if (i > 0) {
                    names = names + ",";
                }
                names = names + "?";
            }
            names = names + ")";
            //Clear the old configuration
            String sql;
            if (userId == 0) {
                sql = "delete from \"T_Configuration\" where name in " + names;
            } else {
                sql = "delete from \"T_User_Configuration\" where name in " + names + " and user_id=" + userId;
            }
            statement = conn.prepareStatement(sql);
            for (int i = 0; i < datas.length; i++) {
                statement.setString(i + 1, datas[i].getName());
            }
            statement.executeUpdate();
            // Closed before the variable is reused for the insert batch, because the finally only
            // closes the last statement.
            statement.close();

            if (userId == 0) {
                sql = "insert into \"T_Configuration\"(\"name\",\"value\",\"modification_date\") values (?,?,?)";
            } else {
                sql = "insert into \"T_User_Configuration\"(\"user_id\",\"name\",\"value\",\"modification_date\") values (" + userId + ",?,?,?)";
            }
            statement = conn.prepareStatement(sql);
            for (PropertyBean data : datas) {
                int index = 1;
                String name = data.getName();
                String value = data.getValue();
                if (encryptedConfigurations.contains(name)) {
                    value = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(value);
                }
                statement.setString(index++, name);
                statement.setString(index++, value);
                statement.setTimestamp(index++, new Timestamp(new Date().getTime()));
                statement.addBatch();
            }

            statement.executeBatch();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update Configuration: %1$s", datas.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "save configurations");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Deletes the listed names inside a transaction under configure_lock; userId 0 targets the
     * global table and any other positive id that user's rows. result reaches finalizeOperation,
     * which gets false when the delete failed.
     */
    public void removeConfigurations(int userId, PropertyBean[] datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;

        configure_lock.lock();

        try {
            ConnectionProvider.openTransaction(conn);

            String names = "(";
            for (int i = 0; i < datas.length; i++) {
                if (i > 0) {
                    names = names + ",";
                }
                names = names + "?";
            }
            names = names + ")";
            //Clear the old configuration; userId -1 removes the names for all users
            String sql;
            if (userId == 0) {
                sql = "delete from \"T_Configuration\" where name in " + names;
            } else if (userId == -1) {
                sql = "delete from \"T_User_Configuration\" where name in " + names;
            } else {
                sql = "delete from \"T_User_Configuration\" where name in " + names + " and user_id=" + userId;
            }
            statement = conn.prepareStatement(sql);
            for (int i = 0; i < datas.length; i++) {
                statement.setString(i + 1, datas[i].getName());
            }
            statement.executeUpdate();

            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to remove Configuration: %1$s", datas.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            configure_lock.unlock();
            try {
                ConnectionProvider.finalizeOperation(conn, result, "remove configurations");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

	/**
	 * Inserts a power control task with hasResult false and sets the bean's id to the largest
	 * task_id, read under power_control_task_lock on the same connection. Schedule type 2 adds
	 * start_time, a day bit mask and optional start and end dates; every other type uses the
	 * shorter INSERT. create_date and scheduled_date must be non-null.
	 */
	public void addPowerControlTask(PowerControlTask task) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			String sql;
			if (task.getSchedule_type() == 2) {
				sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, task_type, "
						+ "option, progress, schedule_type, \"hasResult\", start_time, days, start_date, end_date) "
						+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			} else {
				sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, task_type, "
						+ "option, progress, schedule_type, \"hasResult\") "
						+ " VALUES (?,?,?,?,?,?,?,?,?)";
			}
			statement = conn.prepareStatement(sql);

			int index = 1;
			statement.setInt(index++, task.getGroup_id());
			statement.setString(index++, task.getTask_name());
			statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
			statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
			statement.setInt(index++, task.getTask_type());
			statement.setInt(index++, task.getOption());
			statement.setInt(index++, task.getProgress());
			statement.setInt(index++, task.getSchedule_type());
			statement.setBoolean(index++, false);
			if (task.getSchedule_type() == 2) {
				statement.setInt(index++, task.getStart_time());

				// Day d sets bit d; days {1, 3, 5} give 2 + 8 + 32 = 42. The readers decode bits 1
				// to 7, so day numbers are expected in that range.
				int[] days = task.getDays();
				int daysBit=0;
				if(days != null && days.length > 0) {
					for(int day : days) {
						daysBit |= 1 << day;
					}
				}
				statement.setInt(index++, daysBit);

				// A null start or end date is bound as SQL NULL.
				statement.setTimestamp(index++,
						task.getStart_date() != null ? new Timestamp(task.getStart_date().getTime()) : null);
				statement.setTimestamp(index++,
						task.getEnd_date() != null ? new Timestamp(task.getEnd_date().getTime()) : null);
			}

			statement.executeUpdate();

			int generatedTaskId = getLatestGeneratedId(conn, "T_Power_Control_Task", "task_id");
			task.setTask_id(generatedTaskId);
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to add power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Inserts one result row for an entity within the task taskId, under power_control_task_lock.
	 */
	public void addPowerControlTaskInfo(int taskId, PowerControlTaskInfo task) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			String sql = "insert into \"T_Power_Control_Task_Info\" (task_id, entity_id, ip_addr, result) "
					+ " VALUES (?,?,?,?)";
			statement = conn.prepareStatement(sql);

			int index = 1;
			statement.setInt(index++, taskId);
			statement.setInt(index++, task.getEntity_id());
			statement.setString(index++, task.getIp());
			statement.setInt(index++, task.getResult());

			statement.executeUpdate();

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to add power control task info");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Reads every task of a group with all columns and decodes the schedule of type 2 tasks;
	 * group_id is set from the argument. create_date and scheduled_date must be non-null.
	 */
	public PowerControlTask[] getPowerControlTaskwithDetails(int groupId) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			String sql = "select * from \"T_Power_Control_Task\" where group_id =" + groupId;

			statement = conn.prepareStatement(sql);

			ResultSet res = statement.executeQuery();

			ArrayList<PowerControlTask> results = new ArrayList<PowerControlTask>();
			while (res.next()) {
				PowerControlTask task = new PowerControlTask();
				task.setTask_id(res.getInt("task_id"));
				task.setTask_name(res.getString("task_name"));
				task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
				task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
				task.setTask_type(res.getInt("task_type"));
				task.setOption(res.getInt("option"));
				task.setProgress(res.getInt("progress"));
				task.setSchedule_type(res.getInt("schedule_type"));
				task.setHasResult(res.getBoolean("hasResult"));
				if(task.getSchedule_type() == 2) {
					task.setStart_time(res.getInt("start_time"));

					// Decodes the mask written by addPowerControlTask: bit i, for i from 1 to 7,
					// means day i, so 42 gives {1, 3, 5}. A zero mask leaves days, start date and
					// end date unset even if dates are stored.
					int daysBit = res.getInt("days");
					if(daysBit != 0) {
						ArrayList<Integer> daysList = new ArrayList<Integer>(7);

						for(int i = 1; i < 8; i++) {

							int compare = 1 << i;
							if((daysBit & compare) == compare) {
								try{daysList.add(Integer.valueOf(i));} catch (Exception e) {;}
							}
						}
						int days[] = new int[daysList.size()];
						int index = 0;
						for(Integer i : daysList) {
							days[index++] = i.intValue();
						}

						task.setDays(days);

						if(res.getTimestamp("start_date") != null) {
							task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
						}
						if(res.getTimestamp("end_date") != null) {
							task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
						}
					}
				}
				task.setGroup_id(groupId);
				results.add(task);
			}

			return results.toArray(new PowerControlTask[results.size()]);
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to query power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078079);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Returns only id and name of the task, or null when no row matches. The loop keeps the last
	 * row read if several match.
	 */
	public PowerControlTask getPowerControlTask(int task_id) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			String sql = "select task_id, task_name from \"T_Power_Control_Task\""
					+ "where task_id =" + task_id;

			statement = conn.prepareStatement(sql);

			ResultSet res = statement.executeQuery();

			PowerControlTask task = null;
			while (res.next()) {
				task = new PowerControlTask();
				task.setTask_id(res.getInt("task_id"));
				task.setTask_name(res.getString("task_name"));
			}
			return task;
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to query power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078079);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Active means unfinished (progress below 100) or schedule type 2, which stays listed after it
	 * completes. task_name, progress and create_date are not selected, so those bean fields keep
	 * their defaults.
	 */
	public PowerControlTask[] getActivePowerControlTasks() throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			// The schedule decoding below repeats getPowerControlTaskwithDetails, so the same mask
			// rules apply.
			String sql = "select task_id, group_id, scheduled_date, task_type, option, schedule_type, start_time, days, start_date, end_date, \"hasResult\""
					+ "from \"T_Power_Control_Task\" where progress < 100 or schedule_type = 2";

			statement = conn.prepareStatement(sql);

			ResultSet res = statement.executeQuery();

			ArrayList<PowerControlTask> results = new ArrayList<PowerControlTask>();
			while (res.next()) {
				PowerControlTask task = new PowerControlTask();
				task.setTask_id(res.getInt("task_id"));
				task.setGroup_id(res.getInt("group_id"));
				task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
				task.setTask_type(res.getInt("task_type"));
				task.setOption(res.getInt("option"));
				task.setSchedule_type(res.getInt("schedule_type"));
				task.setHasResult(res.getBoolean("hasResult"));
				if(task.getSchedule_type() == 2) {
					task.setStart_time(res.getInt("start_time"));

					int daysBit = res.getInt("days");
					if(daysBit != 0) {
						ArrayList<Integer> daysList = new ArrayList<Integer>(7);

						for(int i = 1; i < 8; i++) {

							int compare = 1 << i;
							if((daysBit & compare) == compare) {
								try{daysList.add(Integer.valueOf(i));} catch (Exception e) {;}
							}
						}
						int days[] = new int[daysList.size()];
						int index = 0;
						for(Integer i : daysList) {
							days[index++] = i.intValue();
						}

						task.setDays(days);

						if(res.getTimestamp("start_date") != null) {
							task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
						}
						if(res.getTimestamp("end_date") != null) {
							task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
						}
					}
				}
				results.add(task);
			}

			return results.toArray(new PowerControlTask[results.size()]);
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to query power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078079);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}


	/**
	 * The rows of getActivePowerControlTasks that belong to the given group.
	 */
	public PowerControlTask[] getPowerControlTasks(int group_id) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		power_control_task_lock.lock();
		try {
			String sql = "select task_id, group_id, scheduled_date, task_type, option, schedule_type, start_time, days, start_date, end_date, \"hasResult\""
					+ "from \"T_Power_Control_Task\" where group_id = ? and (progress < 100 or schedule_type = 2)";

			statement = conn.prepareStatement(sql);
			// The group id is bound as a parameter, and the parentheses keep the OR inside the
			// group filter.
			statement.setInt(1, group_id);

			res = statement.executeQuery();

			ArrayList<PowerControlTask> results = new ArrayList<PowerControlTask>();
			while (res.next()) {
				PowerControlTask task = new PowerControlTask();
				task.setTask_id(res.getInt("task_id"));
				task.setGroup_id(res.getInt("group_id"));
				task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
				task.setTask_type(res.getInt("task_type"));
				task.setOption(res.getInt("option"));
				task.setSchedule_type(res.getInt("schedule_type"));
				task.setHasResult(res.getBoolean("hasResult"));
				if(task.getSchedule_type() == 2) {
					task.setStart_time(res.getInt("start_time"));

					int daysBit = res.getInt("days");
					if(daysBit != 0) {
						ArrayList<Integer> daysList = new ArrayList<Integer>(7);

						for(int i = 1; i < 8; i++) {

							int compare = 1 << i;
							if((daysBit & compare) == compare) {
								try{daysList.add(Integer.valueOf(i));} catch (Exception e) {;}
							}
						}
						int days[] = new int[daysList.size()];
						int index = 0;
						for(Integer i : daysList) {
							days[index++] = i.intValue();
						}

						task.setDays(days);

						if(res.getTimestamp("start_date") != null) {
							task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
						}
						if(res.getTimestamp("end_date") != null) {
							task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
						}
					}
				}
				results.add(task);
			}

			return results.toArray(new PowerControlTask[results.size()]);
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to query power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078079);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	/**
	 * Returns the per-entity result rows of the task, in an empty array when it has none.
	 */
	public PowerControlTaskInfo[] getPowerControlTaskInfo(int taskId) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			String sql = "select entity_id, ip_addr, result from \"T_Power_Control_Task_Info\""
					+ "where task_id =" + taskId;

			statement = conn.prepareStatement(sql);

			ResultSet res = statement.executeQuery();

			ArrayList<PowerControlTaskInfo> results = new ArrayList<PowerControlTaskInfo>();
			while (res.next()) {
				PowerControlTaskInfo task = new PowerControlTaskInfo();
				task.setEntity_id(res.getInt("entity_id"));
				task.setIp(res.getString("ip_addr"));
				task.setResult(res.getInt("result"));
				results.add(task);
			}

			return results.toArray(new PowerControlTaskInfo[results.size()]);
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to query power control task info");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078079);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Returns the ids of every entity that has a result row for the task, whatever its result
	 * value.
	 */
	public LinkedList<Integer> getFinishedPowerControlTaskInfo(int taskId) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		power_control_task_lock.lock();
		try {
			String sql = "select entity_id from \"T_Power_Control_Task_Info\""
					+ "where task_id =" + taskId;

			statement = conn.prepareStatement(sql);

			res = statement.executeQuery();
			LinkedList<Integer> results = new LinkedList<Integer>();
			while (res.next()) {
				results.add(res.getInt("entity_id"));
			}
			return results;
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to query power control task info");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078079);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	/**
	 * Deletes only the T_Power_Control_Task row; result rows are deleted separately by
	 * removePowerControlTaskInfo.
	 */
	public void removePowerControlTask(int taskId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			String sql = "delete from \"T_Power_Control_Task\" where task_id = ?";

			statement = conn.prepareStatement(sql);
			statement.setInt(1, taskId);
			statement.executeUpdate();

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to delete power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Deletes every result row of the task under power_control_task_lock.
	 */
	public void removePowerControlTaskInfo(int taskId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			String sql = "delete from \"T_Power_Control_Task_Info\" where task_id = ?";

			statement = conn.prepareStatement(sql);
			statement.setInt(1, taskId);
			statement.executeUpdate();

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to delete power control task result");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * A null or empty array returns before a connection is taken or the lock is held.
	 */
	public void removePowerControlTaskByGroup(int[] cgroups) throws ConsoleDbException {
		if(cgroups == null || cgroups.length == 0)
			return;

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			// One placeholder per group id; groups {2, 5} give "in (?,?)", deleting every task of
			// either group.
			String idsPlaceHoldes = DatabaseAccess.getIdsPlaceHolders(cgroups.length);
			String sql = "delete from \"T_Power_Control_Task\" where group_id in (" + idsPlaceHoldes + ")";

			statement = conn.prepareStatement(sql);

			int index = 1;
			for (int entityId : cgroups) {
				statement.setInt(index, entityId);
				index++;
			}

			statement.executeUpdate();

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to delete power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Progress 100 also sets hasResult to true; any other value leaves hasResult as stored.
	 */
	public void updatePowerControlTaskProgress(int task_id, int progress) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			String sql;
			if (progress == 100) {
				sql = "update \"T_Power_Control_Task\"" + "set progress = ?, \"hasResult\" = true where task_id = ?";
			} else {
				sql = "update \"T_Power_Control_Task\"" + "set progress = ? where task_id = ?";
			}
			statement = conn.prepareStatement(sql);
			statement.setInt(1, progress);
			statement.setInt(2, task_id);

			statement.executeUpdate();

			statement.close();

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to update power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * isEdit true rewrites the schedule from the bean, encoding days as in addPowerControlTask,
	 * and resets progress to 0 while keeping hasResult. isEdit false writes only progress,
	 * hasResult and scheduled_date. scheduled_date must be non-null in both branches.
	 */
	public void updatePowerControlTask(PowerControlTask task, boolean isEdit) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			if (isEdit) {
				String sql = "update \"T_Power_Control_Task\""
						+ "set task_name = ?,  scheduled_date= ?, progress = 0, "
						+ "option = ?, schedule_type = ?, start_time=?, days = ?, start_date = ?, end_date = ?" + " where task_id = ?";
				statement = conn.prepareStatement(sql);

				int index = 1;
				statement.setString(index++, task.getTask_name());
				statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
				statement.setInt(index++, task.getOption());
				statement.setInt(index++, task.getSchedule_type());
				statement.setInt(index++, task.getStart_time());

				// Same encoding as addPowerControlTask: day d sets bit d.
				int[] days = task.getDays();
				int daysBit=0;
				if(days != null && days.length > 0) {
					for(int day : days) {
						daysBit |= 1 << day;
					}
				}
				statement.setInt(index++, daysBit);

				statement.setTimestamp(index++,
						task.getStart_date() != null ? new Timestamp(task.getStart_date().getTime()) : null);
				statement.setTimestamp(index++,
						task.getEnd_date() != null ? new Timestamp(task.getEnd_date().getTime()) : null);
				statement.setInt(index++, task.getTask_id());
			} else {
				String sql = "update \"T_Power_Control_Task\"" + "set progress = ?,  \"hasResult\" = ?, scheduled_date= ? where task_id = ?";
				statement = conn.prepareStatement(sql);
				statement.setInt(1, task.getProgress());
				statement.setBoolean(2, task.getHasResult());
				statement.setTimestamp(3, new Timestamp(task.getScheduled_date().getTime()));
				statement.setInt(4, task.getTask_id());
			}

			statement.executeUpdate();

			statement.close();

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to update power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

    /**
     * Inserts one managed instance with its url and name; the id column is not set here.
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1911750644);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }

    }

    /**
     * Overwrites url and name of the instance with the bean's id; an unknown id updates nothing.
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
     * Deletes the instance with the given id; an unknown id deletes nothing.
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
     * Deletes every managed instance.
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
     * Reads every managed instance in table order, passing id, url and name by position to the
     * PortalInstance constructor.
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
     * Returns the rooms a user chose for one layout type, ordered by dc and then room; none chosen
     * gives an empty array.
     */
    public PortalRoomConfigurationData[] getPortalRoomConfiguration(int userId, int type) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<PortalRoomConfigurationData> ret = new LinkedList<PortalRoomConfigurationData>();
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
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
     * Replaces a user's room choice for one type inside a transaction: delete, then batch insert.
     * result reaches finalizeOperation and is true only when both steps finished.
     */
    public void setPortalRoomConfiguration(int userId, int type, PortalRoomConfigurationData[] configurations) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = null;
        PreparedStatement statement = null;
        boolean result = false;
        conn = ConnectionProvider.getConnection();
        try {
            ConnectionProvider.openTransaction(conn);
            String sql = "delete from \"T_Portal_Room_Configuration\" where user_id=" + userId + " and type=" + type;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            ConnectionProvider.close(statement);

            sql = "insert into \"T_Portal_Room_Configuration\"(\"user_id\",\"type\",\"room\",\"dc\")" + " values (?,?,?,?)";
            statement = conn.prepareStatement(sql);

            for (PortalRoomConfigurationData data : configurations) {
                int index = 1;
                statement.setInt(index++, userId);
                statement.setInt(index++, type);
                statement.setString(index++, data.getRoom());
                statement.setString(index++, data.getDc());
                statement.addBatch();
            }
            statement.executeBatch();
            result = true;
        } catch (SQLException sqlException) {
            result = false;
            String msg = String.format("Error while trying to setPortalRoomConfiguration");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "setPortalRoomConfiguration");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    /**
     * Stores the background file and bounds of a room: it counts the room's rows, then updates the
     * row if one exists or inserts a new one, and returns the affected row count. len is cast to
     * int for setBinaryStream, so it must fit in an int.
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
            if (res.next()) {
                int index = 1;
                if (res.getInt(1) > 0) {
                    statement.close();
                    sql = "UPDATE \"T_Room_Background\" SET \"file\"=?, \"file_name\"=?, \"min_x\"=?, \"min_y\"=?, \"max_x\"=?, \"max_y\"=? WHERE \"room_id\"=?;";
                    statement = conn.prepareStatement(sql);
                    // The method never closes file; the caller still owns the stream.
                    statement.setBinaryStream(index++, file, (int) len);
                    statement.setString(index++, name);
                    statement.setDouble(index++, minX);
                    statement.setDouble(index++, minY);
                    statement.setDouble(index++, maxX);
                    statement.setDouble(index++, maxY);
                    statement.setInt(index++, roomId);
                } else {
                    statement.close();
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
            return statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update a Configuration: name=%1$s, roomId=%2$s", name, roomId);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * needFile false leaves the file column out of the query, so the stored file is not read.
     * Returns null when the room has no row; otherwise every numeric column is copied, with the
     * room id set from the argument.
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

            ret.setFileName(res.getString("file_name"));

            if (needFile) {
                // Copies the stream in 2048-byte chunks into memory; the whole file ends up in one
                // byte array.
                InputStream file = res.getBinaryStream("file");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int num = -1;
                byte[] buf = new byte[2048];
                while ((num = file.read(buf)) != -1) {
                    out.write(buf, 0, num);
                }
                ret.setFile(out.toByteArray());
            }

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

            // The nine h values are read in row order, h00 through h22, the same order
            // setRoomMappingParam writes.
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
     * Returns stored positions of the listed racks plus, for each id without a stored row, a
     * default entry with x and y of -1.0 and dir 1. An empty array returns an empty rack array
     * without running a query.
     */
    public RoomPositionData getRoomRackPosition(int[] rackIds) throws ConsoleDbException, IOException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        conn = ConnectionProvider.getConnection();
        RoomPositionData ret = new RoomPositionData();
        LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
        try {
            if (rackIds.length == 0) {
                ret.setRacks(new RackPositionData[] {});
            } else {
                // Ids are quoted into the IN list; {3, 7} gives ('3','7').
                String rackIdString = "(";
                for (int i = 0; i < rackIds.length; i++) {
                    if (i != 0)
                        rackIdString += ",";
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
                    // Each id is searched linearly in the list of stored positions.
                    boolean found = false;
                    for (RackPositionData data : positionList) {
                        if (data.getId() == id) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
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
     * Reads every stored rack position, in table order.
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
     * Applies a layout edit in one transaction in a fixed order: delete removed racks, insert
     * added ones, update moved ones. Each part is skipped when its array is null or empty.
     * Deleting first lets a rack id appear in both deleted and added, replacing its row.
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
            // Reached only when all three parts succeeded; finalizeOperation then receives true.
            result = true;

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to saveRoomRackChangeData: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "saveRoomRackChangeData");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    /**
     * setPoint 1, 2 or 3 writes only that calibration point's x, y, a and b; setPoint 0 writes all
     * three points. The update runs inside a transaction, and result tells finalizeOperation
     * whether it finished.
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
            int index = 1; // parameter index in prep sql
            if(point == 0)
            {
                statement.setDouble (index++, room.getX1());
                statement.setDouble (index++, room.getY1());
                statement.setDouble (index++, room.getA1());
                statement.setDouble (index++, room.getB1());

                statement.setDouble (index++, room.getX2());
                statement.setDouble (index++, room.getY2());
                statement.setDouble (index++, room.getA2());
                statement.setDouble (index++, room.getB2());

                statement.setDouble (index++, room.getX3());
                statement.setDouble (index++, room.getY3());
                statement.setDouble (index++, room.getA3());
                statement.setDouble (index++, room.getB3());
            }
            else
            {
                // Nested conditionals pick the point's getters; point 2 binds x2, y2, a2 and b2 at
                // 1 to 4 and the room id at 5.
                statement.setDouble (index++, (point == 1 ? room.getX1() : (point == 2 ? room.getX2() : room.getX3())));
                statement.setDouble (index++, (point == 1 ? room.getY1() : (point == 2 ? room.getY2() : room.getY3())));
                statement.setDouble (index++, (point == 1 ? room.getA1() : (point == 2 ? room.getA2() : room.getA3())));
                statement.setDouble (index++, (point == 1 ? room.getB1() : (point == 2 ? room.getB2() : room.getB3())));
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
     * Writes the nine h values of a room in one transaction, keyed by room id.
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
            statement.setDouble (index++, room.getH00());
            statement.setDouble (index++, room.getH01());
            statement.setDouble (index++, room.getH02());

            statement.setDouble (index++, room.getH10());
            statement.setDouble (index++, room.getH11());
            statement.setDouble (index++, room.getH12());
            
            statement.setDouble (index++, room.getH20());
            statement.setDouble (index++, room.getH21());
            statement.setDouble (index++, room.getH22());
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
    
    
  public void removeRoomBackground (int[] roomIds) throws ConsoleDbException
  {  // remove room backgroud info indexed by given room ids
    Connection conn = ConnectionProvider.getConnection ();
    PreparedStatement statement = null;
    boolean result = false;

    try
    {
      ConnectionProvider.openTransaction (conn);

      // Room ids are quoted into the IN list; {5, 8} gives ('5','8').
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
     * Writes u_size, grid_height and meter_size of a room in one transaction, keyed by room id.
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
            statement.setDouble (index++, room.getU_size());
            statement.setDouble (index++, room.getGrid_height());
            statement.setDouble (index++, room.getMeter_size());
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
     * Joins each shadow of the room with its grid points, ordered by shadow id, and groups
     * consecutive rows into one Shadow per id. The inner join drops a shadow that has no grid
     * rows.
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
                if (shadowId != lastShadowId)
                {
                    // When the id changes, the finished shadow takes the collected grids before a
                    // new one starts. Rows (1,a), (1,b), (2,c) give shadow 1 with two grids and
                    // shadow 2 with one; the last shadow is added after the loop.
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
     * Inserts the shadow row, reads its id as max(shadow_id) on the same connection under
     * shadow_lock, then batch-inserts its grids under that id, and returns the id.
     */
    public int addRoomShadow(Shadow shadow) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection ();
        PreparedStatement statement = null;
        int shadowId = -1;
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

          // The first statement is closed before the variable is reused; the finally closes only
          // the last one.
          ConnectionProvider.close(statement);

          // get shadow id generated
          shadowId = getLatestGeneratedId(conn, "T_Layout_Shadow", "shadow_id");

          // then insert the grids, if any, whose shadow_id is new shadow id
          GridData[] grids = shadow.getGrids();
          if (grids != null && grids.length > 0) {
            sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\", \"grid_x\", \"grid_y\") values(?,?,?)";
            statement = conn.prepareStatement (sql);
            for (int i=0; i < grids.length; i++) {
              index = 1;
              statement.setInt(index++, shadowId);
              statement.setDouble(index++, grids[i].getX());
              statement.setDouble(index++, grids[i].getY());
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
     * Deletes the shadow row by id under shadow_lock; the id is an int and enters the SQL text as
     * a number. T_Shadow_Grid is not named in this statement.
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
      // Room ids are quoted into the IN list as in removeRoomBackground; every shadow of those
      // rooms is deleted.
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
            // The name and description update, the grid delete and the grid insert share one
            // transaction; finalizeOperation with true is called only at the end of the try.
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
            // Set to null after closing so the finally does not close it again when there are no
            // grids to insert.
            statement = null;
            
            // then insert the grids, if any, of this shadow
            GridData[] grids = shadow.getGrids();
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
     * Upsert keyed by entity: an UPDATE runs first and, when it touches no row, an INSERT follows.
     * Null temperature fields are bound as SQL NULL of the matching type. Positions differ between
     * the two statements: the update has entityId last (8) and the insert first (1), so every
     * other field moves by one.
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
            
            statement.setInt(8, data.getEntityId());
            statement.setTimestamp(1, new java.sql.Timestamp(data.getDate().getTime()));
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
    
            // executeUpdate returns the number of rows changed, which decides whether the insert
            // below runs.
            count = statement.executeUpdate();
    
            statement.close();
    
            // no existing row for this entity: insert a new one
            if(count == 0)
            {
                statement = conn.prepareStatement(insertSql);
    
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
            // Only the SQLException's text goes into the message; it is not attached as the cause.
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(), -1912078078);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, null);
        }
    }
    
    /**
     * interval is in milliseconds subtracted from now; 3,600,000 deletes rows older than one hour.
     * As an int it can reach at most 2,147,483,647 ms, about 24.8 days.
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
     * Returns rows with a timestamp no older than interval milliseconds. Columns are read by
     * position 1 to 8 from select *, so the table's column order must match entityId, timestamp,
     * tmax, tmin, tavg, dtmax, dtmin, dtavg.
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
                data.setEntityId(rs.getInt(1));
                data.setDate(rs.getTimestamp(2));
                // getInt and getDouble return 0 for SQL NULL, so each wasNull check turns that
                // back into null.
                data.setTmax(rs.getInt(3));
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
     * Deletes the anomaly row of one entity; an unknown id deletes nothing.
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

	/**
	 * Links racks to a PDU under cabinet_lock, skipping racks already linked: it reads the
	 * existing rack ids, then batch-inserts the rest. A null or empty array returns before any
	 * connection is taken.
	 */
	public void addRacktoCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException {
		if(rackIds == null || rackIds.length == 0)
			return;
		Connection conn = ConnectionProvider.getConnection();		
		PreparedStatement statement = null;
		ResultSet res = null;
		this.cabinet_lock.lock();
		try {				
			String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = "+pduId;
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			ArrayList<Integer> existedRacks = new ArrayList<Integer>();
			while(res.next())
				existedRacks.add(res.getInt("rack_id"));
			// Closed before the variable is reused for the insert batch; the result set stays open
			// until the finally.
			statement.close();
			sql = "insert into \"T_Cabinet_PDU_Mapping\" (pdu_id, rack_id)  VALUES (?,?)";
			statement = conn.prepareStatement(sql);
			for(int rack : rackIds)
				if(existedRacks.contains(rack))
					continue;
				else {
					statement.setInt(1, pduId);
					statement.setInt(2, rack);
					statement.addBatch();
				}
			
			statement.executeBatch();
			}
		catch (SQLException sqlException){
			String msg = String.format("Error while trying to add cabinet pdu mapping");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078078);
		} finally{
			try{
				this.cabinet_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	/**
	 * Removes the links between one PDU and the listed racks; the PDU id is parameter 1 and the
	 * rack ids follow from 2.
	 */
	public void removeRackfromCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException {
		if(rackIds == null || rackIds.length == 0)
			return;
		Connection conn = ConnectionProvider.getConnection();		
		PreparedStatement statement = null;
		this.cabinet_lock.lock();
		try {				
			String idsPlaceHoldes = getIdsPlaceHolders(rackIds.length);      
			String sql = "delete from \"T_Cabinet_PDU_Mapping\" where pdu_id = ? and rack_id in ("+idsPlaceHoldes+")";
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setInt(index++, pduId);
			for(int rack : rackIds) {
				statement.setInt(index, rack);
				index++;
			}
			statement.executeUpdate();			
		}
		catch (SQLException sqlException){
			String msg = String.format("Error while trying to remove cabinet pdu mapping");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078078);
		} finally{
			try{
				cabinet_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	/**
	 * Removes every mapping row that names any given id as PDU or as rack, so one call clears
	 * links for either kind of entity. With ids {4, 9} the statement has four placeholders, bound
	 * 4, 9, 4, 9.
	 */
	public void deleteCabinetPDU(int[] ids) throws ConsoleDbException {
		if(ids == null || ids.length == 0)
			return;
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		this.cabinet_lock.lock();
		try {				
			String idsPlaceHoldes = getIdsPlaceHolders(ids.length);      
			String sql = "delete from \"T_Cabinet_PDU_Mapping\" where \"pdu_id\" in ("+idsPlaceHoldes
					+ ") or \"rack_id\" in ("+idsPlaceHoldes+")";
			statement = conn.prepareStatement(sql);
			int index = 1;
			// the ids are bound twice: once for pdu_id, once for rack_id
			for(int cnt = 2; cnt > 0; --cnt) {
				for (int entityId : ids) {
					statement.setInt(index, entityId);
					index++;
				}
			}
			statement.executeUpdate();			
		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying delete cabinet pdus");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078078);
		} finally{
			try{
				this.cabinet_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	/**
	 * Returns the racks linked to one PDU under cabinet_lock; no links give an empty list.
	 */
	public ArrayList<Integer> getRacksFromCabinetPDU(int pduId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();		
		PreparedStatement statement = null;
		this.cabinet_lock.lock();
		try {				
			String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = "+pduId;
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			ArrayList<Integer> racks = new ArrayList<Integer>();			
			while(res.next())
				racks.add(res.getInt("rack_id"));
			return racks;
		}
		catch (SQLException sqlException){
			String msg = String.format("Error while trying get racks for cabinet pdu");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078078);
		} finally{
			try{
				this.cabinet_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Builds, for each given id, the list of ids it is linked to, whether it appears as PDU or as
	 * rack. Each id starts with an empty list, so ids without links still appear. Output follows
	 * Hashtable iteration order, not input order, and a repeated input id yields one entry.
	 */
	public RackConnectionsData[] getRackConnections(int[] ids) throws ConsoleDbException {		
		Connection conn = ConnectionProvider.getConnection();		
		PreparedStatement statement = null;
		ResultSet res = null;
		Hashtable<Integer, LinkedList<Integer>> connectionTable = new Hashtable<Integer, LinkedList<Integer>>();
		try {
			String rackIdString = "(";
			for(int i=0; i<ids.length; ++i) {				
				if(i!=0)
					rackIdString+=",";
				rackIdString+=("'"+ids[i]+"'");
				connectionTable.put(ids[i], new LinkedList<Integer>());
			}			
			rackIdString+=")";			
			String sql = "select pdu_id, rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id in "+rackIdString
					+" or rack_id in "+rackIdString;
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			while(res.next()) {
				int pduId = res.getInt("pdu_id");
				int rackId = res.getInt("rack_id");				
				// A row whose PDU and rack are both among the inputs adds to both lists; a side
				// not among the inputs finds no list and is skipped.
				LinkedList<Integer> connections = connectionTable.get(pduId);
				if(connections != null)
					connections.add(rackId);
				connections = connectionTable.get(rackId);
				if(connections != null)
					connections.add(pduId);
			}
			RackConnectionsData[] ret = new RackConnectionsData[connectionTable.size()];
			int index = 0;
			for(Map.Entry<Integer, LinkedList<Integer>> entry : connectionTable.entrySet())
				ret[index++] = new RackConnectionsData(entry.getKey(), entry.getValue().toArray(new Integer[0]));
			return ret;
		}
		catch (SQLException sqlException){
			String msg = String.format("Error while trying getRackConnections");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
	}
	public void addServerComponentFaultHistory(HealthData healthData) throws ConsoleDbException {
		
		// Records every component of the reading whose status is not NORMAL (compared ignoring
		// case), unless that entity and component already have a row at or after this reading's
		// timestamp. INSERT ... SELECT ... WHERE NOT EXISTS adds zero or one row per batch entry.
		// A null reading or an empty fault array returns before any connection is taken.
		if(healthData == null || healthData.getHealthRawData() == null || healthData.getHealthRawData().length < 1)
			return;
		Connection conn = null;
		PreparedStatement st = null;
		HealthRawData[] faults = healthData.getHealthRawData();
		Date timestamp = healthData.getTimeStamp();
		int entityId = healthData.getEntityId();
		try {
			conn = ConnectionProvider.getConnection();
			String sql = "INSERT INTO \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\","
					+ " \"timestamp\")"+
					"SELECT ?, ?, ?, ? "+
					"WHERE NOT EXISTS "+
					"(SELECT timestamp FROM \"T_Component_Fault_History\" WHERE timestamp >= ? "+
					"and \"component_name\" = ? and \"entityId\" = ?);";
					
			st = conn.prepareStatement(sql);			
			for (HealthRawData fault : faults) {
				if (!fault.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString())) {
					st.setInt(1, entityId);
					st.setString(2, fault.getComponentname());
					st.setString(3, fault.getDesc().trim());
					// The reading's timestamp is bound twice: as the inserted value and as the
					// lower bound of the NOT EXISTS check.
					st.setObject(4, new Timestamp(timestamp.getTime()));
					st.setObject(5, new Timestamp(timestamp.getTime()));
					st.setString(6, fault.getComponentname());
					st.setInt(7, entityId);
					st.addBatch();
				}					
			}
			st.executeBatch();				
		}
		catch (SQLException sqlException){
			String msg = String.format("Error occured while inserting server component fault history data into to database");
			// The first chained exception, when present, supplies the message text, while the
			// outer exception stays the cause.
			SQLException cause = sqlException.getNextException() != null ? sqlException.getNextException() : sqlException;
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			cause.getMessage()), sqlException,
					-1912078078);
		} finally{
			ConnectionProvider.close(conn, st, null);
		}
	}
	
	/**
	 * Returns every fault-history row of the entity, in no stated order.
	 */
	public ArrayList<ServerComponentFaultHistoryData> getServerComponentFaultHistoryData(int entityId) throws ConsoleDbException {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet res = null;
		try {
			conn = ConnectionProvider.getConnection();
			String sql = "select component_name, description, timestamp from \"T_Component_Fault_History\" where"
					+ " \"entityId\" = " + entityId;
			st = conn.prepareStatement(sql);
			res = st.executeQuery();
			ArrayList<ServerComponentFaultHistoryData> ret = new ArrayList<ServerComponentFaultHistoryData>();
			while (res.next()) {
				ServerComponentFaultHistoryData data = new ServerComponentFaultHistoryData();
				data.setComponentName(res.getString("component_name"));
				data.setDesc(res.getString("description"));
				data.setTimestamp(res.getTimestamp("timestamp"));
				ret.add(data);
			}
			return ret;
		}
		catch (SQLException sqlException){
			String msg = String.format("Error occured while retrieving component fault data from database");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078078);
		} finally{
			ConnectionProvider.close(conn, st, res);
		}
	}
	
	/**
	 * Inserts one history row per component, all with the same description and each stamped with
	 * the current time. A null or empty list returns before any connection is taken.
	 */
	public void addServerComponentBackToNormalHistory(int entityId, ArrayList<String> components, String healthStr) throws ConsoleDbException {
		
		if(components == null || components.isEmpty())
			return;
		Connection conn = null;
		PreparedStatement st = null;
		try {
			conn = ConnectionProvider.getConnection();
			String sql = "insert into \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\","
					+ " \"timestamp\")  VALUES (?, ?, ?, ?)";
			st = conn.prepareStatement(sql);			
			for (String str : components) {
				st.setInt(1, entityId);
				st.setString(2, str);
				st.setString(3, healthStr);
				st.setObject(4, new Timestamp(new Date().getTime()));
				st.addBatch();
			}
			st.executeBatch();
		}
		catch (SQLException sqlException){
			String msg = String.format("Error occured while inserting server component back to normal data into to database");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078078);
		} finally{
			ConnectionProvider.close(conn, st, null);
		}
	}
	
	/**
	 * Returns the user's selected entities, newest selection first.
	 */
	public List<SelectedEntity> getSelectedEntitySortedByTime(int userId) throws ConsoleDbException{
		List<SelectedEntity> ret = new LinkedList<SelectedEntity>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try{
			String query = "select \"entity_id\" from \"T_User_Entity\" where user_id=? order by timestamp desc";
			statement = conn.prepareStatement(query);
			statement.setInt(1, userId);
			res = statement.executeQuery();
			while(res.next()){
				SelectedEntity data = new SelectedEntity();
				data.setEntityId(res.getInt("entity_id"));
				ret.add(data);
			}

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getUserEntitySortedByTime");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078079);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return ret;
	}
	
	/**
	 * Marks entities as selected now: deletes their rows for this user, then inserts them with one
	 * shared timestamp, in one transaction. Selecting an entity again therefore moves it to the
	 * front of getSelectedEntitySortedByTime. A null or empty array returns at once.
	 */
	public void addSelectedEntity(int userId, int[] entityIds) throws ConsoleDbException{
		if(entityIds == null || entityIds.length == 0)
			return;
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement st = null;
		boolean successful = false;
		try {
			ConnectionProvider.openTransaction(conn);			
			String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);      
			String sql = "delete from \"T_User_Entity\" where user_id=? and entity_id in ("+idsPlaceHoldes+")";
			st = conn.prepareStatement(sql);
			int paramIndex = 1;
			st.setInt(paramIndex++, userId);
			for (int entityId : entityIds) 
				st.setInt(paramIndex++, entityId);
			st.executeUpdate();
			st.close();

			sql = "insert into \"T_User_Entity\" (\"user_id\", \"entity_id\", \"timestamp\")  values (?, ?, ?)";
			st = conn.prepareStatement(sql);

			Timestamp currentTime = new Timestamp(new Date().getTime());
			for(int entityId : entityIds) {
				paramIndex = 1;
				st.setInt(paramIndex++, userId);
				st.setInt(paramIndex++, entityId);
				st.setTimestamp(paramIndex++, currentTime);
				st.addBatch();
			}
			st.executeBatch();	
			successful = true;
		} catch (SQLException sqlException) {
			String msg = String.format("Failed to execute addSelectedEntity");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
					sqlException.getMessage()), sqlException, -1912078078);
		} finally{
			try{
				ConnectionProvider.finalizeOperation(conn, successful, "addSelectedEntity");
			}finally{
				ConnectionProvider.close(conn, st, null);
			}		
		}	
	}
	
	/***
	 * 
	 * @param userId
	 * @param entityId: -1 means to remove all entity list
	 * @throws ConsoleDbException
	 */
	public void removeSelectedEntity(int userId, int entityId) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();		
		PreparedStatement st = null;
		try {		
			String sql;
			if(entityId == -1)
				sql = "delete from \"T_User_Entity\" where user_id=?";
			else
				sql = "delete from \"T_User_Entity\" where user_id=? and entity_id=?";
			st = conn.prepareStatement(sql);
			int paramIndex = 1;
			st.setInt(paramIndex++, userId);
			// The entity id is bound only in the two-parameter form, matching the SQL chosen
			// above.
			if(entityId != -1)
				st.setInt(paramIndex++, entityId);
			st.executeUpdate();	
		} catch (SQLException sqlException) {
			String msg = String.format("Failed to execute removeSelectedEntity");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
					sqlException.getMessage()), sqlException, -1912078078);
		} finally{
			ConnectionProvider.close(conn, st, null);
		}
	}
	
	/**
	 * Removes the listed entities from every user's list; a null array throws NullPointerException
	 * at the length check.
	 */
	public void removeSelectedEntity(int[] entityIds) throws ConsoleDbException{
		if(entityIds.length == 0)
			return;

		Connection conn = ConnectionProvider.getConnection();		
		PreparedStatement st = null;
		try {		
			String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);      
			String sql = "delete from \"T_User_Entity\" where \"entity_id\" in ("+idsPlaceHoldes+")";
			st = conn.prepareStatement(sql);
			int paramIndex = 1;
			for(int entityId : entityIds)
				st.setInt(paramIndex++, entityId);				
			st.executeUpdate();				
		} catch (SQLException sqlException) {
			String msg = String.format("Failed to execute removeSelectedEntity");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
					sqlException.getMessage()), sqlException, -1912078078);
		} finally{
			ConnectionProvider.close(conn, st, null);
		}	
	}	
	
	/**
	 * Returns the component ids of the user's console dashboard, in no stated order; only
	 * T_Dashboard_Configuration is read.
	 */
	public LinkedList<Integer> getUserDashboardGadgetsList(int userId) throws ConsoleDbException{		
		LinkedList<Integer> ret = new LinkedList<Integer>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try{
			String query = "select \"component_id\" from \"T_Dashboard_Configuration\" where user_id="+userId;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			while(res.next())
				ret.add(res.getInt("component_id"));

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getUserDashboardGadgetsList");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078079);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return ret;
	}
	
	/**
	 * Replaces the user's console dashboard inside a transaction. Order is the 1-based array
	 * position: gadgets {7, 3} store (order 1, component 7) and (order 2, component 3).
	 */
	public void saveUserDashboardGadgetsConfData(int userId, int[] gadgets) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();		
		PreparedStatement statement = null;
		boolean result = false;		
		try {   			
			ConnectionProvider.openTransaction(conn); 
			String table = "\"T_Dashboard_Configuration\"";
			String sql = "delete from "+table+" where user_id="+userId;
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
			statement.close();
			sql = "insert into "+table+"(\"user_id\",\"order\",\"component_id\") values (?, ?,?)";
			statement = conn.prepareStatement(sql);
			for(int i=1; i<=gadgets.length; ++i) {
				int index = 1;
				statement.setInt(index++, userId);
				statement.setInt(index++, i);
				statement.setInt(index++, gadgets[i-1]);
				statement.addBatch();
			}
			
			statement.executeBatch();
			result = true;
		}
		catch (SQLException sqlException){			
			result = false;
			String msg = String.format("Error while trying to saveDashboardConfigurationData");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078078);
		} finally{	
			ConnectionProvider.finalizeOperation(conn, result, "save dashboard configuration");
			ConnectionProvider.close(conn, statement, null);
		}
	}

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
            // The id is drawn from T_Snmp_Event_id_seq first, so the event row and every binding
            // row share it. Catching Exception means runtime errors also roll back the transaction
            // before being rewrapped.
            ConnectionProvider.openTransaction(conn);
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
            // oids and octetValue are paired by index, so octetValue must be at least as long as
            // oids.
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
    		// The day count is parsed to int before it enters the interval literal; a setting of
    		// 30 gives interval '30 day'. A non-numeric setting throws NumberFormatException,
    		// which the SQLException catch does not handle.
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
                // Rows are grouped by event id; within one event a repeated oid keeps the data
                // read last.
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
    
    /**
     * The left join yields one row per binding, or one row with a NULL oid when the event has
     * none; no row means the id does not exist, reported as ConsoleDbException. The trap
     * configuration is taken from the first row.
     */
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
            if (!rs.next()) {
                throw new ConsoleDbException("Invalid Snmp Event Id while getting snmp event detail",
                        -1912012531);
            }

            ArrayList<SnmpBinding> bindings = new ArrayList<SnmpBinding>();
            conf.setEnterpriseId(rs.getString("enterpriseId"));
            conf.setGenericTrap(rs.getInt("genericTrap"));
            conf.setSpecificTrap(rs.getInt("specificTrap"));
            String oid = rs.getString("oid");
            // A null or empty oid on the first row means no bindings, and later rows are not read.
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
        // Sets handled to 1 for every listed event in one transaction; any exception rolls back
        // before being rewrapped. The ids array is passed straight to getIdsPlaceHolders, which
        // needs at least one id.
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
    
    /**
     * Deletes every stored event whose enterprise id and both trap numbers match, inside a
     * transaction that is rolled back on any exception.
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

    /**
     * Returns each entity id that has at least one SNMP event, once each.
     */
    public ArrayList<Integer> getAllEntityIdWithSNMPEvent()  throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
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
    
    /**
     * Reads every disk row; date must be non-null, because getTime is called on it directly.
     */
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
     * Updates only date and firmware_version of each disk, matched by entity id and serial number,
     * in one batch; an unmatched disk updates nothing.
     */
    public void updateDisk(Disk[] disks) throws ConsoleDbException  {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            String sql = "update \"T_Disk\" set \"date\" = ?, \"firmware_version\" = ? "
                    + "where \"entity_id\" = ? and \"serial_number\" = ?";
            st = conn.prepareStatement(sql); 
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
            // capacity_byte is bound as a long, so capacities beyond the int range are kept.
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
            // Every batch row shares the disk's serial number, the given date and the entity; the
            // shared date is what lets getLatestSmartAttributes pick one snapshot by max(date).
            for (SmartAttribute attr : data.getAttributes()) {
                st.setString(1, data.getSerialNumber());
                st.setString(2, attr.getName());
                st.setLong(3, attr.getRaw());
                st.setLong(4,  attr.getValue());
                st.setLong(5, attr.getThreshold());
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
            // The window starts 1.5 × SmartMonitorManager.interval seconds before now; an interval
            // of 600 gives 900,000 ms, 15 minutes. When the newest date is older than that, no row
            // passes and the map comes back empty.
            statement.setTimestamp(1, new Timestamp(new Date().getTime() - (long)(SmartMonitorManager.interval * 1000 * 1.5)));
            statement.setInt(2, id);
            statement.setInt(3, id);

            rs = statement.executeQuery();
            HashMap<String, ArrayList<SmartAttribute>> ret = new HashMap<String, ArrayList<SmartAttribute>>();
            while (rs.next()) {
                SmartAttribute attr = new SmartAttribute();
                String sn = rs.getString("serial_number");
                // Attributes are grouped by serial number, each disk getting its own list on first
                // sight.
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
        if(ids == null || ids.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        try {
            // Only T_Disk is named in this delete; SMART attribute rows of those entities are
            // kept.
            ConnectionProvider.openTransaction(conn);
            String idsPlaceHolder = getIdsPlaceHolders(ids.length);
            String sql = "delete from \"T_Disk\" where entity_id in (" + idsPlaceHolder + ")";
            st = conn.prepareStatement(sql); 
            for (int i = 0; i < ids.length; i++) {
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
    
    /**
     * Lists attributes from the newest snapshot across all entities whose value is below their
     * threshold, among the eleven names bound below, provided that snapshot lies inside the same
     * 1.5 × interval window. Because max(date) spans every entity, only entities written at that
     * exact date are examined.
     */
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
            statement.setTimestamp(1, new Timestamp(new Date().getTime() - (long)(SmartMonitorManager.interval * 1000 * 1.5)));
            // The eleven names fill placeholders 2 to 12; adding a name needs one more "?" in the
            // IN list.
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
