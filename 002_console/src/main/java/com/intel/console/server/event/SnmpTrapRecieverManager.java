/*
 * Caches the SNMP trap destinations from the database behind a read-write lock. init replaces the
 * list, and add, edit and delete write the database first and change the list only if that write
 * succeeds. Readers get copies or counts. EventTrapSender reads a copy for every event trap, and
 * the test method hands one found destination to its test send.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIoException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The console's (global) SNMP trap destinations, kept in step with T_Snmp_Trap_Reciever.
 */
public class SnmpTrapRecieverManager {
	private static SnmpTrapRecieverManager instance = new SnmpTrapRecieverManager();
	/**
	 * Replaced whole by init and changed in place by add, edit and delete; every access goes
	 * through lock.
	 */
	private LinkedList<SnmpTrapRecieverData> destinations = new LinkedList<SnmpTrapRecieverData>();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private SnmpTrapRecieverManager() {
	}

	public static SnmpTrapRecieverManager getInstance() {
		return instance;
	}

	public void init() throws ConsoleDbException {
		// Read before the lock is taken; if the query throws, the old list stays.
		LinkedList<SnmpTrapRecieverData> list = DatabaseAccess.getInstance().getSnmpTrapRecievers();
		lock.writeLock().lock();
		try {
			destinations = list;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void close() {
		lock.writeLock().lock();
		try {
			// After this, traps go to no global destination until init runs again.
			destinations.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * @return a copy of the destinations
	 */
	public LinkedList<SnmpTrapRecieverData> getSnmpTrapRecievers() {
		lock.readLock().lock();
		try {
			// A shallow copy: callers may add or remove entries freely, but the entry objects are
			// the cached ones.
			return new LinkedList<SnmpTrapRecieverData>(destinations);
		} finally {
			lock.readLock().unlock();
		}
	}

	public IdResponse getSnmpTrapRecieversCount() {
		lock.readLock().lock();
		try {
			IdResponse ret = new IdResponse();
			ret.setId(destinations.size());
			return ret;
		} finally {
			lock.readLock().unlock();
		}
	}

	public void addSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException {
		lock.writeLock().lock();
		try {
			// If the insert throws, the destination is not cached, so the memory list and the
			// table stay alike.
			DatabaseAccess.getInstance().addSnmpTrapReciever(data);
			destinations.add(data);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void editSnmpTrapReciever(SnmpTrapRecieverData data)
			throws ConsoleDbException, ConsoleIllegalArgumentException {
		lock.writeLock().lock();
		try {
			// An unknown id throws here, before the database is touched.
			SnmpTrapRecieverData old = find(data.getId());
			DatabaseAccess.getInstance().editSnmpTrapReciever(data);
			destinations.set(destinations.indexOf(old), data);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void deleteSnmpTrapReciever(int recieverId) throws ConsoleDbException {
		lock.writeLock().lock();
		try {
			DatabaseAccess.getInstance().deleteSnmpTrapReciever(recieverId);
			// Removes every cached entry with that id; an id not in the list changes nothing in
			// memory.
			destinations.removeIf(one -> one.getId() == recieverId);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Sends a test trap to the destination.
	 */
	public void testSnmpTrapReciever(int recieverId)
			throws ConsoleIllegalArgumentException, ConsoleIoException, IOException {
		SnmpTrapRecieverData data;
		lock.readLock().lock();
		try {
			// The found object is used after the read lock is released, so the send itself runs
			// unlocked.
			data = find(recieverId);
		} finally {
			lock.readLock().unlock();
		}
		// Send failures come back from EventTrapSender as ConsoleIoException.
		EventTrapSender.getInstance().sendTestTrap(data);
	}

	private SnmpTrapRecieverData find(int recieverId) throws ConsoleIllegalArgumentException {
		for (SnmpTrapRecieverData one : destinations) {
			if (one.getId() == recieverId) {
				return one;
			}
		}
		// Both an empty list and an unknown id end here with the same exception.
		throw new ConsoleIllegalArgumentException("", -1912012270);
	}
}
