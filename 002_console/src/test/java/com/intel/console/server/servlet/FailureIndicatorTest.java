/*
 * Tests the analytics op getFailureIndicator. The DCM stub server is loaded with statistics for
 * one basis and one failure type, and the servlet's answer must list them with the highest failure
 * ratio first.
 */
package com.intel.console.server.servlet;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.server.database.TestDatabase;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.helpers.FailureStatisticData;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import stubs.dcm.DcmServer;

/** Job "analytics": the failure indicator of one failure type, based on one server property. */
public class FailureIndicatorTest {

    @Test
    public void failureRatiosHighestFirst() throws Exception {
        TestDatabase.init();
        HttpSession session = ServletJobs.login("failure_" + System.nanoTime(), 0);
        DcmServer.get().setFailureStatistics(FailureIndicatorBasedOn.DEVICE_MODEL, FailureType.FAN,
                new FailureStatisticData[] { new FailureStatisticData(20, 2), new FailureStatisticData(10, 3) });

        JsonNode answer = ServletJobs.run(new AnalysisServlet(), session, "getFailureIndicator",
                "{\"basedOn\":\"DEVICE_MODEL\",\"failureType\":\"FAN\"}");
        assertEquals("[{\"totalSampleCount\":10.0,\"failureCount\":3.0},{\"totalSampleCount\":20.0,\"failureCount\":2.0}]",
                answer.get("responseObj").toString());
    }
}
