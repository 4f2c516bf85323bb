/*
 * Blocking hand-off queue guarded by one lock with two conditions. add waits on full while a size
 * limit is set and reached, and remove waits on empty until an item arrives. Each successful call
 * signals the other side, and close wakes every waiter on both.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.infrastructure.AppLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EmailQueue<T> {
	
	private ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T>();
	private final Lock lock = new ReentrantLock();
	private final Condition full = lock.newCondition();
	private final Condition empty = lock.newCondition();
	/**
	 * Capacity; the public constructor sets UNLIMITED (-1), which turns off the size check in add.
	 */
	private int MAX;
	public final int UNLIMITED = -1;
	
	public EmailQueue() {
		this.MAX = UNLIMITED;
	}
	
	EmailQueue(int maxNumber) {
		this.MAX = maxNumber;
	}
	
	/**
	 * A timeout above zero waits that many milliseconds for room and throws on expiry, while zero
	 * or less waits with no limit. On interrupt the message is not added and the exception is only
	 * logged.
	 */
	public void add(T msg, long timeout) throws Exception{					
		lock.lock();
		try{
			if (MAX != UNLIMITED && queue.size() >= MAX) {
				if (timeout > 0) {
					if (!full.await(timeout, TimeUnit.MILLISECONDS)) {
						throw new Exception("time out");
					}
				} else {
					full.await();
				}
			}
			queue.add(msg);
			empty.signal();
		} catch (InterruptedException e) {
			AppLogger.debug(e.getMessage());
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Waits once when empty, then polls. After a wakeup from close with nothing queued, poll
	 * yields null, and an interrupt also returns null after logging.
	 */
	public T remove() {
		T msg = null;
		lock.lock();
		try {				
			if (queue.size() == 0) {
				empty.await();
			}			
			msg = queue.poll();
			
			full.signal();
		} catch (InterruptedException e) {
			AppLogger.debug(e.getMessage());
		} finally {
			lock.unlock();
		}
		return msg;
	}
	
	public void close() {
		lock.lock();
		try {
			full.signalAll();
			empty.signalAll();
		} finally {
			lock.unlock();
		}
	}
	
}
