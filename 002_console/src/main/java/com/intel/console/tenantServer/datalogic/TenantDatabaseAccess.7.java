package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.RackConnectionsData;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TenantDatabaseAccess {
	/**
	 * shadow_lock serializes shadow writes through this object; cabinet_lock does the same for the
	 * cabinet PDU mapping.
	 */
	private Lock shadow_lock = new ReentrantLock();
	private Lock cabinet_lock = new ReentrantLock();
	public Shadow[] getRoomShadow(int roomId) throws ConsoleDbException{
		LinkedList<Shadow> ret = new LinkedList<Shadow>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try{			
			// The inner join drops shadows that have no grid rows, so a shadow stored with no
			// grids is not returned by this read.
			String query = "select a.shadow_id, a.name, a.desc, b.grid_x, b.grid_y from \"T_Layout_Shadow\" a, \"T_Shadow_Grid\" b where a.shadow_id = b.shadow_id and a.room_id ="+roomId+" order by shadow_id";
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			int lastShadowId = -1;
			Shadow shadow = null;
			LinkedList<GridData> grids = new LinkedList<GridData>();
			while(res.next()){
				int shadowId = res.getInt("shadow_id");
				// Rows arrive ordered by shadow_id, so a change of id means the previous shadow
				// has all its grids; this grouping depends on that ordering.
				if(shadowId != lastShadowId){
					if(shadow != null){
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
			// The last shadow is never followed by a new id, so it is flushed here; with no rows,
			// shadow stays null and an empty array is returned.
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
			// The insert statement is closed before the variable is reused, so only the grid
			// statement is left for the finally block to close.
			ConnectionProvider.close(statement);
			// The new id is read on the same connection while shadow_lock is held, so another
			// addRoomShadow through this object cannot insert between the insert and this read.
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
				// The connection is closed before the lock is released; the nested finally
				// releases the lock even if closing throws.
				ConnectionProvider.close(conn, statement,null);
			}finally{
				shadow_lock.unlock();
			}
		}
		return shadowId;
	}	
	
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
	
	public void updateRoomShadow(Shadow shadow) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		shadow_lock.lock();
		try{
			// Steps 1 to 3 run in one transaction, so a failure partway does not leave the shadow
			// with its grids deleted and not reinserted.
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
			// Cleared after closing so the finally block does not close this statement a second
			// time when no grids are inserted.
			statement = null;
			//3.insert shadow grids
			GridData[] grids = shadow.getGrids();
			// A null or empty grid array leaves the shadow with no grid rows after the delete
			// above.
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
	
	public void addCoolingAnomalyData(CoolingAnomalyStatusData data) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		// Update first, then insert only when no row matched, so each entityId keeps at most one
		// row under this path; two concurrent calls for a new id can both see zero and both
		// insert.
		String updateSql = "update \"T_Cooling_Anomaly\" set timestamp = ?, tmax = ?, tmin = ?, tavg = ?, dtmax = ?, dtmin = ?, dtavg = ? "
				+ "where \"entityId\" = ?";
		String insertSql = "insert into \"T_Cooling_Anomaly\" (\"entityId\",timestamp,tmax,tmin,tavg,dtmax,dtmin,dtavg) values (?,?,?,?,?,?,?,?)";
		try
		{
			int count = 0;
			statement = conn.prepareStatement(updateSql);
			// Parameter indexes follow the column order in updateSql, with entityId last at 8; the
			// insert puts it first, so every index shifts by one below.
			statement.setInt(8, data.getEntityId());
			statement.setTimestamp(1, new Timestamp(data.getDate().getTime()));
			// Null measurement fields are written as SQL NULL instead of calling setInt on a null
			// Integer.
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
	public void delExpiredCoolingAnomalyData(int interval) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		String sql = "delete from \"T_Cooling_Anomaly\" where timestamp < ?";
		try
		{
			statement = conn.prepareStatement(sql);
			Date now = new Date();
			// interval is in milliseconds and subtracted from now: an interval of 3600000 deletes
			// rows older than one hour.
			statement.setTimestamp(1, new Timestamp(now.getTime() - interval));
			statement.executeUpdate();
		}catch(SQLException e){
			throw new ConsoleDbException("Fail to delete expired cooling anomaly data; sqlException: "+ e.toString(), -1912078078);
		}finally{
			ConnectionProvider.close(conn, statement,null);
		}
	}	
	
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
			// Same cutoff as delExpiredCoolingAnomalyData: rows at or after now minus interval
			// milliseconds are returned.
			statement.setTimestamp(1, new Timestamp(now.getTime() - interval));
			rs = statement.executeQuery();
			while(rs.next()){
				CoolingAnomalyStatusData data = new CoolingAnomalyStatusData();
				// Columns are read by position, so they must stay in the order entityId,
				// timestamp, tmax, tmin, tavg, dtmax, dtmin, dtavg in the table.
				data.setEntityId(rs.getInt(1));
				data.setDate(rs.getTimestamp(2));
				data.setTmax(rs.getInt(3));
				// getInt returns 0 for SQL NULL, so wasNull is checked to keep a missing value as
				// null rather than zero.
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
	
	public void addRacktoCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException{
		// An empty or null rack list returns before a connection is taken or the lock acquired.
		if(rackIds == null || rackIds.length == 0)
		{
			return;
		}
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		// cabinet_lock keeps the read of existing racks and the insert together, so two calls
		// through this object cannot both add the same pair.
		cabinet_lock.lock();
		try{			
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
				// Racks already mapped to this PDU are skipped; a rack repeated within rackIds is
				// still added once per occurrence.
				if(!existedRacks.contains(rack))
				{
					statement.setInt(1, pduId);
					statement.setInt(2, rack);
					statement.addBatch();
				}
			}
			statement.executeBatch();		
		}catch(SQLException sqlException){
			String msg = String.format("Error while trying to add cabinet pdu mapping");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", 
					msg, sqlException.getMessage()), sqlException, -1912078078);
		}finally{
			try{
				// Here the lock is released before the connection is closed; the nested finally
				// still closes it if unlocking throws.
				cabinet_lock.unlock();
			}finally{
				ConnectionProvider.close(conn, statement,null);
			}
		}
	}	
	
	public void removeRackfromCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException{
		if(rackIds == null || rackIds.length == 0)
		{
			return;
		}
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		cabinet_lock.lock();
		try{	
			// One placeholder per rack id, so the parameter count is 1 plus rackIds.length.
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
			// A row is removed when either end is one of the ids, so an id clears its mappings as
			// PDU and as rack.
			String sql = "delete from \"T_Cabinet_PDU_Mapping\" where \"pdu_id\" in ("+idsPlaceHoldes +") or \"rack_id\" in ("+idsPlaceHoldes +")";
			statement = conn.prepareStatement(sql);
			int index = 1; 
			// The loop runs twice so the same ids fill both IN lists in order: with ids {4,9} the
			// parameters are 4,9 for pdu_id then 4,9 for rack_id, four in all.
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
	public RackConnectionsData[] getRackConnections(int[] ids) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		// Every requested id gets an entry up front, so ids with no mappings still come back with
		// an empty connection array.
		Hashtable<Integer, LinkedList<Integer>> connectionTable = new Hashtable<Integer, LinkedList<Integer>>();
		try{			
			String rackIdString = "(";
			for (int i = 0; i < ids.length; i++) {
				if (i != 0) {
					rackIdString += ",";
				}
				rackIdString += "'" + ids[i] + "'";
				connectionTable.put(ids[i], new LinkedList<Integer>());
			}
			rackIdString += ")";
			String sql = "select pdu_id, rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id in "+rackIdString+ " or rack_id in "+rackIdString;
	
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			while(res.next()){
				int pduId = res.getInt("pdu_id");
				int rackId = res.getInt("rack_id");
				// A row matches on either column, so each end is looked up and only ids that were
				// requested receive the other end.
				LinkedList<Integer> connections = connectionTable.get(pduId);
				if (connections != null) {
					connections.add(rackId);
				}
				connections = connectionTable.get(rackId);
				if (connections != null) {
					connections.add(pduId);
				}
			}
			// Result order follows the Hashtable, not the order of ids; duplicate ids collapse to
			// one entry.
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
	
}
