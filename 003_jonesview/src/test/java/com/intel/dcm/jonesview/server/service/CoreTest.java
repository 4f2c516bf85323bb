package com.intel.dcm.jonesview.server.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.jonesview.server.db.DBManager;
import com.intel.dcm.jonesview.server.db.DataLogicImpl;
import com.intel.dcm.jonesview.server.rmi.JvRmiInterface;
import com.intel.dcm.jonesview.server.rmi.helper.DeviceData;
import com.intel.dcm.jonesview.server.rmi.helper.EdgeDataEx;
import com.intel.dcm.jonesview.server.rmi.helper.JvConditionOperator;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventType;
import com.intel.dcm.jonesview.server.rmi.helper.JvHistogram;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;
import com.intel.dcm.jonesview.server.rmi.helper.JvTopology;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceInfoBean;
import com.intel.dcm.jonesview.server.rmi.helper.ServerPerformanceInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.jones.LatencyAgent;

/*
 * The server as Core.main joins it, against PostgreSQL (conf/user.config.xml, 5 s rounds) and two
 * stand-in latency agents on 127.0.0.2 and 127.0.0.3, each beside a TCP service on its address.
 */
public class CoreTest {
    /**
     * One day in milliseconds, used for the read window and to date seeded rows whole days back.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static LatencyAgent agent2, agent3;
    private static ServerSocket service2, service3;
    private Core core;
    /**
     * The window runs from a day before to a day after the test object is created, so rows written
     * during a test fall inside it.
     */
    private final Date from = new Date(System.currentTimeMillis() - DAY), to = new Date(System.currentTimeMillis() + DAY);

    @BeforeClass
    public static void startAgents() throws IOException {
        agent2 = new LatencyAgent("127.0.0.2");
        agent3 = new LatencyAgent("127.0.0.3");
        agent2.start();
        agent3.start();
        service2 = listen("127.0.0.2");
        service3 = listen("127.0.0.3");
    }

    @AfterClass
    public static void stopAgents() throws IOException {
        agent2.close();
        agent3.close();
        service2.close();
        service3.close();
    }

    /**
     * Port 0 lets the system pick a free port. The daemon thread accepts each connection and
     * closes it at once, so the address answers TCP connects while the socket is open. Closing the
     * socket makes accept throw, which ends the loop, and the daemon flag keeps a blocked thread
     * from holding the JVM open.
     */
    private static ServerSocket listen(String ip) throws IOException {
        final ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName(ip));
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    while (true)
                        s.accept().close();
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return s;
    }

    @Before
    public void emptyTables() throws Exception {
        // Empties the six tables the tests read, so counts and first rows belong to the running
        // test alone.
        sql("DELETE FROM \"Jv_Device\"; DELETE FROM \"Jv_Event\"; DELETE FROM \"Jv_Event_Data\"; DELETE FROM \"Jv_Performance_Data\";"
                + " DELETE FROM \"Jv_Node_Data\"; DELETE FROM \"Jv_Edge_Data\"");
    }

    @After
    public void stopCore() throws Exception {
        // core is null when a test built no Core. Unexporting with force true removes it from the
        // RMI runtime even while calls are in progress.
        if (core != null) {
            core.close();
            UnicastRemoteObject.unexportObject(core, true);
        }
    }

    /**
     * Binds params to placeholders 1..n in order. A statement with no result set returns its
     * update count. A query returns the first column of its first row, which suits count(*) but
     * throws on an empty result.
     */
    private static int sql(String sql, Object... params) throws Exception {
        try (Connection c = DBManager.getInstance().getConn(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            if (!st.execute())
                return st.getUpdateCount();
            ResultSet rs = st.getResultSet();
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Polls every 500 ms, at most 40 times (about 20 s), until the table has a row. On timeout it
     * returns without failing, and the assertions that follow report the problem.
     */
    private static void waitForRows(String table) throws Exception {
        for (int i = 0; i < 40 && sql("SELECT count(*) FROM \"" + table + "\"") == 0; i++)
            Thread.sleep(500);
    }

    /**
     * Registers server ids 1 and 2 at the agents' addresses, each with its accepting socket's
     * port.
     */
    private void addBothServers() throws Exception {
        core.addServer(1, "127.0.0.2", service2.getLocalPort());
        core.addServer(2, "127.0.0.3", service3.getLocalPort());
    }

    /* job: the server ops through the RMI registry; re-adding an id is stored too */
    @Test
    public void serversAreAddedListedAndDeletedOverRmi() throws Exception {
        // 1099 is the default RMI registry port, where Naming looks up a name that gives no port.
        Registry registry = LocateRegistry.createRegistry(1099);
        try {
            core = new Core();
            core.initRmi();
            JvRmiInterface jv = (JvRmiInterface) Naming.lookup(Core.RMI_NAME);
            assertTrue(Arrays.toString(jv.getAllServicePort("127.0.0.2")).contains("" + service2.getLocalPort()));
            jv.addServer(1, "127.0.0.2", service2.getLocalPort());
            jv.addServer(2, "127.0.0.4", 8080);
            jv.addServer(2, "127.0.0.3", 8081);
            int[] ids = jv.enumerateServers();
            Arrays.sort(ids);
            assertArrayEquals(new int[] {1, 2}, ids);
            JvServerData s = jv.getJvServer(2);
            assertEquals("127.0.0.3 8081 1", s.getIp() + " " + s.getServicePort() + " " + s.getAutoEvent());
            assertEquals(1, sql("SELECT count(*) FROM \"Jv_Device\" WHERE id = 2 AND ip = '127.0.0.3' AND service = 8081"));
            assertEquals(-1, ((JvServerMgmtInterface) field("jvServerMgmt")).getServerId("127.0.0.4"));
            assertNull(jv.getJvServer(3));

            // One event per server. Deleting server 1 with false keeps its Jv_Event row; deleting
            // server 2 with true removes it.
            jv.defineEvent(new JvEvent(-1, 1, -1, JvEventType.LATENCY_AVG, JvConditionOperator.GT, 10, 0));
            jv.defineEvent(new JvEvent(-1, 2, -1, JvEventType.LATENCY_AVG, JvConditionOperator.GT, 10, 0));
            jv.delServer(1, false);
            jv.delServer(2, true);
            assertEquals(0, jv.enumerateServers().length);
            assertEquals(0, sql("SELECT count(*) FROM \"Jv_Device\""));
            assertEquals(1, sql("SELECT count(*) FROM \"Jv_Event\" WHERE device_id = 1"));
            assertEquals(0, sql("SELECT count(*) FROM \"Jv_Event\" WHERE device_id = 2"));
        } finally {
            // Unbinds and unexports the registry even after a failure, so port 1099 is free again
            // for later tests.
            Naming.unbind(Core.RMI_NAME);
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    /* job: each round stores performance, node and edge rows, which the read ops return */
    @Test
    public void monitoringRoundsAreStoredAndReturned() throws Exception {
        core = new Core();
        addBothServers();
        // a round may see one agent before the other knows its clients: wait for a full one
        for (int i = 0;; i++) {
            try {
                checkRounds();
                break;
            } catch (AssertionError e) {
                if (i == 40)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    private void checkRounds() throws Exception {
        // Requires node rows and performance rows with client id -2 for server 1 before the read
        // ops are checked.
        assertTrue(sql("SELECT count(*) FROM \"Jv_Node_Data\" WHERE device_id = 1") > 0);
        assertTrue(sql("SELECT count(*) FROM \"Jv_Performance_Data\" WHERE device_id = 1 AND client_id = -2") > 0);
        PerformanceData[] perf = core.getPerformanceData(1, from, to);
        assertTrue(perf.length > 0);
        // The first performance row carries server 1's registered service port.
        assertEquals(service2.getLocalPort(), perf[0].getPort());
        double sum = 0;
        for (double b : core.getHistogram(1, from, to).getBuckets())
            sum += b;
        // The buckets are percentages of the samples, so they sum to 100 within 0.01.
        assertEquals(100, sum, 0.01);
        // Both servers appear in the topology, and at least one edge from server 1 to server 2 has
        // a positive value.
        JvTopology topology = core.getTopology(0);
        assertEquals(2, topology.getDevices().length);
        boolean edge12 = false;
        for (EdgeDataEx e : topology.getEdges())
            edge12 |= e.getSource() == 1 && e.getDestination() == 2 && e.getValue() > 0;
        assertTrue(edge12);
    }

    private Object field(String name) throws Exception {
        Field f = Core.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(core);
    }

    /*
     * job: a defined event fires, flags the topology by latency, is read and removed; the daily
     * task builds automatic events, and the global edge event outlives a restart
     */
    @Test
    public void eventsFireAndAutomaticEventsAreBuilt() throws Exception {
        core = new Core();
        addBothServers();
        // With threshold 1, any measured average latency above 1 fires the event in a monitoring
        // round.
        int id = core.defineEvent(new JvEvent(-1, 1, -1, JvEventType.LATENCY_AVG, JvConditionOperator.GT, 1, 0));
        assertFalse(core.getAutoEventStatus(1));
        assertEquals(id, core.enumerateEvents(1)[0].getEventId());
        waitForRows("Jv_Event_Data");
        JvEventData[] fired = core.queryEventData(1, from, to);
        assertEquals(JvEventType.LATENCY_AVG, fired[0].getEvent().getType());
        assertTrue(fired[0].getValue() > 1);
        // In the topology for device 1, device 1 has problem 1 and every other device has 0.
        for (DeviceData d : core.getTopology(1).getDevices())
            assertEquals(d.getId() == 1 ? 1 : 0, d.getProblem());
        core.removeEventData(1);
        assertEquals(0, core.queryEventData(1, from, to).length);
        core.removeEvent(id);
        assertEquals(0, core.enumerateEvents(1).length);
        core.setAutoEventStatus(1, true);
        assertTrue(core.getAutoEventStatus(1));

        // Seeds twelve hourly rows reaching 1 to 12 hours back. For hour i: server 1's average is
        // 1000·i and its percentile 2000·i, server 2's node value is 10·i, and the 1→2 edge value
        // is 100·i. updateAutoEvent builds its events from these rows.
        for (int i = 1; i <= 12; i++) {
            Date t = new Date(System.currentTimeMillis() - i * 3600000L);
            sql("INSERT INTO \"Jv_Performance_Data\"(device_id, client_id, port, timestamp, avg, percentile, throughput) VALUES(1, 0, ?, ?, ?, ?, 9)",
                    service2.getLocalPort(), new java.sql.Timestamp(t.getTime()), 1000 * i, 2000 * i);
            sql("INSERT INTO \"Jv_Node_Data\"(device_id, value, timestamp) VALUES(2, ?, ?)", 10 * i, new java.sql.Timestamp(t.getTime()));
            sql("INSERT INTO \"Jv_Edge_Data\"(device_start, device_end, value, timestamp) VALUES(1, 2, ?, ?)", 100 * i, new java.sql.Timestamp(t.getTime()));
        }
        // Calls the private updateAutoEvent of the Event held in jvEventMgmt by reflection,
        // instead of waiting for the daily run.
        Method daily = Event.class.getDeclaredMethod("updateAutoEvent");
        daily.setAccessible(true);
        daily.invoke(field("jvEventMgmt"));
        // Each seeded series yields exactly one automatic event: latency average for server 1,
        // process time for server 2, and the edge event under device -1.
        assertEquals("LATENCY_AVG GT 1", auto(core.enumerateEvents(1)));
        assertEquals("PROCESS_TIME GT 1", auto(core.enumerateEvents(2)));
        assertEquals("LATENCY_EDGE GT 1", auto(core.enumerateEvents(-1)));
        core.setAutoEventStatus(1, false); // its automatic events go with it
        assertEquals(0, core.enumerateEvents(1).length);

        // Rebuilds the Core. The edge event is still listed afterwards, so it was read back from
        // the database; the @After method then stops the second Core.
        stopCore();
        core = new Core();
        assertEquals("LATENCY_EDGE GT 1", auto(core.enumerateEvents(-1)));
    }

    /**
     * Fails unless exactly one event with a positive threshold is given, and returns "TYPE
     * OPERATOR MODE" for comparison.
     */
    private static String auto(JvEvent[] events) {
        assertEquals(1, events.length);
        assertTrue(events[0].getThreshold() > 0);
        return events[0].getType() + " " + events[0].getOperator() + " " + events[0].getMode();
    }

    /* the latency histogram: linear limits, or logarithmic ones from a max/min ratio of 20 */
    @Test
    public void histogramBucketsFollowTheSpread() throws Exception {
        core = new Core();
        core.addServer(1, "127.0.0.2", 8080);
        // Rows 0 to 4 (3, 10, 30, 57, 0) are dated two days back and rows 5 and 6 (1, 100) three
        // days back, so each window below sees only one group.
        int[] avgs = {3, 10, 30, 57, 0, 1, 100};
        for (int i = 0; i < avgs.length; i++)
            sql("INSERT INTO \"Jv_Performance_Data\"(device_id, client_id, port, timestamp, avg, percentile, throughput) VALUES(1, 0, 8080, ?, ?, 0, 0)",
                    new java.sql.Timestamp(System.currentTimeMillis() - (i < 5 ? 2 : 3) * DAY), avgs[i]);
        // This window, 2.5 to 1.5 days back, holds 3, 10, 30, 57 and 0. The ratio of 57 to the
        // smallest positive value, 3, is 19, which is under 20, so the limits are linear from 3 to
        // 62. Four values fill buckets at 25% each, so the 0 is not counted: 3 in [3,8), 10 in
        // [8,14), 30 in [26,32), 57 in [56,62).
        JvHistogram linear = core.getHistogram(1, new Date(from.getTime() - 3 * DAY / 2), new Date(from.getTime() - DAY / 2));
        assertArrayEquals(new int[] {3, 8, 14, 20, 26, 32, 38, 44, 50, 56, 62}, linear.getLimit());
        assertArrayEquals(new double[] {25, 25, 0, 0, 25, 0, 0, 0, 0, 25}, linear.getBuckets(), 0.001);
        // This window, 3.5 to 2.5 days back, holds 1 and 100. Their ratio of 100 reaches 20, so
        // the limits grow logarithmically from 1 to 101. The two samples land in the first and
        // last buckets, 50% each.
        JvHistogram log = core.getHistogram(1, new Date(from.getTime() - 5 * DAY / 2), new Date(from.getTime() - 3 * DAY / 2));
        assertArrayEquals(new int[] {1, 2, 3, 4, 6, 10, 16, 25, 40, 63, 101}, log.getLimit());
        assertArrayEquals(new double[] {50, 0, 0, 0, 0, 0, 0, 0, 0, 50}, log.getBuckets(), 0.001);
    }

    /* event conditions: each type against its value and operator, the edge event against back end - front end */
    @Test
    public void eventConditionsFire() throws Exception {
        // Event is built on its own data logic and a JvServerMgmt, so processData runs directly on
        // hand-built performance info, with no agents or Core.
        DataLogicImpl dl = new DataLogicImpl();
        Event events = new Event(dl, new JvServerMgmt(dl, 5));
        events.defineEvent(new JvEvent(-1, 1, -1, JvEventType.LATENCY_AVG, JvConditionOperator.GT, 100, 0));
        events.defineEvent(new JvEvent(-1, 1, -1, JvEventType.LATENCY_95, JvConditionOperator.LT, 200, 0));
        events.defineEvent(new JvEvent(-1, 1, -1, JvEventType.THROUGHPUT, JvConditionOperator.LE, 9, 0));
        events.defineEvent(new JvEvent(-1, 1, -1, JvEventType.PROCESS_TIME, JvConditionOperator.GE, 7, 0));
        events.defineEvent(new JvEvent(-1, 2, -1, JvEventType.LATENCY_AVG, JvConditionOperator.GE, 51, 0));
        events.defineEvent(new JvEvent(-1, -1, -1, JvEventType.LATENCY_EDGE, JvConditionOperator.GT, 5, 0));
        // Server 1 has process time 7, average 150, percentile 300, throughput 10, and server 2 as
        // back end at 30. Server 2 has average 50 and server 1 as front end at 20. Checked against
        // the events: 150 > 100 fires, 300 < 200 does not, 10 ≤ 9 does not, 7 ≥ 7 fires, 50 ≥ 51
        // does not, and the edge 30 − 20 = 10 > 5 fires, giving three rows.
        ServerPerformanceInfo one = info(1, 7, 150, 300, 10, new PerformanceInfoBean[0], new PerformanceInfoBean[] {new PerformanceInfoBean(2, 30, 0, 1)});
        ServerPerformanceInfo two = info(2, 0, 50, 60, 1, new PerformanceInfoBean[] {new PerformanceInfoBean(1, 20, 0, 1)}, new PerformanceInfoBean[0]);
        events.processData(new Date(), Arrays.asList(one, two));
        StringBuilder got = new StringBuilder();
        // Device id 0 returns the rows of both servers and of the edge event, as the three
        // expected entries show.
        for (JvEventData d : dl.queryEventData(0, from, to))
            got.append(d.getEvent().getType()).append(' ').append(d.getValue()).append(", ");
        String all = got.toString();
        assertTrue(all, all.contains("LATENCY_AVG 150") && all.contains("PROCESS_TIME 7") && all.contains("LATENCY_EDGE 10"));
        assertEquals(all, 3, all.split(", ").length);
    }

    /**
     * The server id travels only as the first value of the service-latency bean; the front-end and
     * back-end arrays list the peers.
     */
    private static ServerPerformanceInfo info(int id, int pt, int avg, int pct, int thr, PerformanceInfoBean[] fe, PerformanceInfoBean[] be) {
        ServerPerformanceInfo spi = new ServerPerformanceInfo();
        spi.setPt(pt);
        spi.setServiceLatency(new PerformanceInfoBean(id, avg, pct, thr));
        spi.setFrontEnds(fe);
        spi.setBackEnds(be);
        return spi;
    }
}
