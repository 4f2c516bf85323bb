/*
 * Ties a monitored server record to the connector that talks to it, and keeps connection state in
 * an atomic flag. Each command is forwarded to the connector. Most commands hand over an
 * EntityDataHandler bound to this entity, which may wrap a caller's handler. pullClients and
 * getAllServicePort read that handler's result as soon as the connector call returns, so the
 * connector must have delivered the reply by then.
 */
package com.intel.dcm.jonesview.server.entity;

import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.IConnector;
import com.intel.dcm.jonesview.server.netwrok.ErrorCode;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;

import java.util.concurrent.atomic.AtomicBoolean;

public class JvEntity extends JvServerData {
	private static final long serialVersionUID = 9135518367154748612L;
	
	/**
	 * The constructor accepts null here, but every command method uses it directly, so setConector
	 * must supply a connector before any command.
	 */
	private IConnector connector;
	/**
	 * Atomic, so the connector callbacks that set the flag and the readers that check it see the
	 * latest value without locking.
	 */
	private AtomicBoolean connected;

	public JvEntity(int id, String ip, int servicePort, int autoEvent, IConnector connector) {
		
		this.id = id;
		this.ip = ip;
		this.servicePort = servicePort;
		this.autoEvent = autoEvent;
		this.connector = connector;
		if (connector != null){
			connector.setIp(ip);
		}
		connected = new AtomicBoolean(false);
	}
	
	public void setConector(IConnector connector){
		this.connector = connector;
		// Gives the new connector the current ip so that it targets this server.
		connector.setIp(ip);
	}
	
	@Override
	public void setIp(String ip){
		super.setIp(ip);
		// Keeps the connector's target in step with the stored ip.
		connector.setIp(ip);
	}
	
	public void setTimeout(int ms){
		connector.setTimeout(ms);
	}
	
	public void setConnected(boolean status){
		connected.set(status);
	}
	
	public boolean isConnected(){
		return connected.get();
	}
	
	public void connect(){
		this.connector.connect(new CmdDataHandler(){
			@Override
			public int handleData(Object unknown, int errorCode){
				// A successful connect sets the flag. Any error code starts a disconnect instead,
				// whose callback clears the flag.
				if (errorCode == ErrorCode.NO_ERR){
					JvEntity.this.setConnected(true);
				}else{
					JvEntity.this.disconnect();
				}
				
				return 0;
			}
		});
	}
	
	public void disconnect(){
		this.connector.disconnect(new CmdDataHandler(){
			@Override
			public int handleData(Object unknown, int errorCode){
				JvEntity.this.setConnected(false);
				
				return 0;
			}
		});
	}
	
	public void clearClients(){
		// A null handler means the reply is handled only inside EntityDataHandler.
		EntityDataHandler edh = new EntityDataHandler(this, null);
		
		this.connector.clearClients(edh);
	}
	
	/**
	 * The reply goes to the internal handler, which passes it on to dh.
	 */
	public void setClients(String[] ips, CmdDataHandler dh){
		EntityDataHandler edh = new EntityDataHandler(this, dh);
		this.connector.setClients(ips, edh);
	}
	
	public String[] pullClients(){
		EntityDataHandler edh = new EntityDataHandler(this, null);
		this.connector.pullClients(edh);
		
		// The cast requires the pull reply to have been stored as a String array.
		return (String[])edh.getResult();
	}
	
	@Override
	public void setServicePort(int port){
		super.setServicePort(port);
		
		// The stored port is updated first, then the connector is told to change it.
		this.connector.setServicePort(port, new EntityDataHandler(this, null));
	}
	
	public void getLatency(CmdDataHandler dh){
		this.connector.getLatency(new EntityDataHandler(this, dh));
	}
	
	public void getAllLatency(CmdDataHandler dh){
		this.connector.getAllLatency(new EntityDataHandler(this, dh));
	}
	
	public void getServiceLatency(CmdDataHandler dh){
		this.connector.getServiceLatency(new EntityDataHandler(this, dh));
	}
	
	public int[] getAllServicePort(){
		EntityDataHandler edh = new EntityDataHandler(this, null); 
		this.connector.getAllServicePort(edh);
		
		return (int[])edh.getResult();
	}
	
	public void setInterval(int interval){
		EntityDataHandler edh = new EntityDataHandler(this, null);
		this.connector.setInterval(interval, edh);
	}
}
