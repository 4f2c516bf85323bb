/*
 * Stand-in for the JONES latency agent, which runs on every server that 003_jonesview's
 * application-performance server monitors and is not part of this tree. One instance serves one
 * address on UDP port 1165 (127.0.0.2, 127.0.0.3, ... on one machine):
 *     java -cp stubs/target/classes stubs.jones.LatencyAgent 127.0.0.2
 * It answers the commands of 003's requestcmd classes (request [code, length lo, hi, body], reply
 * [status, length lo, hi, body], status 0 = done, integers little-endian) with what it measures:
 * - service latency: timed TCP connects from its address to its address and the service port;
 * - back ends: the clients it was given that listen on TCP on their own address, with timed TCP
 *   connects from its address to each of those ports;
 * - the service ports: the TCP ports listening on its address (read from /proc/net/tcp, tcp6).
 * Latencies are in microseconds; a throughput is the number of connects that completed. A window
 * holds the samples since the last latency report; it samples ten times per sampling interval.
 * It cannot see the requests that reach the host, so it reports no front ends and a process time
 * (pt) of 0.
 */
package stubs.jones;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class LatencyAgent
{
    public static final int PORT = 1165;
    private static final int PERCENTILE = 95;

    private final InetAddress address;
    private final DatagramSocket socket;
    private volatile boolean running = true;
    private volatile int interval = 30;
    private volatile int servicePort;
    private volatile List<InetAddress> clients = new ArrayList<InetAddress>();
    private List<Integer> service = new ArrayList<Integer>();
    private Map<InetAddress, List<Integer>> backEnds = new LinkedHashMap<InetAddress, List<Integer>>();

    public LatencyAgent(final String address) throws IOException
    {
        this.address = InetAddress.getByName(address);
        this.socket = new DatagramSocket(new InetSocketAddress(this.address, PORT));
    }

    public static void main(final String[] args) throws IOException
    {
        new LatencyAgent(args[0]).start();
        System.out.println("latency agent on " + args[0] + ":" + PORT);
    }

    public void start()
    {
        Thread answer = new Thread(new Runnable() {
            public void run() { answer(); }
        }, "agent " + address.getHostAddress());
        Thread sample = new Thread(new Runnable() {
            public void run() { sample(); }
        }, "sampler " + address.getHostAddress());
        answer.start();
        sample.start();
    }

    public void close()
    {
        running = false;
        socket.close();
    }

    private void answer()
    {
        byte[] buf = new byte[1500];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] reply = handle(ByteBuffer.wrap(buf, 0, p.getLength()).slice().order(ByteOrder.LITTLE_ENDIAN));
                socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (running)
                    System.out.println("agent " + address.getHostAddress() + ": " + e);
            }
        }
    }

    /* one request in, its reply out */
    byte[] handle(final ByteBuffer req) throws IOException
    {
        if (req.remaining() < 3 || (req.getShort(1) & 0xffff) != req.remaining())
            return reply(1, 0).array();
        int code = req.get(0);
        System.out.println("agent " + address.getHostAddress() + ": command " + code + ", " + req.remaining() + " bytes");
        switch (code) {
        case 0x01: // set interval
            interval = req.getShort(3) & 0xffff;
            return reply(0, 0).array();
        case 0x07: // set service port
            servicePort = req.getShort(3) & 0xffff;
            return reply(0, 0).array();
        case 0x03: // set clients
            List<InetAddress> given = new ArrayList<InetAddress>();
            for (int i = 3; i + 4 <= req.remaining(); i += 4)
                given.add(InetAddress.getByAddress(new byte[] {req.get(i), req.get(i + 1), req.get(i + 2), req.get(i + 3)}));
            clients = given;
            return reply(0, 0).array();
        case 0x02: // clear clients
            clients = new ArrayList<InetAddress>();
            return reply(0, 0).array();
        case 0x04: { // pull clients
            List<InetAddress> now = clients;
            ByteBuffer b = reply(0, 4 * now.size());
            for (InetAddress c : now)
                b.put(c.getAddress());
            return b.array();
        }
        case 0x05: { // total latency, also the connect probe
            int[] s = stats(snapshot(service));
            return reply(0, 8).putInt(s[0]).putInt(s[1]).array();
        }
        case 0x06: { // service ports
            TreeSet<Integer> ports = listening(address, true);
            ByteBuffer b = reply(0, 2 * ports.size());
            for (int port : ports)
                b.putShort((short) port);
            return b.array();
        }
        case 0x08: { // all latency: no single clients are seen, so only the total
            int[] s = stats(snapshot(service));
            return reply(0, 12).putInt(s[0]).putInt(s[1]).putInt(s[2]).array();
        }
        case 0x09: // server latency
            return serverLatency();
        default:
            return reply(1, 0).array();
        }
    }

    private synchronized byte[] serverLatency()
    {
        int[] s = stats(service);
        ByteBuffer b = reply(0, 18 + 16 * backEnds.size());
        b.putInt(0).putInt(s[0]).putInt(s[1]).putInt(s[2]).put((byte) 0).put((byte) backEnds.size());
        for (Map.Entry<InetAddress, List<Integer>> e : backEnds.entrySet()) {
            s = stats(e.getValue());
            b.put(e.getKey().getAddress()).putInt(s[0]).putInt(s[1]).putInt(s[2]);
        }
        service = new ArrayList<Integer>();
        backEnds = new LinkedHashMap<InetAddress, List<Integer>>();
        return b.array();
    }

    private static ByteBuffer reply(final int status, final int bodyLength)
    {
        ByteBuffer b = ByteBuffer.allocate(3 + bodyLength).order(ByteOrder.LITTLE_ENDIAN);
        return b.put((byte) status).putShort((short) (3 + bodyLength));
    }

    private synchronized List<Integer> snapshot(final List<Integer> samples)
    {
        return new ArrayList<Integer>(samples);
    }

    /* average, percentile (nearest rank) and count of the samples; zeros when there are none */
    static int[] stats(final List<Integer> samples)
    {
        if (samples.isEmpty())
            return new int[3];
        List<Integer> sorted = new ArrayList<Integer>(samples);
        Collections.sort(sorted);
        long sum = 0;
        for (int v : sorted)
            sum += v;
        int rank = Math.max(0, (sorted.size() * PERCENTILE + 99) / 100 - 1);
        return new int[] {(int) (sum / sorted.size()), sorted.get(rank), sorted.size()};
    }

    private void sample()
    {
        while (running) {
            try {
                Thread.sleep(Math.max(100, interval * 100L));
            } catch (InterruptedException e) {
                return;
            }
            Integer t = servicePort > 0 ? connectTime(address, servicePort) : null;
            Map<InetAddress, List<Integer>> peers = new LinkedHashMap<InetAddress, List<Integer>>();
            for (InetAddress c : clients) {
                if (c.equals(address))
                    continue;
                for (int port : listening(c, false)) {
                    Integer pt = connectTime(c, port);
                    if (pt == null)
                        continue;
                    if (!peers.containsKey(c))
                        peers.put(c, new ArrayList<Integer>());
                    peers.get(c).add(pt);
                }
            }
            synchronized (this) {
                if (t != null)
                    service.add(t);
                for (Map.Entry<InetAddress, List<Integer>> e : peers.entrySet()) {
                    if (!backEnds.containsKey(e.getKey()))
                        backEnds.put(e.getKey(), new ArrayList<Integer>());
                    backEnds.get(e.getKey()).addAll(e.getValue());
                }
            }
        }
    }

    /* microseconds a TCP connect from this address to target:port takes, or null when it fails */
    private Integer connectTime(final InetAddress target, final int port)
    {
        Socket s = new Socket();
        try {
            s.bind(new InetSocketAddress(address, 0));
            long start = System.nanoTime();
            s.connect(new InetSocketAddress(target, port), 1000);
            return (int) Math.max(1, (System.nanoTime() - start) / 1000);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /* TCP ports in LISTEN state on the address, and on the wildcard address too if asked */
    static TreeSet<Integer> listening(final InetAddress address, final boolean wildcard)
    {
        TreeSet<Integer> ports = new TreeSet<Integer>();
        for (String file : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            try (BufferedReader r = new BufferedReader(new FileReader(file))) {
                r.readLine();
                for (String line; (line = r.readLine()) != null;) {
                    String[] f = line.trim().split("\\s+");
                    if (!"0A".equals(f[3]))
                        continue;
                    String[] local = f[1].split(":");
                    InetAddress a = InetAddress.getByAddress(procAddress(local[0]));
                    if (a.equals(address) || (wildcard && a.isAnyLocalAddress()))
                        ports.add(Integer.parseInt(local[1], 16));
                }
            } catch (IOException e) {
                // no such table on this host
            }
        }
        return ports;
    }

    /* /proc/net/tcp prints an address as 32-bit words in host byte order */
    static byte[] procAddress(final String hex)
    {
        ByteBuffer b = ByteBuffer.allocate(hex.length() / 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < hex.length(); i += 8)
            b.putInt((int) Long.parseLong(hex.substring(i, i + 8), 16));
        return b.array();
    }
}
