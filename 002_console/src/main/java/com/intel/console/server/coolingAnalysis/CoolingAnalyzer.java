/*
 * Reads the room's average inlet temperatures through CoolingAnomalyManager.read as a map from
 * server entity id to a map of time to value. getCoolingAnalysis folds these into per-time counts
 * over a one-day window ending at the current time. getAnalysisDeviceList lists the samples above
 * a temperature for the window given to the three-argument constructor and tags each name with its
 * entity id. removeEntityIdFromName takes that tag off again.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.bean.coolingAnalysis.AnalysisDeviceData;
import com.intel.console.server.bean.coolingAnalysis.GetCoolingAnalysisResponse;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cooling analysis of a room from its servers' inlet temperatures: over the last day, at the
 * temperature granularity, how many servers had an inlet temperature above the cooling criterion;
 * and, for one of those points, which servers they were.
 */
public class CoolingAnalyzer {

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; the L on the last factor makes that multiplication long.
     */
    static final long ANALYSIS_PERIOD = 24 * 3600 * 1000L;

    /** Keeps equal names apart while a device list is filtered and sorted. */
    private static final String ID_SEPARATOR = "\u2800";

    private int roomId;
    private double coolingCriterion;
    private long timestamp;
    private int period;

    public CoolingAnalyzer(int roomId, double coolingCriterion) {
        this.roomId = roomId;
        this.coolingCriterion = coolingCriterion;
    }

    /** For the device list of the period (seconds) that ends at timestamp (milliseconds). */
    public CoolingAnalyzer(int roomId, long timestamp, int period) {
        this.roomId = roomId;
        this.timestamp = timestamp;
        this.period = period;
    }

    public GetCoolingAnalysisResponse getCoolingAnalysis() throws ConsoleStubException {
        GetCoolingAnalysisResponse ret = new GetCoolingAnalysisResponse();
        ret.setRoomId(roomId);
        ret.setCoolingCriterion(coolingCriterion);
        int granularity = DataAccess.getCurrentGranularity(false);
        // With a granularity of 0 the rounding below would divide by zero, so the response returns
        // early with only room id and criterion set.
        if (granularity <= 0) {
            return ret;
        }
        // Rounds now down to a whole granularity step: with 300 s and now 1,000,123,456 ms,
        // 1,000,123,456 / 300,000 = 3333, times 300,000 gives 999,900,000, and the window starts
        // 86,400,000 ms earlier.
        Date end = new Date(new Date().getTime() / (granularity * 1000L) * (granularity * 1000L));
        Map<Integer, Map<Long, Long>> inlet = CoolingAnomalyManager.read(roomId, QueryType.AVG_INLET_TEMP,
                new Date(end.getTime() - ANALYSIS_PERIOD), end, granularity);
        // per point in time: {servers above the criterion, servers, highest inlet temperature}
        TreeMap<Long, long[]> points = new TreeMap<Long, long[]>();
        for (Map<Long, Long> server : inlet.values()) {
            for (Map.Entry<Long, Long> sample : server.entrySet()) {
                long[] point = points.get(sample.getKey());
                // The first sample of a time creates its counters; Long.MIN_VALUE lets the first
                // max call take that sample's value, so no point keeps it.
                if (point == null) {
                    points.put(sample.getKey(), point = new long[] { 0, 0, Long.MIN_VALUE });
                }
                // The long is widened to double and compared strictly: with criterion 27.0,
                // samples 26, 27 and 28 at one time give 1 over, 3 servers and a maximum of 28.
                if (sample.getValue() > coolingCriterion) {
                    point[0]++;
                }
                point[1]++;
                point[2] = Math.max(point[2], sample.getValue());
            }
        }
        // The TreeMap walks times in ascending order, so the four arrays are parallel and sorted
        // by time.
        long[] times = new long[points.size()];
        int[] overCounts = new int[points.size()];
        int[] serverCounts = new int[points.size()];
        int[] maxTemps = new int[points.size()];
        int i = 0;
        for (Map.Entry<Long, long[]> point : points.entrySet()) {
            times[i] = point.getKey();
            overCounts[i] = (int) point.getValue()[0];
            serverCounts[i] = (int) point.getValue()[1];
            maxTemps[i] = (int) point.getValue()[2];
            i++;
        }
        ret.setPeriod(granularity);
        ret.setTimes(times);
        ret.setOverCriterionCounts(overCounts);
        ret.setServerCounts(serverCounts);
        ret.setMaxInletTemps(maxTemps);
        return ret;
    }

    /** The room's servers whose inlet temperature in the period was above the temperature. */
    public AnalysisDeviceData[] getAnalysisDeviceList(double temperature) throws ConsoleStubException {
        ArrayList<AnalysisDeviceData> ret = new ArrayList<AnalysisDeviceData>();
        // Needs the three-argument constructor, since with the other one timestamp and period stay
        // 0; period * 1000L is computed in long, so a period of 300 gives a window of 300,000 ms
        // ending at timestamp.
        Map<Integer, Map<Long, Long>> inlet = CoolingAnomalyManager.read(roomId, QueryType.AVG_INLET_TEMP,
                new Date(timestamp - period * 1000L), new Date(timestamp), period);
        for (Map.Entry<Integer, Map<Long, Long>> server : inlet.entrySet()) {
            for (Map.Entry<Long, Long> sample : server.getValue().entrySet()) {
                // Each sample above the temperature adds its own entry, so a server over it at
                // several times appears once per such time, with its name and path looked up again
                // each time.
                if (sample.getValue() > temperature) {
                    int id = server.getKey();
                    String name = DcmStub.getEntityProperty(id, EntityProperty.NAME);
                    EntityFullPath fullPath = DcModel.getFullPath(id);
                    AnalysisDeviceData device = new AnalysisDeviceData();
                    device.setEntityId(id);
                    device.setName(name + ID_SEPARATOR + id);
                    device.setEntityPath(fullPath.entityPath);
                    // The path is joined to the plain name, without the id suffix.
                    device.setPath(fullPath.pathString + name);
                    device.setInletTemp(sample.getValue());
                    device.setTime(new Date(sample.getKey()));
                    ret.add(device);
                }
            }
        }
        return ret.toArray(new AnalysisDeviceData[0]);
    }

    /** Strips the entity ids that getAnalysisDeviceList appends to the names. */
    public static AnalysisDeviceData[] removeEntityIdFromName(AnalysisDeviceData[] devices) {
        // Changes the given devices in place and returns the same array.
        for (AnalysisDeviceData device : devices) {
            String suffix = ID_SEPARATOR + device.getEntityId();
            // Strips only a suffix built from the current entity id: for id 42 the separator plus
            // "42" is three characters and is cut from the end; null names and names without it
            // stay unchanged.
            if (device.getName() != null && device.getName().endsWith(suffix)) {
                device.setName(device.getName().substring(0, device.getName().length() - suffix.length()));
            }
        }
        return devices;
    }
}
