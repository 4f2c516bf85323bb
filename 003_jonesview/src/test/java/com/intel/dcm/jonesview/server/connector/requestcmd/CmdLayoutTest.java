/*
 * Checks the byte layout that the request commands build and the parsing of the replies they are
 * given. Requests are compared through getPayload. Replies go to processData, and the outcome is
 * read back from the fields that the handler lambda fills. The latency reply is encoded with
 * ServerLatencyEx.toByteArray and then decoded by CmdGetServerLatency, so writer and reader are
 * tested as a pair.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.intel.dcm.jonesview.common.LatencyInfo;
import com.intel.dcm.jonesview.common.LatencyInfoWithIdentify;
import com.intel.dcm.jonesview.common.ServerLatencyEx;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

import java.util.Arrays;

import org.junit.Test;

public class CmdLayoutTest {
    private Object got;
    private int err;
    /**
     * Records the data and code of the last callback, so each assertion on got or err depends on
     * the processData call made just before it.
     */
    private final CmdDataHandler keep = (data, code) -> { got = data; err = code; return 0; };
    private final DoneTransmit done = (status, type) -> { };

    /**
     * Narrows each int to a byte, so values above 127 such as 0x90 can be written as they appear
     * (0x90 becomes -112).
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    /* the requests: code, total length little-endian, body */
    @Test
    public void requestsCarryTheirLengthAndLittleEndianValues() {
        // 300 is 0x012C, so the low byte 0x2c comes first. The length of 5 is one code byte, two
        // length bytes and the two-byte value.
        assertArrayEquals(bytes(0x01, 5, 0, 0x2c, 0x01), new CmdSetInterval(300, done, keep).getPayload());
        // 8080 is 0x1F90, written low byte first.
        assertArrayEquals(bytes(0x07, 5, 0, 0x90, 0x1f), new CmdSetServicePort(8080, done, keep).getPayload());
        // Each IPv4 address takes four bytes in dotted order, so the total is 3 + 2 × 4 = 11.
        assertArrayEquals(bytes(0x03, 11, 0, 127, 0, 0, 2, 10, 1, 2, 3),
                new CmdSetClients(new String[] {"127.0.0.2", "10.1.2.3"}, done, keep).getPayload());
        // A request without a body is only its code and the length 3.
        assertArrayEquals(bytes(0x09, 3, 0), new CmdGetServerLatency(done, keep).getPayload());
        assertArrayEquals(bytes(0x06, 3, 0), new CmdGetAvailServicePort(done, keep).getPayload());
    }

    /* the replies: status, total length, body; a wrong length is refused */
    @Test
    public void repliesAreParsedAndBadLengthsRefused() throws Exception {
        // The length 7 is 3 header bytes plus two ports of two bytes each: 0x1f90 is 8080 and
        // 0x0050 is 80, and together they come back as an int[].
        new CmdGetAvailServicePort(done, keep).processData(bytes(0, 7, 0, 0x90, 0x1f, 0x50, 0), 0);
        assertArrayEquals(new int[] {8080, 80}, (int[]) got);

        ServerLatencyEx sent = new ServerLatencyEx();
        sent.setPt(7);
        sent.setPerServiceLatency(new LatencyInfo(100, 150, 9));
        sent.setFrontEnds(new LatencyInfoWithIdentify[] {new LatencyInfoWithIdentify(20, 30, 4, "10.0.0.1")});
        sent.setBackEnds(new LatencyInfoWithIdentify[] {new LatencyInfoWithIdentify(300, 400, 5, "10.0.0.2")});
        byte[] body = sent.toByteArray();
        byte[] reply = new byte[3 + body.length];
        // Only the low length byte is set, and reply[2] stays 0, so this works only while the
        // total is below 256. Here it is 53, with status byte 0.
        reply[1] = (byte) reply.length;
        System.arraycopy(body, 0, reply, 3, body.length);
        new CmdGetServerLatency(done, keep).processData(reply, 0);
        ServerLatencyEx s = (ServerLatencyEx) got;
        // A total of 53 means the encoded body is 50 bytes.
        assertEquals(53, reply.length);
        assertEquals(7, s.getPt());
        assertEquals(150, s.getPerServiceLatency().percentile);
        assertEquals("10.0.0.1", s.getFrontEnds()[0].identify);
        assertEquals("10.0.0.2", s.getBackEnds()[0].identify);
        assertEquals(300, s.getBackEnds()[0].avg);

        reply[19] = 2; // two front ends announced, one sent
        new CmdGetServerLatency(done, keep).processData(reply, 0);
        // The announced count now runs past the data, although the length byte still matches, and
        // the handler gets -11.
        assertEquals(-11, err);
        // The copy keeps the length byte 53 but holds only 10 bytes, and this mismatch gives -6
        // even for a command whose reply carries no body.
        new CmdSetInterval(5, done, keep).processData(Arrays.copyOf(reply, 10), 0);
        assertEquals(-6, err);
    }
}
