/*
 * Builds a rack holding two servers of a model name unique to this run and gives each server three
 * minutes of power and temperature samples and three hourly energy samples. It then runs
 * DataAccessServlet jobs through ServletJobs under a fresh login and compares the JSON answers
 * with numbers worked out from those samples. The second test selects a server with no samples and
 * reads its energy entry.
 */
package com.intel.console.server.dataAccess;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.servlet.DataAccessServlet;
import com.intel.console.server.servlet.ServletJobs;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

/** Job "monitoring data": per-model power data, hotspots and a rack's readings from its servers'. */
public class MonitoringDataTest {

    @Test
    public void reportsPowerDataHotspotsAndRackReadingsFromServerReadings() throws Exception {
        TestDatabase.init();
        // The nanoTime suffix gives each run its own user, so repeated runs against the same
        // database do not share session state.
        HttpSession session = ServletJobs.login("monitoring_" + System.nanoTime(), 0);
        // A model unique to this run keeps earlier runs' servers out of the per-model answers, so
        // deviceCount is 2.
        String model = "Model" + System.nanoTime();
        DcmServer s = DcmServer.get();
        int rack = s.addEntity(EntityType.RACK, new Property[] { new Property(EntityProperty.NAME, "rack") }, true, null);
        long minute = new Date().getTime() / 60000 * 60000;
        // Start of the current local-clock hour. The zone offset is added before the modulo so the
        // cut falls on a local hour. With an offset of 1800000 and a UTC time of 10:20, the local
        // time is 10:50, the remainder is 50 minutes, and hour is 9:30 UTC, which is 10:00 local.
        long hour = minute - (minute + TimeZone.getDefault().getOffset(minute)) % 3600000;
        int[] servers = new int[2];
        for (int n = 0; n < 2; n++) {
            servers[n] = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "server" + n),
                    new Property(EntityProperty.DEVICE_TYPE, "Server"), new Property(EntityProperty.DEVICE_MODEL, model) },
                    true, null);
            s.associateEntity(rack, servers[n]);
            for (int i = 0; i < 3; i++) {
                Date time = new Date(minute - i * 60000);
                // server0 draws 100, 150 and 200; server1 draws 200, 250 and 300. The lowest idle
                // power is therefore 100 and the highest peak 300.
                s.addSample(servers[n], MetricType.IT_EQPMNT_PWR, time, 100 * (n + 1) + 50 * i);
                // Inlet averages are 40 and 30, maximum inlets 42 and 32, outlet averages 52 and
                // 38.
                s.addSample(servers[n], QueryType.AVG_INLET_TEMP, time, 40 - 10 * n);
                s.addSample(servers[n], QueryType.MAX_INLET_TEMP, time, 42 - 10 * n);
                s.addSample(servers[n], QueryType.AVG_OUTLET_TEMP, time, 52 - 14 * n);
                // Three energy samples one, two and three hours before the current hour: 100 each
                // for server0 and 200 each for server1.
                s.addSample(servers[n], MetricType.IT_EQPMNT_ENERGY, new Date(hour - (i + 1) * 3600000), 100 * (n + 1));
            }
        }
        DataAccessServlet servlet = new DataAccessServlet();

        // idle power is the lowest, peak power the highest IT power of a server
        JsonNode models = ServletJobs.run(servlet, session, "getPowerCharDistribution", null)
                .path("responseObj").path("serverModelDatas");
        // Only this run's model contributes text, so row is empty if the model is missing and
        // equals that model's single entry otherwise.
        String row = "";
        for (JsonNode m : models) {
            row += m.path("model").asText().equals(model) ? m.toString() : "";
        }
        assertEquals("{\"model\":\"" + model + "\",\"lowestIdlePower\":100,\"highestPeakPower\":300,\"deviceCount\":2}",
                row);
        JsonNode distribution = ServletJobs.run(servlet, session, "getServerPowerDistribution",
                "{\"model\":\"" + model + "\"}").path("responseObj");
        // Each entry is "power:count": one server idles at 100 and one at 200, one peaks at 200
        // and one at 300.
        assertEquals("[\"100:1\",\"200:1\"] [\"200:1\",\"300:1\"]",
                distribution.path("idlePowers") + " " + distribution.path("peakPowers"));

        // only server0's inlet is above the shipped max_healthy_temp of 35
        JsonNode hotspots = ServletJobs.run(servlet, session, "getHotspots", "{\"id\":" + rack + "}").path("responseObj");
        assertEquals(1, hotspots.size());
        // server0's inlet average of 40 is above 35, while server1's 30 is not.
        assertEquals(servers[0], hotspots.path(0).path("entityId").asInt());

        // the rack's energy is the sum over the day of its servers', its inlet the hottest, its rise the mean one
        JsonNode energy = ServletJobs.run(servlet, session, "getTrendingMetricsData",
                "{\"entityId\":" + rack + ",\"timeType\":\"1day\",\"timePage\":1}").path("responseObj");
        // 3 × 100 + 3 × 200 = 900 for the day.
        assertEquals(900, energy.path(0).path("data").path("value64").asLong());
        // 42 is server0's maximum inlet, the highest of the two servers.
        assertEquals(42, ServletJobs.run(servlet, session, "getMaxInletTemp", "{\"entityId\":" + rack + "}")
                .path("responseObj").path("value").asLong());
        // The rises are 52 − 40 = 12 and 38 − 30 = 8, so the mean is 10.
        assertEquals(10, ServletJobs.run(servlet, session, "getTemperatureRise", "{\"id\":" + rack + "}")
                .path("responseObj").asInt());
    }

    @Test
    public void aSelectedEntityWithoutEnergyIsListedWithNoValue() throws Exception {
        TestDatabase.init();
        HttpSession session = ServletJobs.login("monitoring_" + System.nanoTime(), 0);
        int server = DcmServer.get().addEntity(EntityType.NODE,
                new Property[] { new Property(EntityProperty.NAME, "unmeasured") }, true, null);
        DataAccessServlet servlet = new DataAccessServlet();
        // The entity has to be selected in this session before getSelectedEntityEnergy lists it.
        ServletJobs.run(servlet, session, "addSelectedEntity", "{\"id\":[" + server + "]}");
        JsonNode energy = ServletJobs.run(servlet, session, "getSelectedEntityEnergy",
                "{\"refresh\":true,\"timeType\":\"1day\"}").path("responseObj");
        assertEquals(1, energy.size());
        // Id and value are joined into one string so that a failure shows both; -1 is the value
        // reported for an entity with no energy data.
        assertEquals(server + " -1", energy.path(0).path("entityId").asInt() + " " + energy.path(0).path("value").asLong());
    }
}
