/*
 * Checks the text that ExportMeasurementData writes for a set of entities and a time window: a
 * header line and then one row per point in time, each row starting with the entity name and a
 * formatted time, followed by that time's series values. The first test feeds two minutes of power
 * and inlet samples and checks each row's time and values. The second runs two exports at once,
 * holding the first after its first write until the second has finished, and checks that the first
 * export's row still has as many comma-separated fields as its own header.
 */
package com.intel.console.server.dataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import com.intel.console.server.database.TestDatabase;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class ExportMeasurementDataTest {

    @Test
    public void writesOneRowPerPointInTimeWithEverySeriesOfThatTime() throws Exception {
        TestDatabase.init();
        DcmServer s = DcmServer.get();
        int node = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "export") }, true,
                null);
        // The current time cut down to a whole minute, then moved ten minutes back, so every
        // sample is a past, minute-aligned time; at 12:34:56 this gives 12:24:00.
        long t = new Date().getTime() / 60000 * 60000 - 10 * 60000;
        // Two minutes of samples: at t the power is 150 and the inlet is 21; at t + 60000 the
        // power is 160 and the inlet is 22.
        for (int i = 0; i < 2; i++) {
            Date time = new Date(t + i * 60000);
            s.addSample(node, MetricType.IT_EQPMNT_PWR, time, 150 + 10 * i);
            s.addSample(node, QueryType.AVG_PWR, time, 150 + 10 * i);
            s.addSample(node, QueryType.AVG_INLET_TEMP, time, 21 + i);
        }

        StringWriter out = new StringWriter();
        new ExportMeasurementData(new PrintWriter(out), new int[] { node }, new Date(t), new Date(t + 120000)).export();

        String[] lines = out.toString().split("\r?\n");
        // One header line and one row for each of the two minutes.
        assertEquals(3, lines.length);
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The sample taken at t is expected in a row labelled one minute later, t + 60000, with
        // its power of 150 as the first value after the time.
        assertTrue(lines[1], lines[1].startsWith("export," + df.format(new Date(t + 60000)) + ",150,"));
        assertTrue(lines[2], lines[2].startsWith("export," + df.format(new Date(t + 120000)) + ",160,"));
        // The second minute's inlet of 22 is written as a decimal, 22.0.
        assertTrue(lines[2], lines[2].contains(",22.0,"));
    }

    @Test
    public void anExportsRowsKeepItsHeadersColumnsWhileAnotherExportRuns() throws Exception {
        TestDatabase.init();
        DcmServer s = DcmServer.get();
        int room = s.addEntity(EntityType.ROOM, new Property[] { new Property(EntityProperty.NAME, "room") }, true, null);
        int node = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "node") }, true, null);
        long t = new Date().getTime() / 60000 * 60000 - 10 * 60000;
        s.addSample(room, QueryType.AVG_INLET_TEMP, new Date(t), 21);
        CountDownLatch headerWritten = new CountDownLatch(1);
        CountDownLatch otherExported = new CountDownLatch(1);
        // Every write reaches the buffer first. The first write then releases headerWritten and
        // every write blocks until otherExported opens, so the room export stalls right after its
        // first output.
        StringWriter roomOut = new StringWriter() {
            @Override
            public void write(String str, int off, int len) {
                super.write(str, off, len);
                headerWritten.countDown();
                try {
                    otherExported.await();
                } catch (InterruptedException e) {
                }
            }
        };
        Thread roomExport = new Thread(() -> {
            try {
                new ExportMeasurementData(new PrintWriter(roomOut), new int[] { room }, new Date(t - 60000), new Date(t + 60000)).export();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        roomExport.start();
        // The node export runs on this thread only once the room export has written something and
        // is held. It has a different entity set, and so possibly different columns.
        headerWritten.await();
        new ExportMeasurementData(new PrintWriter(new StringWriter()), new int[] { node }, new Date(t - 60000), new Date(t + 60000)).export();
        // Releases the held room export so it can write its row and finish before join.
        otherExported.countDown();
        roomExport.join();

        String[] lines = roomOut.toString().split("\r?\n");
        assertEquals(2, lines.length);
        // The -1 limit keeps trailing empty fields, so "a,b," counts as 3 fields and an empty last
        // column still counts against the header.
        assertEquals(lines[0], lines[0].split(",", -1).length, lines[1].split(",", -1).length);
    }
}
