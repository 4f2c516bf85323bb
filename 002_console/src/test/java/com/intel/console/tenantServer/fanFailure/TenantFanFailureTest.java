/*
 * Checks that TenantFanFailure returns only the predicted fan failures of servers owned by the
 * given tenant, both in full and one page at a time. Servers are created in the stub DcmServer,
 * each with an owner id in its customized info and one failing sensor reading.
 */
package com.intel.console.tenantServer.fanFailure;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.fanFailure.FanFailureData;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.PredictiveFanFailureInfo;
import com.intel.dcm.api.helpers.PredictiveFanFailureSensorData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class TenantFanFailureTest {

    /**
     * Adds a node named n whose CUSTOMIZED_INFO holds ownerid and the owner number, records a fan
     * failure for it timed now with sensor Fan1 at 900, and returns its id.
     */
    private static int failingFan(int owner) throws Exception {
        DcmServer s = DcmServer.get();
        int id = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "n"),
                new Property(EntityProperty.CUSTOMIZED_INFO, "ownerid\u2800" + owner) }, true, null);
        s.addPredictiveFanFailure(new PredictiveFanFailureInfo(id, new Date(),
                new PredictiveFanFailureSensorData[] { new PredictiveFanFailureSensorData("Fan1", 900) }));
        return id;
    }

    @Test
    public void listsOnlyTheTenantsServersOnePageAtATime() throws Exception {
        DcmServer.get().setFanFailureEnabled(true);
        DcmServer.get().setGlobalProperty(GlobalProperty.NODE_THERMAL_MEASUREMENT_GRANULARITY, "60");
        // A server of tenant 7002 is created between the two of tenant 7001, so any leak from
        // another tenant would show in the list.
        int first = failingFan(7001);
        failingFan(7002);
        int second = failingFan(7001);

        FanFailureData[] all = TenantFanFailure.getLatestFanFailureData(new CriteriaDescriptor(), -1, 7001)
                .getFanFailureData();
        // Plain criteria return both of 7001's servers in creation order, and 7002's server is
        // left out.
        assertEquals(2, all.length);
        assertEquals(first, all[0].getEntityId());
        assertEquals(second, all[1].getEntityId());

        CriteriaDescriptor crDes = new CriteriaDescriptor();
        PaginationDescriptor page = new PaginationDescriptor();
        page.setRowCountPerPage(1);
        page.setCurrentPage(1);
        crDes.setPaginationObj(page);
        // With one row per page and current page 1, the only row returned is the second server.
        FanFailureData[] paged = TenantFanFailure.getLatestFanFailureData(crDes, -1, 7001).getFanFailureData();
        assertEquals(1, paged.length);
        assertEquals(second, paged[0].getEntityId());
        // The total is written back into the page object and counts only this tenant's two
        // servers.
        assertEquals(2, page.getTotalItemsCount());
    }
}
