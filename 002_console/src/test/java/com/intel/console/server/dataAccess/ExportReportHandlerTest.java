/*
 * Puts two nodes under a datacenter, each with two minutes of power samples. It writes the
 * trending, unhealthy device and firmware sections of the report into a string. It then checks the
 * summed power rows and the empty tables of the other two sections.
 */
package com.intel.console.server.dataAccess;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.intel.console.server.database.TestDatabase;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class ExportReportHandlerTest {

    @Test
    public void reportsTheDatacentersPowerOfTheLastDayInItsSection() throws Exception {
        TestDatabase.init();
        DcmServer s = DcmServer.get();
        int dc = s.addEntity(EntityType.DATACENTER, new Property[] { new Property(EntityProperty.NAME, "dc") }, true,
                null);
        // Floors now to the minute and goes back ten minutes, so both samples lie within the last
        // day the report covers.
        long t = new Date().getTime() / 60000 * 60000 - 10 * 60000;
        for (int n = 0; n < 2; n++) {
            int node = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "n") }, true,
                    null);
            s.associateEntity(dc, node);
            for (int i = 0; i < 2; i++) {
                // Each node reads 100, then 110, so the two nodes sum to 200 at the first minute
                // and 220 at the second.
                s.addSample(node, MetricType.IT_EQPMNT_PWR, new Date(t + i * 60000), 100 + 10 * i);
                s.addSample(node, QueryType.AVG_PWR, new Date(t + i * 60000), 100 + 10 * i);
            }
        }

        StringWriter out = new StringWriter();
        ExportReportHandler report = new ExportReportHandler(new PrintWriter(out), dc);
        report.exportTrendingData();
        report.exportUnhealthyDevices();
        report.exportFirmwareInfo();

        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Line endings are normalized to "\n" so the checks do not depend on the writer's line
        // separator.
        String csv = out.toString().replace("\r\n", "\n");
        // both servers' power, at the end of each minute
        assertTrue(csv, csv.contains("Time,IT Equipment Power (W)\n" + df.format(new Date(t + 60000)) + ",200\n"
                + df.format(new Date(t + 120000)) + ",220\n\n"));
        // With no unhealthy devices and no firmware anomaly, each of these sections holds only its
        // title and column header, followed by a blank line.
        assertTrue(csv, csv.contains("Unhealthy Devices\nName,Path,Description\n\n"));
        assertTrue(csv, csv.contains("Firmware Version Anomaly\nModel,Version,Servers\n\n"));
    }
}
