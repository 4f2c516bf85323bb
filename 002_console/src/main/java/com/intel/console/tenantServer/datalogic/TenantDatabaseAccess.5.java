package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.misc.PortalRoomConfigurationData;
import com.intel.console.server.bean.portal.PortalInstance;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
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

/**
 * Data access for power control tasks, task results, managed instances and portal room settings.
 * Every power control task read and write runs under one shared lock, so those operations are
 * serialised within this object. The managed instance and portal room methods do not take the
 * lock.
 */
public class TenantDatabaseAccess {
    private Lock power_control_task_lock = new ReentrantLock();

    //db access
    public PowerControlTask getPowerControlTask(int task_id) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res;

        PowerControlTask task = null;

        // The connection is taken before the lock and before the try block, so a failure here
        // means the lock is never acquired and never released.
        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            // The task id is joined into the SQL text as an int, so only a number can reach the
            // query. There is no space before "where"; the closing quote of the table name
            // separates them.
            String sql = "select " +
                    "task_id, task_name " +
                    "from \"T_Power_Control_Task\"" +
                    "where task_id =" + task_id;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            // If several rows match, the last one wins. If none match, the method returns null.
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
            // The nested finally releases the lock first and closes the connection even if
            // unlocking throws.
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns every task that is still in progress (progress below 100) or that has schedule_type
     * 2, whatever its progress. Rows come back in the order the database yields them, and the
     * result is an empty array when nothing matches.
     */
    public PowerControlTask[] getActivePowerControlTasks() throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            // No space is written between the quoted hasResult column and "from". The statement
            // still parses because the closing quote ends the identifier.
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
                // scheduled_date must be non-null in every returned row, because getTime is called
                // on it with no check.
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                // Only tasks with schedule_type 2 carry start_time, days and the date range; for
                // any other type these fields stay at the bean defaults.
                if(task.getSchedule_type() == 2){
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    // A zero mask leaves days unset, and start_date and end_date are not read
                    // either, even when those columns hold values.
                    if(daysBit != 0){
                        ArrayList<Integer> daysList = new ArrayList<Integer>(7);
                        // Bit i of the days column marks day i, for i from 1 to 7; bit 0 and bits
                        // above 7 are ignored. For example, a stored value of 10 (binary 1010)
                        // gives days {1, 3}.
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
     * The group_id argument is not part of the query, so this returns the same rows as
     * getActivePowerControlTasks, in the same shape.
     */
    public PowerControlTask[] getPowerControlTasks(int group_id) throws ConsoleDbException {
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
     * Returns one entry per device row recorded for the task, with entity id, IP address and
     * result code. The result is an empty array when the task has no rows.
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
     * Despite its name, this returns the entity ids of every result row for the task, whatever the
     * result value.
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
     * Deletes only the task row. Its rows in T_Power_Control_Task_Info are removed separately by
     * removePowerControlTaskInfo.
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

    /**
     * Deletes every task belonging to any of the given groups with a single statement, using one
     * placeholder per group id.
     */
    public void removePowerControlTaskByGroup(int[] groups) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;

        // Nothing to delete; return before a connection is taken so none is left open
        if(groups == null || groups.length == 0)
            return;

        conn = ConnectionProvider.getConnection();
        power_control_task_lock.lock();
        try {
            // The placeholder count must equal groups.length, because parameters are bound from
            // index 1 up to that length.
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
     * When progress reaches 100, the task is also flagged as having results. Any other value
     * leaves hasResult as it is.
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
            // Closing the statement early is harmless; ConnectionProvider.close in the finally
            // block still runs on the same statement.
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
     * When isEdit is true, the schedule fields are rewritten and progress is reset to 0, while
     * hasResult is left as it is. When isEdit is false, only progress, hasResult and
     * scheduled_date are written. Both branches require a non-null scheduled date.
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
                        // Encodes each day as bit (1 << day), the same layout the task readers
                        // decode with bits 1 to 7. For example, days {1, 3} give 2 | 8 = 10. A
                        // null or empty array stores 0, which the readers take as no days.
                        daysBit = daysBit | (1 << day);
                    }
                statement.setInt(index++, daysBit);
                // A null start or end date is stored as SQL NULL, which the readers skip instead
                // of converting.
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
     * Only url and name are written; the id comes from the database.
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
     * Removes every managed instance row, with no filter.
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
                // Reads columns by position, so the order must stay id, url, name as written in
                // the select list.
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
     * Returns the dc and room pairs for one user and type, sorted by dc and then by room. The
     * result is an empty array when nothing matches.
     */
    public PortalRoomConfigurationData[] getPortalRoomConfiguration(int userId, int type) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<PortalRoomConfigurationData> ret = new LinkedList<PortalRoomConfigurationData>();

        // Unlike the other methods, the connection is taken before the local declarations, so a
        // failure here leaves nothing to close.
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
}
