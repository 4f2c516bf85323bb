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
import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.policycontrol.EPRInfo;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.bean.misc.DashboardComponentData;
import java.util.HashMap;
import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.misc.DashboardConfigurationData;
import com.intel.console.server.bean.misc.PortalRoomConfigurationData;
import com.intel.console.server.bean.portal.PortalInstance;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.RackConnectionsData;
import com.intel.console.server.bean.dcModel.Shadow;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;
import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.SelectedEntity;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpBinding;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import java.util.List;

/**
 * Only getInstance creates objects of this class, as the constructor is private; all the lock
 * fields below belong to that object, so they only order calls that go through it.
 */
public class TenantDatabaseAccess {
    /**
     * Holds the object handed out by getInstance; it stays null until the first getInstance call.
     */
    private static volatile TenantDatabaseAccess instance = null;
    /**
     * Each name here is emptied by clean() with an unconditional delete; the name is placed inside
     * double quotes in the SQL, so it must match the table's exact case.
     */
    private static final String[] tablesNeedToClean = {"T_Available_Device"};
    /**
     * Taken by addDiscoveryTask, editDiscoveryTask and deleteDiscoveryTask. In addDiscoveryTask it
     * spans both the insert and the max(task_id) lookup, so two adds through this object cannot
     * swap their returned ids. getDiscoveyTaskInfo reads without it.
     */
    private Lock discovery_task_lock = new ReentrantLock();
    /**
     * Taken by the import task writers (add, edit, update, batch update and delete);
     * getImportTaskInfo reads without it. In addImportTask it keeps the insert and the
     * max(task_id) lookup together.
     */
    private Lock import_task_lock = new ReentrantLock();
    private Lock discovery_device_lock = new ReentrantLock();
    /**
     * Guards the T_EPR_Record methods: addEPRTaskInfo, editEPRTaskInfo, deleteEPRTaskInfo and both
     * EPR record readers.
     */
    private Lock epr_task_lock = new ReentrantLock();
    /**
     * Held by addEvent, removeEvent and maintainEvents, so pruning through this object cannot run
     * between the id reservation and the insert of an addEvent call on the same object.
     */
    private Lock event_data_lock = new ReentrantLock();
    /**
     * Held by saveLowUtilServers, delLowUtilServers and getLowUtilServers while they work on the
     * low-utilization task tables.
     */
    private Lock lowUtilServerLock = new ReentrantLock();
    /**
     * Guards every method on T_EPR_Action, the readers included, so a read through this object
     * does not overlap an update through it.
     */
    private Lock epr_action_lock = new ReentrantLock();
    /**
     * Shared by the methods on T_Power_Control_Task and T_Power_Control_Task_Info;
     * addPowerControlTask relies on it to keep its insert and the max(task_id) lookup together.
     */
    private Lock power_control_task_lock = new ReentrantLock();
    /**
     * Held by the single-name setConfiguration, where it keeps the existence check and the
     * following INSERT or UPDATE together, and by removeConfigurations. The PropertyBean[]
     * overload of setConfiguration and the readers do not take it.
     */
    private Lock configure_lock = new ReentrantLock();
    /**
     * Held by addRoomShadow, both delRoomShadow overloads and updateRoomShadow; getRoomShadow
     * reads without it. In addRoomShadow it keeps the shadow insert and the max(shadow_id) lookup
     * together.
     */
    private Lock shadow_lock = new ReentrantLock();
    /**
     * Held by addRacktoCabinetPDU, removeRackfromCabinetPDU, deleteCabinetPDU and
     * getRacksFromCabinetPDU; getRackConnections reads the same table without it. In
     * addRacktoCabinetPDU it keeps the read of existing links and the insert of missing ones
     * together.
     */
    private Lock cabinet_lock = new ReentrantLock();

    /**
     * Configuration names whose values are stored encrypted: both setConfiguration overloads
     * encrypt them and both getConfiguration overloads decrypt them. Matching is by exact,
     * case-sensitive name, so a value stored in plain text under a name listed here is still
     * handed to the decrypter as it is.
     */
    private static HashSet<String> encryptedConfigurations;
    private static final String ServerComponentFaultAckSettingHeader = "ACFS";
    private static final String ServerComponentFaultAckValidTag = "1";
    private static final int ServerComponentFaultAckConfigID = 0;

    static {
        // Filled once when the class loads and only read afterwards.
        encryptedConfigurations = new HashSet<String>();
        encryptedConfigurations.add("kvm_psw");
        encryptedConfigurations.add("ldap_bind_psw");
    }

    /**
     * Private, so getInstance is the way to obtain an object and its locks.
     */
    private TenantDatabaseAccess() {
    }

    /**
     * Empties every table in tablesNeedToClean inside one transaction. finalizeOperation is
     * reached only after the last delete succeeded; any SQLException is rethrown as
     * ConsoleDbException with the original as cause.
     */
    public void clean() throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);
            for (String table : tablesNeedToClean) {
                String sql = "delete from \"" + table + "\"";
                // A fresh statement is prepared per table and closed at the end of its pass; the
                // finally block closes whichever one st refers to last.
                st = conn.prepareStatement(sql);
                st.executeUpdate();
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
    * Returns every discovery task ordered by task_id, or an empty list when there are none. The
    * connection is taken before the try, so a failure in getConnection leaves nothing for the
    * finally block to release. Runs without discovery_task_lock.
    */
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
                // create_date has to be non-null in every row, as getTime() is called on the
                // timestamp directly; the same holds for begin_date further down.
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setProtocolType(res.getString("protocol"));
                task.setStartIp(res.getString("start_ip"));
                task.setEndIp(res.getString("end_ip"));
                task.setNetMask(res.getString("mask"));
                // protocol_info holds the encrypted form of the string that addDiscoveryTask and
                // editDiscoveryTask build; it is decrypted before splitting.
                String protocolInfoString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("protocol_info"));
                // String.split drops trailing empty segments, so "a=1;b=2;" gives two segments,
                // while an empty middle segment as in "a=1;;b=2" stays and later becomes a bean
                // with an empty name and an empty value.
                String[] protocolInfoArray = protocolInfoString.split(";");
                // Sized to the number of ';' segments; a segment with more than one '=' (for
                // example "a=b=c") splits at the first '=' only, so the value keeps the rest.
                PropertyBean[] protocolInfo = new PropertyBean[protocolInfoArray.length];
                // i counts filled slots. Because split always yields at least one element, one of
                // the two branches below runs for every segment and the array ends fully filled;
                // "community=public;port=161" gives (community, public) and (port, 161).
                int i = 0;
                for (String protocol : protocolInfoArray) {
                    // Splitting at the first "=" only, so "user=" gives a name with an empty
                    // value.
                    String[] propertyArray = protocol.split("=", 2);
                    // Two parts means a name and a value were found. One part means the segment
                    // has no '=' at all, for example "v1", which the next branch keeps as a name
                    // with an empty value.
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

    /**
     * Returns every import task ordered by task_id; end_date is null for tasks not yet finished
     * through editImportTask, and ownerId is -1 when no owner is stored. Runs without
     * import_task_lock.
     */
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
                task.setEnd_date(res.getTimestamp("end_date") == null ? null : new Date(res.getTimestamp("end_date").getTime()));
                task.setFileName(res.getString("file_name"));
                task.setOriginalName(res.getString("original_file_name"));
                task.setElapsed(res.getLong("elapsed"));
                task.setCancelled(res.getBoolean("cancelled"));
                // getInt returns 0 for SQL NULL, so the column is first checked through getObject.
                // This keeps a missing owner, mapped to -1 (the same marker addImportTask uses to
                // leave the column out), apart from an owner whose id is 0.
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
     * Inserts a discovery task, then writes the newest task_id back into the bean. The id comes
     * from getLatestGeneratedId, which is max(task_id), so discovery_task_lock is held across both
     * statements; the value is the largest id in the table at the moment of the second query.
     */
    public void addDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        discovery_task_lock.lock();
        try {
            String sql = "insert into \"T_Discovery_Task_Info\"(create_date,protocol,start_ip,end_ip,mask,protocol_info,discovered_count,elapsed, begin_date, note) " +
                    " values (?,?,?,?,?,?,?,?,?,?);";
            statement = conn.prepareStatement(sql);
            int index = 1;
            // create_date and begin_date must be set, as getTime() is called on both.
            statement.setTimestamp(index++, new java.sql.Timestamp(task.getCreate_date().getTime()));
            statement.setString(index++, task.getProtocolType());
            statement.setString(index++, task.getStartIp());
            statement.setString(index++, task.getEndIp());
            statement.setString(index++, task.getNetMask());
            String protoclInfoString = null;
            // Builds "name=value;name=value" in the order of the beans; getDiscoveyTaskInfo splits
            // on the same separators, so a name containing ';' or '=', or a value containing ';',
            // will not read back the same.
            for (PropertyBean prop : task.getProtocolInfo()) {
                // The first bean starts the string and later ones are appended after ';'. For
                // beans (community, public) and (retries, 3) the plain text is
                // "community=public;retries=3"; an empty protocol info array leaves the string
                // null, and that null is what reaches encrypt.
                if (protoclInfoString == null) {
                    protoclInfoString = prop.getName() + "=" + prop.getValue();
                } else {
                    protoclInfoString = protoclInfoString + ";" + prop.getName() + "=" + prop.getValue();
                }
            }
            // The column receives the encrypter's output, not the plain text built above, and
            // getDiscoveyTaskInfo turns it back with the decrypter.
            String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
            statement.setString(index++, protocol);
            statement.setInt(index++, task.getDiscoveredCount());
            // elapsed is narrowed to int here and in editDiscoveryTask, while import tasks store
            // it with setLong.
            statement.setInt(index++, (int) task.getElapsed());
            statement.setTimestamp(index++, new java.sql.Timestamp(task.getBegin_date().getTime()));
            statement.setString(index++, task.getNote());
            statement.executeUpdate();

            // Runs on the same connection as the insert, so the new row is visible to the lookup;
            // the result is the table's largest task_id at this moment.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Discovery_Task_Info", "task_id");
            task.setTaskId(generatedTaskId);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addDiscoveryTask");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
           // The unlock sits in its own try so the connection and statement are released even if
           // unlocking throws; the lock is freed before they are closed.
           try {
               discovery_task_lock.unlock();
           } finally {
               ConnectionProvider.close(conn, statement, null);
           }
        }
    }

    /**
     * Inserts an import task and writes the newest task_id back into the bean. An ownerId of -1
     * selects the statement without the owner column, so that column is not written and
     * getImportTaskInfo maps the missing owner back to -1.
     */
    public void addImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        import_task_lock.lock();
        try {
            String sql;
            if (task.getOwnerId() == -1) {
                sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled) " +
                        " values (?,?,?,?,?,?,?);";
            } else {
                sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled, owner) " +
                        " values (?,?,?,?,?,?,?,?);";
            }
            statement = conn.prepareStatement(sql);
            // The first seven parameters are the same in both statements; only the owner variant
            // has an eighth.
            int index = 1;
            statement.setString(index++, task.getFileName());
            statement.setString(index++, task.getOriginalName());
            statement.setTimestamp(index++, new java.sql.Timestamp(task.getCreate_date().getTime()));
            statement.setInt(index++, task.getSuccessCount());
            statement.setInt(index++, task.getFailCount());
            statement.setLong(index++, task.getElapsed());
            statement.setBoolean(index++, task.getCancelled());
            // index is 8 at this point for the owner statement; it is not advanced because the
            // owner is the last parameter.
            if (task.getOwnerId() != -1)
                statement.setInt(index, task.getOwnerId());
            statement.executeUpdate();

            // Same max(task_id) lookup as for discovery tasks, covered here by import_task_lock.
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

    /**
     * Adds one T_EPR_Action row for an entity with its user action, EPR action and room, all
     * stored as ints.
     */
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
     * Sets user_action for all listed entities in one UPDATE. Null or empty ids return before a
     * connection is taken, which also keeps getIdsPlaceHolders from being called with zero.
     */
    public void editEPRActionInfo(int[] ids, int action) throws ConsoleDbException {
        if (ids == null || ids.length == 0)
            return;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = "update \"T_EPR_Action\" set \"user_action\" = ? where \"entity_id\" in (" + idsPlaceHoldes +")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            // The action is parameter 1 and the entity ids follow from 2. For ids {7, 9} and
            // action 2 the SQL ends in "in (?,?)" and the bound values are 2, 7, 9.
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
     * Changes the EPR action and room of one entity and leaves user_action as editEPRActionInfo
     * set it. A null argument returns before a connection is taken; an entity without a row stays
     * absent, since the UPDATE matches nothing.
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
     * Moves the listed entities' T_EPR_Record rows to roomId; the placeholder layout is the same
     * as in editEPRActionInfo, with roomId as parameter 1.
     */
    public void editEPRTaskInfo(int[] entityIds, int roomId) throws ConsoleDbException {
        if (entityIds == null || entityIds.length == 0)
            return;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_task_lock.lock();
        try {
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
     * Returns the entity ids whose user_action equals type; the set collapses repeated ids and is
     * empty when none match. type is an int, so it is written into the SQL text directly.
     */
    public HashSet<Integer> getEntitiesByEPRAction(int type) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try {
            String sql = "select \"entity_id\" from \"T_EPR_Action\" where user_action = " + type;
            statement = conn.prepareStatement(sql);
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
     * Returns the action row of one entity, or null when it has none; only the first row read is
     * used. The three columns are passed to the constructor in select order after entityId.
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
     * Returns all action rows whose epr_room equals roomId, as an array that is empty when none
     * match. epr_room is not selected; each entry gets roomId from the argument instead.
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
     * Rewrites every stored field of a discovery task except task_id and note, using the same
     * protocol info encoding and encryption as addDiscoveryTask; that encoding and the parsing in
     * getDiscoveyTaskInfo have to change together.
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

	/**
	 * Records the final counts and end_date of an import task. end_date must be set, as getTime()
	 * is called on it; elapsed and cancelled are left as they are.
	 */
	public void editImportTask(ImportTaskInfo task)
			throws ConsoleDbException, ConsoleInternalException,
			ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		import_task_lock.lock();
		try {
			String sql = "update \"T_Import_Task_Info\"set imported_count = ?, failed_count = ?,end_date = ? where task_id = "
					+ task.getTaskId();
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setInt(index++, task.getSuccessCount());
			statement.setInt(index++, task.getFailCount());
			statement.setTimestamp(index++,
					new Timestamp(task.getEnd_date().getTime()));
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = String
					.format("Error while trying to editImportTask");
			throw new ConsoleDbException(
					String.format("%1$s; sqlException: %2$s", msg,
							sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	
	/**
	 * Writes counts, elapsed time and the cancelled flag by task_id, leaving end_date untouched
	 * until editImportTask sets it.
	 */
	public void updateImportTask(ImportTaskInfo task)
			throws ConsoleDbException, ConsoleInternalException,
			ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		import_task_lock.lock();
		try {
			String sql = "update \"T_Import_Task_Info\"set imported_count = ?, failed_count = ?,elapsed = ?,cancelled = ? where task_id = ?";
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setInt(index++, task.getSuccessCount());
			statement.setInt(index++, task.getFailCount());
			statement.setLong(index++, task.getElapsed());
			statement.setBoolean(index++, task.getCancelled());
			statement.setInt(index++, task.getTaskId());
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = String
					.format("Error while trying to editImportTask");
			throw new ConsoleDbException(
					String.format("%1$s; sqlException: %2$s", msg,
							sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	/**
	 * Sends progress for many import tasks as one JDBC batch on a single statement. Parameters are
	 * set again for each task before addBatch, the cancelled flag is not written, and an empty
	 * list executes an empty batch.
	 */
	public void updateImportTaskBatch(ArrayList<GeneralTaskInfo> tasks)
			throws ConsoleDbException, ConsoleInternalException,
			ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		import_task_lock.lock();
		try {
			String sql = "update \"T_Import_Task_Info\"set imported_count = ?, failed_count = ?,elapsed = ? where task_id = ?";
			statement = conn.prepareStatement(sql);
			for (GeneralTaskInfo task: tasks) {

			int index = 1;
			statement.setInt(index++, task.getSuccessCount());
			statement.setInt(index++, task.getFailCount());
			statement.setLong(index++, task.getElapsed());
			// task_id is the fourth and last parameter, so index is not advanced after it.
			statement.setInt(index, task.getTaskId());
			statement.addBatch();
			}
			statement.executeBatch();
		} catch (SQLException sqlException) {
			String msg = String
					.format("Error while trying to editImportTask");
			throw new ConsoleDbException(
					String.format("%1$s; sqlException: %2$s", msg,
							sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	/**
	 * Returns max(field) of table using the caller's connection, which stays open for the caller
	 * since close gets null for it. On an empty table max yields one row holding NULL, and getInt
	 * turns that into 0, so 0 is returned rather than the exception in the else branch.
	 */
	public int getLatestGeneratedId(Connection connect, String table,String field) throws ConsoleDbException{
		
		PreparedStatement statement=null;
		ResultSet result = null;
		try{
			// table and field go into double-quoted identifiers because identifiers cannot be
			// bound as parameters; the callers in this class pass fixed names.
			String sql="select max(\"" + field + "\") from \"" + table + "\"";
			statement=connect.prepareStatement(sql);
			result = statement.executeQuery();
			if(result.next()){
			   int generatedId = result.getInt(1);
			   return generatedId;
			}
			else{
				throw new ConsoleDbException("failed to get latest generated value for "+field,-1912078078);
			}
		}catch(SQLException sqlException){	
			String msg = String.format("failed to get latest generated value for "+field);
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),sqlException, -1912078078);
		}
		finally{
			ConnectionProvider.close(null, statement, result);
		}
		
		
	}
	
	/**
	 * Deletes one discovery task by id; an id with no row deletes nothing and raises no error.
	 */
	public void deleteDiscoveryTask(int taskId)
			throws ConsoleDbException {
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
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
		} finally {
			try {
				discovery_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	/**
	 * Deletes one import task by id; an id with no row is not an error.
	 */
	public void deleteImportTask(int taskId)
			throws ConsoleDbException {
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
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	/**
	 * Stores one event in a transaction and returns its new id. The id is reserved from the
	 * T_Event_id_seq sequence first; if that query returned no row, id would stay 0.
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
			if(ret.next()) {
				id = ret.getInt(1);
			}
			ret.close();
			statement.close();
			
			// Both SQL commands go into one prepared statement: any existing row carrying the new
			// id is deleted, then the event is inserted under that id.
			sql = "delete from \"T_Event\" where id = ?;";
			sql = sql + "INSERT INTO \"T_Event\""
					+ "(\"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", "
					+ "\"eventType\", \"entityId\", \"condition\", \"threshold\", \"notificationId\", \"entityName\", \"customEventId\") "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?);";
			String eventType = data.getEventType();
			statement = conn.prepareStatement(sql);
			int fieldIndex = 1;
			// Parameter 1 is the id for the delete and parameter 2 the same id for the insert; the
			// event fields start at parameter 3.
			statement.setInt(fieldIndex++, id);
			statement.setInt(fieldIndex++, id);
			statement.setString(fieldIndex++, data.getDescription());
			statement.setTimestamp(fieldIndex++,
					new Timestamp(data.getTimestamp().getTime()));
			statement.setInt(fieldIndex++, data.getCurrentValue());
			statement.setInt(fieldIndex++, data.getSeverity());
			statement.setString(fieldIndex++, eventType);
			statement.setInt(fieldIndex++, data.getEntityId());
			statement.setInt(fieldIndex++, data.getCondition());
			statement.setInt(fieldIndex++, data.getThreshold());
			statement.setInt(fieldIndex++, data.getNotificationId());
			statement.setString(fieldIndex++, data.getEntityName());
			statement.setInt(fieldIndex++, data.getCustomEventId());
			statement.executeUpdate();
			// Reached only after the insert succeeded, so the flag passed is true.
			ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
			return id;
		} catch (SQLException sqlException) {
			// On SQLException the connection is rolled back here directly, since finalizeOperation
			// was not reached; a failing rollback is logged and the original error is still
			// thrown.
			try {
				conn.rollback();
			} catch (SQLException e) {
				AppLogger.error("Fail to rollback:", e);
			}
			String msg = String.format(
					"Error while trying to add a event: id=%1$s, description=%2$s",
					data.getId(), data.getDescription());
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException,
					-1912012540);
		} finally {
			try {
				event_data_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, ret);
			}
		}
	}
	
	/**
	 * Deletes the listed events by id in one statement. Null or empty input still takes the
	 * connection and the lock, but runs no SQL.
	 */
	public void removeEvent(int[] eventIds)
			throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		event_data_lock.lock();
		try {
			if (eventIds != null && eventIds.length > 0) {
				String idsPlaceHoldes = this.getIdsPlaceHolders(eventIds.length);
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
			String msg = String.format(
					"Error while trying to delete event: id=%1$s", eventIds.toString());
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException,
					-1912012539);
		} finally {
			try {
				event_data_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	/**
	 * Adds one EPR record. A record whose room_id equals its entity_id is what
	 * getRoomLevelEPRTaskInfo returns; the others come from getEPRTaskInfo.
	 */
	public void addEPRTaskInfo(EPRInfo record) throws ConsoleDbException{
	Connection conn = ConnectionProvider.getConnection();
	PreparedStatement statement = null;
	epr_task_lock.lock();
	try {
		String sql = "insert into \"T_EPR_Record\""
				+ " (\"entity_id\", \"policy_id\", \"start_date\", \"room_id\") "
				+ " VALUES (?,?,?,?)";
		statement = conn.prepareStatement(sql);
		statement.setInt(1, record.getEntityId());
		statement.setInt(2, record.getPolicyId());
		// start_date is cut to whole seconds: integer division drops the milliseconds, so 1234567
		// ms becomes 1234 * 1000 = 1234000 ms.
		statement.setTimestamp(3, new Timestamp(record.getStartDate().getTime()/1000*1000));
		statement.setInt(4, record.getRoomId());
		statement.executeUpdate();
	} catch (SQLException sqlException) {
		String msg = String.format("Error while trying to add ERP records");
		throw new ConsoleDbException(String.format(
				"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
				sqlException, -1912078078);
	} finally {
		try {
			epr_task_lock.unlock();
		} finally {
			ConnectionProvider.close(conn, statement, null);
		}
	}
}
	
	 /**
	  * Builds the bind list for an IN clause: length 3 gives "?,?,?," and removing the last comma
	  * leaves "?,?,?". length must be at least 1, since for 0 the builder is empty and delete(-1,
	  * 0) throws StringIndexOutOfBoundsException; callers check for empty arrays first.
	  */
	 private String getIdsPlaceHolders(int length) {
	        StringBuilder idsPlaceholders = new StringBuilder(length*2);
	        for (int i = 0; i < length; i++) {
	            idsPlaceholders.append("?,");
	        }
	        idsPlaceholders.delete(idsPlaceholders.length() - 1, idsPlaceholders.length());
	        return idsPlaceholders.toString();
	    }
	
	/**
	 * Deletes the action rows of the listed entities; null or empty input returns before a
	 * connection is taken.
	 */
	public void deleteEPRActionInfo(int[] ids)
			throws ConsoleDbException {
		if (ids == null || ids.length == 0) {
			return;
		}
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		epr_action_lock.lock();
		try {
			String idsPlaceHoldes = this.getIdsPlaceHolders(ids.length);
			String sql = "delete from \"T_EPR_Action\" where \"entity_id\" in ("
						+ idsPlaceHoldes + ")";

			statement = conn.prepareStatement(sql);
			int index = 1;
			for (int id : ids) {
				statement.setInt(index, id);
				index++;
			}
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = String
					.format("Error while trying to update ERP action");
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
		
		/**
		 * Deletes EPR records whose room_id (byRoom true) or entity_id (byRoom false) is in ids;
		 * with byRoom both the room-level row and the entity rows of those rooms are removed.
		 */
		public void deleteEPRTaskInfo(int[] ids, boolean byRoom) throws ConsoleDbException{
			if (ids == null || ids.length == 0){
				return;
			}
			Connection conn = ConnectionProvider.getConnection();
			PreparedStatement statement = null;
			epr_task_lock.lock();
			try {
				String idsPlaceHoldes = this.getIdsPlaceHolders(ids.length);
				String sql;
				if (byRoom)
					sql = "delete from \"T_EPR_Record\""
					+ " where \"room_id\" in ("
						+ idsPlaceHoldes
						+ ")";
				else
					sql = "delete from \"T_EPR_Record\""
							+ " where \"entity_id\" in ("
								+ idsPlaceHoldes
								+ ")";
				
				statement = conn.prepareStatement(sql);
				int index = 1;
				for (int id : ids) {
					statement.setInt(index, id);
					index++;
				}
				statement.executeUpdate();
	        } catch (SQLException sqlException) {
	            String msg = String.format("Error while trying to remove EPR records");
	            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
	                    sqlException, -1912078078);
	        } finally {
	            try {
	               epr_task_lock.unlock();
	            } finally {
	                ConnectionProvider.close(conn, statement, null);
	            }
	        }
		}
		
		/**
		 * Returns room-level EPR records, the rows where room_id equals entity_id. Given room ids
		 * it filters to those rooms without an ORDER BY; with null or empty input it returns all
		 * room-level rows ordered by start_date.
		 */
		public EPRInfo[] getRoomLevelEPRTaskInfo(int[] roomIds) throws ConsoleDbException{
			Connection conn = ConnectionProvider.getConnection();
	        PreparedStatement statement = null;
	        ResultSet res = null;
	        ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();
	        epr_task_lock.lock();
	        try {
	        	String query = null;
	        	if ( roomIds != null && roomIds.length >0){
	        	
					String idsPlaceHoldes = this.getIdsPlaceHolders(roomIds.length);
					query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" + " from \"T_EPR_Record\"" + " where \"room_id\" = \"entity_id\""
						+ " and \"room_id\" in (" + idsPlaceHoldes + ")";
	
					statement = conn.prepareStatement(query);
					int index = 1;
					for (int id : roomIds) {
						statement.setInt(index, id);
						index++;
					}
	        	}
	        	else{
	        		 query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" + " from \"T_EPR_Record\"" + " where "
	        	 						 					 + " \"room_id\" = \"entity_id\" order by start_date asc";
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
	            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
	                    sqlException, -1912078078);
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
		 * Returns entity-level EPR records, the rows where room_id differs from entity_id.
		 * getByRoom picks whether ids match room_id or entity_id; null or empty ids return every
		 * entity-level row, unordered.
		 */
		public EPRInfo[] getEPRTaskInfo(int[] ids,boolean getByRoom) throws ConsoleDbException{
			Connection conn = ConnectionProvider.getConnection();
	        PreparedStatement statement = null;
	        ResultSet res = null;
	        ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();
	        epr_task_lock.lock();
	        try {
	        	String query = null;
	        	if ( ids != null && ids.length >0){
	        	
					String idsPlaceHoldes = this.getIdsPlaceHolders(ids.length);
					if (getByRoom)
						query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" + " from \"T_EPR_Record\"" + " where \"room_id\" <> \"entity_id\""
							  	 + " and \"room_id\" in (" + idsPlaceHoldes + ")";
					else
						query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" + " from \"T_EPR_Record\"" + " where \"room_id\" <> \"entity_id\""
							  + " and \"entity_id\" in (" + idsPlaceHoldes + ")";
	
					statement = conn.prepareStatement(query);
					int index = 1;
					for (int id : ids) {
						statement.setInt(index, id);
						index++;
					}
	        	}
	        	else{
	        		 query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" + " from \"T_EPR_Record\"" + " where "
	        		 					 + " \"room_id\" <> \"entity_id\" ";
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
	            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
	                    sqlException, -1912078078);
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
		 * Creates the object when none is cached and returns the cached one otherwise; the locks
		 * live in that object.
		 */
		public static TenantDatabaseAccess getInstance() {
			if (instance == null) {
				instance = new TenantDatabaseAccess();
			}
			return instance;
		}


		/**
		 * Caps T_Event at 200000 rows inside one transaction under event_data_lock. It counts
		 * rows, finds the newest timestamp among the countToDelete oldest rows and deletes every
		 * row at or before it; ties are removed too, so with 200005 rows 5 should go, but 6 go if
		 * the 6th oldest shares the 5th's timestamp.
		 */
		public void maintainEvents() throws ConsoleDbException {
			Connection conn = null;
			PreparedStatement st = null;
			ResultSet res = null;
			String sql;
			boolean successful = false;
			event_data_lock.lock();
			try {
				conn = ConnectionProvider.getConnection();
				// Delete outdated events first
				ConnectionProvider.openTransaction(conn);
				long total = 0;
				// The count runs inside the same transaction as the delete that may follow.
				sql = "select count(*) as total from \"T_Event\"";
				st = conn.prepareStatement(sql);
				res = st.executeQuery();
				if (res.next()) {
					total = res.getInt("total");
				}
				// Releases the count statement and result set but passes null for the connection,
				// which the next query in the transaction still needs.
				ConnectionProvider.close(null, st, res);
				// Keep at most 200000 events; the oldest ones beyond that are removed
				long countToDelete = total - 200000L;
				if (countToDelete > 0) {
					Timestamp maxTime = null;
					// The inner query lists the countToDelete oldest timestamps and max over them
					// is the cut-off; countToDelete is a long computed here, so it is written into
					// the LIMIT directly.
					sql = "select max(\"timestamp\") as time from (select \"timestamp\" from \"T_Event\" order by \"timestamp\" asc limit "
							+ countToDelete
							+ ") as temp";
					st = conn.prepareStatement(sql);
					res = st.executeQuery();
					if (res.next()) {
						maxTime = res.getTimestamp("time");
					}
					// maxTime is null only if no row came back or the value was NULL, and then
					// nothing is deleted.
					if (maxTime != null) {
						sql = "delete from \"T_Event\"" + " where \"timestamp\" <= ?";
						st = conn.prepareStatement(sql);
						st.setTimestamp(1, maxTime);
						st.executeUpdate();
					}
				}
				// Set only after the count and any delete ran without error.
				successful = true;
			} catch (SQLException e) {
				String msg = String.format("Error while trying to clean event table:");
				throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()),
						e, -1912537085);
			} finally {
				try {
					// finalizeOperation gets successful, which stays false if a query threw; the
					// connection is closed next, and the lock is released last.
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


		
		/**
		 * Stores one low-utilization analysis as a new task row plus its server and pattern rows,
		 * all in one transaction on one connection. The helpers throw ConsoleDbException
		 * themselves, so there is no catch here; isSuccess becomes true only after both returned,
		 * and that flag goes to finalizeOperation.
		 */
		public void saveLowUtilServers(ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns) throws ConsoleDbException {
			Connection conn = null;
			boolean isSuccess = false;
			lowUtilServerLock.lock();
			try {
				conn = ConnectionProvider.getConnection();
				ConnectionProvider.openTransaction(conn);
				// The task id from the insert links every server and pattern row of this run.
				int taskId = trySaveTask(conn);

				// Both helpers share conn, so their inserts belong to the transaction opened
				// above.
				trySaveTaskInfo(taskId, conn, servers, patterns);
				isSuccess = true;
			} finally {
				lowUtilServerLock.unlock();
				if (conn != null) {
					try {
						// Skipped when getConnection itself failed and conn is still null.
						ConnectionProvider.finalizeOperation(conn, isSuccess, "Add low utilization server");
					} finally {
						ConnectionProvider.close(conn, null, null);
					}
				} 
			}
		}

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

        int latestTaskId = -1;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // The PostgreSQL RETURNING clause hands back the generated id in a result set, so
            // executeQuery is used and no max(id) lookup is needed.
            String sql = "insert into \"T_Low_Util_Task\"(timestamp) values (?) returning id;";
            st = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            Date now = new Date();
            st.setTimestamp(1, new Timestamp(now.getTime()));
            rs = st.executeQuery();
            if (rs.next()) {
                latestTaskId = rs.getInt(1);
            } else {
                String msg = "Error while trying to add analyzing task for low utilization servers";
                // An insert that returns no row is reported as a failure with no SQLException
                // cause.
                throw new ConsoleDbException(msg, null, -1909456639);
            }

        } catch (SQLException e) {
            String msg = "Error while trying to add analyzing task for low utilization servers";
            throw new ConsoleDbException(msg, e, -1909456639);
        } finally {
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
        String sql = "insert into \"T_Low_Util_Task_Info\"(task_id, entity_id, idle_power, avg_util, dist_util, score, energy_save) values (?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql);
            // All server rows go into one batch on the shared connection; an empty list gives an
            // empty batch and an empty count array.
            for (LowUtilizationServer server : servers) {
                st.setInt(1, taskId);
                st.setInt(2, server.getEntityId());
                st.setInt(3, server.getEstimatedActiveIdlePower());
                st.setFloat(4, server.getEstimatedAverageUtilization());
                st.setFloat(5, server.getEstimatedDistributionUtilization());
                st.setFloat(6, server.getScore());
                st.setString(7, server.getPotentialEnergySave());
                st.addBatch();
            }
            int[] res = st.executeBatch();
            st.close();

            // executeBatch returns one update count per batched row, so a count array of another
            // length means the rows did not all go through; the exception then reaches
            // saveLowUtilServers with isSuccess still false.
            if (res.length != servers.size()) {
                throw new ConsoleDbException("fail to add low util server", null, -1909456638);
            }

            // The pattern insert reuses the st variable after the server statement was closed.
            sql = "insert into \"T_Pattern_Task_Info\"(task_id, entity_id, pattern, score) values (?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            for (PowerPattern pattern : patterns) {
                st.setInt(1, taskId);
                st.setInt(2, pattern.getEntityId());
                // The pattern is stored in its int form, and getLowUtilServers reads it back with
                // setPatternInt.
                st.setInt(3, pattern.getPatternInt());
                st.setFloat(4, pattern.getScore());
                st.addBatch();
            }
            res = st.executeBatch();
            st.close();

            // Same per-row count check as for the server rows.
            if (res.length != patterns.size()) {
                throw new ConsoleDbException("fail to add server pattern", null, -1909456638);
            }

        } catch (SQLException e) {
            throw new ConsoleDbException("fail to add lus server pattern", e, -1909456638);
        } finally {
            ConnectionProvider.close(null, st, null);
        }

    }

    /**
     * Deletes every row of T_Low_Util_Task; only that table is named here.
     */
    public void delLowUtilServers() throws ConsoleDbException {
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
     * Returns the newest analysis, chosen as the task with the highest id, with its servers and
     * patterns, or null when no task exists. A task with no server or pattern rows gets empty
     * arrays rather than null; the three queries run in turn on one connection under
     * lowUtilServerLock.
     */
    public UtilAnalysisResponse getLowUtilServers() throws ConsoleDbException {
        UtilAnalysisResponse res;

        String sql = "select id, timestamp from \"T_Low_Util_Task\" order by id DESC limit 1";
        String sqlInfo = "select entity_id, idle_power, avg_util, dist_util, score, energy_save from \"T_Low_Util_Task_Info\" where task_id = ?";
        String sqlPat = "select entity_id, pattern, score from \"T_Pattern_Task_Info\" where task_id = ?";
        PreparedStatement st = null;
        ResultSet rs = null;
        Connection conn = ConnectionProvider.getConnection();

        lowUtilServerLock.lock();

        try {
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            if (!rs.next()) {
                // if no result, return null;
                return null;
            }

            res = new UtilAnalysisResponse();
            // get utilization analysis result
            int taskId = rs.getInt(1);
            // The task timestamp must be non-null, as getTime() is called on it.
            res.setTimestamp(new Date(rs.getTimestamp(2).getTime()));
            // Closing before reassigning keeps one statement and result set open at a time; the
            // finally block releases the last pair.
            st.close();
            rs.close();
            st = conn.prepareStatement(sqlInfo);
            st.setInt(1, taskId);
            rs = st.executeQuery();

            // rs.next() has already moved onto the first row here, so the loop below is a do-while
            // that reads that row before asking for the next.
            if (!rs.next()) {
                res.setLowUtilizationServer(new LowUtilizationServer[0]);

            } else {
                ArrayList<LowUtilizationServer> servers = new ArrayList<LowUtilizationServer>();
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

            // Same first-row handling as for the server rows.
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
     * Returns trap receivers grouped by owner id. Rows arrive ordered by owner and receiver id, so
     * each owner's list is in receiver id order; owners without receivers have no key.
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

                // The list for an owner is created the first time that owner appears and reused
                // for its later rows.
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

    /**
     * Inserts a trap receiver and writes max(reciever_id) back as its id. No lock of this class is
     * held, so the id is the table's largest reciever_id when the lookup runs.
     */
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

            int generatedTaskId = getLatestGeneratedId(conn, "T_Tenant_Snmp_Trap_Reciever", "reciever_id");

            data.setId(generatedTaskId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Updates destination, port and community of one receiver; owner_id is not changed, and the
     * int id is placed in the SQL text.
     */
    public void editSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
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

    /**
     * Returns every predefined event setting. event_type and severity are trimmed, which drops
     * padding in the stored text; both must be non-null because trim is called on them directly.
     */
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
     * Updates the register flag of each given event type as one batch inside a transaction.
     * Severity is not written, and an event type with no row is not created, as its UPDATE matches
     * nothing.
     */
    public void savePredefinedEventSettings(LinkedList<PredefinedEventSettingData> settings) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean transaction_result = false;
        try {
            ConnectionProvider.openTransaction(conn);
            String sql = "update \"T_Predefined_Event_Settings\" set \"register\" = ? where \"event_type\" = ?";

            statement = conn.prepareStatement(sql);
            // Each setting is bound and added to the batch on the same prepared statement.
            for (PredefinedEventSettingData data : settings) {
                int index = 1;
                statement.setBoolean(index++, data.isRegister());
                statement.setString(index++, data.getEventType());
                statement.addBatch();
            }

            statement.executeBatch();
            transaction_result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to savePredefinedEventSettings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // transaction_result is true only when the batch ran; it goes to finalizeOperation
            // before the connection is closed.
            ConnectionProvider.finalizeOperation(conn, transaction_result, "save Predefined Event Settings");
            ConnectionProvider.close(conn, statement, null);
        }

    }

    /**
     * Returns email receivers grouped by owner id, in receiver id order per owner, with each
     * password decrypted from its stored form.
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
                // The password column holds what addEmailReceiver or editEmailReceiver encrypted.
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

    /**
     * Inserts an email receiver with its password encrypted, then writes max(receiver_id) back as
     * the id; as with trap receivers, no lock is held between the two statements.
     */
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
            String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(data.getPassword());
            statement.setString(index++, password);
            statement.setString(index++, data.getSender());
            statement.setString(index++, data.getReceiver());
            statement.setBoolean(index++, data.isCustomEventOnly());

            statement.executeUpdate();

            int generatedId = getLatestGeneratedId(conn, "T_Tenant_Email_Receiver", "receiver_id");
            data.setId(generatedId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Rewrites every field but owner_id. The password is encrypted again on each edit, so data
     * must carry the plain password; the value read back by getEmailReceivers is already decrypted
     * and can be passed on.
     */
    public void editEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "update \"T_Tenant_Email_Receiver\"" + "set smtp = ?, port = ?, connection = ?, account = ?, password = ?,"
                    + "sender = ?, receiver = ?, customeventonly = ?" + " where receiver_id = " + data.getId();
            statement = conn.prepareStatement(sql);
            int index = 1;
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
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes one email receiver by id.
     */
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
        // Returns the whole component list of T_Dashboard_Component ordered by id.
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

	/**
	 * Returns one user's dashboard layout joined with the component table and ordered by position.
	 * type 0 reads T_Dashboard_Configuration and any other value T_Portal_Dashboard_Configuration;
	 * layout rows whose component has no row in T_Dashboard_Component drop out of the join.
	 */
	public DashboardConfigurationData[] getDashboardConfigurationData(int userId, int type)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		LinkedList<DashboardConfigurationData> ret = new LinkedList<DashboardConfigurationData>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		try {
			String query = "select a.order as order, a.component_id as id, b.name as name,b.page as page, b.type as type, b.setting as setting, b.goto_event as gotoEvent from"
					+ (type == 0 ? "\"T_Dashboard_Configuration\" a, " : "\"T_Portal_Dashboard_Configuration\" a, ")
					+ "\"T_Dashboard_Component\" b where a.component_id=b.id and a.user_id="+userId+" order by a.order";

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

		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getDashboardComponents");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
		}
		finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return ret.toArray(new DashboardConfigurationData[0]);

	}


	/**
	 * Replaces a user's layout: in one transaction all of the user's rows in the table chosen by
	 * type are deleted, then each configuration is inserted as (user, order, component id) in a
	 * batch. An empty array leaves the user with no rows.
	 */
	public void saveDashboardConfigurationData(int userId, int type, DashboardConfigurationData[] configurations)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		boolean result = false;
		try {
			ConnectionProvider.openTransaction(conn);
			String table = (type == 0 ? "\"T_Dashboard_Configuration\"" : "\"T_Portal_Dashboard_Configuration\"");
			String sql = "delete from " + table + " where user_id="+userId;
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();

			sql = "insert into "+table+"(\"user_id\",\"order\",\"component_id\") values (?, ?,?)";
			statement = conn.prepareStatement(sql);

			for(DashboardConfigurationData data:configurations) {
				int index = 1;
				statement.setInt(index++, userId);
				statement.setInt(index++, data.getOrder());
				statement.setInt(index++, data.getId());
				statement.addBatch();
			}
			statement.executeBatch();
			result = true;
		}
		catch (SQLException sqlException) {
			result = false;
			String msg = String.format("Error while trying to saveDashboardConfigurationData");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
		}
		finally {
			// result stays false if the delete or the batch threw, and is passed to
			// finalizeOperation.
			ConnectionProvider.finalizeOperation(conn, result, "save dashboard configuration");
			ConnectionProvider.close(conn, statement, null);
		}
	}

	/**
	 * Global setting (user 0). Only the value "1" gives true; a missing entry makes
	 * getConfiguration return null, the call on null throws, and the catch logs a warning and
	 * gives false.
	 */
	public boolean getDisplayFahrenheitConfiguration() {
		try{
			return TenantDatabaseAccess.getInstance().getConfiguration(0, "display_fahrenheit").equalsIgnoreCase("1");
		}catch(Exception e) {
			AppLogger.warn("Error: "+e.getMessage()+" while trying to get display_fahrenheit configuration");
			return false;
		}
	}

	/**
	 * Global electricity rate as a Double: "0.12" gives 0.12, while a missing entry or text such
	 * as "abc" ends in the catch and gives null.
	 */
	public Double getElectricityRateConfiguration() {
		try{
			return Double.parseDouble(TenantDatabaseAccess.getInstance().getConfiguration(0, "electricity_rate"));
		}catch(Exception e) {
			return null;
		}
	}

	/**
	 * Returns the stored text as it is, so a missing entry gives null from getConfiguration; the
	 * empty string comes only from an exception.
	 */
	public String getElectricityRateCurrencyConfiguration() {
		try{
			return TenantDatabaseAccess.getInstance().getConfiguration(0, "electricity_rate_currency");
		}catch(Exception e) {
			return "";
		}
	}

	/**
	 * Global SNMP alert switch parsed as an int; a missing or non-numeric value makes parseInt
	 * throw and gives 0.
	 */
	public int getReceiveSnmpAlertConfiguration() {
		try{
			return Integer.parseInt(TenantDatabaseAccess.getInstance().getConfiguration(0, "enable_snmp_alerts"));
		}catch(Exception e) {
			return 0;
		}
	}

	/**
	 * Per-user dashboard entity id; a missing or non-numeric value is logged and gives -1.
	 */
	public int getDashboardEntityConfiguration(int userId) {
		try{
			return Integer.parseInt(TenantDatabaseAccess.getInstance().getConfiguration(userId, "dashboard_entity"));
		}catch(Exception e) {
			AppLogger.warn("Error: "+e.getMessage()+" while trying to get dashboard_entity configuration");
			return -1;
		}
	}




	public void setDashboardEntityConfiguration(int userId, int entity)
			throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException
	{
		// The id is stored as its decimal text, so 42 becomes "42", which
		// getDashboardEntityConfiguration parses back.
		TenantDatabaseAccess.getInstance().setConfiguration(userId, "dashboard_entity", entity + "");
	}

	/**
	 * Marks a component fault acknowledged by storing "1" under the global key
	 * "ACFS:<entityId>:<componentName>", e.g. "ACFS:12:Fan1". A null name or an entityId of 0 or
	 * less writes nothing yet still returns true; false comes only when setConfiguration throws.
	 */
	public boolean ackComponentFault(int entityId, String componentName) {
		if (componentName != null && entityId > 0) {
			String confname = "ACFS:" + entityId + ":" + componentName;
			try {
				TenantDatabaseAccess.getInstance().setConfiguration(0, confname, "1");
			}catch(Exception e){
				AppLogger.error("fail to set ackComponentFault "+entityId+","+componentName+","+e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the key built the same way as in ackComponentFault; only a stored "1" counts, and both
	 * a missing key and any error give false.
	 */
	public boolean ifComponentFaultAcked(int entityId, String compName) {
		try {
			String confname = "ACFS:" + entityId + ":" + compName;
			String conf = TenantDatabaseAccess.getInstance().getConfiguration(0, confname);
			if (conf == null)
				return false;
			if (!conf.equalsIgnoreCase("1"))
				return false;
			return true;
		}catch(Exception e){
			AppLogger.error("fail to check acknowledge conf "+entityId+","+compName+","+e.getMessage());
			return false;
		}
	}









	/**
	 * Looks up one setting. userId 0 reads the global T_Configuration table with no user filter,
	 * any other id reads T_User_Configuration for that user; returns null when no row matches and
	 * decrypts the value when configName is in encryptedConfigurations.
	 */
	public String getConfiguration(int userId, String configName) throws ConsoleDbException,
			ConsoleInternalException, ConsoleSecurityException
	{

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		try {

			String table = (userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"");
			String userFilter = (userId == 0 ? "" : " and \"user_id\"="+userId);

			// The table name ends in a quote, so "WHERE" can follow it without a space; only the
			// name is bound, the int user id is written in.
			String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\"=?"+userFilter+";";
			statement = conn.prepareStatement(query);
			statement.setString(1, configName);

			res = statement.executeQuery();

			if (!res.next())
				return null;

			String valueString = res.getString(2);
			// Decryption is keyed on the requested name, which equals the stored name the query
			// matched.
			if(encryptedConfigurations.contains(configName)) {
				valueString = SecurityHandler.getInstance().getDatabasePasswordDecrypter()
						.decrypt(valueString);
			}

			return valueString;
		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying to get a Configuration: name=%1$s", configName);

			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
		}
		finally {
			ConnectionProvider.close(conn, statement, res);
		}
	}

	/**
	 * Batch lookup returning an array parallel to the input, each entry carrying the requested
	 * name and its stored value or null where nothing is stored. At least one name is needed: zero
	 * entries build the list "()", which PostgreSQL does not accept after IN.
	 */
	public PropertyBean[] getConfiguration(int userId, PropertyBean[] configName) throws ConsoleDbException,
			ConsoleInternalException, ConsoleSecurityException
	{

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		PropertyBean[] ret=new PropertyBean[configName.length];
		for(int i=0;i<configName.length;i++)
			ret[i]=new PropertyBean(configName[i].getName(),null);

		try {
			String names = "(";
			// One placeholder per name, so three names give "(?,?,?)".
			for(int i=0;i<configName.length;i++) {
				if(i>0)
					names +=",";
				names += "?";
			}
			names += ")";
			String table = (userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"");
			String userFilter = (userId == 0 ? "" : " and \"user_id\"="+userId);

			String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\" in "+names+userFilter;
			statement = conn.prepareStatement(query);
			for(int i=0;i<configName.length;i++)
				statement.setString(i+1, configName[i].getName());

			res = statement.executeQuery();

			while(res.next()) {
				String name = res.getString("name");
				String value = res.getString("value");
				// Each row is matched to the first output slot with the same name; for a name
				// requested twice only its first slot gets the value and the other keeps null.
				for(int i=0;i<configName.length;i++) {
					if(name.equals(ret[i].getName())) {
						if(encryptedConfigurations.contains(name))
							value = SecurityHandler.getInstance().getDatabasePasswordDecrypter()
							.decrypt(value);
						ret[i].setValue(value);
						break;
					}
				}
			}
		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying to get a Configuration: name=%1$s", configName.toString());

			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
		}
		finally {
			ConnectionProvider.close(conn, statement, res);
		}

		return ret;
	}


	/**
	 * Writes one setting and returns the update count. The existence check runs through
	 * getConfiguration on its own connection, and configure_lock keeps that check and the INSERT
	 * or UPDATE together against other calls of this method and removeConfigurations on this
	 * object.
	 */
	public int setConfiguration(int userId, String configName, String value)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		configure_lock.lock();
		try {
			// A null result selects an INSERT below and anything else an UPDATE, for the global or
			// the user table depending on userId.
			String existingConf = getConfiguration(userId, configName);

			String sql;
			if(userId==0) {
				if(existingConf == null)
					sql = "INSERT INTO \"T_Configuration\" (value,name,modification_date)  VALUES (?,?,?);";
				else
					sql = "UPDATE \"T_Configuration\" SET \"value\"=?, \"modification_date\"=?  WHERE \"name\"=?;";
			}else {
				if(existingConf == null)
					sql = "INSERT INTO \"T_User_Configuration\" (user_id,value,name,modification_date)  VALUES ("
							+userId+",?,?,?);";
				else
					sql = "UPDATE \"T_User_Configuration\" SET \"value\"=?,\"modification_date\"=?  WHERE \"name\"=? and "
							+ "\"user_id\"="+userId+";";
			}

			// Encrypted after the existence check and before binding, so getConfiguration returns
			// plain text while the table holds the encrypted form.
			if((encryptedConfigurations.contains(configName))) {
				value = SecurityHandler.getInstance().getDatabasePasswordEncrypter()
						.encrypt(value);
			}

			// For the user table the user id is written into the SQL text, so the same
			// three-parameter layout serves all four statements, with value always parameter 1.
			statement = conn.prepareStatement(sql);
			statement.setString(1, value);
			// INSERT binds name before the date, UPDATE binds the date before name
			statement.setString((existingConf==null)?2:3, configName);
			statement.setTimestamp((existingConf==null)?3:2, new Timestamp(new Date().getTime()));

			int res = statement.executeUpdate();

			return res;
		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying to update a Configuration: name=%1$s, value=%2$s",
					configName, value);

			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
		}
		finally {
			configure_lock.unlock();
			ConnectionProvider.close(conn, statement, null);
		}
	}

	/**
	 * Replaces several settings in one transaction: rows with the given names are deleted, then
	 * each bean is inserted with the current time, encrypting names in encryptedConfigurations. It
	 * does not take configure_lock; a name given twice is inserted twice, and an empty array
	 * builds "in ()" for the delete.
	 */
	public void setConfiguration(int userId, PropertyBean[] datas) throws ConsoleDbException,
			ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		boolean result = false;
		try {
			ConnectionProvider.openTransaction(conn);
			String names = "(";
			for(int i=0;i<datas.length;i++) {
				if(i>0)
					names +=",";
				names += "?";
			}
			names += ")";
			String sql;
			if(userId==0)
				sql = "delete from \"T_Configuration\" where name in "+names;
			else
				sql = "delete from \"T_User_Configuration\" where name in "+names+" and user_id="+userId;

			statement = conn.prepareStatement(sql);
			for(int i=0;i<datas.length;i++)
				statement.setString(i+1, datas[i].getName());
			statement.executeUpdate();

			// The delete statement is closed before the variable is reused for the insert.
			statement.close();
			if(userId==0)
				sql = "insert into \"T_Configuration\"(\"name\",\"value\",\"modification_date\") values (?,?,?)";
			else
				sql = "insert into \"T_User_Configuration\"(\"user_id\",\"name\",\"value\",\"modification_date\") values ("+userId+",?,?,?)";
			statement = conn.prepareStatement(sql);

			for(PropertyBean data:datas) {
				int index = 1;
				String name = data.getName();
				String value = data.getValue();

				if((encryptedConfigurations.contains(name))) {
					value = SecurityHandler.getInstance().getDatabasePasswordEncrypter()
							.encrypt(value);
				}

				statement.setString(index++, name);
				statement.setString(index++, value);
				// Each row gets its own timestamp, taken as it is bound.
				statement.setTimestamp(index++, new Timestamp(new Date().getTime()));
				statement.addBatch();
			}
			statement.executeBatch();
			result = true;
		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying to update Configuration: %1$s", datas.toString());
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
		}
		finally {
			try{
				ConnectionProvider.finalizeOperation(conn, result, "save configurations");
			}finally{
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Deletes settings by name in one transaction under configure_lock. userId 0 targets the
	 * global table and a positive id that user's rows.
	 */
	public void removeConfigurations(int userId, PropertyBean[] datas) throws ConsoleDbException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		boolean result = false;
		configure_lock.lock();
		try {
			ConnectionProvider.openTransaction(conn);
			String names = "(";
			for(int i=0;i<datas.length;i++) {
				if(i>0)
					names +=",";
				names += "?";
			}
			names += ")";
			String sql;
			if(userId==0) {
				sql = "delete from \"T_Configuration\" where name in "+names;
			}else if(userId==-1) {
				// -1 removes the configurations for all users
				sql = "delete from \"T_User_Configuration\" where name in "+names;
			}else {
				sql = "delete from \"T_User_Configuration\" where name in "+names+" and user_id="+userId;
			}

			statement = conn.prepareStatement(sql);
			for(int i=0;i<datas.length;i++)
				statement.setString(i+1, datas[i].getName());
			statement.executeUpdate();
			result = true;
		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying to remove Configuration: %1$s", datas.toString());
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
		}
		finally {
			configure_lock.unlock();
			try{
				ConnectionProvider.finalizeOperation(conn, result, "remove configurations");
			}finally{
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}


	/**
	 * Adds a power control task with hasResult starting false, and writes max(task_id) back into
	 * the bean under power_control_task_lock. schedule_type 2 uses the longer statement that also
	 * stores start time, days, start date and end date; other types leave those columns out.
	 */
	public void addPowerControlTask(PowerControlTask task) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		power_control_task_lock.lock();

		try {
			String sql;
			// The recurring statement has 13 parameters and the other 9; the first nine are bound
			// the same way for both.
			if(task.getSchedule_type()==2) {
				sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, task_type, option, progress, schedule_type, \"hasResult\", start_time, days, start_date, end_date) "
						+" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}else {
				sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, task_type, option, progress, schedule_type, \"hasResult\") "
						+" VALUES (?,?,?,?,?,?,?,?,?)";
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
			if(task.getSchedule_type()==2) {
				statement.setInt(index++, task.getStart_time());
				int[] days = task.getDays();
				// each scheduled day is stored as one set bit
				int daysBit = 0;
				if(days!=null && days.length > 0) {
					// Day n sets bit n, so days {1, 3, 5} give 2 + 8 + 32 = 42. The readers decode
					// only bits 1 to 7, so a day value outside 1..7 is stored but not read back.
					for (int day: days)
						daysBit |= 1<<day;
				}
				statement.setInt(index++,daysBit);
				// A null start or end date is bound as SQL NULL.
				statement.setTimestamp(index++, (task.getStart_date()!=null)
						?new Timestamp(task.getStart_date().getTime()):null);
				statement.setTimestamp(index++, (task.getEnd_date()!=null)
						?new Timestamp(task.getEnd_date().getTime()):null);
			}

			statement.executeUpdate();

			int generatedTaskId = getLatestGeneratedId(conn,"T_Power_Control_Task", "task_id");
			task.setTask_id(generatedTaskId);
		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying to add power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
		}
		finally {
			try {
				power_control_task_lock.unlock();
			}finally{
				ConnectionProvider.close(conn, statement, null);
			}
		}

	}

	/**
	 * Adds the outcome row of one entity for a task, storing entity, IP and result code as given.
	 */
	public void addPowerControlTaskInfo(int taskId, PowerControlTaskInfo task) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		power_control_task_lock.lock();
		try {
			String sql = "insert into \"T_Power_Control_Task_Info\" (task_id, entity_id, ip_addr, result) "
					+" VALUES (?,?,?,?)";
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setInt(index++, taskId);
			statement.setInt(index++, task.getEntity_id());
			statement.setString(index++, task.getIp());
			statement.setInt(index++, task.getResult());

			statement.executeUpdate();
		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying to add power control task info");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
		}

		finally {
			try {
				power_control_task_lock.unlock();
			}finally{
				ConnectionProvider.close(conn, statement, null);
			}
		}

	}

	/**
	 * Returns every task of a group, finished ones included, with name, create date and progress.
	 * For schedule_type 2 the days mask is decoded back into day numbers, so 42 gives {1, 3, 5};
	 * group_id comes from the argument, not the row.
	 */
	public PowerControlTask[] getPowerControlTaskwithDetails(int groupId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		power_control_task_lock.lock();

		try {
			String sql = "select * from \"T_Power_Control_Task\" where group_id ="+groupId;
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			ArrayList<PowerControlTask> results = new ArrayList<PowerControlTask>();

			while(res.next()) {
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
				// Only recurring tasks get start time, days and the date range back into the bean.
				if(task.getSchedule_type()==2) {
					task.setStart_time(res.getInt("start_time"));
					int daysBit = res.getInt("days");
					if(daysBit != 0) {
						ArrayList<Integer> daysList = new ArrayList<>(7);
						// Tests bits 1 to 7 in order, so the day list comes out ascending.
						for(int i=1;i<8;i++){
							int compare = 1<<i;
							if((daysBit & compare)==compare){
								try{
									daysList.add(i);
								}catch(Exception e){}
							}
						}
						int[] days = new int[daysList.size()];
						int index = 0;
						for(Integer i:daysList)
							days[index++] = i;
						task.setDays(days);

						// Start and end dates are read only inside the non-zero mask branch, so a
						// recurring task with no days keeps them unset.
						if(res.getTimestamp("start_date")!=null)
							task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
						if(res.getTimestamp("end_date")!=null)
							task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
					}

				}

				task.setGroup_id(groupId);
				results.add(task);
			}

			return results.toArray(new PowerControlTask[results.size()]);
		}
		catch (SQLException sqlException) {
			String msg = String.format("Error while trying to query power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
		}
		finally {
			try {
				power_control_task_lock.unlock();
			}finally{
				ConnectionProvider.close(conn, statement, null);
			}
		}

	}

/**
 * Data access for power control tasks, task results, managed instances and portal room settings.
 * Every power control task read and write runs under one shared lock, so those operations are
 * serialised within this object. The managed instance and portal room methods do not take the
 * lock.
 */
    //db access
    public PowerControlTask getPowerControlTask(int task_id) throws ConsoleDbException {
        // Returns only the id and name of one task, or null when no row matches; with several rows
        // the last one read would win.
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res;

        PowerControlTask task = null;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            String sql = "select " +
                    "task_id, task_name " +
                    "from \"T_Power_Control_Task\"" +
                    "where task_id =" + task_id;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            while (res.next()) {
                task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setTask_name(res.getString("task_name"));
            }
            return task;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns tasks that still need scheduling: those below 100 progress plus every recurring task
     * (schedule_type 2) whatever its progress, so a one-off task at 100 is left out and a
     * recurring one at 100 is included. Name, create date and progress are not read.
     */
    public PowerControlTask[] getActivePowerControlTasks() throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            String sql = "select " +
                    "task_id, group_id, scheduled_date, task_type, option, schedule_type, start_time, days, start_date, end_date, \"hasResult\"" +
                    "from \"T_Power_Control_Task\" " +
                    "where progress < 100 or schedule_type = 2";
            statement = conn.prepareStatement(sql);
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
                if(task.getSchedule_type() == 2){
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    if(daysBit != 0){
                        ArrayList<Integer> daysList = new ArrayList<Integer>(7);
                        // Same decoding as in getPowerControlTaskwithDetails; bit 0 and bits above
                        // 7 are ignored.
                        for(int i = 1; i < 8; i++){
                            int compare = 1 << i;
                            if((daysBit & compare) == compare){
                                try{
                                    daysList.add(i);
                                }catch(Exception ex){
                                    continue;
                                }
                            }
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for(Integer i : daysList){
                            days[index++] = i;
                        }
                        task.setDays(days);
                        if(res.getTimestamp("start_date") != null) task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        if(res.getTimestamp("end_date") != null) task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                    }
                }
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * The rows of getActivePowerControlTasks that belong to the given group, in the same shape.
     */
    public PowerControlTask[] getPowerControlTasks(int group_id) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            // group_id is bound as a parameter, and the parentheses make it apply to both sides of
            // the OR; without them every recurring task of any group would match.
            String sql = "select " +
                    "task_id, group_id, scheduled_date, task_type, option, schedule_type, start_time, days, start_date, end_date, \"hasResult\"" +
                    "from \"T_Power_Control_Task\" " +
                    "where group_id = ? and (progress < 100 or schedule_type = 2)";
            statement = conn.prepareStatement(sql);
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
                if(task.getSchedule_type() == 2){
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    if(daysBit != 0){
                        ArrayList<Integer> daysList = new ArrayList<Integer>(7);
                        for(int i = 1; i < 8; i++){
                            int compare = 1 << i;
                            if((daysBit & compare) == compare){
                                try{
                                    daysList.add(i);
                                }catch(Exception ex){
                                    continue;
                                }
                            }
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for(Integer i : daysList){
                            days[index++] = i;
                        }
                        task.setDays(days);
                        if(res.getTimestamp("start_date") != null) task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        if(res.getTimestamp("end_date") != null) task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                    }
                }
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns the result rows of one task as entity, IP and result code.
     */
    public PowerControlTaskInfo[] getPowerControlTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            String sql = "select " +
                    "entity_id, ip_addr, result " +
                    "from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + taskId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns the ids of entities that have a result row for the task, whatever their result code.
     */
    public LinkedList<Integer> getFinishedPowerControlTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            String sql = "select " +
                    "entity_id " +
                    "from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + taskId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            LinkedList<Integer> results = new LinkedList<Integer>();
            while (res.next()) {
                results.add(res.getInt("entity_id"));
            }
            return results;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Deletes the task row only; its result rows are deleted through removePowerControlTaskInfo.
     */
    public void removePowerControlTask(int taskId) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            String sql = "delete from \"T_Power_Control_Task\" where task_id = ?";

            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Deletes all result rows of one task.
     */
    public void removePowerControlTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            String sql = "delete from \"T_Power_Control_Task_Info\" where task_id = ?";

            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task result");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void removePowerControlTaskByGroup(int[] groups) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;

        // Nothing to delete; return before a connection is taken so none is left open
        if(groups == null || groups.length == 0)
            return;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            // One placeholder per group id, bound in order from parameter 1.
            String idsPlaceHoldes = getIdsPlaceHolders(groups.length);
            String sql = "delete from \"T_Power_Control_Task\" where group_id in (" + idsPlaceHoldes + ")";

            statement = conn.prepareStatement(sql);

            int index = 1;
            for (int entityId : groups) {
                statement.setInt(index, entityId);
                index++;
            }

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Sets progress; exactly 100 also sets hasResult true, while other values leave hasResult
     * unchanged. Both statements bind progress first and task_id second.
     */
    public void updatePowerControlTaskProgress(int task_id, int progress) throws ConsoleDbException{
        Connection conn = null;
        PreparedStatement statement = null;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            String sql;
            if (progress == 100)
                sql = "update \"T_Power_Control_Task\"" +
                        "set progress = ?, \"hasResult\" = true where task_id = ?";
            else
                sql = "update \"T_Power_Control_Task\"" +
                        "set progress = ? where task_id = ?";
            statement = conn.prepareStatement(sql);

            statement.setInt(1, progress);
            statement.setInt(2, task_id);

            statement.executeUpdate();
            statement.close();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * With isEdit true the task definition is rewritten and progress reset to 0; with false only
     * progress, hasResult and scheduled_date are written. scheduled_date must be set in both
     * cases, as getTime() is called on it.
     */
    public void updatePowerControlTask(PowerControlTask task, boolean isEdit) throws ConsoleDbException{
        Connection conn = null;
        PreparedStatement statement = null;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            if(isEdit){
                String sql = "update \"T_Power_Control_Task\"" +
                        "set task_name = ?, " +
                        " scheduled_date= ?, " +
                        "progress = 0, " +
                        "option = ?, " +
                        "schedule_type = ?, " +
                        "start_time=?, " +
                        "days = ?, " +
                        "start_date = ?, " +
                        "end_date = ? " +
                        "where task_id = ?";

                statement = conn.prepareStatement(sql);

                int index = 1;
                statement.setString(index++, task.getTask_name());
                statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
                statement.setInt(index++, task.getOption());
                statement.setInt(index++, task.getSchedule_type());
                statement.setInt(index++, task.getStart_time());
                int[] days = task.getDays();
                int daysBit = 0;
                if(days != null && days.length > 0)
                    for(int day : days){
                        // Packs days into the same bit mask as addPowerControlTask.
                        daysBit = daysBit | (1 << day);
                    }
                statement.setInt(index++, daysBit);
                statement.setTimestamp(index++, task.getStart_date() != null ? new Timestamp(task.getStart_date().getTime()) : null);
                statement.setTimestamp(index++, task.getEnd_date() != null ? new Timestamp(task.getEnd_date().getTime()) : null);
                statement.setInt(index++, task.getTask_id());
            }else{
                String sql = "update \"T_Power_Control_Task\"" +
                        "set progress = ?,  " +
                        "\"hasResult\" = ?, " +
                        "scheduled_date= ? " +
                        "where task_id = ?";

                statement = conn.prepareStatement(sql);

                // Progress is stored as given here, and hasResult comes from the bean rather than
                // being derived from progress as in updatePowerControlTaskProgress.
                statement.setInt(1, task.getProgress());
                statement.setBoolean(2, task.getHasResult());
                statement.setTimestamp(3, new Timestamp(task.getScheduled_date().getTime()));
                statement.setInt(4, task.getTask_id());
            }

            statement.executeUpdate();
            statement.close();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Adds a managed instance by URL and name; the generated id is not read back, and no lock is
     * taken.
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
     * Updates URL and name of the instance whose id is in the bean.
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
     * Removes every managed instance.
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
     * Returns all managed instances as id, URL and name, in the order the database returns them.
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
            return lp;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a managed instances");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1911750641);
        } finally {
            ConnectionProvider.close(conn, st, rs);
        }
    }

    /**
     * Returns the data center and room names a user chose for one type, sorted by data center and
     * then room.
     */
    public PortalRoomConfigurationData[] getPortalRoomConfiguration(int userId, int type) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<PortalRoomConfigurationData> ret = new LinkedList<PortalRoomConfigurationData>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select dc, room from \"T_Portal_Room_Configuration\" where user_id=" + userId + " and type=" + type + " order by dc, room";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            PortalRoomConfigurationData data;
            while (res.next()) {
                data = new PortalRoomConfigurationData();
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

        return ret.toArray(new PortalRoomConfigurationData[0]);
    }

// Database methods that save and read portal room configurations, room background
// images and settings, and rack positions for rooms.
  public void setPortalRoomConfiguration(int user,
                                         int type,
                                         PortalRoomConfigurationData[] configData)
      throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    // Replaces a user's room selection for one type inside a transaction: old rows are deleted,
    // then each entry is inserted as (user, type, room, dc) in a batch. An empty array leaves no
    // rows.
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    boolean result = false;
    try {
      ConnectionProvider.openTransaction(con);
      String sqlQuery = "delete from \"T_Portal_Room_Configuration\" where user_id=" + user
          + " and type=" + type;
      statement = con.prepareStatement(sqlQuery);
      statement.executeUpdate();
      // The delete statement is closed on its own before the variable is reused.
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
   * Stores or replaces the background image of a room with its coordinate bounds and returns the
   * update count. A count query decides between UPDATE and INSERT; len is narrowed to int for
   * setBinaryStream, so it must fit in an int.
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
          statement.close();
          sqlQuery = "UPDATE \"T_Room_Background\" SET \"file\"=?, \"file_name\"=?, "
              + "\"min_x\"=?, \"min_y\"=?, \"max_x\"=?, \"max_y\"=? "
              + "WHERE \"room_id\"=?;";

          statement = con.prepareStatement(sqlQuery);
          // In the UPDATE the stream is parameter 1 and roomId the last; in the INSERT roomId
          // comes first and the stream third.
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
   * Returns the background and calibration values of a room, or null when it has none. needFile
   * picks the query with the image column, so callers that need only the numbers skip reading the
   * image.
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
          byte[] data = new byte[2048];
          // Copies the image in chunks of up to 2048 bytes; a 5000-byte image is read as 2048,
          // 2048 and 904 bytes before read returns -1.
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
        roomBackgroundData.setRoomId(roomId);
      } else {
        // Returning inside the try still runs the finally block, which closes the connection,
        // statement and result set.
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
   * Looks up positions for the ids in roomId, matching them against rack_id. Ids without a row get
   * a placeholder at (-1, -1) with direction 1, so every requested id has an entry; an empty array
   * returns an empty result without running a query.
   */
  public RoomPositionData getRoomRackPosition(int[] roomId)
      throws ConsoleDbException, IOException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    RoomPositionData roomPosition = new RoomPositionData();
    LinkedList<RackPositionData> racks = new LinkedList<>();
    try {
      if (roomId.length == 0) {
        roomPosition.setRacks(new RackPositionData[0]);
        return roomPosition;
      }
      String rf = "(";
      for (int i = 0; i < roomId.length; i++) {
        if (i != 0) {
          rf += ",";
        }
        // Each id becomes a quoted literal, so {3, 8} gives ('3','8'), which the database compares
        // against rack_id.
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
   * Returns every stored rack position in database order.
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
   * Applies a set of rack position changes in one transaction: deletes first, then inserts, then
   * updates. Because of that order an id listed both as deleted and as added ends up with the
   * added values; null or empty groups are skipped.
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
      if (deleted != null && deleted.length > 0) {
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
   * Saves calibration points of a room. setPoint 1, 2 or 3 writes that point's x, y, a and b, and
   * 0 writes all three points in order.
   */
  public void setRoomMappingPos(RoomBackgroundData data)
      throws ConsoleDbException {
    final Connection con = ConnectionProvider.getConnection();
    PreparedStatement statement = null;
    boolean result = false;
    try {
      ConnectionProvider.openTransaction(con);
      String sqlQuery;
      int p = data.getSetPoint();
      // Any setPoint other than 1, 2 or 3 selects the statement for all three points.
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
        // Point 1 takes the first set of values, point 2 the second and point 3 the third.
        statement.setDouble(i++, p == 1 ? data.getX1() : (p == 2 ? data.getX2() : data.getX3()));
        statement.setDouble(i++, p == 1 ? data.getY1() : (p == 2 ? data.getY2() : data.getY3()));
        statement.setDouble(i++, p == 1 ? data.getA1() : (p == 2 ? data.getA2() : data.getA3()));
        statement.setDouble(i++, p == 1 ? data.getB1() : (p == 2 ? data.getB2() : data.getB3()));
      }
      // roomId is the last parameter: 5 for one point, 13 for all three.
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
   * Writes the nine h values of a room in the order h00, h01, h02, h10 through h22, then roomId as
   * parameter 10.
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
   * Deletes the background rows of the listed rooms in one transaction; ids are written as quoted
   * literals as in getRoomRackPosition.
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
   * Writes a room's u_size, grid_height and meter_size.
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

	/**
	 * Returns a room's shadows with their grid cells. The join gives one row per cell ordered by
	 * shadow_id, and a new Shadow starts whenever the id changes, so two rows of shadow 1 then one
	 * of shadow 2 give shadows with 2 and 1 cells; a shadow with no grid rows drops out of the
	 * inner join.
	 */
	public Shadow[] getRoomShadow(int roomId) throws ConsoleDbException{
		LinkedList<Shadow> ret = new LinkedList<Shadow>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try{			
			String query = "select a.shadow_id, a.name, a.desc, b.grid_x, b.grid_y from \"T_Layout_Shadow\" a, \"T_Shadow_Grid\" b where a.shadow_id = b.shadow_id and a.room_id ="+roomId+" order by shadow_id";
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			int lastShadowId = -1;
			Shadow shadow = null;
			LinkedList<GridData> grids = new LinkedList<GridData>();
			while(res.next()){
				int shadowId = res.getInt("shadow_id");
				// A new id starts a new Shadow; the previous one, if any, is completed with the
				// cells collected so far.
				if(shadowId != lastShadowId){
					if(shadow != null){
						// toArray copies the cells, so clearing the shared list afterwards leaves
						// the finished shadow intact.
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
			// The last group has no following id change, so it is added here after the loop.
			if(shadow != null){
				shadow.setGrids(grids.toArray(new GridData[grids.size()]));
				ret.add(shadow);				
			}
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying to getRoomShadow");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078079);
		}finally{
			ConnectionProvider.close(conn, statement,res);
		}		
		return ret.toArray(new Shadow[ret.size()]);
	}
	
	/**
	 * Inserts a shadow, reads its id through max(shadow_id) and adds its grid cells as one batch;
	 * shadow_lock keeps the insert and the lookup together. The statements run without a
	 * transaction, and the returned id is the one given to the grid rows.
	 */
	public int addRoomShadow(Shadow shadow) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		int shadowId = -1;
		shadow_lock.lock();
		try{							
			String sql = " insert into \"T_Layout_Shadow\" (\"room_id\", \"name\", \"desc\") " +
						" values (?,?,?) ";
			int index = 1;
			statement = conn.prepareStatement(sql);
			statement.setInt(index++, shadow.getRoomId());
			statement.setString(index++, shadow.getName());
			statement.setString(index++, shadow.getDesc());			
			statement.executeUpdate();	
			// The insert statement is closed before the lookup and before the variable is reused
			// for the grid batch.
			ConnectionProvider.close(statement);
			// Uses the same connection, so the new shadow row is visible to the max lookup.
			shadowId = getLatestGeneratedId(conn, "T_Layout_Shadow", "shadow_id");
			GridData[] grids = shadow.getGrids();
			if(grids != null && grids.length > 0){
				sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\", \"grid_x\", \"grid_y\") values(?,?,?)";
				statement = conn.prepareStatement(sql);
				for(int i=0; i<grids.length; i++)
				{
					index = 1;
					statement.setInt(index++, shadowId);
					statement.setDouble(index++, grids[i].getX());
					statement.setDouble(index++, grids[i].getY());
					statement.addBatch();
				}
				statement.executeBatch();			
			}		
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying to add ERP records");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			try{
				ConnectionProvider.close(conn, statement,null);
			}finally{
				shadow_lock.unlock();
			}
		}
		return shadowId;
	}	
	
	/**
	 * Deletes one shadow row; T_Shadow_Grid is not named here.
	 */
	public void delRoomShadow(int shadowId) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		shadow_lock.lock();
		try{
			String sql = " delete from \"T_Layout_Shadow\" where shadow_id = "+shadowId;
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();	
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying to delRoomShadow");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			try{
				ConnectionProvider.close(conn, statement,null);
			}finally{
				shadow_lock.unlock();
			}
		}
		
	}	
	
	/**
	 * Deletes every shadow of the listed rooms, with the room ids written as quoted literals.
	 */
	public void delRoomShadow(int[] roomIds) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		shadow_lock.lock();
		try{
			String roomIdString = "(";
			for (int i = 0; i < roomIds.length; i++) {
				if (i != 0) {
					roomIdString += ",";
				}
				roomIdString += "'" + roomIds[i] + "'";
			}
			roomIdString += ")";
			String sql = "delete from \"T_Layout_Shadow\" where \"room_id\" in " + roomIdString;
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();	
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying to delRoomShadow");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			try{
				ConnectionProvider.close(conn, statement,null);
			}finally{
				shadow_lock.unlock();
			}
		}
	}	
	
	/**
	 * Rewrites a shadow in one transaction: name and description are updated, all its grid rows
	 * deleted and the new cells inserted. A null or empty grid array leaves the shadow without
	 * cells.
	 */
	public void updateRoomShadow(Shadow shadow) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		shadow_lock.lock();
		try{
			ConnectionProvider.openTransaction(conn);
			//1.update shadow object
			String sql = " update \"T_Layout_Shadow\" set \"name\"=?,\"desc\"=? where shadow_id=?";
			int index = 1;
			statement = conn.prepareStatement(sql);
			statement.setString(index++, shadow.getName());
			statement.setString(index++, shadow.getDesc());
			statement.setInt(index++, shadow.getShadowId());
			statement.executeUpdate();	
			statement.close();
			//2.delete shadow grids
			sql = " delete from \"T_Shadow_Grid\" where shadow_id="+shadow.getShadowId();
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
			ConnectionProvider.close(statement);
			// Setting statement to null after closing it keeps the finally block from closing it
			// again when no grid insert follows.
			statement = null;
			//3.insert shadow grids
			GridData[] grids = shadow.getGrids();
			if(grids != null && grids.length > 0){
				sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\", \"grid_x\", \"grid_y\") values(?,?,?)";
				statement = conn.prepareStatement(sql);
				for(int i=0; i<grids.length; i++)
				{
					index = 1;
					statement.setInt(index++, shadow.getShadowId());
					statement.setDouble(index++, grids[i].getX());
					statement.setDouble(index++, grids[i].getY());
					statement.addBatch();
				}
				statement.executeBatch();			
			}	
			ConnectionProvider.finalizeOperation(conn,true, "updateRoomShadow");
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying to add ERP records");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			try{
				ConnectionProvider.close(conn, statement,null);
			}finally{
				shadow_lock.unlock();
			}
		}
		
	}	
	
	/**
	 * Upserts the cooling data of one entity: an UPDATE by entityId runs first, and an INSERT runs
	 * only when it touched no row. Null fields are bound as SQL NULL with the matching type.
	 */
	public void addCoolingAnomalyData(CoolingAnomalyStatusData data) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String updateSql = "update \"T_Cooling_Anomaly\" set timestamp = ?, tmax = ?, tmin = ?, tavg = ?, dtmax = ?, dtmin = ?, dtavg = ? "
				+ "where \"entityId\" = ?";
		String insertSql = "insert into \"T_Cooling_Anomaly\" (\"entityId\",timestamp,tmax,tmin,tavg,dtmax,dtmin,dtavg) values (?,?,?,?,?,?,?,?)";
		try
		{
			int count = 0;
			statement = conn.prepareStatement(updateSql);
			// In the UPDATE the entity id is parameter 8, the timestamp 1 and the six values 2 to
			// 7; the INSERT below moves them to entity 1, timestamp 2 and values 3 to 8.
			statement.setInt(8, data.getEntityId());
			statement.setTimestamp(1, new Timestamp(data.getDate().getTime()));
			if(data.getTmax() != null){
				statement.setInt(2, data.getTmax());				
			}else{
				statement.setNull(2, Types.INTEGER);
			}
			if(data.getTmin() != null){
				statement.setInt(3, data.getTmin());				
			}else{
				statement.setNull(3, Types.INTEGER);
			}
			if(data.getTavg() != null){
				statement.setDouble(4, data.getTavg());				
			}else{
				statement.setNull(4, Types.DOUBLE);
			}
			if(data.getDtmax() != null){
				statement.setInt(5, data.getDtmax());				
			}else{
				statement.setNull(5, Types.INTEGER);
			}
			if(data.getDtmin() != null){
				statement.setInt(6, data.getDtmin());				
			}else{
				statement.setNull(6, Types.INTEGER);
			}
			if(data.getDtavg() != null){
				statement.setDouble(7, data.getDtavg());				
			}else{
				statement.setNull(7, Types.DOUBLE);
			}		
			count = statement.executeUpdate();
			statement.close();
			// Zero updated rows means the entity has no row yet, the one case where the insert
			// runs.
			if(count == 0)
			{
				//No record found, insert new record
				statement = conn.prepareStatement(insertSql);
				statement.setInt(1, data.getEntityId());
				statement.setTimestamp(2, new Timestamp(data.getDate().getTime()));
				if(data.getTmax() != null){
					statement.setInt(3, data.getTmax());				
				}else{
					statement.setNull(3, Types.INTEGER);
				}
				if(data.getTmin() != null){
					statement.setInt(4, data.getTmin());				
				}else{
					statement.setNull(4, Types.INTEGER);
				}
				if(data.getTavg() != null){
					statement.setDouble(5, data.getTavg());				
				}else{
					statement.setNull(5, Types.DOUBLE);
				}
				if(data.getDtmax() != null){
					statement.setInt(6, data.getDtmax());				
				}else{
					statement.setNull(6, Types.INTEGER);
				}
				if(data.getDtmin() != null){
					statement.setInt(7, data.getDtmin());				
				}else{
					statement.setNull(7, Types.INTEGER);
				}
				if(data.getDtavg() != null){
					statement.setDouble(8, data.getDtavg());				
				}else{
					statement.setNull(8, Types.DOUBLE);
				}				
				statement.executeUpdate();
			}
		}catch(SQLException e){
			throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: "+ e.toString(), -1912078078);
		}finally{
			ConnectionProvider.close(conn, statement,null);
		}
		
	}
	/**
	 * Deletes rows older than now minus interval milliseconds, so 3600000 removes everything older
	 * than one hour. interval is an int, so the longest window it can express is 2147483647 ms,
	 * about 24.8 days.
	 */
	public void delExpiredCoolingAnomalyData(int interval) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql = "delete from \"T_Cooling_Anomaly\" where timestamp < ?";
		try
		{
			statement = conn.prepareStatement(sql);
			Date now = new Date();
			statement.setTimestamp(1, new Timestamp(now.getTime() - interval));
			statement.executeUpdate();
		}catch(SQLException e){
			throw new ConsoleDbException("Fail to delete expired cooling anomaly data; sqlException: "+ e.toString(), -1912078078);
		}finally{
			ConnectionProvider.close(conn, statement,null);
		}
	}	
	
	/**
	 * Returns rows whose timestamp lies within the last interval milliseconds. Columns are read by
	 * position from select *, so the table's column order must be entity id, timestamp, tmax,
	 * tmin, tavg, dtmax, dtmin, dtavg, as in the insert.
	 */
	public ArrayList<CoolingAnomalyStatusData> getCoolingAnomalyData(int interval) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql = "select * from \"T_Cooling_Anomaly\" where timestamp >= ?";
		ArrayList<CoolingAnomalyStatusData> ret = new ArrayList<CoolingAnomalyStatusData>();
		ResultSet rs = null;
		try
		{
			statement = conn.prepareStatement(sql);
			Date now = new Date();
			statement.setTimestamp(1, new Timestamp(now.getTime() - interval));
			rs = statement.executeQuery();
			while(rs.next()){
				CoolingAnomalyStatusData data = new CoolingAnomalyStatusData();
				data.setEntityId(rs.getInt(1));
				data.setDate(rs.getTimestamp(2));
				data.setTmax(rs.getInt(3));
				// getInt returns 0 for SQL NULL, so wasNull restores null; each value column is
				// handled the same way.
				if(rs.wasNull()){
					data.setTmax(null);
				}
				data.setTmin(rs.getInt(4));
				if(rs.wasNull()){
					data.setTmin(null);
				}
				data.setTavg(rs.getDouble(5));
				if(rs.wasNull()){
					data.setTavg(null);
				}
				data.setDtmax(rs.getInt(6));
				if(rs.wasNull()){
					data.setDtmax(null);
				}
				data.setDtmin(rs.getInt(7));
				if(rs.wasNull()){
					data.setDtmin(null);
				}
				data.setDtavg(rs.getDouble(8));
				if(rs.wasNull()){
					data.setDtavg(null);
				}
				ret.add(data);
			}
		}catch(SQLException e){
			throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: "+ e.toString(), -1912078078);
		}finally{
			ConnectionProvider.close(conn, statement,rs);
		}
		return ret;
	}	
	/**
	 * Deletes the cooling row of one entity.
	 */
	public void delCoolingAnomalyData(int entityId) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql = "delete from \"T_Cooling_Anomaly\" where \"entityId\" = ?";
		try
		{
			statement = conn.prepareStatement(sql);
			statement.setInt(1, entityId);
			statement.executeUpdate();
		}catch(SQLException e){
			throw new ConsoleDbException("Fail to delete cooling anomaly data; sqlException: "+ e.toString(), -1912078078);
		}finally{
			ConnectionProvider.close(conn, statement,null);
		}
	}	
	
	/**
	 * Links racks to a PDU, skipping racks already linked to it; the read of existing links and
	 * the insert run under cabinet_lock. A rack listed twice in rackIds and not yet linked is
	 * inserted twice.
	 */
	public void addRacktoCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException{
		if(rackIds == null || rackIds.length == 0)
		{
			return;
		}
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		cabinet_lock.lock();
		try{			
			// pduId is an int written into the SQL; the result set is read fully before the
			// statement is closed.
			String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = "+pduId;
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			ArrayList<Integer> existedRacks = new ArrayList<Integer>();
			while(res.next()){
				existedRacks.add(res.getInt("rack_id"));
			}			
			statement.close();			
			sql = "insert into \"T_Cabinet_PDU_Mapping\" (pdu_id, rack_id)  VALUES (?,?)";
			statement = conn.prepareStatement(sql);
			for(int rack : rackIds)
			{
				if(!existedRacks.contains(rack))
				{
					statement.setInt(1, pduId);
					statement.setInt(2, rack);
					statement.addBatch();
				}
			}
			// If every rack is already linked, the batch is empty.
			statement.executeBatch();		
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying to add cabinet pdu mapping");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			try{
				cabinet_lock.unlock();
			}finally{
				ConnectionProvider.close(conn, statement,null);
			}
		}
	}	
	
	/**
	 * Unlinks the listed racks from one PDU; pduId is parameter 1 and the rack ids follow.
	 */
	public void removeRackfromCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException{
		if(rackIds == null || rackIds.length == 0)
		{
			return;
		}
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		cabinet_lock.lock();
		try{	
			String idsPlaceHoldes = getIdsPlaceHolders(rackIds.length);
			String sql = "delete from \"T_Cabinet_PDU_Mapping\" where pdu_id = ? and rack_id in ("+idsPlaceHoldes +")";
			statement = conn.prepareStatement(sql);
			int index = 1; 
			statement.setInt(index++, pduId);
			for(int rack : rackIds){
				statement.setInt(index++, rack);
			}	
			statement.executeUpdate();
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying to remove cabinet pdu mapping");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			try{
				cabinet_lock.unlock();
			}finally{
				ConnectionProvider.close(conn, statement,null);
			}
		}
	}
	
	
	/**
	 * Removes every mapping in which a listed id appears as PDU or as rack, so the ids are bound
	 * twice: {3, 8} gives "pdu_id in (?,?) or rack_id in (?,?)" with values 3, 8, 3, 8.
	 */
	public void deleteCabinetPDU(int[] ids) throws ConsoleDbException{
		if(ids == null || ids.length == 0)
		{
			return;
		}
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		cabinet_lock.lock();
		try{	
			String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
			String sql = "delete from \"T_Cabinet_PDU_Mapping\" where \"pdu_id\" in ("+idsPlaceHoldes +") or \"rack_id\" in ("+idsPlaceHoldes +")";
			statement = conn.prepareStatement(sql);
			int index = 1; 
			// The outer loop runs twice, once for the pdu_id list and once for the rack_id list.
			for (int i = 2; i > 0; i--) {
				for (int entityId : ids) {
					statement.setInt(index++, entityId);
				}
			}
			statement.executeUpdate();
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying delete cabinet pdus");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			try{
				cabinet_lock.unlock();
			}finally{
				ConnectionProvider.close(conn, statement,null);
			}
		}
	}	
	
	/**
	 * Returns the rack ids linked to one PDU, empty when none.
	 */
	public ArrayList<Integer> getRacksFromCabinetPDU(int pduId) throws ConsoleDbException{		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		cabinet_lock.lock();
		try{			
			String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = "+pduId;
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			ArrayList<Integer> racks = new ArrayList<Integer>();
			while(res.next()){
				racks.add(res.getInt("rack_id"));
			}	
			return racks;
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying get racks for cabinet pdu");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			try{
				cabinet_lock.unlock();
			}finally{
				ConnectionProvider.close(conn, statement,null);
			}
		}
	}
	/**
	 * Builds, for each requested id, the ids on the other side of its mappings, whether it appears
	 * as PDU or as rack. For ids {1, 2} and rows (pdu 1, rack 5) then (pdu 2, rack 1), id 1 gets
	 * [5, 2] and id 2 gets [1]; ids with no mapping get an empty array, and entries follow
	 * Hashtable order, not input order.
	 */
	public RackConnectionsData[] getRackConnections(int[] ids) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		Hashtable<Integer, LinkedList<Integer>> connectionTable = new Hashtable<Integer, LinkedList<Integer>>();
		try{			
			String rackIdString = "(";
			for (int i = 0; i < ids.length; i++) {
				if (i != 0) {
					rackIdString += ",";
				}
				rackIdString += "'" + ids[i] + "'";
				// A repeated id replaces its empty list, so it yields one entry.
				connectionTable.put(ids[i], new LinkedList<Integer>());
			}
			rackIdString += ")";
			// Matches the ids on either column, as deleteCabinetPDU does.
			String sql = "select pdu_id, rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id in "+rackIdString+ " or rack_id in "+rackIdString;
	
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			while(res.next()){
				int pduId = res.getInt("pdu_id");
				int rackId = res.getInt("rack_id");
				LinkedList<Integer> connections = connectionTable.get(pduId);
				if (connections != null) {
					connections.add(rackId);
				}
				connections = connectionTable.get(rackId);
				if (connections != null) {
					connections.add(pduId);
				}
			}
			RackConnectionsData[] ret = new RackConnectionsData[connectionTable.size()];
			int index = 0;
			for (Map.Entry<Integer, LinkedList<Integer>> entry : connectionTable.entrySet()) {
				ret[index++] = new RackConnectionsData(entry.getKey(), entry.getValue().toArray(new Integer[0]));				
			}
			return ret;
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying getRackConnections");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			ConnectionProvider.close(conn, statement,null);
		}
	}

    /**
     * Adds one history row per non-NORMAL fault of a health report, in one batch. INSERT ...
     * SELECT ... WHERE NOT EXISTS skips a fault when the same entity and component already has a
     * row at or after this report's timestamp: with a Fan1 row at 10:00, a report at 10:00 is
     * skipped and one at 10:05 is added. Null or empty raw data returns before a connection is
     * taken.
     */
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
            String sql = "INSERT INTO \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\", \"timestamp\")" +
                    "SELECT ?, ?, ?, ? WHERE NOT EXISTS " +
                    "(SELECT timestamp FROM \"T_Component_Fault_History\" WHERE timestamp >= ? and \"component_name\" = ? and \"entityId\" = ?);";
            st = conn.prepareStatement(sql);

            for (HealthRawData fault: faults) {
                // Status is compared case-insensitively with the text of the NORMAL constant; such
                // entries are not recorded.
                if (fault.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString())){
                    continue;
                }

                st.setInt(1, entityId);
                st.setString(2, fault.getComponentname());
                st.setString(3, fault.getDesc().trim());
                // The same timestamp is bound as the value to insert and as the lower bound of the
                // NOT EXISTS check.
                st.setObject(4, new Timestamp(timestamp.getTime()));
                st.setObject(5, new Timestamp(timestamp.getTime()));
                st.setString(6, fault.getComponentname());
                st.setInt(7, entityId);
                st.addBatch();
            }

            // The batch is empty when every entry was NORMAL.
            st.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component " +
                    "fault history data into to database");

            // batch failures carry the real cause in the next exception
            SQLException nextException = sqlException.getNextException();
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

    /**
     * Returns all history rows of an entity, with no ORDER BY.
     */
    public ArrayList<ServerComponentFaultHistoryData> getServerComponentFaultHistoryData(int entityId) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st=null;
        ResultSet res = null;

        try {
            conn = ConnectionProvider.getConnection();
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
     * Adds a back-to-normal row for each component with the same text and the current time; unlike
     * the fault insert there is no check for existing rows.
     */
    public void addServerComponentBackToNormalHistory(int entityId, ArrayList<String> components, String healthStr)
            throws ConsoleDbException {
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
     * Returns a user's selected entities, most recently selected first.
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
     * Records a user's selection in one transaction: existing rows for those entities are deleted,
     * then each is inserted with one shared current timestamp, which moves re-selected entities to
     * the top of getSelectedEntitySortedByTime. An entity id listed twice is inserted twice.
     */
    public void addSelectedEntity(int userId, int[] entityIds) throws ConsoleDbException {
        if (entityIds == null || entityIds.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        boolean successful = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            String sql = "delete from \"T_User_Entity\" where user_id=? and entity_id in (" + idsPlaceHoldes + ")";
            st = conn.prepareStatement(sql);
            int paramIndex = 1;
            st.setInt(paramIndex++, userId);
            for (int entityId : entityIds) {
                st.setInt(paramIndex++, entityId);
            }
            st.executeUpdate();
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
                ConnectionProvider.finalizeOperation(conn, successful, "addSelectedEntity");
            } finally {
                ConnectionProvider.close(conn, st, null);
            }
        }
    }

    /**
     * entityId -1 deletes all of the user's selections; any other value deletes only that one, and
     * the second parameter is bound only then.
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
     * Removes the listed entities from every user's selection; an empty array returns before a
     * connection is taken.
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
     * Stores an SNMP trap with its variable bindings in one transaction: the id is reserved from
     * T_Snmp_Event_id_seq, the event row is inserted, then one binding row per oid. Any Exception,
     * not only SQLException, triggers a rollback and is rethrown as ConsoleDbException.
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
            // If the sequence query returned no row, id is still 0 here.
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
            // oids; every binding row carries the event id.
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

    /**
     * Deletes SNMP events older than the configured number of days. The property is parsed as an
     * int and written into an interval literal, so 30 becomes interval '30 day'.
     */
    public void maintainSnmpEvents() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            // Open a transaction
            ConnectionProvider.openTransaction(conn);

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
     * Returns the bindings of the listed events as eventId mapped to (oid to data). Events without
     * bindings have no key, and an oid repeated within one event keeps the last data read; null or
     * empty ids return an empty map without taking a connection.
     */
    public HashMap<Integer, HashMap<String, String>> getSnmpBindings(int[] ids) throws ConsoleDbException {
        HashMap<Integer, HashMap<String, String>> ret = new HashMap<Integer, HashMap<String, String>>();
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
                // The inner map is created the first time an event id appears.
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

    /**
     * Returns the trap identity and bindings of one event. The left join gives one row per
     * binding, or a single row with null oid and data when the event has none; no row at all means
     * the id does not exist and is reported as an error.
     */
    public GetSnmpEventDetailResponse getSnmpEventDetail(int id) throws ConsoleDbException {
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
            // This ConsoleDbException is not a SQLException, so it passes the catch below
            // unchanged.
            if(!rs.next()) {
                throw new ConsoleDbException("Invalid Snmp Event Id while getting snmp event detail",
                        -1912012531);
            }

            ArrayList<SnmpBinding> bindings = new ArrayList<SnmpBinding>();
            conf.setEnterpriseId(rs.getString("enterpriseId"));
            conf.setGenericTrap(rs.getInt("genericTrap"));
            conf.setSpecificTrap(rs.getInt("specificTrap"));

            // a null oid means the event has no bindings (left join)
            String oid = rs.getString("oid");
            // An empty oid on the first row is also treated as no bindings, and the remaining rows
            // are then not read.
            if(oid != null && !"".equalsIgnoreCase(oid)) {
                String data = rs.getString("data");
                bindings.add(new SnmpBinding(oid, data));

                // Later rows of the join are the remaining bindings of the same event.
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
     * Marks the listed events handled in one transaction. An empty array makes getIdsPlaceHolders
     * throw; since the catch takes any Exception, that ends in a rollback and a
     * ConsoleDbException.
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
     * Deletes all stored events matching the trap's enterprise id, generic trap and specific trap
     * numbers, in one transaction with the same rollback handling as storeSnmpEvent.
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
