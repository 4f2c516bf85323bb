/*
 * Serves the console's predictive fan-failure view from DCM data obtained through DcmStub.
 * getLatestFanFailureData pulls the latest readings and keeps those whose node sits under the
 * selected entity and that are recent enough. It then pages the survivors and turns each into a
 * FanFailureData row with name, path and a sensor summary. Both public operations first consult
 * isEnabled, whose answer is fetched once and cached. Stub failures are logged and yield an empty
 * result.
 */
package com.intel.console.server.fanFailure;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.fanFailure.FanFailureData;
import com.intel.console.server.bean.fanFailure.GetPredictiveFanFailureDataResponse;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.PredictiveFanFailureInfo;
import com.intel.dcm.api.helpers.PredictiveFanFailureSensorData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;
import java.util.Date;

public class FanFailure {

	/**
	 * Null until the first isEnabled call; afterwards the stub's first answer is reused, so a
	 * later change on the DCM side is not seen.
	 */
	static Boolean isFanFailureEnabled = null;

	public static Boolean isEnabled() {
		if (isFanFailureEnabled == null) {
			isFanFailureEnabled = DcmStub.isFanFailureEnabled();
		}
		return isFanFailureEnabled;
	}

	public static void rebuildFanFailureModel(int entityId) {
		if (isEnabled())
			try {
				DcmStub.rebuildFanFailureModel(entityId);
			} catch (ConsoleStubException e) {
				AppLogger.warn("rebuild fan failure model exception: " + e.getMessage());
			}
	}

	public static GetPredictiveFanFailureDataResponse getLatestFanFailureData(CriteriaDescriptor crDes,
			int selectedEntityId) {
		if (!isEnabled()) {
			return new GetPredictiveFanFailureDataResponse(new FanFailureData[0]);
		}

		// Taken once, so every reading is aged against the same instant.
		long now = new Date().getTime();
		try {
			// get latest PredictiveFanFailureData from DCM
			PredictiveFanFailureInfo[] data = DcmStub.getLatestPredictiveFanFailureData();
			ArrayList<PredictiveFanFailureInfo> dataList = new ArrayList<PredictiveFanFailureInfo>();

			ArrayList<FanFailureData> ret = new ArrayList<FanFailureData>();

			// Granularity is treated as seconds and multiplied by 1000 below; with 60, a reading
			// older than 120000 ms is dropped.
			int granularity = Integer.parseInt(DcmStub.getGlobalProperty(GlobalProperty.NODE_THERMAL_MEASUREMENT_GRANULARITY));

			for (int i = 0; i < data.length; i++) {
				if (getEntityRelation(selectedEntityId, data[i].getEntityId())
						// check if data is within twice the granularity
						&& (now - data[i].getTime().getTime()) <= (2 * granularity * 1000)) {
					dataList.add(data[i]);
				}
			}

			PaginationDescriptor pagination = crDes.getPaginationObj();
			int fromIndex = 0;
			int toIndex = 0;
			if (pagination != null) {
				int listSize = dataList.size();
				// Integer division truncates toward zero, so an empty list gives 0 (or -1 with one
				// row per page) and the clamp keeps it at 0. With 25 rows at 10 per page, maxPage
				// is 2 and a requested page 5 is pulled back to 2, yielding rows 20 to 24. The
				// caller's pagination object is updated in place.
				int maxPage = (listSize - 1) / pagination.getRowCountPerPage();
				maxPage = maxPage > 0 ? maxPage : 0;

				if (pagination.getCurrentPage() > maxPage) {
					pagination.setCurrentPage(maxPage);
				}
				pagination.setTotalItemsCount(listSize);

				fromIndex = pagination.getCurrentPage() * pagination.getRowCountPerPage();
				toIndex = fromIndex + pagination.getRowCountPerPage();
				toIndex = toIndex > listSize ? listSize : toIndex;
			} else {
				toIndex = dataList.size();
			}

			for (int i = fromIndex; i < toIndex; i++) {
				FanFailureData obj = new FanFailureData();

				obj.setEntityId(dataList.get(i).getEntityId());
				obj.setName(DcmStub.getEntityProperty(dataList.get(i).getEntityId(), EntityProperty.NAME));

				EntityFullPath path = DcModel.getFullPath(dataList.get(i).getEntityId());
				obj.setEntityPath(path.entityPath);
				obj.setFullPath(path.pathString);

				String sensorDataString = "";
				PredictiveFanFailureSensorData[] sensorData = dataList.get(i).getData();
				for (int j = 0; j < sensorData.length; j++) {
					// Builds pairs in the form "name: value; ", keeping a trailing separator after
					// the last sensor.
					sensorDataString += sensorData[j].getSensorName() + ": " + sensorData[j].getValue() + "; ";
				}
				obj.setData(sensorDataString);
				ret.add(obj);
			}

			return new GetPredictiveFanFailureDataResponse(ret.toArray(new FanFailureData[0]));
		} catch (ConsoleStubException e) {
			AppLogger.warn("getLatestFanFailureData exception: " + e.getMessage());
			return new GetPredictiveFanFailureDataResponse(new FanFailureData[0]);
		}
	}

	private static boolean getEntityRelation(int dcEntityId, int nodeEntityId) {
		// -1 means no entity is selected, so every node matches.
		if (dcEntityId == -1)
			return true;

		int entityId = nodeEntityId;
		// Walks physical parents upward starting at the node's parent, so the node's own id is
		// never compared; a parent id of 0 or a stub error ends the walk as no match.
		do {
			try {
				entityId = DcmStub.getPhysicalParent(entityId);
			} catch (ConsoleStubException e) {
				return false;
			}
			if (entityId == 0) {
				return false;
			}
		} while (entityId != dcEntityId);

		return true;
	}
}
