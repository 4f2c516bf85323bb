/*
 * Fits a linear power model to a server's paired utilization and power samples, checks the slope
 * and a prediction, then removes it. The samples are fed to the stub DcmServer and the model is
 * built by PowerModel.addPowerModel. It is found again by scanning enumeratePowerModels for the
 * server id. A server with a single utilization level must be refused, and no model may be stored
 * for it.
 */
package com.intel.console.server.powermodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.ModelInfo;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Date;

import org.junit.Test;

import stubs.dcm.DcmServer;

/* power models, as PowerModelServlet calls them */
public class PowerModelTest {

    /**
     * Returns the first model whose server id matches, or null when none exists.
     */
    private static ModelInfo model(int serverId) throws Exception {
        for (ModelInfo model : PowerModel.enumeratePowerModels()) {
            if (model.getServerId() == serverId) {
                return model;
            }
        }
        return null;
    }

    @Test
    public void aModelFitsPowerToUtilizationAndPredictsFromIt() throws Exception {
        TestDatabase.init();
        int server = DcmStub.addEntity(EntityType.NODE, new Property[0], true);
        // The loop re-queries after each removal until no model is left from an earlier run for
        // this entity id.
        for (ModelInfo earlier = model(server); earlier != null; earlier = model(server)) {
            PowerModel.removePowerModel(new int[] {earlier.getModelId()});
        }
        // Rounds the current time down to a whole minute and goes back one hour, so every sample
        // lies on a past whole minute.
        long minute = System.currentTimeMillis() / 60000 * 60000 - 3600000;
        int[] utilization = {10, 30, 50, 70, 90};
        for (int i = 0; i < utilization.length; i++) {
            Date time = new Date(minute + i * 60000L);
            DcmServer.get().addSample(server, QueryType.CPU_UTIL, time, utilization[i]);
            // Power is 120 + 2·u, plus 1 at odd indexes: 140, 181, 220, 261 and 300 W.
            DcmServer.get().addSample(server, QueryType.AVG_PWR, time, 120 + 2 * utilization[i] + (i % 2));
        }
        // This power sample has no utilization sample at its minute, and the count of 5 shows it
        // is left out of the fit.
        DcmServer.get().addSample(server, QueryType.AVG_PWR, new Date(minute + 10 * 60000L), 900);

        PowerModel.addPowerModel("rack 1 web", server);
        ModelInfo model = model(server);
        assertEquals(5, model.getSampleCount());
        assertEquals(2.0, model.getSlope(), 0.01);
        // Least squares over the five points: the mean u is 50 and the mean power is 220.4. The
        // slope is 8000 / 4000 = 2.0 and the intercept is 120.4, so 40 % gives 120.4 + 80 =
        // 200.40.
        assertEquals("200.40", String.format("%.2f", PowerModel.predictPower(model.getModelId(), 40)));

        PowerModel.removePowerModel(new int[] {model.getModelId()});
        try {
            PowerModel.predictPower(model.getModelId(), 40);
            fail("a removed model predicts nothing");
        } catch (ConsoleIllegalArgumentException e) {
            // expected
        }
        int idle = DcmStub.addEntity(EntityType.NODE, new Property[0], true);
        for (ModelInfo earlier = model(idle); earlier != null; earlier = model(idle)) {
            PowerModel.removePowerModel(new int[] {earlier.getModelId()});
        }
        DcmServer.get().addSample(idle, QueryType.CPU_UTIL, new Date(minute), 5);
        DcmServer.get().addSample(idle, QueryType.AVG_PWR, new Date(minute), 100);
        try {
            PowerModel.addPowerModel("idle", idle);
            fail("one utilization level fits no line");
        } catch (ConsoleIllegalArgumentException e) {
            assertEquals(null, model(idle));
        }
    }
}
