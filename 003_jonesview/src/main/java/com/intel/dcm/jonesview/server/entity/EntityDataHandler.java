/*
 * Adapts a connector reply for JvEntity, in one of two modes. If a caller handler is given, the
 * reply is passed on to it. If not, the reply is stored and a thread blocked in getResult is
 * woken. In both modes a write, read or connect error disconnects the server first.
 */
package com.intel.dcm.jonesview.server.entity;

import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.netwrok.ErrorCode;

import java.util.concurrent.atomic.AtomicBoolean;

public class EntityDataHandler implements CmdDataHandler{
	private CmdDataHandler orgHandler;
	private AtomicBoolean isReturned = new AtomicBoolean(false);
	private JvEntity server;
	private Object returnObject;
	
	public EntityDataHandler(JvEntity server, CmdDataHandler orgHandler){
		this.server = server;
		this.orgHandler = orgHandler;
	}
	
	@Override
	public int handleData(Object unknown, int errorCode) {
		if (errorCode == ErrorCode.ERR_WRITE
				|| errorCode == ErrorCode.ERR_READ_EXECEPTION
				|| errorCode == ErrorCode.ERR_CONNECT){
			server.disconnect();
		}
		
		if (orgHandler != null){
			// compareAndSet passes only the first reply to the wrapped handler; any later reply is
			// dropped.
			if (isReturned.compareAndSet(false, true)){
				orgHandler.handleData(unknown, errorCode);
			}else{
				return 0;
			}
		}else{
			returnObject = unknown;
			// The result is stored before the flag is set, so a waiter that sees the flag also
			// sees the value.
			isReturned.set(true);
			synchronized(this){
				notifyAll();
			}
		}
		
		return 0;
	}
	
	/**
	 * Blocks until handleData has run in the stored-result mode. Interrupts are ignored and the
	 * wait resumes.
	 */
	public Object getResult(){
		synchronized(this){
			while (!isReturned.get()){
				try {
					wait();
					
				}catch (InterruptedException e) {}
			}
		}
		
		return returnObject;
	}
}
