package com.intel.console.server.database;

import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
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

/**
 * Every method takes power_control_task_lock before touching the power control tables, so reads
 * and writes from this instance are serialized. Each method opens and closes its own connection.
 */
public class DatabaseAccess {

	/**
	 * The lock belongs to this instance, so two DatabaseAccess objects do not exclude each other.
	 */
	private Lock power_control_task_lock = new ReentrantLock();

	/**
	 * Inserts a task and sets its generated task_id on the same object. The create and scheduled
	 * dates must be non-null, or the Timestamp conversion throws. Start and end dates may be null.
	 */
	public void addPowerControlTask(PowerControlTask task) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
			String sql;
			// Only schedule type 2 writes start_time, days, start_date and end_date. Other types
			// insert nine columns and leave those to their column defaults. The placeholder count
			// must match the setter calls below.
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
			// A new task always starts with hasResult false, whatever the task object holds.
			statement.setBoolean(index++, false);
			if (task.getSchedule_type() == 2) {
				statement.setInt(index++, task.getStart_time());

				int[] days = task.getDays();
				int daysBit=0;
				if(days != null && days.length > 0) {
					for(int day : days) {
						// Each day number sets bit (1 << day) in one int, so days {1,3,7} give 2 +
						// 8 + 128 = 138. A day of 31 sets the sign bit, and shift counts wrap
						// modulo 32, so 32 lands on bit 0. A null or empty array stores 0.
						daysBit |= 1 << day;
					}
				}
				statement.setInt(index++, daysBit);

				statement.setTimestamp(index++,
						task.getStart_date() != null ? new Timestamp(task.getStart_date().getTime()) : null);
				statement.setTimestamp(index++,
						task.getEnd_date() != null ? new Timestamp(task.getEnd_date().getTime()) : null);
			}

			statement.executeUpdate();

			// The new id is fetched after the insert on the same connection, while the lock is
			// still held. The id is then written into the caller's task object. Moving this
			// outside the lock or onto another connection could pick up another insert's id.
			int generatedTaskId = getLatestGeneratedId(conn, "T_Power_Control_Task", "task_id");
			task.setTask_id(generatedTaskId);
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to add power control task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
					msg, sqlException.getMessage()), sqlException,
					-1912078078);
		} finally {
			// Unlock runs in its own try, so the connection and statement are closed even if
			// unlocking throws.
			try{
				power_control_task_lock.unlock();
			}
			finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Adds one per-entity row under an existing task id. Nothing here checks that the task exists.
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
	 * Returns every task of one group, possibly an empty array. group_id is set from the argument
	 * rather than read from the row. A row with a null create or scheduled date throws a
	 * NullPointerException, which is not converted to ConsoleDbException.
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

					int daysBit = res.getInt("days");
					// A mask of 0 leaves days unset on the task. Start and end dates are also read
					// only inside this branch, so a weekly task with no days comes back without
					// its dates even when the row holds them.
					if(daysBit != 0) {
						ArrayList<Integer> daysList = new ArrayList<Integer>(7);

						// The decode reads bits 1 through 7 only, so a day stored as 0 or above 7
						// is dropped on the way back. Days come back in ascending order whatever
						// order they were written in. For 138 the result is {1, 3, 7}.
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
	 * Returns null when no row matches. Only id and name are filled in. If several rows matched,
	 * the last one would win.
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
	 * Active means unfinished (progress below 100) or recurring (schedule type 2). Recurring tasks
	 * stay active even after they reach 100.
	 */
	public PowerControlTask[] getActivePowerControlTasks() throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		power_control_task_lock.lock();
		try {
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
	 * The query does not filter on group_id, so this returns the same rows as
	 * getActivePowerControlTasks for any argument.
	 */
	public PowerControlTask[] getPowerControlTasks(int group_id) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		power_control_task_lock.lock();
		try {
			String sql = "select task_id, group_id, scheduled_date, task_type, option, schedule_type, start_time, days, start_date, end_date, \"hasResult\""
					+ "from \"T_Power_Control_Task\" where progress < 100 or schedule_type = 2";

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
	 * Returns an empty array when the task has no info rows.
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
	 * Returns the entity ids that already have an info row for the task, in result order. The list
	 * may be empty.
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
	 * Only the task row is deleted. Its info rows are removed separately through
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
	 * A null or empty array returns before locking. The connection is already open at that point
	 * and is not closed on this path.
	 */
	public void removePowerControlTaskByGroup(int[] cgroups) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		if(cgroups == null || cgroups.length == 0)
			return;

		power_control_task_lock.lock();
		try {
			// One placeholder per group id, bound in array order below. Duplicate ids do no harm
			// in an IN list.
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
	 * Reaching exactly 100 also sets hasResult. Any other value, even one above 100, changes only
	 * progress.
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

			// The statement is closed here and again in finally, so the close in
			// ConnectionProvider runs on an already closed statement.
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
	 * In edit mode, progress resets to 0 so the task counts as active again, and hasResult stays
	 * unchanged. Otherwise only the progress, hasResult and scheduled date fields are written.
	 * Both branches need a non-null scheduled date.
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

				// Uses the same day bitmask as the insert, so the encode and the decode in the
				// readers must stay in step.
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
}
