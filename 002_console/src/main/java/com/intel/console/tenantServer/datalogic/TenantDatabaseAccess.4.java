package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.misc.DashboardConfigurationData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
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

	private Lock power_control_task_lock = new ReentrantLock();
	private Lock configure_lock = new ReentrantLock();

	private static HashSet<String> encryptedConfigurations = new HashSet<>();


	public DashboardConfigurationData[] getDashboardConfigurationData(int userId, int type)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		LinkedList<DashboardConfigurationData> ret = new LinkedList<DashboardConfigurationData>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		try {
			// The type selects the table in the same way as when saving: 0 for the dashboard, any
			// other value for the portal.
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
			// Read failures use one error code and write failures use another. The same codes are
			// used across this class.
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
		}
		finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return ret.toArray(new DashboardConfigurationData[0]);

	}


	public void saveDashboardConfigurationData(int userId, int type, DashboardConfigurationData[] configurations)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		boolean result = false;
		try {
			// The delete and the batch insert run in one transaction, so a failed insert does not
			// leave the user with the old rows removed. An empty array leaves the user with no
			// rows.
			ConnectionProvider.openTransaction(conn);
			// A type of 0 selects the dashboard table. Any other value selects the portal table.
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
			// result is true only when every step finished. It tells finalizeOperation whether the
			// whole operation succeeded.
			ConnectionProvider.finalizeOperation(conn, result, "save dashboard configuration");
			ConnectionProvider.close(conn, statement, null);
		}
	}

	/**
	 * A missing value, or any value other than "1", gives false. So does a failed lookup, which is
	 * logged.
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
	 * A missing or unparsable rate, or a failed lookup, gives null rather than an exception.
	 */
	public Double getElectricityRateConfiguration() {
		try{
			return Double.parseDouble(TenantDatabaseAccess.getInstance().getConfiguration(0, "electricity_rate"));
		}catch(Exception e) {
			return null;
		}
	}

	/**
	 * A failed lookup gives "". A missing row still returns null.
	 */
	public String getElectricityRateCurrencyConfiguration() {
		try{
			return TenantDatabaseAccess.getInstance().getConfiguration(0, "electricity_rate_currency");
		}catch(Exception e) {
			return "";
		}
	}

	/**
	 * A missing or non-numeric value, or a failed lookup, gives 0.
	 */
	public int getReceiveSnmpAlertConfiguration() {
		try{
			return Integer.parseInt(TenantDatabaseAccess.getInstance().getConfiguration(0, "enable_snmp_alerts"));
		}catch(Exception e) {
			return 0;
		}
	}

	/**
	 * -1 is returned when the value is missing, non-numeric or cannot be read.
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
		// The entity is stored as its decimal text, which getDashboardEntityConfiguration parses
		// back.
		TenantDatabaseAccess.getInstance().setConfiguration(userId, "dashboard_entity", entity + "");
	}

	public boolean ackComponentFault(int entityId, String componentName) {
		// A null name or an entityId of 0 or less stores nothing, yet still reports success. false
		// is returned only when the write throws.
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
	 * The fault counts as acknowledged only when the stored value equals "1", ignoring case. A
	 * missing value or a failed lookup gives false.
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









	public String getConfiguration(int userId, String configName) throws ConsoleDbException,
			ConsoleInternalException, ConsoleSecurityException
	{

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		try {

			// userId 0 reads the global table with no user filter. Any other id reads that user's
			// row in the per-user table.
			String table = (userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"");
			String userFilter = (userId == 0 ? "" : " and \"user_id\"="+userId);

			String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\"=?"+userFilter+";";
			statement = conn.prepareStatement(query);
			statement.setString(1, configName);

			res = statement.executeQuery();

			// A missing row gives null. Callers treat null as "not set".
			if (!res.next())
				return null;

			String valueString = res.getString(2);
			// Only names in encryptedConfigurations are decrypted. Every other value is returned
			// as stored.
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

	public PropertyBean[] getConfiguration(int userId, PropertyBean[] configName) throws ConsoleDbException,
			ConsoleInternalException, ConsoleSecurityException
	{

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		// The result has one entry per requested name, in request order. Names with no stored row
		// keep a null value.
		PropertyBean[] ret=new PropertyBean[configName.length];
		for(int i=0;i<configName.length;i++)
			ret[i]=new PropertyBean(configName[i].getName(),null);

		try {
			String names = "(";
			// There is one placeholder per requested name. For example, three names give
			// "(?,?,?)".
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
				// Each returned row goes to the first requested entry with the same name. A name
				// requested twice is filled only in its first slot.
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
	 * The return value is the row count from the single INSERT or UPDATE.
	 */
	public int setConfiguration(int userId, String configName, String value)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		configure_lock.lock();
		try {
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

			// Encryption happens after the lookup because getConfiguration decrypts what it reads.
			// The stored value is ciphertext, and callers always pass and get back plain text.
			if((encryptedConfigurations.contains(configName))) {
				value = SecurityHandler.getInstance().getDatabasePasswordEncrypter()
						.encrypt(value);
			}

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
			// The lock is released before the connection is closed, so it is freed even if closing
			// fails.
			configure_lock.unlock();
			ConnectionProvider.close(conn, statement, null);
		}
	}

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
			// The old rows for these names are deleted, and then the new rows are inserted in the
			// same transaction. Together this replaces each name's row whether or not it existed
			// before.
			if(userId==0)
				sql = "delete from \"T_Configuration\" where name in "+names;
			else
				sql = "delete from \"T_User_Configuration\" where name in "+names+" and user_id="+userId;

			statement = conn.prepareStatement(sql);
			for(int i=0;i<datas.length;i++)
				statement.setString(i+1, datas[i].getName());
			statement.executeUpdate();

			// The delete statement is closed here because the variable is reused. The finally
			// block closes only the last statement.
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
			// The nested finally still closes the connection if finalizeOperation throws.
			try{
				ConnectionProvider.finalizeOperation(conn, result, "save configurations");
			}finally{
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void removeConfigurations(int userId, PropertyBean[] datas) throws ConsoleDbException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		boolean result = false;
		// This takes the same lock as the single-value setConfiguration, so a removal cannot
		// interleave with that method's lookup and write.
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


	public void addPowerControlTask(PowerControlTask task) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		power_control_task_lock.lock();

		try {
			String sql;
			// Schedule type 2 also stores the start time, day mask and date range. Other types
			// store only the common columns.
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
			// A new task is always stored with hasResult false.
			statement.setBoolean(index++, false);
			if(task.getSchedule_type()==2) {
				statement.setInt(index++, task.getStart_time());
				int[] days = task.getDays();
				// each scheduled day is stored as one set bit
				int daysBit = 0;
				if(days!=null && days.length > 0) {
					for (int day: days)
						daysBit |= 1<<day;
				}
				statement.setInt(index++,daysBit);
				// A missing start or end date is stored as SQL NULL.
				statement.setTimestamp(index++, (task.getStart_date()!=null)
						?new Timestamp(task.getStart_date().getTime()):null);
				statement.setTimestamp(index++, (task.getEnd_date()!=null)
						?new Timestamp(task.getEnd_date().getTime()):null);
			}

			statement.executeUpdate();

			// The new id is read on the same connection while the task lock is still held, so
			// another insert through this instance cannot land in between.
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
				// The unlock runs in its own try, so the statement and connection are still closed
				// if it throws.
				power_control_task_lock.unlock();
			}finally{
				ConnectionProvider.close(conn, statement, null);
			}
		}

	}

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

	public PowerControlTask[] getPowerControlTaskwithDetails(int groupId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		power_control_task_lock.lock();

		try {
			// Tasks are read under the same lock as inserts, so a task is not read between its
			// insert and its info rows being added through this instance.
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
				if(task.getSchedule_type()==2) {
					task.setStart_time(res.getInt("start_time"));
					// Only bits 1 to 7 are read back, so a day stored as 0 sets bit 0, which is
					// dropped here. Start and end dates are read only when at least one day bit is
					// set.
					int daysBit = res.getInt("days");
					if(daysBit != 0) {
						ArrayList<Integer> daysList = new ArrayList<>(7);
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

						if(res.getTimestamp("start_date")!=null)
							task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
						if(res.getTimestamp("end_date")!=null)
							task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
					}

				}

				// Every returned task is tagged with the requested group id.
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
}
