/*
 * Writes dashboard sections into one CSV stream. Each public export method adds one section
 * through section(), which prints the title and header, runs the section's rows, and ends it with
 * an empty line and a flush. The caller picks which sections to export and in what order. All
 * sections share the writer, the entity id and one date format, and each gathers its own data from
 * the management server or the console's data access layer.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.coolingAnalysis.VersionInfo;
import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.bean.dataAccess.PowerCharDistributionResponse;
import com.intel.console.server.bean.dataAccess.ServerAgeData;
import com.intel.console.server.bean.dataAccess.ServerHealthData;
import com.intel.console.server.bean.dataAccess.ServerModelData;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.api.helpers.PtData;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The dashboard report of an entity (-1: every datacenter) as CSV: one section per export call,
 * a title line, a header line, its rows and an empty line. A section that fails says so in the
 * file, and the report goes on with the next.
 */
public class ExportReportHandler {

    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The rows of one section. Any exception it throws is caught by section(), so later sections
     * still run.
     */
    private interface Section {
        void write() throws Exception;
    }

    private final PrintWriter writer;
    private final int entityId;
    /**
     * The single format for every time column in this handler's sections.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public ExportReportHandler(PrintWriter writer, int entityId) {
        this.writer = writer;
        this.entityId = entityId;
    }

    /** A null header is left to the rows. */
    private void section(String title, String header, Section rows) {
        writer.println(title);
        if (header != null) {
            writer.println(header);
        }
        // Rows already printed before a failure stay in the output, followed by the failure line.
        try {
            rows.write();
        } catch (Exception e) {
            AppLogger.error("Export report section " + title + " failed: " + e.getMessage());
            writer.println("Export data failed with exception, please check log for more information.");
        }
        // Every section ends with an empty line and a flush, even after a failure, which keeps
        // sections apart in the file.
        writer.println();
        writer.flush();
    }

    /** The IT equipment power of the last day. */
    public void exportTrendingData() {
        section("IT Equipment Power", "Time,IT Equipment Power (W)", () -> {
            int granularity = DataAccess.getCurrentGranularity(true);
            if (granularity <= 0) {
                return;
            }
            // The end time is rounded down to a whole multiple of the granularity in seconds: with
            // 300 s, 12:07:30 becomes 12:05:00. The range is the day before that time.
            Date end = new Date(new Date().getTime() / (granularity * 1000L) * (granularity * 1000L));
            // With -1 the points come per datacenter; otherwise they are for the entity itself.
            EnumerationData data = DcmStub.getMetricData(entityId, MetricType.IT_EQPMNT_PWR,
                    entityId == -1 ? AggregationLevel.DATACENTER : AggregationLevel.SELF,
                    new Date(end.getTime() - DAY), end, granularity);
            // with every datacenter, the points of one time are summed
            TreeMap<Long, Long> power = new TreeMap<Long, Long>();
            while (data != null && data.getQueryData() != null) {
                for (PtData pt : data.getQueryData()) {
                    Long sum = power.get(pt.getTime().getTime());
                    power.put(pt.getTime().getTime(), (sum == null ? 0 : sum) + pt.getValue64());
                }
                // A positive enumeration handle means more pages are waiting; each page is fetched
                // until the handle is no longer positive.
                data = data.getEnumerationHandle() > 0 ? DcmStub.getNextData(data.getEnumerationHandle()) : null;
            }
            // The keys are milliseconds in a TreeMap, so rows come out in time order, one per
            // distinct time.
            for (Map.Entry<Long, Long> point : power.entrySet()) {
                writer.println(df.format(new Date(point.getKey())) + "," + point.getValue());
            }
        });
    }

    /** Power and space capacity and use of the entity, or of each datacenter. */
    public void exportUtilizationData() {
        section("Utilization", "Name,Power - Total (W),Power - Used (W),Space - Total (U),Space - Used (U)", () -> {
            // With -1 there is one row per datacenter; otherwise there is a single row for the
            // entity.
            int[] ids = entityId == -1 ? DcmStub.enumerateEntities(-1, EntityType.DATACENTER) : new int[] { entityId };
            for (int id : ids) {
                GroupUtilization u = DcmStub.aggregateGroupUtilization(id);
                writer.println(String.format("%s,%d,%d,%.0f,%.0f", DataAccess.getFullPathName(id).pathString,
                        u.getPowerCapacity(), u.getPowerUsed(), u.getSpaceCapacity(), u.getSpaceUsed()));
            }
        });
    }

    public void exportUnhealthyDevices() {
        section("Unhealthy Devices", "Name,Path,Description", () -> {
            for (ServerHealthData d : ServerComponentFaults.getUnhealthyEntityData(entityId)) {
                writer.println(d.getEntityName() + "," + d.getFullPath() + "," + d.getDesc());
            }
        });
    }

    public void exportHotspots() {
        section("Hotspots", "Name,Path,Inlet Temperature,Time", () -> {
            for (ServerPtData d : DataAccess.getHotspots(entityId)) {
                writer.println(d.getName() + "," + d.getPath() + "," + d.getValue() + "," + df.format(d.getTime()));
            }
        });
    }

    public void exportPowerCharacteristicsDistribution() {
        section("Power Characteristics", "Model,Lowest Idle Power (W),Highest Peak Power (W),Devices", () -> {
            PowerCharDistributionResponse dist = DataAccess.getPowerCharDistribution();
            for (ServerModelData m : dist.getServerModelDatas()) {
                writer.println(m.getModel() + "," + m.getLowestIdlePower() + "," + m.getHighestPeakPower() + ","
                        + m.getDeviceCount());
            }
            // The age table prints its own header here, because the section header above covers
            // only the model table.
            writer.println("Birth Year,Birth Quarter,Age (Quarters),Devices,Percentage");
            for (ServerAgeData a : dist.getServerAgeDatas()) {
                writer.println(a.getBirthYear() + "," + a.getBirthQuarter() + "," + a.getAgeInQuarters() + ","
                        + a.getDeviceCount() + "," + a.getPercentage() + "%");
            }
        });
    }

    public void exportRackCapacity() {
        // The null header leaves every line after the title to ExportRackCapacityData.
        section("Rack Capacity", null, () -> {
            ArrayList<GroupData> list = new ArrayList<GroupData>();
            for (GroupData rack : DataAccess.getGroupInfoList(true, 0, EntityType.RACK)) {
                // With -1 every rack is kept. Otherwise a rack needs an entity path, and it is
                // kept when that path, viewed as a list, contains entityId.
                if (entityId == -1 || (rack.getEntityPath() != null
                        && Arrays.asList(rack.getEntityPath()).contains(entityId))) {
                    list.add(rack);
                }
            }
            GroupData[] racks = list.toArray(new GroupData[0]);
            new ExportRackCapacityData(writer, racks, DataAccessUtil.convertGroupWeightData(racks)).export();
        });
    }

    /** The firmware versions that few servers of their model run. */
    public void exportFirmwareInfo() {
        section("Firmware Version Anomaly", "Model,Version,Servers", () -> {
            // A fresh CriteriaDescriptor and a null first argument are passed; the rows come from
            // the version list of the result.
            for (VersionInfo v : FirmwareAnalysis.GetAnomalyVersion(null, new CriteriaDescriptor(), entityId)
                    .getVersionInfo()) {
                writer.println(v.getModel() + "," + v.getVersion() + "," + v.getCount());
            }
        });
    }
}
