/*
 * Tests that drive the VM power agents with raw UDP datagrams on loopback. Each test starts a
 * UDPListener around an Agent or SimAgent on its own port, sleeps so the listener can bind, then
 * sends requests with ask and checks the replies byte by byte. In the requests built here, byte 0
 * picks the request and byte 1 holds the message length. The replies checked here also carry their
 * length in byte 1. Agent tests set the static SysxenvmInfo and SysxentopInfo commands before the
 * listener starts.
 */
package com.intel.dcm.vmpower.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

import com.intel.dcm.vmpower.server.connector.VmConnector;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;

/* the agents answer the server's commands over UDP on loopback */
public class AgentTest {

    /**
     * Sends cmd as one datagram to the loopback port and returns the first reply, trimmed to its
     * received length. Replies over 1024 bytes are cut off, and no reply within 15 seconds throws
     * SocketTimeoutException and fails the test.
     */
    static byte[] ask(int port, byte... cmd) throws Exception {
        DatagramSocket s = new DatagramSocket();
        try {
            s.setSoTimeout(15000);
            s.send(new DatagramPacket(cmd, cmd.length, InetAddress.getLoopbackAddress(), port));
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            s.receive(p);
            byte[] r = new byte[p.getLength()];
            System.arraycopy(p.getData(), 0, r, 0, r.length);
            return r;
        } finally {
            s.close();
        }
    }

    static void startAgentOnTheXenStandIn(int port) throws Exception {
        // The path is resolved against the working directory, so the test must run from a
        // directory whose parent holds stubs/xen.
        String xen = new File("../stubs/xen").getAbsolutePath();
        SysxenvmInfo.vmInfoCmd = xen + "/xm list";
        SysxentopInfo.topInfoCmd = xen + "/xentop";
        new UDPListener(new Agent(), port).start();
        Thread.sleep(500);
    }

    @Test
    public void simulatorAnswersTheServerConnector() throws Exception {
        new UDPListener(new SimAgent(), 11661).start();
        Thread.sleep(500); // the listener binds its port
        VmConnector connector = new VmConnector();
        connector.connect("127.0.0.1", 11661);
        connector.setInterval(10);
        VmInfo[] vms = connector.getVmInfo();
        assertEquals(2, vms.length);
        assertEquals("Domain-0", vms[0].getName());
        assertEquals(1, vms[1].getId());
        assertEquals("Domain-1", vms[1].getName());
        // The power request {2, 3, 0} must get a 9-byte reply whose byte 1 repeats that length.
        byte[] power = ask(11661, (byte) 2, (byte) 3, (byte) 0);
        assertEquals(9, power.length);
        assertEquals(9, power[1]);
        assertEquals(1, power[6]);
        connector.disconnect();
    }

    @Test
    public void agentOnTheXenStandInSurvivesRepeatedIntervals() throws Exception {
        startAgentOnTheXenStandIn(11662);
        byte[] info = ask(11662, (byte) 3, (byte) 3, (byte) 0);
        // The & 0xff reads byte 1 unsigned, so a length over 127 is not read as negative. Byte 4
        // is the length of the first name, which starts at offset 5.
        assertEquals(info.length, info[1] & 0xff);
        assertEquals("Domain-0", new String(info, 5, info[4]));
        // the server sends SET_INTERVAL on every connect: the same and a new period, then again
        for (int period : new int[] {10, 10, 20, 10}) {
            long t = System.currentTimeMillis();
            // Each SET_INTERVAL is {1, 5, 0, period, 0}, and the agent must answer {0, 3, 0} every
            // time, including when the period repeats or changes back.
            assertArrayEquals(new byte[] {0, 3, 0}, ask(11662, (byte) 1, (byte) 5, (byte) 0, (byte) period, (byte) 0));
            assertTrue(System.currentTimeMillis() - t < 15000);
        }
        byte[] power = ask(11662, (byte) 2, (byte) 3, (byte) 0);
        assertEquals(power.length, power[1] & 0xff);
        assertEquals(0, power[3]);
    }

    @Test
    public void agentAnswersAPowerQueryBeforeAnyInterval() throws Exception {
        startAgentOnTheXenStandIn(11667);
        byte[] power = ask(11667, (byte) 2, (byte) 3, (byte) 0);
        assertEquals(power.length, power[1] & 0xff);
    }

    @Test
    public void agentWithoutAVmListingAnswersAPowerQuery() throws Exception {
        // With this path the agent has no VM listing, yet the power request must still get the
        // three-byte reply {0, 3, 0}.
        SysxenvmInfo.vmInfoCmd = new File("../stubs/xen/none").getAbsolutePath();
        new UDPListener(new Agent(), 11668).start();
        Thread.sleep(500);
        assertArrayEquals(new byte[] {0, 3, 0}, ask(11668, (byte) 2, (byte) 3, (byte) 0));
    }
}
