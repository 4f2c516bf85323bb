/*
 * Stores and reads monitoring data in relational tables over JDBC: devices, named properties,
 * event definitions, triggered event records, and per-sample performance, node and edge values.
 * Each public method takes a connection from the DBManager singleton, runs one prepared statement
 * or one batch, and closes its resources in finally. An SQLException is logged through Logger and
 * never rethrown, so queries return an empty array, null or -1 on failure. processData shares one
 * connection across three private batch writers. delServerData is the only method that groups
 * statements in an explicit transaction.
 */
package com.intel.dcm.jonesview.server.db;

import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.entity.JvEntity;
import com.intel.dcm.jonesview.server.rmi.helper.EdgeData;
import com.intel.dcm.jonesview.server.rmi.helper.JvConditionOperator;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventType;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceInfoBean;
import com.intel.dcm.jonesview.server.rmi.helper.ServerPerformanceInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Has no fields; every method opens and closes its own connection, so calls share no state through
 * the instance.
 */
public class DataLogicImpl implements DataLogic {

	@Override
	// add one record into Jv_Device table
	public void saveServer(JvEntity server) {
		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "INSERT INTO \"Jv_Device\"(id, ip, service, autoevent) VALUES(?, ?, ?, ?)";
			st = conn.prepareStatement(sql);
			st.setInt(1, server.getId());
			st.setString(2, server.getIp());
			st.setInt(3, server.getServicePort());
			st.setInt(4, server.getAutoEvent());
			st.executeUpdate(); // execute the INSERT sql		
		} catch (SQLException e) {
			Logger.error("fail to add server", e);
		} finally {
			// The null checks cover a failure in getConn or prepareStatement, where the later
			// resources were never assigned.
			try {
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after adding server", e);
			}
		}
	}

	@Override
	// delete one record from Jv_Device table
	public void deleteServer(int id) {

		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "DELETE FROM \"Jv_Device\" WHERE id = ?";
			st = conn.prepareStatement(sql);
			st.setInt(1, id);
			st.executeUpdate(); // execute the DELETE sql
		} catch (SQLException e) {
			Logger.error("fail to delete server", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after deleting server", e);
			}
		}
	}

	@Override
	// get all servers from Jv_Device table
	public JvEntity[] getAllServers() {
		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;
		LinkedList<JvEntity> serverList = new LinkedList<JvEntity>();

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "SELECT id, ip, service, autoevent FROM \"Jv_Device\"";
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			while (rs.next()) {
				// Columns are read by position in the order of the SELECT list, so reordering that
				// list means changing these indexes too. The fifth constructor argument is not
				// loaded from this table and is passed as null.
				serverList.add(new JvEntity(rs.getInt(1), rs.getString(2), rs
						.getInt(3), rs.getInt(4), null));
			}

		} catch (SQLException e) {
			Logger.error("fail to get all servers", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after getting all servers",
						e);
			}
		}

		return serverList.toArray(new JvEntity[0]);
	}
	
	
	/**
	 * Returns the value of the first row matching the name, or null when no row matches or the
	 * query fails; both cases are logged.
	 */
	private String getProperty(String propertyName) {
		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;
		String propertyValue = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "SELECT value FROM \"Jv_Property\" WHERE name = ?";
			st = conn.prepareStatement(sql);
			st.setString(1, propertyName);
			rs = st.executeQuery();
			if(rs.next()) {
				propertyValue = rs.getString(1);
			} else {
				Logger.error("fail to get " + propertyName);
			}
		} catch (SQLException e) {
			Logger.error("fail to get " + propertyName, e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after getting " + propertyName, e);
			}
		}

		return propertyValue;
	}
	
	
	/**
	 * Falls back to 60 when the property is missing or unreadable. A stored "30" returns 30. A
	 * non-numeric value makes Integer.parseInt throw NumberFormatException, which is not caught
	 * here.
	 */
	public int getSamplingInterval() {
		String value =  getProperty("sampling_interval");
		if(null != value) {
			return Integer.parseInt(value);
		}
		return 60;
	}
	
	
	/**
	 * Issues only an UPDATE, so a name with no existing row is not created; zero affected rows
	 * pass without any log. The timestamp column is set to the current time on each save.
	 */
	private void setProperty(String name, String value) {
		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "UPDATE \"Jv_Property\" SET value = ?, timestamp = ? WHERE name = ?";		
			st = conn.prepareStatement(sql);
			st.setString(1, value);
			java.util.Date now = new java.util.Date();
			st.setTimestamp(2, new Timestamp(now.getTime()));
			st.setString(3, name);			
			st.executeUpdate(); // execute the UPDATE sql
		} catch (SQLException e) {
			Logger.error("fail to save " + name, e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after saving " + name, e);
			}
		}
	}
	
	/**
	 * Stores the number as a decimal string, e.g. 45 becomes "45", which getSamplingInterval
	 * parses back.
	 */
	public void saveSamplingInterval(int value) {		
		setProperty("sampling_interval", value + "");
	}
	
	
	@Override
	// remove server data from Jv_Performance_Data, Jv_Event, Jv_Event_Data table
	// if server exists
	public void delServerData(int id) {

		PreparedStatement st = null;
		Connection conn = null;

		try {					
			conn = DBManager.getInstance().getConn();
			// start to process a transaction
			conn.setAutoCommit(false);

			// delete event records belong to given server
			String sql = "DELETE FROM \"Jv_Event\" WHERE device_id = ?";
			st = conn.prepareStatement(sql);
			st.setInt(1, id);
			st.executeUpdate();
			// delete performance data records belong to given server
			sql = "DELETE FROM \"Jv_Performance_Data\" WHERE device_id = ?";
			st = conn.prepareStatement(sql);
			st.setInt(1, id);
			st.executeUpdate();
			// delete event data records belong to given server
			sql = "DELETE FROM \"Jv_Event_Data\" WHERE device_id = ?";
			st = conn.prepareStatement(sql);
			st.setInt(1, id);
			st.executeUpdate();
			// end the transaction
			conn.commit();
		} catch (SQLException e) {			
			try {
				// Undoes whichever of the three deletes already ran in this transaction before the
				// failure.
				conn.rollback();
			} catch (SQLException e1) {
				Logger.error("fail to rollback when deleting server data");
			}
			Logger.error("fail to delete server data", e);		
		} finally {
			try {
				// Other methods in this class issue statements without calling commit, so they
				// depend on auto commit being back on.
				conn.setAutoCommit(true); // reset auto commit
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after deleting event", e);
			}
		}

	}


	@Override
	// Adds a record to Jv_Event table
	public int saveEvent(JvEvent event) {
		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;
		int eventId = -1;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "INSERT INTO \"Jv_Event\"(device_id, device_other, type, operator, threshold, mode) VALUES(?, ?, ?, ?, ?, ?) RETURNING id";
			st = conn.prepareStatement(sql);
			st.setInt(1, event.getServerId());
			st.setInt(2, event.getOtherServerId());
			// Enum constants are stored by name() and read back with valueOf in getAllEvents and
			// getEvent. Renaming a constant makes older rows fail to load.
			st.setString(3, event.getType().name());
			st.setString(4, event.getOperator().name());
			st.setInt(5, event.getThreshold());
			st.setInt(6, event.getMode());
			rs = st.executeQuery();
			if (rs.next()) {
				eventId = rs.getInt(1);
			} else {
				Logger.error("fail to add event");
			}
		} catch (SQLException e) {
			Logger.error("fail to add event", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after adding event", e);
			}
		}

		return eventId;
	}

	@Override
	// loads all events from Jv_Event table
	public JvEvent[] getAllEvents() {
		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;
		LinkedList<JvEvent> eventsList = new LinkedList<JvEvent>();

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "SELECT id, device_id, device_other, type, operator, threshold, mode FROM \"Jv_Event\"";
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			while (rs.next()) {
				eventsList.add(new JvEvent(rs.getInt(1), rs.getInt(2), rs
						.getInt(3), JvEventType.valueOf(rs.getString(4)),
						JvConditionOperator.valueOf(rs.getString(5)), rs
								.getInt(6), rs.getInt(7)));
			}

		} catch (SQLException e) {
			Logger.error("fail to get all events", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after getting all events",
						e);
			}
		}

		return eventsList.toArray(new JvEvent[0]);
	}

	@Override
	public JvEvent getEvent(int serverId, int otherServerId, JvEventType type) {
		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;
		JvEvent event = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "SELECT id, device_id, device_other, type, operator, threshold, mode FROM \"Jv_Event\" WHERE device_id = ? AND device_other = ? AND type = ?";
			st = conn.prepareStatement(sql);
			st.setInt(1, serverId);
			st.setInt(2, otherServerId);
			st.setString(3, type.name());
			rs = st.executeQuery();
			while (rs.next()) {
				event = new JvEvent(rs.getInt(1), rs.getInt(2), rs.getInt(3),
						JvEventType.valueOf(rs.getString(4)),
						JvConditionOperator.valueOf(rs.getString(5)),
						rs.getInt(6), rs.getInt(7));
			}
		} catch (SQLException e) {
			Logger.error("fail to get all events", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after getting all events",
						e);
			}
		}
		return event;
	}

	// removes a selected record from Jv_Event table
	@Override
	public void removeEvent(int eventId) {

		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "DELETE FROM \"Jv_Event\" WHERE id = ?";
			st = conn.prepareStatement(sql);
			st.setInt(1, eventId);
			st.executeUpdate();
		} catch (SQLException e) {
			Logger.error("fail to delete event", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after deleting event", e);
			}
		}
	}

	// removes all records from Jv_Event table
	@Override
	public void removeAllEvents() {

		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "DELETE FROM \"Jv_Event\"";
			st = conn.prepareStatement(sql);
			st.executeUpdate();
		} catch (SQLException e) {
			Logger.error("fail to delete event", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after deleting event", e);
			}
		}
	}

	// Adds a list of records to Jv_Event_Data table
	@Override
	public void saveEventData(List<JvEventData> eventData) {

		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "INSERT INTO \"Jv_Event_Data\"(device_id, device_other, type, operator, threshold, value, timestamp) VALUES(?, ?, ?, ?, ?, ?, ?)";
			st = conn.prepareStatement(sql);
			for (JvEventData oneData : eventData) {
				st.setInt(1, oneData.getEvent().getServerId());
				st.setInt(2, oneData.getEvent().getOtherServerId());
				st.setString(3, oneData.getEvent().getType().name());
				st.setString(4, oneData.getEvent().getOperator().name());
				st.setInt(5, oneData.getEvent().getThreshold());
				st.setInt(6, oneData.getValue());
				st.setTimestamp(7, new Timestamp(oneData.getTimestamp()
						.getTime()));
				st.addBatch(); // performance optimization using batch
			}

			// execute the common INSERTs at once
			int[] res = st.executeBatch();
			// executeBatch returns one update count per added command, so a length different from
			// the list size is only logged.
			if (res.length != eventData.size()) {
				Logger.error("something wrong when adding event data");
			}

		} catch (SQLException e) {
			Logger.error("fail to add event data", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after adding event data", e);
			}
		}
	}

	@Override
	// query event data from Jv_Event_Data table
	public JvEventData[] queryEventData(int serverId, Date startTime, Date endTime) {

		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;

		LinkedList<JvEventData> eventDataList = new LinkedList<JvEventData>();

		try {
			conn = DBManager.getInstance().getConn();
			String sql = null;
			if (serverId > 0) {
				sql = "SELECT device_id, device_other, type, operator, threshold, value, timestamp FROM \"Jv_Event_Data\" WHERE device_id = ? AND timestamp > ? AND timestamp < ? ORDER BY timestamp DESC LIMIT 10";
				st = conn.prepareStatement(sql);
				st.setInt(1, serverId);
				st.setTimestamp(2, new Timestamp(startTime.getTime()));
				st.setTimestamp(3, new Timestamp(endTime.getTime()));
			} else {
				sql = "SELECT device_id, device_other, type, operator, threshold, value, timestamp FROM \"Jv_Event_Data\" WHERE timestamp > ? AND timestamp < ? ORDER BY timestamp DESC LIMIT 10";
				st = conn.prepareStatement(sql);
				st.setTimestamp(1, new Timestamp(startTime.getTime()));
				st.setTimestamp(2, new Timestamp(endTime.getTime()));
			}
			rs = st.executeQuery();
			while (rs.next()) {
				// No event id is selected from this table, so -1 is passed in its place.
				eventDataList.add(new JvEventData(-1, rs.getInt(1),
						rs.getInt(2), JvEventType.valueOf(rs.getString(3)),
						JvConditionOperator.valueOf(rs.getString(4)), 
						rs.getInt(5), rs.getInt(6),
						new Date(rs.getTimestamp(7).getTime())));
			}

		} catch (SQLException e) {
			Logger.error("fail to get query event data", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after quering event data", e);
			}
		}

		return eventDataList.toArray(new JvEventData[0]);

	}

	@Override
	// removes records related to a given server, or all records
	// from Jv_Event_Data table
	public void removeEventData(int serverId) {

		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = null;
			// delete records related to a given server
			if (serverId > 0) {
				sql = "DELETE FROM \"Jv_Event_Data\" WHERE device_id = ?";
				st = conn.prepareStatement(sql);
				st.setInt(1, serverId);
			} else {
				// delete all records if no given server
				sql = "DELETE FROM \"Jv_Event_Data\"";
				st = conn.prepareStatement(sql);
			}
			st.executeUpdate();
		} catch (SQLException e) {
			Logger.error("fail to delete event data", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after deleting event data", e);
			}
		}
	}

	@Override
	// query performance data from Jv_Performance_Data table
	public PerformanceData[] getPerformanceData(int serverId, int port, Date startTime,
			Date endTime) {

		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;
		LinkedList<PerformanceData> dataList = new LinkedList<PerformanceData>();

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "SELECT device_id, timestamp, port, avg, percentile, throughput FROM \"Jv_Performance_Data\" WHERE device_id = ? AND client_id = 0 AND port = ? AND timestamp > ? AND timestamp < ? ORDER BY timestamp";
			st = conn.prepareStatement(sql);
			st.setInt(1, serverId);							
			st.setInt(2, port);
			st.setTimestamp(3, new Timestamp(startTime.getTime()));
			st.setTimestamp(4, new Timestamp(endTime.getTime()));
			rs = st.executeQuery();
			while (rs.next()) {
				// The client id is fixed at 0, matching the client_id filter in the query.
				dataList.add(new PerformanceData(rs.getInt(1), 0, new Date(
						rs.getTimestamp(2).getTime()), rs.getInt(3), rs
						.getInt(4), rs.getInt(5), rs.getInt(6)));
			}

		} catch (SQLException e) {
			Logger.error("fail to get performance data", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after getting performance data",
						e);
			}
		}

		return dataList.toArray(new PerformanceData[0]);
	}

	@Override
	// delete all performance data from Jv_Performance_Data table
	public void removeAllPerformanceData() {
		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "DELETE FROM \"Jv_Performance_Data\"";
			st = conn.prepareStatement(sql);
			st.executeUpdate();
		} catch (SQLException e) {
			Logger.error("fail to delete all performance data", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after deleting all performance data", e);
			}
		}

	}

	@Override
	public void setAutoEventStatus(int id, int status) {

		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "UPDATE \"Jv_Device\" SET autoevent = ? WHERE id = ?";
			st = conn.prepareStatement(sql);
			st.setInt(1, status);
			st.setInt(2, id);			
			st.executeUpdate();
		} catch (SQLException e) {
			Logger.error("fail to change autoevent status", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after changing autoevent status", e);
			}
		}
	}
	
	@Override
	public void processData(Date timeStamp, List<ServerPerformanceInfo> pData) {
		Connection conn = null;
		Timestamp ts = new Timestamp(timeStamp.getTime());
		
		try {
			conn = DBManager.getInstance().getConn();
			// add performance data
			addPerfData(conn, ts, pData);
			// add node data
			addNodeData(conn, ts, pData);
			// add edge data
			addEdgeData(conn, ts, pData);
		} catch (SQLException e) {
			Logger.error("fail to add performance, node and edge data", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after adding" +
						" performance, node and edge data", e);
			}
		}		
	}
	
	/**
	 * For each server, writes one summary row with client_id 0 and the real port. It then writes
	 * one row per front end with client_id set to that device's id, and one row per back end with
	 * client_id set to the negated id; both use port 0. Example: server 5 on port 8080 with front
	 * end 7 and back end 9 gives rows (5, 0, 8080), (5, 7, 0) and (5, -9, 0).
	 */
	private void addPerfData(Connection conn, Timestamp ts, 
			List<ServerPerformanceInfo> pData) {
		
		PreparedStatement st = null;	
		
		try {
			String sql = "INSERT INTO \"Jv_Performance_Data\"" +
					"(device_id, client_id, timestamp, port, avg, percentile, throughput)" +
					" VALUES(?, ?, ?, ?, ?, ?, ?)";
			st = conn.prepareStatement(sql);

			int dataLen = 0;
			for (ServerPerformanceInfo oneData : pData) {
				int deviceId = oneData.getServiceLatency().getDeviceId();
				st.setInt(1, deviceId); // server summary
				st.setInt(2, 0); 
				st.setTimestamp(3, ts);
				st.setInt(4, oneData.getPort());
				st.setInt(5, oneData.getServiceLatency().getAvg());
				st.setInt(6, oneData.getServiceLatency().getPercentile());
				st.setInt(7, oneData.getServiceLatency().getThroughput());
				st.addBatch(); // performance optimization using batch
				// dataLen counts every addBatch call so the batch result length can be checked
				// against it.
				dataLen += 1;
				for(PerformanceInfoBean pib : oneData.getFrontEnds()) {
					st.setInt(1, deviceId); // front end client
					st.setInt(2, pib.getDeviceId());
					st.setTimestamp(3, ts);
					st.setInt(4, 0);
					st.setInt(5, pib.getAvg());
					st.setInt(6, pib.getPercentile());
					st.setInt(7, pib.getThroughput());
					st.addBatch(); // performance optimization using batch
					dataLen += 1;
				}
				
				for(PerformanceInfoBean pib : oneData.getBackEnds()) {
					st.setInt(1, deviceId); // back end server
					st.setInt(2, -pib.getDeviceId()); // negated id marks a back end
					st.setTimestamp(3, ts);
					st.setInt(4, 0);
					st.setInt(5, pib.getAvg());
					st.setInt(6, pib.getPercentile());
					st.setInt(7, pib.getThroughput());
					st.addBatch(); // performance optimization using batch
					dataLen += 1;
				}					
			}

			// execute the common INSERTs at once
			int[] res = st.executeBatch();
			if (res.length != dataLen) {
				Logger.error("something wrong when adding performance data");
			}

		} catch (SQLException e) {
			Logger.error("fail to add performance data", e);
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after adding performance data", e);
			}
		}		
	}
	
	/**
	 * Writes one row per server holding getPt() as the node value, keyed by the device id from the
	 * service latency.
	 */
	private void addNodeData(Connection conn, Timestamp ts, 
			List<ServerPerformanceInfo> pData) {

		PreparedStatement st = null;		

		try {
			String sql = "INSERT INTO \"Jv_Node_Data\"(device_id, value, timestamp) VALUES(?, ?, ?)";
			st = conn.prepareStatement(sql);

			for (ServerPerformanceInfo oneData : pData) {
				int deviceId = oneData.getServiceLatency().getDeviceId();
				st.setInt(1, deviceId);
				st.setInt(2, oneData.getPt());
				st.setTimestamp(3, ts);
				st.addBatch(); // performance optimization using batch
			}

			// execute the common INSERTs at once
			int[] res = st.executeBatch();
			if (res.length != pData.size()) {
				Logger.error("something wrong when adding node data");
			}

		} catch (SQLException e) {
			Logger.error("fail to add node data", e);
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after adding performance data", e);
			}
		}
	}
	
	/**
	 * Edges are derived from the whole sample list by ServerPerformanceInfo.toEdgeList before any
	 * statement is prepared.
	 */
	private void addEdgeData(Connection conn, Timestamp ts, 
			List<ServerPerformanceInfo> pData) {
		
		List<EdgeData> edl = ServerPerformanceInfo.toEdgeList(pData);
		PreparedStatement st = null;		

		try {
			String sql = "INSERT INTO \"Jv_Edge_Data\"(device_start, device_end, value, timestamp) VALUES(?, ?, ?, ?)";
			st = conn.prepareStatement(sql);
			
			int count = 0;
			for (EdgeData ed : edl) {
				// Edges with a value of 0 or less are logged and left out of the batch.
				if(ed.getValue() <= 0) {
					Logger.error("invalid edge data " + ed.toString());
					continue;
				}
				// count only includes batched edges, so skipped ones do not cause a mismatch.
				// Example: values 4, 0 and 2 give count 2.
				count += 1;
				st.setInt(1, ed.getSource()); // source
				st.setInt(2, ed.getDestination()); // destination
				st.setInt(3,ed.getValue()); // value
				st.setTimestamp(4, ts);
				st.addBatch(); // performance optimization using batch
			}			
			
			// execute the common INSERTs at once
			int[] res = st.executeBatch();
			if (res.length != count) {
				Logger.error("something wrong when adding edge data");
			}

		} catch (SQLException e) {
			Logger.error("fail to add edge data", e);
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after adding edge data", e);
			}
		}
	}
	
	@Override
	public int getEdgeThreshold(Date startTime, Date endTime) {
		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;
		LinkedList<Integer> tls = new LinkedList<Integer>();

		try {
			conn = DBManager.getInstance().getConn();
			String sql = "SELECT value FROM \"Jv_Edge_Data\" WHERE timestamp > ? AND timestamp < ? ORDER BY timestamp";
			st = conn.prepareStatement(sql);
			st.setTimestamp(1, new Timestamp(startTime.getTime()));
			st.setTimestamp(2, new Timestamp(endTime.getTime()));
			rs = st.executeQuery();
			while (rs.next()) {
				tls.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			Logger.error("fail to get node data", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after getting node data", e);
			}
		}
		
		// Besides asking for enough samples, this keeps the index below non-negative: with 1
		// value, 1 * 99 / 100 - 1 would be -1.
		if(tls.size() < 10) {
			return -1;
		}
		
		// Values are copied into a primitive array so Arrays.sort orders them ascending. Because
		// the values are sorted here, the query's ORDER BY does not affect the result.
		int ta[] = new int[tls.size()];
		int index = 0;
		for(Integer i : tls) {
			ta[index++] = i.intValue();
		}
		// sort edge data for data analysis
		Arrays.sort(ta);		
		// Integer division picks the index. With 10 values, 10 * 99 / 100 - 1 = 8, which is the
		// second largest. With 200 values it is index 197, the fourth largest.
		return ta[ta.length * 99 / 100 - 1];
	}
	
	
	@Override
	public NodeData[] getNodeData(int serverId, Date startTime,
			Date endTime) {
		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;
		LinkedList<NodeData> dataList = new LinkedList<NodeData>();

		try {
			conn = DBManager.getInstance().getConn();

			String sql = "SELECT device_id, timestamp, value FROM \"Jv_Node_Data\" WHERE device_id = ? AND timestamp > ? AND timestamp < ? ORDER BY timestamp";
			st = conn.prepareStatement(sql);
			st.setInt(1, serverId);
			st.setTimestamp(2, new Timestamp(startTime.getTime()));
			st.setTimestamp(3, new Timestamp(endTime.getTime()));
			rs = st.executeQuery();
			while (rs.next()) {
				dataList.add(new NodeData(rs.getInt(1), new Date(rs.getTimestamp(2).getTime()),
						rs.getInt(3)));
			}

		} catch (SQLException e) {
			Logger.error("fail to get node data", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				Logger.error("fail to close resource after getting node data",
						e);
			}
		}
		return dataList.toArray(new NodeData[0]);
	}

}
