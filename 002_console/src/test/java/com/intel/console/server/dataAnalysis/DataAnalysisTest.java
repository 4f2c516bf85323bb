/*
 * Runs DataAnalysis.analyze over two stub nodes. One reports 2% CPU in every hour of the last two
 * days and one power reading. The other reports 80% except in a single hour of the day, when it
 * reports 5%. The test then reads getLusPattern and indexes the low-utilization servers and power
 * patterns by entity id, so entities left by other tests in the shared stub server do not matter.
 * It expects only the idle node to be listed, with fixed figures. Its power pattern should flag
 * every hour, while the busy node's should flag only its quiet hour.
 */
package com.intel.console.server.dataAnalysis;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.database.TestDatabase;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class DataAnalysisTest {

    @Test
    public void findsServersThatStayIdleAndTheHoursOthersAreIdle() throws Exception {
        // TestDatabase.init only does its work on the first call in a JVM, because its ready flag
        // skips later calls, so each test can call it.
        TestDatabase.init();
        DcmServer s = DcmServer.get();
        int idle = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "idle") }, true, null);
        int busy = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "busy") }, true, null);
        // Integer division by 3600000 ms cuts the current time down to the start of its hour; for
        // example, 10:37:12 becomes 10:00:00.000.
        long hour = new Date().getTime() / 3600000 * 3600000;
        Calendar calendar = Calendar.getInstance();
        int quietHour = -1;
        for (int k = 1; k <= 48; k++) {
            // Each sample lies one minute into the hour k hours back, so the 48 samples fall in 48
            // distinct hours and every hour of the day appears twice.
            Date t = new Date(hour - k * 3600000L + 60000);
            calendar.setTime(t);
            // quietHour is still -1 for k = 1 to 4, so those samples read 80. That does not miss
            // the quiet hour, since k = 5 is the first time that hour of the day comes up. Its
            // second sample at k = 29 also gets 5.
            if (k == 5) {
                quietHour = calendar.get(Calendar.HOUR_OF_DAY);
            }
            s.addSample(idle, QueryType.CPU_UTIL, t, 2);
            s.addSample(busy, QueryType.CPU_UTIL, t, calendar.get(Calendar.HOUR_OF_DAY) == quietHour ? 5 : 80);
        }
        // A single power reading of 100. The expected 876.0 below equals 100 × 24 × 365 / 1000.
        s.addSample(idle, MetricType.IT_EQPMNT_PWR, new Date(hour), 100);

        DataAnalysis.analyze();

        UtilAnalysisResponse result = DataAnalysis.getLusPattern();
        Map<Integer, LowUtilizationServer> servers = new HashMap<Integer, LowUtilizationServer>();
        for (LowUtilizationServer server : result.getLowUtilizationServer()) {
            servers.put(server.getEntityId(), server);
        }
        // The estimate matches the constant 2% the idle node reported.
        assertEquals(2, servers.get(idle).getEstimatedDistributionUtilization(), 0);
        assertEquals(0.8, servers.get(idle).getScore(), 1e-6);
        assertEquals("876.0 kWh", servers.get(idle).getPotentialEnergySave());
        // The busy node dips in one hour but averages far higher, so it must not be listed.
        assertEquals(false, servers.containsKey(busy));
        Map<Integer, PowerPattern> patterns = new HashMap<Integer, PowerPattern>();
        for (PowerPattern pattern : result.getPowerPattern()) {
            patterns.put(pattern.getEntityId(), pattern);
        }
        // The low 24 bits, one per hour of the day, are all set because the idle node is quiet in
        // every hour.
        assertEquals(0xFFFFFF, patterns.get(idle).getPatternInt());
        // Only the bit for the hour in which the busy node read 5% is set.
        assertEquals(1 << quietHour, patterns.get(busy).getPatternInt());
    }
}
