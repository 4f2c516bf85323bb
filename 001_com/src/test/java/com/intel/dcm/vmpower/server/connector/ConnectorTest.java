/*
 * Tests VmConnector against a hand-written agent socket. slowAgent answers every datagram with a
 * fixed one-VM power reply, and poll turns the asynchronous GetVmPowerCallback into a blocking
 * result. One test checks that a delayed reply is still decoded. The other checks that a connector
 * whose first call failed recovers once an agent binds the port.
 */
package com.intel.dcm.vmpower.server.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.intel.dcm.vmpower.server.network.UDPConnException;

/* the server side of the agent protocol */
public class ConnectorTest {

    /* answers each GET_VM_POWER after a delay with vm 1 at -3 W */
    static DatagramSocket slowAgent(int port, final long delay) throws Exception {
        // Bound before returning, so a request sent after the call finds the port open. Closing
        // the socket ends the thread through the exception from receive.
        final DatagramSocket s = new DatagramSocket(port);
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(new byte[16], 16);
                        s.receive(p);
                        Thread.sleep(delay);
                        // Byte 1 holds the length 6. One 3-byte entry follows the header, for VM
                        // 1, with two power bytes that the test expects to read as -3.
                        byte[] r = {0, 6, 0, 1, (byte) 0xFD, (byte) 0xFF};
                        s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // socket closed: done
                }
            }
        }.start();
        return s;
    }

    static VmPowerData[] poll(VmConnector c) throws Exception {
        // Capacity 1 and a "none" marker, because the queue refuses null. poll gives null both for
        // a null result and when nothing arrives within 10 s.
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        c.getVmPower(new GetVmPowerCallback(new IPowerDataHandler() {
            public void processPowerData(VmPowerData[] powerData) {
                got.add(powerData == null ? "none" : powerData);
            }
        }));
        Object r = got.poll(10, TimeUnit.SECONDS);
        return r instanceof VmPowerData[] ? (VmPowerData[]) r : null;
    }

    @Test
    public void slowReplyWithinTheTimeoutIsDecodedSigned() throws Exception {
        DatagramSocket agent = slowAgent(11663, 200);
        VmConnector c = new VmConnector();
        c.connect("127.0.0.1", 11663);
        VmPowerData[] data = poll(c);
        assertNotNull(data);
        assertEquals(1, data[0].vmid);
        assertEquals(-3, data[0].power);
        c.disconnect();
        agent.close();
    }

    @Test
    public void connectionRecoversOnceTheAgentAnswers() throws Exception {
        VmConnector c = new VmConnector();
        c.connect("127.0.0.1", 11664);
        try {
            c.getVmInfo(); // nobody listens: port unreachable
        } catch (UDPConnException expected) {
        }
        assertNull(poll(c));
        DatagramSocket agent = slowAgent(11664, 0);
        assertNotNull(poll(c));
        c.disconnect();
        agent.close();
    }
}
