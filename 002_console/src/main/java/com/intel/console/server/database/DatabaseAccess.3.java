package com.intel.console.server.database;

import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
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
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data access for event maintenance, low utilization analysis results, SNMP trap receivers,
 * predefined event settings and email receivers. Every method borrows a connection from
 * ConnectionProvider and closes it before returning.
 */
public class DatabaseAccess {

	/**
	 * Serializes event table maintenance on this instance.
	 */
	private Lock event_data_lock = new ReentrantLock();
    /**
     * Shared by saveLowUtilServers, delLowUtilServers and getLowUtilServers, so a read on this
     * instance never interleaves with a save or delete on it.
     */
    private Lock lowUtilServerLock = new ReentrantLock();
	
	// =============== Maintain tables ===================//
	
	public void maintainEvents() throws ConsoleDbException {
		long total = 0;
		String sql;
		Timestamp max_time;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet res = null;
		
		boolean successful = false;
		
		// The lock is held from the count through the delete, so two calls on this instance cannot
		// both count the same rows and trim twice.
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
			// Only the statement and result set are closed here. The connection stays open because
			// the delete must run in the same transaction.
			ConnectionProvider.close(null, st, res);
			
			// delete the oldest rows beyond 200,000
			long countToDelete = total - 200000;
			if (countToDelete > 0) {
				max_time = null;
				// The inner query takes the countToDelete oldest rows, and the outer max picks the
				// newest timestamp among them. Every row at or before that timestamp is then
				// deleted. For example, with total = 200,050, countToDelete = 50 and the
				// 50th-oldest timestamp is T. Rows that share T with the 50th row are deleted too,
				// so slightly more than 50 rows can go.
				sql = "select max(\"timestamp\") as time from (select \"timestamp\" from \"T_Event\" order by \"timestamp\" asc limit " + countToDelete + ") as temp";
				st = conn.prepareStatement(sql);
				res = st.executeQuery();
				if (res.next()) {
					max_time = res.getTimestamp("time"); 
				}
				st.close();	
				
				// max_time is null when the selected rows have no timestamp value, and in that
				// case the delete is skipped.
				if (max_time != null) {
					// Deleting by timestamp instead of by row count keeps this to one statement.
					// Because of that, boundary ties are removed as a group.
					sql = "delete from \"T_Event\" where \"timestamp\" <= ?";
					st = conn.prepareStatement(sql);			
					st.setTimestamp(1, max_time);
					st.executeUpdate();
				}
			}
			// successful is set only after every step has finished. Any SQLException leaves it
			// false, so finalizeOperation is told the transaction failed.
			successful = true;
		} catch(SQLException e) {
			String msg = String.format("Error while trying to clean event table:");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, -1912537085);			
		} finally {
			// The nested finally blocks make sure the transaction is finalized, the connection is
			// closed and the lock is released in that order. Each later step still runs if an
			// earlier one throws.
			try {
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
        Connection conn = null;
        int taskId = -1;
        boolean isSuccess = false;
        // The task row and its info rows are written in one transaction under the lock.
        // getLowUtilServers, which reads the newest task, therefore sees either all of its rows or
        // none.
        lowUtilServerLock.lock();
        try {
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);
            // The task row is inserted first because its generated id is the task_id that every
            // info and pattern row refers to.
            taskId = trySaveTask(conn);
            trySaveTaskInfo(taskId, conn, servers, patterns);
            // isSuccess stays false if either insert throws, and finalizeOperation receives that
            // value.
            isSuccess = true;
        } finally {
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
     * Inserts a task stamped with the current time and returns its generated id. It throws when
     * the insert returns no row.
     */
    private int trySaveTask(Connection conn) throws ConsoleDbException{
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // "returning id" makes the insert produce a result set, which is why executeQuery is
            // used instead of executeUpdate.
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
     * Writes one T_Low_Util_Task_Info row per server and one T_Pattern_Task_Info row per pattern,
     * all under taskId. Empty lists produce empty batches and no rows.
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
                // The doubles are narrowed to float to match setFloat, so precision beyond float
                // is lost in storage.
                st.setFloat(4, (float)server.getEstimatedAverageUtilization());
                st.setFloat(5, (float)server.getEstimatedDistributionUtilization());
                st.setFloat(6, (float)server.getScore());
                st.setString(7, server.getPotentialEnergySave());
                st.addBatch();
            }

            res = st.executeBatch();
            st.close();
            // The batch must report one result per server. Any other count is treated as a
            // failure, which rolls the whole save back through the caller's transaction.
            if(res.length != servers.size())
                throw new ConsoleDbException("fail to add low util server", null, -1909456638);

            sql = "insert into \"T_Pattern_Task_Info\"(task_id, entity_id, pattern, score) values (?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            for(PowerPattern pattern: patterns) {
                st.setInt(1, taskId);
                st.setInt(2, pattern.getEntityId());
                st.setInt(3, pattern.getPatternInt());
                st.setFloat(4, (float)pattern.getScore());
                st.addBatch();
            }
            res = st.executeBatch();
            st.close();
            // The same count check is applied to the pattern batch.
            if(res.length != patterns.size())
                throw new ConsoleDbException("fail to add server pattern", null, -1909456638);

        } catch(SQLException e) {
            throw new ConsoleDbException("fail to add lus server pattern", e, -1909456638);
        } finally {
            ConnectionProvider.close(null, st, null);
        }
    }

    public void delLowUtilServers() throws ConsoleDbException{
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        lowUtilServerLock.lock();
        try {
            // This deletes every task row, not only the latest one.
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

    public UtilAnalysisResponse getLowUtilServers() throws ConsoleDbException{
        // The newest task is the one with the highest id. When no task exists, the method returns
        // null.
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
                // The SQL timestamp is converted to a java.util.Date for the response.
                res.setTimestamp(new Date(rs.getTimestamp(2).getTime()));
                //close st and rs
                st.close();
                rs.close();
                st = conn.prepareStatement(sqlInfo);
                st.setInt(1, taskId);
                rs = st.executeQuery();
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
                    // A task with no info rows yields an empty array rather than null, and the
                    // pattern array below follows the same rule.
                    res.setLowUtilizationServer(new LowUtilizationServer[0]);
                }

                st.close();
                rs.close();
                st = conn.prepareStatement(sqlPat);
                st.setInt(1, taskId);
                rs = st.executeQuery();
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
		LinkedList<SnmpTrapRecieverData> ret = new LinkedList<SnmpTrapRecieverData>();
		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		String query;
		
		try {
			// Rows are ordered by reciever_id, so callers get the receivers in the order they were
			// added.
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
            
            // The new id is read back on the same connection right after the insert and stored
            // into data. This lets the caller see the assigned id.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Snmp_Trap_Reciever", "reciever_id");
			data.setId(generatedTaskId);
            
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to addSnmpTrapReciever");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			ConnectionProvider.close(conn, statement, null);			
		}
	}

	public void editSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException{
		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		String sql;
		int index;
		
		try {
			// Only destination, port and community are updated. The id itself is never changed.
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
				// The stored event type and severity are trimmed of surrounding whitespace before
				// being put into the data object.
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

	public void savePredefinedEventSettings(LinkedList<PredefinedEventSettingData> settings) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql;
		int index;
		boolean transaction_result = false;
		
		try {
			
			// All updates share one transaction, so either every register flag changes or none
			// does.
			ConnectionProvider.openTransaction(conn);
			
			// Only the register flag is written. Event type and severity are not changed by a
			// save.
			sql = "update \"T_Predefined_Event_Settings\" set \"register\" = ? where \"event_type\" = ?";
			statement = conn.prepareStatement(sql);
			// One update is batched per setting, and a setting whose event_type matches no row
			// updates nothing without an error.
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
			// transaction_result is true only when the batch completed, and that value is what
			// finalizeOperation receives.
			ConnectionProvider.finalizeOperation(conn, transaction_result, "save Predefined Event Settings");
			ConnectionProvider.close(conn, statement, null);
		}
	}

	// =============== Email recievers ===================//

	public LinkedList<EmailReceiverData> getEmailReceivers() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		LinkedList<EmailReceiverData> ret = new LinkedList<EmailReceiverData>();
		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		String query;
		
		try {
			// Rows are ordered by receiver_id.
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
				// Passwords are stored encrypted. Each row's value is decrypted here, so the
				// returned data holds the plain password.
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
            // The password is encrypted before storage, which matches the decryption in
            // getEmailReceivers.
            String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(data.getPassword());
            statement.setString(index++, password);
            statement.setString(index++, data.getSender());
            statement.setString(index++, data.getReceiver());
            statement.setBoolean(index++, data.isCustomEventOnly());
            statement.executeUpdate();
            
            // The generated receiver id is read back on the same connection and written into data.
            int generatedId = getLatestGeneratedId(conn, "T_Email_Receiver", "receiver_id");
			data.setId(generatedId);
            
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to addEmailReceiver");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			ConnectionProvider.close(conn, statement, null);			
		}
	}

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
            // The password is re-encrypted and overwritten on every edit, so data must carry the
            // plain password even when it has not changed.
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
}
