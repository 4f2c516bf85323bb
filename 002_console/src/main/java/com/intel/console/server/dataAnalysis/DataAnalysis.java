package com.intel.console.server.dataAnalysis;

import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.coolingAnalysis.CoolingAnomalyManager;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.QueryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Low-utilization server analysis over the servers' CPU utilization of the last week, in hourly
 * samples. A server whose 90th-percentile utilization stays below 10% is a low-utilization server:
 * its active idle power could be saved by turning it off. A server whose average utilization in
 * some hours of the day stays below 10% gets a power pattern: a bit for each such hour (bit 0 is
 * midnight to 1 am), the hours it could be off. The latest result is kept in "T_Low_Util_Task*"
 * and "T_Pattern_Task_Info".
 */
public class DataAnalysis {

    static final int PERIOD_HOURS = 7 * 24;
    static final float LOW_UTIL = 10f;

    private static Thread task;
    private static volatile boolean cancelled;

    /** Starts the analysis in the background unless one is running. */
    public static synchronized void analyzeLowUtilizationServer() {
        if (task != null && task.isAlive()) {
            return;
        }
        cancelled = false;
        task = new Thread("Low Utilization Analysis") {
            @Override
            public void run() {
                try {
                    analyze();
                } catch (ConsoleStubException | ConsoleDbException e) {
                    AppLogger.error("Low utilization analysis failed: " + e.getMessage());
                }
            }
        };
        task.setDaemon(true);
        task.start();
    }

    /** Stops a running analysis; it then saves nothing. */
    public static void cancelTask() {
        cancelled = true;
    }

    public static UtilAnalysisResponse getLusPattern() throws ConsoleDbException {
        return DatabaseAccess.getInstance().getLowUtilServers();
    }

    static void analyze() throws ConsoleStubException, ConsoleDbException {
        // whole hours, so that each sample is the hour of the day it ends
        Date end = new Date(new Date().getTime() / 3600000 * 3600000);
        Date begin = new Date(end.getTime() - PERIOD_HOURS * 3600 * 1000L);
        Map<Integer, Map<Long, Long>> utils = CoolingAnomalyManager.read(-1, QueryType.CPU_UTIL, begin, end, 3600);
        int[] ids = new int[utils.size()];
        int n = 0;
        for (int id : utils.keySet()) {
            ids[n++] = id;
        }
        int[] idlePower = DcmStub.getAllActiveIdlePowerEstimation(ids);

        ArrayList<LowUtilizationServer> servers = new ArrayList<LowUtilizationServer>();
        ArrayList<PowerPattern> patterns = new ArrayList<PowerPattern>();
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < ids.length; i++) {
            if (cancelled) {
                return;
            }
            Map<Long, Long> samples = utils.get(ids[i]);
            long[] values = new long[samples.size()];
            double sum = 0;
            double[] hourSum = new double[24];
            int[] hourCount = new int[24];
            int k = 0;
            for (Map.Entry<Long, Long> sample : samples.entrySet()) {
                values[k++] = sample.getValue();
                sum += sample.getValue();
                // a sample stands for the hour that ends at its time
                calendar.setTimeInMillis(sample.getKey() - 1);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                hourSum[hour] += sample.getValue();
                hourCount[hour]++;
            }
            Arrays.sort(values);
            float average = (float) (sum / values.length);
            float distribution = values[(int) Math.ceil(values.length * 0.9) - 1];
            if (distribution < LOW_UTIL) {
                LowUtilizationServer server = new LowUtilizationServer();
                server.setEntityId(ids[i]);
                server.setEstimatedActiveIdlePower(idlePower[i]);
                server.setEstimatedAverageUtilization(average);
                server.setEstimatedDistributionUtilization(distribution);
                server.setScore((LOW_UTIL - distribution) / LOW_UTIL);
                // the idle power of a year, in kWh
                server.setPotentialEnergySave(String.format("%.1f kWh", idlePower[i] * 8760 / 1000.0));
                servers.add(server);
            }
            int pattern = 0;
            int lowHours = 0;
            for (int hour = 0; hour < 24; hour++) {
                if (hourCount[hour] > 0 && hourSum[hour] / hourCount[hour] < LOW_UTIL) {
                    pattern |= 1 << hour;
                    lowHours++;
                }
            }
            if (pattern != 0) {
                PowerPattern powerPattern = new PowerPattern();
                powerPattern.setEntityId(ids[i]);
                powerPattern.setPatternInt(pattern);
                powerPattern.setScore(lowHours / 24f);
                patterns.add(powerPattern);
            }
        }
        if (!cancelled) {
            DatabaseAccess.getInstance().delLowUtilServers();
            DatabaseAccess.getInstance().saveLowUtilServers(servers, patterns);
        }
    }
}
