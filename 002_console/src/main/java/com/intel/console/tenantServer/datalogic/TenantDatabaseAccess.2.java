package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.policycontrol.EPRInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data access for tenant tables. Each write holds the lock for its table for the whole statement,
 * and every method opens and closes its own connection except getLatestGeneratedId.
 */
public class TenantDatabaseAccess {

	private static volatile TenantDatabaseAccess instance;
	private Lock discovery_task_lock = new ReentrantLock();
	private Lock import_task_lock = new ReentrantLock();
	private Lock epr_task_lock = new ReentrantLock();
	private Lock event_data_lock = new ReentrantLock();
	private Lock lowUtilServerLock = new ReentrantLock();
	private Lock epr_action_lock = new ReentrantLock();
	
	public void editImportTask(ImportTaskInfo task)
			throws ConsoleDbException, ConsoleInternalException,
			ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		// Each table group has its own lock, so writers to one table never wait on another.
		import_task_lock.lock();
		try {
			// The task id is concatenated into the SQL text, not bound, unlike updateImportTask.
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
			// The lock is released before the connection is closed; the nested finally makes sure
			// close still runs if unlock throws.
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	
	public void updateImportTask(ImportTaskInfo task)
			throws ConsoleDbException, ConsoleInternalException,
			ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		import_task_lock.lock();
		try {
			// Binds the task id as the fifth parameter, so parameter order must follow the column
			// order in the text.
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
	
	public void updateImportTaskBatch(ArrayList<GeneralTaskInfo> tasks)
			throws ConsoleDbException, ConsoleInternalException,
			ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		import_task_lock.lock();
		try {
			String sql = "update \"T_Import_Task_Info\"set imported_count = ?, failed_count = ?,elapsed = ? where task_id = ?";
			statement = conn.prepareStatement(sql);
			// Parameters are rebound for each task and queued; all updates go to the database in
			// one executeBatch call.
			for (GeneralTaskInfo task: tasks) {

			int index = 1;
			statement.setInt(index++, task.getSuccessCount());
			statement.setInt(index++, task.getFailCount());
			statement.setLong(index++, task.getElapsed());
			// The last parameter is set without incrementing index, since nothing follows it.
			statement.setInt(index, task.getTaskId());
			statement.addBatch();
			}
			// An empty list still reaches executeBatch with no queued updates.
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
	 * Returns the current maximum of field in table on the caller's connection, which the caller
	 * still owns and must close. Table and field names are concatenated, so they must come from
	 * code, not input. An empty table yields max NULL, read by getInt as 0.
	 */
	public int getLatestGeneratedId(Connection connect, String table,String field) throws ConsoleDbException{
		
		PreparedStatement statement=null;
		ResultSet result = null;
		try{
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
	
	public int addEvent(EventData data) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet ret = null;
		int id = 0;
		event_data_lock.lock();
		try {
			ConnectionProvider.openTransaction(conn);
			// The id comes from the sequence before the insert, so it is known to the caller
			// without a second lookup; if the sequence returns no row, id stays 0 and that value
			// is inserted.
			String sql = "SELECT nextval('\"T_Event_id_seq\"');";
			statement = conn.prepareStatement(sql);
			ret = statement.executeQuery();
			if(ret.next()) {
				id = ret.getInt(1);
			}
			ret.close();
			statement.close();
			
			// Both statements run as one prepared batch of text: the delete clears any row already
			// holding this id, so the insert cannot fail on a duplicate key. The id is therefore
			// bound twice, once for the delete and once for the insert.
			sql = "delete from \"T_Event\" where id = ?;";
			sql = sql + "INSERT INTO \"T_Event\""
					+ "(\"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", "
					+ "\"eventType\", \"entityId\", \"condition\", \"threshold\", \"notificationId\", \"entityName\", \"customEventId\") "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?);";
			String eventType = data.getEventType();
			statement = conn.prepareStatement(sql);
			int fieldIndex = 1;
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
			// Commits the delete and insert together; on failure the catch block rolls both back.
			ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
			return id;
		} catch (SQLException sqlException) {
			try {
				// A rollback failure is only logged, so the original SQL error is still the one
				// thrown.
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
	
	public void removeEvent(int[] eventIds)
			throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		event_data_lock.lock();
		try {
			// An empty or null array does nothing, and the IN clause is never built with zero
			// placeholders.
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
		// Truncates the start date to whole seconds, e.g. 12345678901 ms becomes 12345678000 ms,
		// so stored values hold no milliseconds.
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
	  * Builds "?,?,?" with one placeholder per id, e.g. length 3 gives "?,?,?". Callers must pass
	  * length of at least 1; with 0 the trailing delete gets a negative start index.
	  */
	 private String getIdsPlaceHolders(int length) {
	        StringBuilder idsPlaceholders = new StringBuilder(length*2);
	        for (int i = 0; i < length; i++) {
	            idsPlaceholders.append("?,");
	        }
	        idsPlaceholders.delete(idsPlaceholders.length() - 1, idsPlaceholders.length());
	        return idsPlaceholders.toString();
	    }
	
	public void deleteEPRActionInfo(int[] ids)
			throws ConsoleDbException {
		// Returns before taking a connection, so an empty request costs no database work.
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
					// Room-level records are the rows whose room_id equals entity_id; entity-level
					// reads use the opposite test.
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
	        		 // Without ids, every room-level record is returned, oldest start date first.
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
	                // The result set is not passed here; it is released only through the statement
	                // close.
	                ConnectionProvider.close(conn, statement, null);
	            }
	        }
			return ret.toArray(new EPRInfo[0]);
		}
		
		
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
		 * Lazy creation without synchronization; two threads arriving together may each build an
		 * instance, and each instance has its own locks.
		 */
		public static TenantDatabaseAccess getInstance() {
			if (instance == null) {
				instance = new TenantDatabaseAccess();
			}
			return instance;
		}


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
				sql = "select count(*) as total from \"T_Event\"";
				st = conn.prepareStatement(sql);
				res = st.executeQuery();
				if (res.next()) {
					total = res.getInt("total");
				}
				// The count statement is closed here because st and res are reused for the next
				// query.
				ConnectionProvider.close(null, st, res);
				// Keep at most 200000 events; the oldest ones beyond that are removed
				long countToDelete = total - 200000L;
				if (countToDelete > 0) {
					Timestamp maxTime = null;
					// The cutoff is the newest timestamp among the oldest countToDelete rows;
					// countToDelete is a computed long, not user input, so concatenating it is
					// bound to a number.
					sql = "select max(\"timestamp\") as time from (select \"timestamp\" from \"T_Event\" order by \"timestamp\" asc limit "
							+ countToDelete
							+ ") as temp";
					st = conn.prepareStatement(sql);
					res = st.executeQuery();
					if (res.next()) {
						maxTime = res.getTimestamp("time");
					}
					// A null cutoff means the subquery matched nothing, and no delete is run.
					if (maxTime != null) {
						// Deleting by "<= cutoff" removes every row sharing the cutoff timestamp,
						// so more than countToDelete rows can go when timestamps tie.
						sql = "delete from \"T_Event\"" + " where \"timestamp\" <= ?";
						st = conn.prepareStatement(sql);
						st.setTimestamp(1, maxTime);
						st.executeUpdate();
					}
				}
				successful = true;
			} catch (SQLException e) {
				String msg = String.format("Error while trying to clean event table:");
				throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()),
						e, -1912537085);
			} finally {
				try {
					// Commits only when every step succeeded, otherwise rolls back; the lock is
					// released last so no other event writer starts before the connection is
					// closed.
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


		
		public void saveLowUtilServers(ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns) throws ConsoleDbException {
			Connection conn = null;
			boolean isSuccess = false;
			lowUtilServerLock.lock();
			try {
				conn = ConnectionProvider.getConnection();
				ConnectionProvider.openTransaction(conn);
				// The task row and its details are saved in one transaction, so task details are
				// never committed without their task.
				int taskId = trySaveTask(conn);

				trySaveTaskInfo(taskId, conn, servers, patterns);
				isSuccess = true;
			} finally {
				// The lock is released before the transaction is finalized, so another saver may
				// start before this commit completes.
				lowUtilServerLock.unlock();
				// Conn is null only when getConnection threw, and then there is nothing to
				// finalize or close.
				if (conn != null) {
					try {
						ConnectionProvider.finalizeOperation(conn, isSuccess, "Add low utilization server");
					} finally {
						ConnectionProvider.close(conn, null, null);
					}
				} 
			}
		}

}
