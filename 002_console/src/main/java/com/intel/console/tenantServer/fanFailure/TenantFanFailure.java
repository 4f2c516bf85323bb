/*
 * Lists the latest predictive fan failure data for one tenant. It asks FanFailure for every server
 * under the selected entity with an empty criteria, so nothing is paged there. It keeps the rows
 * whose owner, as TenantDcModel reports it, equals userId. It then pages that kept list itself
 * with the caller's pagination. Rebuilding the model is passed straight through to FanFailure.
 */
package com.intel.console.tenantServer.fanFailure;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.fanFailure.FanFailureData;
import com.intel.console.server.bean.fanFailure.GetPredictiveFanFailureDataResponse;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.fanFailure.FanFailure;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Predictive fan failure for a tenant: the servers' data of FanFailure, limited to the servers
 * the tenant owns.
 */
public class TenantFanFailure {

    public static void rebuildFanFailureModel(int entityId) {
        FanFailure.rebuildFanFailureModel(entityId);
    }

    public static GetPredictiveFanFailureDataResponse getLatestFanFailureData(CriteriaDescriptor crDes,
            int selectedEntityId, int userId) throws ConsoleStubException {
        // every server's data under the selected entity, unpaged
        FanFailureData[] all = FanFailure.getLatestFanFailureData(new CriteriaDescriptor(), selectedEntityId)
                .getFanFailureData();
        ArrayList<FanFailureData> owned = new ArrayList<FanFailureData>();
        for (FanFailureData data : all) {
            if (TenantDcModel.getOwnerId(data.getEntityId()) == userId) {
                owned.add(data);
            }
        }

        // With no pagination object the whole owned list is returned.
        int fromIndex = 0;
        int toIndex = owned.size();
        PaginationDescriptor pagination = crDes.getPaginationObj();
        if (pagination != null) {
            // The page is clamped and the caller's PaginationDescriptor is changed in place. For
            // example, with 25 owned rows and 10 per page, maxPage is 24 / 10 = 2, so a request
            // for page 5 becomes page 2 and returns rows 20 to 24. With no owned rows, (0 - 1) /
            // 10 truncates to 0, so page 0 gives the empty range 0 to 0.
            int maxPage = Math.max(0, (owned.size() - 1) / pagination.getRowCountPerPage());
            if (pagination.getCurrentPage() > maxPage) {
                pagination.setCurrentPage(maxPage);
            }
            pagination.setTotalItemsCount(owned.size());
            fromIndex = pagination.getCurrentPage() * pagination.getRowCountPerPage();
            // The end is capped at the list size, so the last page may be shorter than a full
            // page.
            toIndex = Math.min(owned.size(), fromIndex + pagination.getRowCountPerPage());
        }
        return new GetPredictiveFanFailureDataResponse(
                Arrays.copyOfRange(owned.toArray(new FanFailureData[0]), fromIndex, toIndex));
    }
}
