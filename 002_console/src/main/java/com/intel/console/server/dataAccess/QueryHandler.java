/*
 * Gathers the time series of one entity into rows for a CSV export. The constructor reads every
 * enabled series at once, merging samples that share a time into one CSVEntry. getEntry then hands
 * those rows out, earliest first, removing each as it goes. Each series is read at the granularity
 * of its latest aggregation period.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.AggregationPeriod;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.RawPtData;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The measurement rows of one entity over a time range, one CSVEntry per point in time, in time
 * order. Each series the entity has is read from the management server at its own granularity.
 */
class QueryHandler {

    /**
     * Keyed by sample time in milliseconds, so each distinct time has exactly one row and
     * iteration runs in time order.
     */
    private final TreeMap<Long, CSVEntry> entries = new TreeMap<Long, CSVEntry>();
    private final int entityId;
    private final String name;
    private final Date startTime;
    private final Date endTime;
    private final boolean showFahrenheit;

    public QueryHandler(int entityId, String name, Date startTime, Date endTime, boolean powerDataStatus,
            boolean nodeCUPSMonitor, boolean cpuDataStatus, boolean outletStatus, boolean airflowStatus,
            boolean pduPowerStatus, boolean pduHumidity) throws ConsoleStubException {
        this.entityId = entityId;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        // The Fahrenheit setting is read once and given to every row this handler creates.
        this.showFahrenheit = DatabaseAccess.getInstance().getDisplayFahrenheitConfiguration();
        // IT equipment power is always read, through the metric query; the other series pass a
        // query type and no metric.
        read(RawDataType.IT_EQPMNT_PWR, null, MetricType.IT_EQPMNT_PWR);
        if (powerDataStatus) {
            read(RawDataType.MAX_PWR, QueryType.MAX_PWR, null);
            read(RawDataType.MIN_PWR, QueryType.MIN_PWR, null);
        }
        // the management server offers no CUPS (CPU/memory/IO used) series to read for nodeCUPSMonitor
        read(RawDataType.MAX_INLET_TEMP, QueryType.MAX_INLET_TEMP, null);
        // Average inlet temperature, like the maximum above it, is read whatever the flags are.
        read(RawDataType.AVG_INLET_TEMP, QueryType.AVG_INLET_TEMP, null);
        if (outletStatus) {
            read(RawDataType.AVG_OUTLET_TEMP, QueryType.AVG_OUTLET_TEMP, null);
        }
        if (airflowStatus) {
            read(RawDataType.AIRFLOW, QueryType.AIRFLOW, null);
        }
        if (cpuDataStatus) {
            read(RawDataType.CPU_UTIL, QueryType.CPU_UTIL, null);
        }
        if (pduPowerStatus) {
            read(RawDataType.PDU_PWR, QueryType.PDU_PWR, null);
        }
        if (pduHumidity) {
            read(RawDataType.HUMIDITY, QueryType.HUMIDITY, null);
        }
    }

    /** The next row in time order; null after the last. */
    public CSVEntry getEntry() {
        // Polling removes the row, so each row is returned once and the handler is empty after the
        // last.
        Map.Entry<Long, CSVEntry> first = entries.pollFirstEntry();
        return first == null ? null : first.getValue();
    }

    /** One series into the rows; a series with no granularity has no samples to read. */
    private void read(RawDataType rawType, QueryType queryType, MetricType metricType) throws ConsoleStubException {
        AggregationPeriod latest = null;
        // The periods come from the given query type, or from AVG_PWR for a metric. The period
        // ending latest wins: of periods ending at noon and at 6 pm, the second one gives the
        // granularity.
        for (AggregationPeriod ap : DcmStub.getQueryAggegationPeriodList(null, endTime,
                queryType != null ? queryType : QueryType.AVG_PWR)) {
            if (latest == null || latest.getEnd().before(ap.getEnd())) {
                latest = ap;
            }
        }
        if (latest == null) {
            return;
        }
        int granularity = latest.getValue();
        EnumerationData data = queryType != null
                ? DcmStub.getQueryData(entityId, queryType, AggregationLevel.SELF, startTime, endTime, granularity)
                : DcmStub.getMetricData(entityId, metricType, AggregationLevel.SELF, startTime, endTime, granularity);
        while (data != null && data.getQueryData() != null) {
            for (PtData pt : data.getQueryData()) {
                CSVEntry entry = entries.get(pt.getTime().getTime());
                if (entry == null) {
                    // A sample at a new time adds a row; later series with a sample at that same
                    // time fill in the existing row.
                    entries.put(pt.getTime().getTime(), entry = new CSVEntry(name, pt.getTime(), showFahrenheit));
                }
                // The 64-bit sample is cast to int for RawPtData, and keeps the granularity it was
                // read at.
                entry.fillValue(rawType, new RawPtData(pt.getTime(), (int) pt.getValue64(), granularity));
            }
            // Further pages are fetched while the enumeration handle stays positive.
            data = data.getEnumerationHandle() > 0 ? DcmStub.getNextData(data.getEnumerationHandle()) : null;
        }
    }
}
