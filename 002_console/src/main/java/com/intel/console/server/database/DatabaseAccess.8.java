package com.intel.console.server.database;

import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.SelectedEntity;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.dcModel.RackConnectionsData;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data access for cabinet PDU-to-rack mappings, component fault history, per-user selected
 * entities and dashboard gadget lists; each call borrows a connection from ConnectionProvider and
 * releases it in finally.
 */
public class DatabaseAccess {
	
	/**
	 * Serializes the cabinet mapping methods within this instance so the read-then-insert in
	 * addRacktoCabinetPDU cannot interleave with another mapping change made through the same
	 * object.
	 */
	private Lock cabinet_lock = new ReentrantLock();
	/**
	 * Links the given racks to a PDU, skipping racks already mapped to it; a null or empty array
	 * returns before a connection is taken.
	 */
	public void addRacktoCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException {
		if(rackIds == null || rackIds.length == 0)
			return;
		Connection conn = ConnectionProvider.getConnection();		
		PreparedStatement statement = null;
		ResultSet res = null;
		// Taken after getConnection, so a failure to obtain a connection never leaves the lock
		// held.
		this.cabinet_lock.lock();
		try {				
			String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = "+pduId;
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			// Only duplicates against existing rows are filtered; a rack repeated inside rackIds
			// itself is batched once per occurrence.
			ArrayList<Integer> existedRacks = new ArrayList<Integer>();
			while(res.next())
				existedRacks.add(res.getInt("rack_id"));
			// The select statement is closed before reuse because the finally block only closes
			// the last statement assigned to the variable.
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
			
			// If every rack already exists the batch is empty and nothing is written.
			statement.executeBatch();
			}
		catch (SQLException sqlException){
			String msg = String.format("Error while trying to add cabinet pdu mapping");
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			sqlException.getMessage()), sqlException,
					-1912078078);
		} finally{
			// Unlock runs in a nested try so the connection, statement and result set are still
			// closed even if unlock throws.
			try{
				this.cabinet_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	/**
	 * Deletes the mappings between one PDU and the listed racks; a null or empty array returns
	 * without touching the database.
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
			// Parameter 1 is the PDU id, so rack ids are bound from index 2; for rackIds {7, 9}
			// the placeholders take 2 and 3.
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
	 * Removes every mapping in which any given id appears on either side, so the ids may be PDUs,
	 * racks or both.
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
	 * Returns the rack ids mapped to a PDU, or an empty list when there are none; the result set
	 * is left to be closed along with its statement.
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
	 * Builds one entry per requested id listing the ids connected to it through the mapping table;
	 * an id with no mappings still gets an entry with an empty array.
	 */
	public RackConnectionsData[] getRackConnections(int[] ids) throws ConsoleDbException {		
		Connection conn = ConnectionProvider.getConnection();		
		PreparedStatement statement = null;
		ResultSet res = null;
		// Keyed by requested id so that each row is attached only to ids the caller asked for.
		Hashtable<Integer, LinkedList<Integer>> connectionTable = new Hashtable<Integer, LinkedList<Integer>>();
		try {
			// With ids {3, 8} the list becomes ('3','8'); an empty array gives "()".
			String rackIdString = "(";
			for(int i=0; i<ids.length; ++i) {				
				if(i!=0)
					rackIdString+=",";
				rackIdString+=("'"+ids[i]+"'");
				// A duplicate id in the input reuses one key, so the result has one entry per
				// distinct id.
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
				// A row can match on either column, so both ends are checked; when both ids were
				// requested, each is recorded on the other's list.
				LinkedList<Integer> connections = connectionTable.get(pduId);
				if(connections != null)
					connections.add(rackId);
				connections = connectionTable.get(rackId);
				if(connections != null)
					connections.add(pduId);
			}
			// Entry order follows Hashtable iteration, not the order of ids.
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
	/**
	 * Records each non-NORMAL component reported in healthData, skipping null or empty input.
	 */
	public void addServerComponentFaultHistory(HealthData healthData) throws ConsoleDbException {
		
		if(healthData == null || healthData.getHealthRawData() == null || healthData.getHealthRawData().length < 1)
			return;
		Connection conn = null;
		PreparedStatement st = null;
		HealthRawData[] faults = healthData.getHealthRawData();
		Date timestamp = healthData.getTimeStamp();
		int entityId = healthData.getEntityId();
		try {
			conn = ConnectionProvider.getConnection();
			// The NOT EXISTS guard skips a component already recorded for this entity at or after
			// this sample's timestamp, so re-sending the same health data adds no duplicate row.
			String sql = "INSERT INTO \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\","
					+ " \"timestamp\")"+
					"SELECT ?, ?, ?, ? "+
					"WHERE NOT EXISTS "+
					"(SELECT timestamp FROM \"T_Component_Fault_History\" WHERE timestamp >= ? "+
					"and \"component_name\" = ? and \"entityId\" = ?);";
					
			st = conn.prepareStatement(sql);			
			for (HealthRawData fault : faults) {
				// Status is compared case-insensitively against the NORMAL name, so a component in
				// any other status is written.
				if (!fault.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString())) {
					st.setInt(1, entityId);
					st.setString(2, fault.getComponentname());
					st.setString(3, fault.getDesc().trim());
					// Parameters 4 and 5 both take the sample time: 4 is the inserted value, 5 is
					// the lower bound of the duplicate check.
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
			// Batch failures often carry the real driver message in the chained exception, so that
			// message is preferred when present.
			SQLException cause = sqlException.getNextException() != null ? sqlException.getNextException() : sqlException;
	    	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
	    			cause.getMessage()), sqlException,
					-1912078078);
		} finally{
			ConnectionProvider.close(conn, st, null);
		}
	}
	
	/**
	 * Returns every fault and back-to-normal row for the entity, in the database's row order.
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
	 * Writes one row per component carrying healthStr as its description; a null or empty list
	 * returns before connecting.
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
				// Each row gets its own current time, so rows in one batch may differ slightly.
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
	 * Returns the user's selected entities, most recently selected first.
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
	 * Deletes then re-inserts the given entities in one transaction so their timestamps move to
	 * now and they sort first.
	 */
	public void addSelectedEntity(int userId, int[] entityIds) throws ConsoleDbException{
		if(entityIds == null || entityIds.length == 0)
			return;
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement st = null;
		// Stays false unless the batch completes, which finalizeOperation uses to decide the
		// transaction outcome.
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

			// One timestamp for the whole call, so entities added together share a selection time.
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
			// Finalizing runs before close, and close still runs if finalizing throws.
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
			// entityId -1 clears the user's whole selection list.
			if(entityId == -1)
				sql = "delete from \"T_User_Entity\" where user_id=?";
			else
				sql = "delete from \"T_User_Entity\" where user_id=? and entity_id=?";
			st = conn.prepareStatement(sql);
			int paramIndex = 1;
			st.setInt(paramIndex++, userId);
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
	 * Removes the entities from every user's selection; an empty array returns early, and a null
	 * array throws NullPointerException.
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
	 * Returns the user's gadget ids in the database's row order, which the query does not sort.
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
	 * Replaces the user's whole gadget list in one transaction, storing each gadget's position as
	 * order starting at 1.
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
			// For gadgets {12, 5} the rows are (order 1, 12) and (order 2, 5); an empty array
			// leaves the user with no gadgets.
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
			// Unlike the other transactional method, close is not nested in a finally here, so if
			// finalizeOperation throws, close is skipped.
			ConnectionProvider.finalizeOperation(conn, result, "save dashboard configuration");
			ConnectionProvider.close(conn, statement, null);
		}
	}
}
