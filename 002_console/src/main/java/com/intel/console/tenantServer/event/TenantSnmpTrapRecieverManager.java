/*
 * Keeps an in-memory cache of SNMP trap receivers grouped by owner id, loaded from the tenant
 * database by init and emptied by close. Lookups take the read lock and hand back copies or
 * counts. Add, edit and delete take the write lock and call the database before changing the
 * cache, so a database exception leaves the cache as it was. Receivers can also be found to send a
 * test trap, or found through an event's entity to get the destinations for that event.
 */
package com.intel.console.tenantServer.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.event.EventTrapSender;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.tenantServer.datalogic.TenantDatabaseAccess;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TenantSnmpTrapRecieverManager {
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static TenantSnmpTrapRecieverManager instance = null;
	/**
	 * Owner id to that owner's receivers; every read and write of this map goes through
	 * destination_table_rw_lock.
	 */
	private HashMap<Integer, LinkedList<SnmpTrapRecieverData>> ownerIdDestinationMap = 
			new HashMap<Integer, LinkedList<SnmpTrapRecieverData>>();
	/**
	 * Lookups take the read lock; init, close, add, edit and delete take the write lock.
	 */
	ReentrantReadWriteLock  destination_table_rw_lock = new ReentrantReadWriteLock();
	
	private TenantSnmpTrapRecieverManager(){
	}
	
	public static TenantSnmpTrapRecieverManager getInstance(){
		if (instance == null)
			instance = new TenantSnmpTrapRecieverManager();
		return instance;
	}
	
	public void init() throws ConsoleDbException, ConsoleSecurityException {
		destination_table_rw_lock.writeLock().lock();
		try{
			// Replaces the whole map with the one the database returns, so any entries cached
			// earlier are dropped.
			ownerIdDestinationMap = TenantDatabaseAccess.getInstance().getSnmpTrapRecievers();
		}finally{
			destination_table_rw_lock.writeLock().unlock();
		}
	}
	
	public void close() throws ConsoleDbException, ConsoleSecurityException {
		destination_table_rw_lock.writeLock().lock();
		try{
			// Empties the map in place; init must run again before lookups return anything.
			ownerIdDestinationMap.clear();
		}finally{
			destination_table_rw_lock.writeLock().unlock();
		}
	}
	
	/**
	 * Gets list of existing SNMP Trap receivers
	 * @return copy of the owner's SNMP Trap receivers
	 */
	public LinkedList<SnmpTrapRecieverData> getSnmpTrapRecievers(int ownerId){
		destination_table_rw_lock.readLock().lock();
		try{
			// A new list, so callers cannot change the cached list; addAll copies references, so
			// the receiver objects are still shared with the cache.
			LinkedList<SnmpTrapRecieverData> ret = new LinkedList<SnmpTrapRecieverData>();
			if (ownerIdDestinationMap.containsKey(ownerId)){
				ret.addAll(ownerIdDestinationMap.get(ownerId));
			}
			return ret;
		}finally{
			destination_table_rw_lock.readLock().unlock();	
		}
	}
	
	/** Gets count of existing SNMP Trap Receivers.
	 * 
	 * @return count of SNMP Trap Receivers
	 */
	public IdResponse getSnmpTrapRecieversCount(int ownerId){
		destination_table_rw_lock.readLock().lock();
		try{
			IdResponse ret = new IdResponse();
			// Stays 0 for an owner with no entry; an owner with three receivers gets an id of 3.
			int count = 0;
			if (ownerIdDestinationMap.containsKey(ownerId))
				count = ownerIdDestinationMap.get(ownerId).size();
			ret.setId(count);
			return ret;
		}finally{
			destination_table_rw_lock.readLock().unlock();
		}
	}
	
	/**
	 * Creates new SNMP Trap receiver
	 * @param data new SNMP Trap receiver
	 * @throws ConsoleDbException
	 */
	public void addSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException{
		destination_table_rw_lock.writeLock().lock();
		try{
			// The database insert comes first; if it throws ConsoleDbException, the receiver is
			// not cached.
			TenantDatabaseAccess.getInstance().addSnmpTrapReciever(data);
			LinkedList<SnmpTrapRecieverData> destination = ownerIdDestinationMap.get(data.getOwnerId());
			// The first receiver for an owner creates that owner's list.
			if (destination == null){
				destination = new LinkedList<SnmpTrapRecieverData>();
				ownerIdDestinationMap.put(data.getOwnerId(), destination);
			}
			destination.add(data);
		}finally{
			destination_table_rw_lock.writeLock().unlock();
		}
	}
	
	/**
	 * Updates existing SNMP Trap Receiver Data
	 * @param data updated SNMP Trap receiver
	 * @throws ConsoleDbException 
	 * @throws ConsoleIllegalArgumentException 
	 */
	public void editSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException, ConsoleIllegalArgumentException{
		destination_table_rw_lock.writeLock().lock();
		try{
			SnmpTrapRecieverData oldData = null;
			LinkedList<SnmpTrapRecieverData> existingList = ownerIdDestinationMap.get(data.getOwnerId());
			if (existingList != null){
				// Only this owner's list is searched, so a receiver id held by another owner is
				// not found.
				for (SnmpTrapRecieverData existingData : existingList){
					if (existingData.getId() == data.getId()){
						oldData = existingData;
						break;
					}
				}
			}
			
			// An unknown receiver for this owner throws before the database is touched.
			if (oldData == null){
				throw new ConsoleIllegalArgumentException("", -1912012270);	
			}
			
			TenantDatabaseAccess.getInstance().editSnmpTrapReciever(data);
			// Only community, destination and port are copied onto the cached object; its other
			// fields keep their old values.
			oldData.setCommunity(data.getCommunity());
			oldData.setDestination(data.getDestination());
			oldData.setPort(data.getPort());
		}finally{
			destination_table_rw_lock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes existing SNMP Trap Reciever Data
	 * @param recieverId
	 * @param ownerId
	 * @throws ConsoleDbException
	 */
	public void deleteSnmpTrapReciever(int recieverId, int ownerId) throws ConsoleDbException{
		destination_table_rw_lock.writeLock().lock();
		try{
			SnmpTrapRecieverData oldData = null;
			LinkedList<SnmpTrapRecieverData> existingList = ownerIdDestinationMap.get(ownerId);
			if (existingList != null){
				for (SnmpTrapRecieverData existingData : existingList){
					if (existingData.getId() == recieverId){
						oldData = existingData;
						break;
					}
				}
			}
			
			// An unknown receiver returns quietly, with no database call and no exception.
			if (oldData == null){
				return;
			}
			
			TenantDatabaseAccess.getInstance().deleteSnmpTrapReciever(recieverId);
			// Runs only after the database delete returns; the owner's list stays in the map even
			// when it becomes empty.
			ownerIdDestinationMap.get(ownerId).remove(oldData);	
		}finally{
			destination_table_rw_lock.writeLock().unlock();
		}	
	}
	
	/** Checks the communication with existing SNMP Trap Receiver
	 * 
	 * @param recieverId
	 * @param ownerId 
	 * @throws IOException
	 * @throws ConsoleIoException 
	 * @throws ConsoleIllegalArgumentException
	 */
	public void testSnmpTrapReciever(int recieverId, int ownerId) throws IOException,
			ConsoleIllegalArgumentException, ConsoleIoException{ 
		// The read lock is held while the trap is sent, so writers wait until sendTestTrap
		// returns.
		destination_table_rw_lock.readLock().lock();
		try{
			SnmpTrapRecieverData data = null;
			LinkedList<SnmpTrapRecieverData> existingList = ownerIdDestinationMap.get(ownerId);
			if (existingList != null){
				for (SnmpTrapRecieverData existingData : existingList){
					if (existingData.getId() == recieverId){
						data = existingData;
						break;
					}
				}
			}
			
			if (data == null){
				throw new ConsoleIllegalArgumentException("", -1912012270);	
			}
			
			// IOException or ConsoleIoException from sending reaches the caller after the finally
			// block releases the lock.
			EventTrapSender.getInstance().sendTestTrap(data);
		}finally {
			destination_table_rw_lock.readLock().unlock();
		}
	}

	/** Resolves SNMP Trap Destination for Tenant Event
	 * 
	 * @param data
	 * @return SNMP Trap Destinations for defined event, or null if error occurred during resolving
	 */
	public LinkedList<SnmpTrapRecieverData> getTenantTrapDestination(EventData data) {
		destination_table_rw_lock.readLock().lock();
		try{
			try {
				// The owner comes from the event's entity id; a non-positive id gives null, while
				// an owner without receivers gives an empty list.
				int ownerId = TenantDcModel.getOwnerId(data.getEntityId());
				if (ownerId <= 0)
					return null;
				
				LinkedList<SnmpTrapRecieverData> res = new LinkedList<SnmpTrapRecieverData>();
				if (ownerIdDestinationMap != null && ownerIdDestinationMap.containsKey(ownerId)){
					res.addAll(ownerIdDestinationMap.get(ownerId));
				}
				return res;
			} catch (ConsoleStubException e) {
				e.printStackTrace();
				return null;
			}
		}finally{
			destination_table_rw_lock.readLock().unlock();
		}
	}

}
