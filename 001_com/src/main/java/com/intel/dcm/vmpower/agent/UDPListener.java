/*
 * Thread that binds the given UDP port, passes each received packet to the agent's handleCmd, and
 * sends any non-null reply back to the sender's address and port. An IOException from receiving,
 * handling or sending is printed and the loop goes on. If binding fails, the thread ends at once.
 * The exit flag is checked only between packets, since receive blocks.
 */
package com.intel.dcm.vmpower.agent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPListener extends Thread{
	public static final int BUFFER_SIZE = 1024;
	private int udpPort;
	private Agent agent;

	public UDPListener(Agent agent, int port){
		this.udpPort = port;
		this.agent = agent;
	}

	public void run() {
		Thread.currentThread().setName("UDP Listener");

		DatagramSocket serverSocket = null;
		try {
			serverSocket = new DatagramSocket(udpPort);
		}
		catch (SocketException e1) {
			System.err.println(e1.getMessage());
			return;
		}

		byte[] receiveData = new byte[BUFFER_SIZE];
		byte[] sendData = null;
		int port = 0;

		while (agent.run()) {
			try {
				// A new packet over the reused buffer restores the full 1024-byte length each
				// time, because receive shrinks it to the datagram size.
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				serverSocket.receive(receivePacket);
				
				sendData = agent.handleCmd(receivePacket);
				if(sendData != null){
					InetAddress IPAddress = receivePacket.getAddress();
					port = receivePacket.getPort();
					
					DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);
					serverSocket.send(sendPacket);
				}
			}catch (IOException e) {
				System.err.println(e.getMessage());
				continue;
			}
		}
        serverSocket.close();
	}
}
