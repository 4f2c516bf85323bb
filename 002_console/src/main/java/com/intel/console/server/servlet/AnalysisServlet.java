/*
 * Routes analysis requests by op name. doJob compares the op held in the JobContext against the
 * constants below and hands the request to one private handler, while getRequestObjClass names the
 * BaseBean class expected as the request object for each op that takes one. Most handlers follow
 * one path: read the request bean and optional criteria descriptor from the job context, answer a
 * missing bean with errorResponse, call a static analysis, fault or monitoring service, and write
 * a JobResponse through writeJavaObjToResponse. Criteria, when present, are first checked against
 * the row class and then applied to the result rows by CriteriaObjHandler. CSV exports take two
 * calls: the export op replies with a URL for the matching download op, and the download op writes
 * a UTF-8 CSV straight into the response.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.coolingAnalysis.AnalysisDeviceData;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.coolingAnalysis.GetAnalysisDeviceListRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionDetailRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionRequest;
import com.intel.console.server.bean.coolingAnalysis.GetCoolingAnalysisRequest;
import com.intel.console.server.bean.coolingAnalysis.GetCoolingAnalysisResponse;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.GetComponentFaultRequest;
import com.intel.console.server.bean.dataAccess.GetServerComponentFaultsByIdRequest;
import com.intel.console.server.bean.dataAccess.HealthSummaryData;
import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStat;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStatById;
import com.intel.console.server.bean.dataAccess.ServerHealthData;
import com.intel.console.server.bean.dcModel.SSDLifeData;
import com.intel.console.server.bean.failureIndicator.FailureIndicatorRequest;
import com.intel.console.server.coolingAnalysis.CoolingAnalyzer;
import com.intel.console.server.coolingAnalysis.CoolingAnomalyManager;
import com.intel.console.server.dataAnalysis.DataAnalysis;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.SmartMonitorManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.fanFailure.FanFailure;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.serverComponentFaults.ExportSSDLifeSpan;
import com.intel.console.server.serverComponentFaults.ExportUnhealthySSD;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.helpers.FailureStatisticData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnalysisServlet extends BaseServlet {
	private static final long serialVersionUID = 2460992928429294132L;

	/**
	 * Each op constant is compared with JobContext.op in doJob. The strings are all distinct, so
	 * the order of checks there does not change which handler runs. Export and download ops come
	 * in pairs, and each download name is the export name with Download appended. The server
	 * component fault pair is the exception: its download op is reached by replacing the export
	 * name inside the URL.
	 */
	private static final String OP_GET_COOLING_ANALYSIS = "getCoolingAnalysis";
	private static final String OP_ANALYSIS_LOW_UTILIZATION_SERVERS = "analyzeLowUtilizationServer";
	private static final String OP_CALCEL_TASK = "cancelTask";
	private static final String OP_GET_ANALYSIS_DEVICE_LIST = "getAnalysisDeviceList";
	private static final String OP_GET_LUS_PATTERN = "getLusPattern";
	private static final String OP_GET_ANOMALY_VERSION = "getAnomalyVersion";
	private static final String OP_GET_ANOMALY_VERSION_DETAIL = "getAnomalyVersionDetail";
	private static final String OP_GET_SERVER_COMPONENTS_FAULTS = "getServerComponentFaults";
	private static final String OP_GET_SERVER_COMPONENTS_FAULTS_BY_ID = "getServerComponentFaultsById";
	private static final String OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID = "getServerComponentFaultsHistoryById";
	private static final String OP_EXPORT_FIRMWARE_ANOMALY = "exportFirmwareAnomaly";
	private static final String OP_EXPORT_FIRMWARE_ANOMALY_DOWNLOAD = "exportFirmwareAnomalyDownload";
	private static final String OP_ACKNOWLEDGE_COOLING_ANOMALY = "acknowledgeCoolingAnomaly";
	private static final String OP_GET_COOLING_ANOMALY_STATUS = "getCoolingAnomalyStatus";
	private static final String OP_GET_COOLING_ANOMALY_MODEL_STATUS = "getCoolingAnomalyModelStatus";
	private static final String OP_REBUILD_COOLING_ANOMALY_MODEL = "rebuildCoolingAnomalyModel";
	private static final String OP_GET_PREDICTIVE_FAN_FAILURE_DATA = "getPredictiveFanFailureData";
	private static final String OP_REBUILD_FAN_FAILURE_MODEL = "rebuildFanFailureModel";
	private static final String OP_GET_UNHEALTHY_SERVER_LIST = "getUnhealthyServerList";

	private static final String OP_GET_UNHEALTHY_ENTITY_DATA = "getUnhealthyEntityData";
	private static final String OP_GET_SERVER_COMPONENTS_FAULTS_STAT = "getServerComponentFaultsStat";
	private static final String OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT = "getServerComponentFaultsExport";
	private static final String OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD = "getServerComponentFaultsDownload";

	private static final String OP_GET_DEVICE_HEALTH_STAT = "getDeviceHealthStat";
	private static final String OP_GET_COMP_HEALTH_STAT = "getComponentHealthStat";

	private static final String OP_GET_HEALTH_SUMMARY = "getHealthSummaryByParentId";
	private static final String OP_GET_FAILURE_INDICATOR = "getFailureIndicator";

	private static final String OP_GET_UNHEALTHY_SSD = "getUnhealthySSD";
	private static final String OP_EXPORT_UNHEALTHY_SSD = "exportUnhealthySSD";
	private static final String OP_EXPORT_UNHEALTHY_SSD_DOWNLOAD = "exportUnhealthySSDDownload";
	
	private static final String OP_GET_SSD_LIFE_LIST = "getLatestSSDLifeList";
	private static final String OP_EXPORT_SSD_LIFE_LIST = "exportSSDLifeList";
	private static final String OP_EXPORT_SSD_LIFE_LIST_DOWNLOAD = "exportSSDLifeListDownload";
	
	static {
		// Rebuilding the cooling anomaly model or the fan failure model is listed as privileged, so
		// only privileged users reach those rebuilds; every other op here has no privilege listing.
		privilegedOps.add(OP_REBUILD_COOLING_ANOMALY_MODEL);
		privilegedOps.add(OP_REBUILD_FAN_FAILURE_MODEL);
	}

	/**
	 * Dispatches on the op name through a chain of equality checks. An op that matches none of the
	 * constants falls through to null. The CSV download handlers also return null after writing
	 * their body, so a null result here does not by itself mean the op was unknown.
	 */
	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

		JobContext context = getJobContext(req);

		if (OP_GET_COOLING_ANALYSIS.equals(context.op)) {
			return getCoolingAnalysis(req, resp);
		}

		if (OP_ANALYSIS_LOW_UTILIZATION_SERVERS.equals(context.op)) {
			return analyzeLowUtilizationServer(req, resp);
		}

		if (OP_GET_ANALYSIS_DEVICE_LIST.equals(context.op)) {
			return getAnalysisDeviceList(req, resp);
		}

		if (OP_GET_LUS_PATTERN.equals(context.op)) {
			return getLusPattern(req, resp);
		}

		if (OP_CALCEL_TASK.equals(context.op)) {
			return cancelTask(req, resp);
		}

		if (OP_GET_ANOMALY_VERSION.equals(context.op)) {
			return getAnomalyVersion(req, resp);
		}

		if (OP_GET_ANOMALY_VERSION_DETAIL.equals(context.op)) {
			return getAnomalyVersionDetail(req, resp);
		}
		
		if (OP_GET_SERVER_COMPONENTS_FAULTS_BY_ID.equals(context.op)) {
			return getServerComponentFaultsById(req, resp);
		}

		if (OP_GET_COOLING_ANOMALY_STATUS.equals(context.op)) {
			return getCoolingAnomalyStatus(req, resp);
		}

		if (OP_ACKNOWLEDGE_COOLING_ANOMALY.equals(context.op)) {
			return acknowledgeCoolingAnomaly(req, resp);
		}

		if (OP_GET_COOLING_ANOMALY_MODEL_STATUS.equals(context.op)) {
			return getCoolingAnomalyModelStatus(req, resp);
		}

		if (OP_REBUILD_COOLING_ANOMALY_MODEL.equals(context.op)) {
			return rebuildCoolingAnomalyModel(req, resp);
		}

		if (OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID.equals(context.op)) {
			return getServerComponentFaultsHistoryById(req, resp);
		}
		
		if (OP_EXPORT_FIRMWARE_ANOMALY.equals(context.op)) {
			return getFirmwareAnomaly(req, resp);
		}

		if (OP_EXPORT_FIRMWARE_ANOMALY_DOWNLOAD.equals(context.op)) {
			return getFirmwareAnomalyDownload(req, resp);
		}
		
		if (OP_GET_PREDICTIVE_FAN_FAILURE_DATA.equals(context.op)) {
			return getPredictiveFanFailureData(req, resp);
		}
		
		if (OP_REBUILD_FAN_FAILURE_MODEL.equals(context.op)) {
			return rebuildFanFailureModel(req, resp);
		}
		
		if (OP_GET_UNHEALTHY_SERVER_LIST.equals(context.op)) {
			return getUnhealthyServerList(req, resp);
		}

		if (OP_GET_UNHEALTHY_ENTITY_DATA.equals(context.op)) {
			return getUnhealthyEntityData(req, resp);
		}
		
		if (OP_GET_SERVER_COMPONENTS_FAULTS_STAT.equals(context.op)) {
			return getServerComponentFaultsStat(req, resp);
		}

		if (OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT.equals(context.op)) {
			return getServerComponentFaultsExport(req, resp);
		}

		if (OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD.equals(context.op)) {
			return getServerComponentFaultsDownload(req, resp);
		}

		if (OP_GET_SERVER_COMPONENTS_FAULTS.equals(context.op)) {
			return getServerComponentFaults(req, resp);
		}
		
		if (OP_GET_DEVICE_HEALTH_STAT.equals(context.op)) {
			return getDeviceHealthStat(req, resp);
		}
		
		if (OP_GET_COMP_HEALTH_STAT.equals(context.op)) {
			return getComponentHealthStat(req, resp);
		}

		if (OP_GET_HEALTH_SUMMARY.equals(context.op)) {
			return getHealthSummaryByParentId(req, resp);
		}

		if (OP_GET_FAILURE_INDICATOR.equals(context.op)) {
			return getFailureIndicator(req, resp);
		}
		
		if (OP_GET_UNHEALTHY_SSD.equals(context.op)) {
			return getUnhealthySSD(req, resp);
		}

		if (OP_EXPORT_UNHEALTHY_SSD.equals(context.op)) {
			return exportUnhealthySSD(req, resp);
		}
		
		if (OP_EXPORT_UNHEALTHY_SSD_DOWNLOAD.equals(context.op)) {
			return exportUnhealthySSDDownload(req, resp);
		}
		
		if (OP_GET_SSD_LIFE_LIST.equals(context.op)) {
			return getLatestSSDLifeList(req, resp);
		}
		if (OP_EXPORT_SSD_LIFE_LIST.equals(context.op)) {
			return exportSSDLifeList(req, resp);
		}
		if (OP_EXPORT_SSD_LIFE_LIST_DOWNLOAD.equals(context.op)) {
			return exportSSDLifeListDownload(req, resp);
		}
		// Reached only when the op matches no constant above.
		return null;
	}

	/**
	 * Maps an op to the BaseBean subclass that its handler later casts
	 * context.jobRequest.getRequestObj() to, so each cast must agree with this table. For example,
	 * acknowledgeCoolingAnomaly casts to IdRequest, matching the entry for its op. Ops absent
	 * here, such as getUnhealthyServerList or cancelTask, get null, and their handlers read at
	 * most the criteria object from the job request.
	 */
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		if (OP_GET_COOLING_ANALYSIS.equals(op)) {
			return GetCoolingAnalysisRequest.class;
		}

		if (OP_GET_ANALYSIS_DEVICE_LIST.equals(op)) {
			return GetAnalysisDeviceListRequest.class;
		}

		if (OP_GET_ANOMALY_VERSION.equals(op)) {
			return GetAnomalyVersionRequest.class;
		}

		if (OP_GET_ANOMALY_VERSION_DETAIL.equals(op)) {
			return GetAnomalyVersionDetailRequest.class;
		}

		if (OP_GET_SERVER_COMPONENTS_FAULTS.equals(op)) {
			return GetComponentFaultRequest.class;
		}

		if (OP_ACKNOWLEDGE_COOLING_ANOMALY.equals(op)) {
			return IdRequest.class;
		}

		// One IdRequest bean carries a single id for several ops, and each handler decides what
		// that id names.
		if (OP_REBUILD_COOLING_ANOMALY_MODEL.equals(op)) {
			return IdRequest.class;
		}

		if (OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID.equals(op)) {
			return IdRequest.class;
		}
		
		if (OP_GET_SERVER_COMPONENTS_FAULTS_BY_ID.equals(op)) {
			return GetServerComponentFaultsByIdRequest.class;
		}

		// Firmware anomaly export reuses the version-detail request bean, and getFirmwareAnomaly
		// keeps that bean in the session for the later download call.
		if (OP_EXPORT_FIRMWARE_ANOMALY.equals(op)) {
			return GetAnomalyVersionDetailRequest.class;
		}
		
		if (OP_REBUILD_FAN_FAILURE_MODEL.equals(op)) {
			return IdRequest.class;
		}

		if (OP_GET_UNHEALTHY_ENTITY_DATA.equals(op)) {
			return IdRequest.class;
		}

		if (OP_GET_SERVER_COMPONENTS_FAULTS_STAT.equals(op)) {
			return IdRequest.class;
		}

		// The fault export and the fault download are both read as GetComponentFaultRequest. The
		// export call packs its own request string into the requestData parameter of the download
		// URL.
		if (OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT.equals(op)) {
			return GetComponentFaultRequest.class;
		}

		if (OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD.equals(op)) {
			return GetComponentFaultRequest.class;
		}

		if (OP_GET_HEALTH_SUMMARY.equals(op)) {
			return IdRequest.class;
		}

		if (OP_GET_FAILURE_INDICATOR.equals(op)) {
			return FailureIndicatorRequest.class;
		}
		return null;
	}
	
	/**
	 * Needs an IdRequest, and a missing one yields error code -1. The id goes to
	 * FanFailure.rebuildFanFailureModel, and once that call returns, the reply carries a null
	 * response object as a plain acknowledgement.
	 */
	private String rebuildFanFailureModel(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);

		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		FanFailure.rebuildFanFailureModel(reqData.getId());

		JobResponse response = new JobResponse();
		response.setResponseObj(null);

		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Checks any criteria against ServerPtData before looking anything up, so a malformed
	 * descriptor returns the checker's error reply before the dashboard lookup runs. The
	 * datacenter comes from the current user's dashboard entity configuration, not from the
	 * request. The descriptor, possibly a fresh empty one, is echoed back alongside the fan
	 * failure data.
	 */
	private String getPredictiveFanFailureData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}

		if (crDes != null) {
			JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
			if (errRes != null) {
				return writeJavaObjToResponse(resp, errRes);
			}
		} else {
			//create an instance of crDes to avoid null pointer exception
			crDes = new CriteriaDescriptor();
		}
		
		JobResponse response = new JobResponse();
		 
		// The user id is used only to find which entity the user's dashboard is configured for.
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

		response.setResponseObj(FanFailure.getLatestFanFailureData(crDes, dcId));
		response.setCriteriaObj(crDes);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Request bean and criteria are both optional here. The bean is passed to
	 * FirmwareAnalysis.GetAnomalyVersionDetail as read, including when there is no job request at
	 * all. Criteria are checked against ServerPtData, and absent criteria become an empty
	 * descriptor so the callee always receives one.
	 */
	private String getAnomalyVersionDetail(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
			IOException {
		JobContext context = getJobContext(req);

		GetAnomalyVersionDetailRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetAnomalyVersionDetailRequest) context.jobRequest.getRequestObj();
		}

		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}

		if (crDes != null) {
			JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
			if (errRes != null) {
				return writeJavaObjToResponse(resp, errRes);
			}
		} else {
			//create an instance of crDes to avoid null pointer exception
			crDes = new CriteriaDescriptor();
		}
		
		JobResponse response = new JobResponse();
		response.setResponseObj(FirmwareAnalysis.GetAnomalyVersionDetail(reqData, crDes));
		response.setCriteriaObj(crDes);

		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Same shape as rebuildFanFailureModel, but the IdRequest id goes to CoolingAnomalyManager,
	 * with error code -1 when the bean is missing.
	 */
	private String rebuildCoolingAnomalyModel(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
	    JobContext context = getJobContext(req);

        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        CoolingAnomalyManager.rebuildCoolingAnomalyModel(reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Criteria are checked against CoolingAnomalyStatusData, while the other status and version
	 * handlers check against ServerPtData. The user id is read first, but the dashboard entity
	 * lookup runs only after validation, so a rejected descriptor returns before that lookup.
	 */
	private String getCoolingAnomalyModelStatus(HttpServletRequest req, HttpServletResponse resp)
	        throws IOException, ConsoleException {
	    // A request without a criteria object gets a fresh empty one.
	    JobContext context = getJobContext(req);
	    CriteriaDescriptor crDes = null;
	    int userId = UserMgmtHandler.getCurrentUserId(req);
        if (context.jobRequest != null && context.jobRequest.getCriteriaObj() != null) {
            crDes = context.jobRequest.getCriteriaObj();
            if (crDes != null) {
                JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(CoolingAnomalyStatusData.class, crDes);
                if (errRes != null) {
                    return writeJavaObjToResponse(resp, errRes);
                }
            }
        } else {
            //create an instance of crDes to avoid null pointer exception
            crDes = new CriteriaDescriptor();
        }
	    
	    int selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
	    
        JobResponse response = new JobResponse();
        response.setResponseObj(CoolingAnomalyManager.GetCoolingAnomalyModelStatus(crDes, selectedEntityId));
        response.setCriteriaObj(crDes);
        return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Passes the IdRequest id to CoolingAnomalyManager.acknowledgeCoolingAnomaly and replies with
	 * a null response object. Without an IdRequest, the reply is error code -1.
	 */
	private String acknowledgeCoolingAnomaly(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);

		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		CoolingAnomalyManager.acknowledgeCoolingAnomaly(reqData.getId());

		JobResponse response = new JobResponse();
		response.setResponseObj(null);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Same criteria rule as getCoolingAnomalyModelStatus.
	 */
	private String getCoolingAnomalyStatus(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
			IOException {
		JobContext context = getJobContext(req);
		int userId = UserMgmtHandler.getCurrentUserId(req);
		
		CriteriaDescriptor crDes = null;

		if (context.jobRequest != null && context.jobRequest.getCriteriaObj() != null) {
			crDes = context.jobRequest.getCriteriaObj();
			if (crDes != null) {
				// The descriptor is validated against ServerPtData, even though the rows returned
				// come from CoolingAnomalyManager.GetCoolingAnomalyStatus.
				JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
				if (errRes != null) {
					return writeJavaObjToResponse(resp, errRes);
				}
			}
		} else {
			//create an instance of crDes to avoid null pointer exception
		    crDes = new CriteriaDescriptor();
		}

		JobResponse response = new JobResponse();

		// This op carries no entity id, so the scope is always the user's dashboard entity.
		int selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		response.setResponseObj(CoolingAnomalyManager.GetCoolingAnomalyStatus(crDes, selectedEntityId));
        response.setCriteriaObj(crDes);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns unhealthy-entity rows for one entity, optionally filtered by criteria.
	 */
	private String getUnhealthyEntityData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		int dcId = 0;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}

		// The entity is chosen in one of two ways: the IdRequest id when one was sent, otherwise
		// the current user's dashboard entity. For example, an IdRequest with id 7 looks up entity
		// 7, while a request with no request object falls back to the configured dashboard id.
		if (reqData == null) {
			int userId = UserMgmtHandler.getCurrentUserId(req);
			CriteriaDescriptor crDes = null;
			dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		} else {
			dcId = reqData.getId();
		}
		
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		
		JobBaseResponse res = null;
		// With criteria, the descriptor is checked against the row class first, and any error
		// reply is sent as it is. The rows are then handed to handleCriteriaObj. Without criteria,
		// the service's list is sent unchanged, null included.
		if (null != crDes) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerHealthData.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			ArrayList<ServerHealthData> results = ServerComponentFaults.getUnhealthyEntityData(dcId);
			// A null or empty result is swapped for an empty array of the row class, so
			// handleCriteriaObj always receives a typed array.
			if ( results!=null && !results.isEmpty() ) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerHealthData.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerHealthData.class, new ServerHealthData[0], crDes);
			}
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(ServerComponentFaults.getUnhealthyEntityData(dcId));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Requires the by-id request, and a missing one returns error code 0. The id and forceUpdate
	 * flag go unchanged to ServerComponentFaults.getServerComponentFaultsById in both the criteria
	 * branch and the plain branch.
	 */
	private String getServerComponentFaultsById(HttpServletRequest req, HttpServletResponse resp) throws IOException,
		ConsoleException {
		JobContext context = getJobContext(req);
		GetServerComponentFaultsByIdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetServerComponentFaultsByIdRequest) context.jobRequest.getRequestObj();
		}
		
		int entityId = 0;
		boolean forceUpdate = false;

		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}

		entityId = reqData.getId();
		forceUpdate = reqData.getForceUpdate();
		
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}

		JobBaseResponse res = null;
		// Same criteria path as getUnhealthyEntityData, over ServerComponentFaultStatById rows.
		if (null != crDes) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFaultStatById.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			ArrayList<ServerComponentFaultStatById> results = ServerComponentFaults.getServerComponentFaultsById(entityId, forceUpdate);
			if ( results!=null && !results.isEmpty() ) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStatById.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStatById.class, new ServerComponentFaultStatById[0], crDes);
			}
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(ServerComponentFaults.getServerComponentFaultsById(entityId, forceUpdate));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Returns fault history for the IdRequest entity, with error code 0 when the request bean is
	 * missing.
	 */
	private String getServerComponentFaultsHistoryById(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}

		int entityId = reqData.getId();
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}

		JobBaseResponse res = null;
		// Same criteria path as getUnhealthyEntityData, over ServerComponentFaultHistoryData rows.
		if (null != crDes) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFaultHistoryData.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			ArrayList<ServerComponentFaultHistoryData> results = ServerComponentFaults.getServerComponentFaultsHistoryById(entityId);
			if ( results!=null && !results.isEmpty() ) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultHistoryData.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultHistoryData.class, new ServerComponentFaultHistoryData[0], crDes);
			}
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(ServerComponentFaults.getServerComponentFaultsHistoryById(entityId));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Reads an optional GetAnomalyVersionRequest and criteria, validates the criteria against
	 * ServerPtData, then scopes FirmwareAnalysis.GetAnomalyVersion to the user's dashboard entity.
	 * The request bean is passed on as read; this method does not require it.
	 */
	private String getAnomalyVersion(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);

		GetAnomalyVersionRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetAnomalyVersionRequest) context.jobRequest.getRequestObj();
		}
		
		int userId = UserMgmtHandler.getCurrentUserId(req);

		JobResponse response = new JobResponse();
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		
		if (crDes != null) {
			JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
			if (errRes != null) {
				return writeJavaObjToResponse(resp, errRes);
			}
		} else {
			//create an instance of crDes to avoid null pointer exception
			crDes = new CriteriaDescriptor();
		}
		
		int selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		response.setResponseObj(FirmwareAnalysis.GetAnomalyVersion(reqData, crDes, selectedEntityId));
        response.setCriteriaObj(crDes);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Reads nothing from the request. DataAnalysis.cancelTask is called, and a null response
	 * object confirms that the call returned.
	 */
	private String cancelTask(HttpServletRequest req, HttpServletResponse resp) {
		DataAnalysis.cancelTask();

		JobResponse response = new JobResponse();
		response.setResponseObj(null);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns DataAnalysis.getLusPattern as it is, with no request bean or criteria.
	 */
	private String getLusPattern(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException {
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAnalysis.getLusPattern());

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Calls DataAnalysis.analyzeLowUtilizationServer and replies with a null response object once
	 * that call returns. Nothing from the request is used.
	 */
	private String analyzeLowUtilizationServer(HttpServletRequest req, HttpServletResponse resp) {
		DataAnalysis.analyzeLowUtilizationServer();

		JobResponse response = new JobResponse();
		response.setResponseObj(null);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Builds a CoolingAnalyzer from the room id and cooling criterion of the request and returns
	 * its whole analysis; this op takes no criteria descriptor. A missing request gives error code
	 * -1.
	 */
	private String getCoolingAnalysis(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
			IOException {
		JobContext context = getJobContext(req);

		GetCoolingAnalysisRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetCoolingAnalysisRequest) context.jobRequest.getRequestObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		GetCoolingAnalysisResponse responseObj = new CoolingAnalyzer(reqData.getRoomId(),
				reqData.getCoolingCriterion()).getCoolingAnalysis();

		response.setResponseObj(responseObj);
		return writeJavaObjToResponse(resp, response);
	}

	private String getAnalysisDeviceList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
			IOException {
		JobContext context = getJobContext(req);

		GetAnalysisDeviceListRequest reqData = null;
		CriteriaDescriptor crDes = null;

		if (context.jobRequest != null) {
			reqData = (GetAnalysisDeviceListRequest) context.jobRequest.getRequestObj();
			crDes = context.jobRequest.getCriteriaObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		// The device list is computed from room, timestamp, period and temperature before the
		// criteria are checked, so the analysis runs even when the descriptor is then rejected.
		AnalysisDeviceData[] responseObj = new CoolingAnalyzer(reqData.getRoom(), reqData.getTimestamp(),
				reqData.getPeriod()).getAnalysisDeviceList(reqData.getTemperature());

		JobResponse response = null;
		if (crDes != null) {
			JobErrorResponse errorResponse = CriteriaObjHandler.checkCriteriaObj(AnalysisDeviceData.class, crDes);
			if (errorResponse != null) {
				return writeJavaObjToResponse(resp, errorResponse);
			}
			response = CriteriaObjHandler.handleCriteriaObj(AnalysisDeviceData.class, responseObj, crDes);
		} else {
			response = new JobResponse();
			response.setResponseObj(responseObj);
		}
		// Entity ids are stripped from device names in both branches, after any criteria handling.
		// In the criteria branch, the value comes from handleCriteriaObj, and this cast needs it
		// to be an AnalysisDeviceData array.
		response.setResponseObj(CoolingAnalyzer.removeEntityIdFromName((AnalysisDeviceData[]) response
				.getResponseObj()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * First half of the firmware anomaly export. A missing request bean gives error code 0.
	 */
	private String getFirmwareAnomaly(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);

		GetAnomalyVersionDetailRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetAnomalyVersionDetailRequest) context.jobRequest.getRequestObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		// The bean is kept in the HTTP session under ExportFirmwareAnomalyReq for the download
		// call. A second export in the same session replaces the stored request.
		req.getSession().setAttribute("ExportFirmwareAnomalyReq", reqData);

		// The reply is the full request URL with Download appended. For example, a URL ending in
		// exportFirmwareAnomaly becomes one ending in exportFirmwareAnomalyDownload, the matching
		// download op.
		String url = req.getRequestURL().toString();

		url += "Download";

		JobResponse response = new JobResponse();
		response.setResponseObj(url);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Second half of the firmware export. It reads the bean stored by getFirmwareAnomaly rather
	 * than anything in this request.
	 */
	private String getFirmwareAnomalyDownload(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
			IOException {
		Object obj = req.getSession().getAttribute("ExportFirmwareAnomalyReq");
		// With no stored request in the session, it returns null without setting headers or
		// writing anything.
		if (obj == null) {
			return null;
		}

		GetAnomalyVersionDetailRequest reqData = (GetAnomalyVersionDetailRequest) obj;

		PrintWriter writer = null;
		Date now = new Date();
		// The filename carries eight date digits, an underscore and six time digits, in the
		// server's default time zone.
		SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");

		String date = ff.format(now);
		String filename = String.format("FirmwareAnomaly_%s.csv", date);

		// Content type and disposition are set before getWriter, so the UTF-8 charset applies to
		// the writer and the browser saves the body as a file.
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=" + filename);

		try {
			writer = resp.getWriter();
			// A leading byte order mark marks the CSV text as UTF-8 for spreadsheet tools.
			writer.print('\ufeff');
		} catch (Exception e) {
			return null;
		}

		try {
			FirmwareAnalysis.exportFirmwareAnomaly(reqData, writer);
		} catch (Exception e) {
			// Because the reply is already set up as a file download, a failure is logged and
			// reported as a text line at the end of the partly written CSV.
			AppLogger.error("Exporting firmware anomaly failed with exception", e);
			writer.println("Exporting firmware anomaly failed with exception, please check log for more information.");
			return null;
		} finally {
			// The writer is closed on every path after getWriter succeeded, including the error
			// return.
			writer.close();
		}

		return null;
	}
	
	/**
	 * Lists devices with component faults. No entity id or dashboard lookup is involved. Criteria
	 * follow the same path as getUnhealthyEntityData, over DeviceWithComponentFault rows.
	 */
	private String getUnhealthyServerList(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}

		JobBaseResponse res = null;
		if (null != crDes) {
			res = CriteriaObjHandler.checkCriteriaObj(DeviceWithComponentFault.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			ArrayList<DeviceWithComponentFault> results = ServerComponentFaults.getUnhealthyServerList();
			if ( results!=null && !results.isEmpty() ) {
				res = CriteriaObjHandler.handleCriteriaObj(DeviceWithComponentFault.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(DeviceWithComponentFault.class, new DeviceWithComponentFault[0], crDes);
			}
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(ServerComponentFaults.getUnhealthyServerList());
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Returns stat rows for the IdRequest entity, with error code 0 when the bean is missing.
	 * getComponentHealthStat calls the same service with the dashboard datacenter instead.
	 */
	private String getServerComponentFaultsStat(HttpServletRequest req, HttpServletResponse resp) throws IOException,
		ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}

		int entityId = reqData.getId();
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}

		JobBaseResponse res = null;
		// Same criteria path as getUnhealthyEntityData, over ServerComponentFaultStat rows.
		if (null != crDes) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFaultStat.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			ArrayList<ServerComponentFaultStat> results = ServerComponentFaults.getServerComponentFaultsStat(entityId);
			if ( results!=null && !results.isEmpty() ) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStat.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStat.class, new ServerComponentFaultStat[0], crDes);
			}
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(ServerComponentFaults.getServerComponentFaultsStat(entityId));
			res = response;
		}

		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Builds the download URL by swapping the export op name for the download op name in the
	 * request URL. The original JSON request, URL-encoded as UTF-8, is appended as the requestData
	 * query parameter.
	 */
	private String getServerComponentFaultsExport(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		String url = req.getRequestURL().toString();
		// replaceAll treats the op name as a regular expression, but it contains only letters, so
		// it matches literally. For example, a URL ending in getServerComponentFaultsExport
		// becomes one ending in getServerComponentFaultsDownload.
		url = url.replaceAll(OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT, OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD);

		// The JSON string is read from the JSONRequestString request attribute, so the download
		// call receives the same request body that this export call received.
		String requestData = URLEncoder.encode((String) req.getAttribute("JSONRequestString"), "utf-8");
		url = url + "?requestData=" + requestData;

		JobResponse response = new JobResponse();
		response.setResponseObj(url);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Only the component name is taken from the request. The scope is always the datacenter
	 * configured as the current user's dashboard entity, so this export follows the dashboard
	 * rather than any parent id in the request.
	 */
	private String getServerComponentFaultsDownload(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);

		GetComponentFaultRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetComponentFaultRequest) context.jobRequest.getRequestObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}

		int userId = UserMgmtHandler.getCurrentUserId(req);
		int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

		String name = reqData.getComponentName();

		// An empty or null result list returns the generic error reply before any CSV header is
		// set, so the client gets a normal error reply rather than a file.
		ArrayList<ServerComponentFault> results = ServerComponentFaults.getServerComponentFaultsList(EntityType.DATACENTER, dcId,  name);
		if ( results==null || results.isEmpty() ) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}

		PrintWriter writer = null;
		Date now = new Date();
		// This filename uses a hyphen between the date digits and the time digits, while the other
		// exports use an underscore.
		SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd-HHmmss");

		String date = ff.format(now);
		String filename = String.format("DeviceHealth_%s.csv", date);

		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=" + filename);

		try {
			writer = resp.getWriter();
			writer.print('\ufeff');
		} catch (Exception e) {
			return null;
		}

		// A failure is logged and reported as a text line at the end of the CSV, and the writer is
		// flushed then closed on every path.
		try {
			ServerComponentFaults.export(writer, results);
		} catch (Exception e) {
			AppLogger.error("Exporting server component faults failed with exception", e);
			writer.println("Exporting server component faults failed with exception, please check log for more information.");
			return null;
		} finally {
			writer.flush();
			writer.close();
		}
		return null;
	}

	/**
	 * Resolves the parent scope before fetching faults, then applies the same criteria path as
	 * getUnhealthyEntityData over ServerComponentFault rows. A missing request bean gives error
	 * code 0.
	 */
	private String getServerComponentFaults(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		
		GetComponentFaultRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetComponentFaultRequest) context.jobRequest.getRequestObj();
		}
		
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		int parentId = reqData.getParentId();
		EntityType parentType;
		
		// A parent id of zero or below means the user's dashboard datacenter, looked up through
		// context.userId. For example, parentId 0 gives DATACENTER with the dashboard id.
		if ( parentId <= 0 ) {
			parentType = EntityType.DATACENTER;
			parentId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(context.userId);
		} else {
			// A positive id keeps its value, and its type comes from the ENTITY_TYPE property. If
			// the lookup or EntityType.valueOf fails, the type falls back to DATACENTER with a
			// warning. For example, id 12 whose property is not an EntityType name is queried as
			// DATACENTER 12.
			try {
				String entityTypeString = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
				parentType = EntityType.valueOf(entityTypeString);
			} catch (Exception e) {
				AppLogger.warn(e.getMessage(), e);
				parentType = EntityType.DATACENTER;
			}
		}
		
		String name = reqData.getComponentName();

		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}

		JobBaseResponse res = null;
		if (null != crDes) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFault.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			ArrayList<ServerComponentFault> results = ServerComponentFaults.getServerComponentFaultsList(parentType, parentId, name);
			if ( results!=null && !results.isEmpty() ) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, new ServerComponentFault[0], crDes);
			}
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(ServerComponentFaults.getServerComponentFaultsList(parentType, parentId, name));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Returns device health statistics for the current user's dashboard datacenter. No request
	 * bean or criteria are read.
	 */
	private String getDeviceHealthStat(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, ConsoleException {
		@SuppressWarnings("unused")
		JobContext context = getJobContext(req);
		
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		
		JobResponse response = new JobResponse();
		response.setResponseObj(ServerComponentFaults.getDeviceHealthStatData(dcId));
		

		JobBaseResponse res = response;
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Calls the same service as the getServerComponentFaultsStat op, without criteria handling,
	 * scoped to the current user's dashboard datacenter.
	 */
	private String getComponentHealthStat(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

		JobResponse response = new JobResponse();
		response.setResponseObj(ServerComponentFaults.getServerComponentFaultsStat(dcId));

		JobBaseResponse res = response;
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Combines two lookups for the same IdRequest entity, fault statistics and device health
	 * statistics, into one HealthSummaryData reply. Error code 0 is returned when the request bean
	 * is missing.
	 */
	private String getHealthSummaryByParentId(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}

		int entityId = reqData.getId();

		JobResponse response = new JobResponse();
		ArrayList<ServerComponentFaultStat> faults = ServerComponentFaults.getServerComponentFaultsStat(entityId);
		Object stat = ServerComponentFaults.getDeviceHealthStatData(entityId);

		response.setResponseObj(new HealthSummaryData(faults, stat));

		JobBaseResponse res = response;
		return writeJavaObjToResponse(resp, res);
	}

	private String getFailureIndicator(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
			IOException {
		JobContext context = getJobContext(req);
		FailureIndicatorRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (FailureIndicatorRequest) context.jobRequest.getRequestObj();
		}

		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}

		// valueOf needs the exact name of an enum constant. An unknown name throws
		// IllegalArgumentException and a null one NullPointerException, and neither is caught in
		// this method.
		FailureIndicatorBasedOn baseOn = FailureIndicatorBasedOn.valueOf(reqData.getBasedOn());
		FailureType failureType = FailureType.valueOf(reqData.getFailureType());

		JobResponse response = new JobResponse();
		// The statistics array is sent unchanged, with no criteria handling.
		FailureStatisticData[] ret = ServerComponentFaults.getFailureIndicator(baseOn, failureType);
		response.setResponseObj(ret);

		JobBaseResponse res = response;
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Follows the criteria path of the other list handlers, except that the SmartMonitorManager
	 * array goes to handleCriteriaObj directly, with no null or empty substitution.
	 */
	private String getUnhealthySSD(HttpServletRequest req, HttpServletResponse resp) throws IOException,
		ConsoleException {
		JobContext context = getJobContext(req);

		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}

		JobBaseResponse res = null;
		if (null != crDes) {
			res = CriteriaObjHandler.checkCriteriaObj(UnhealthySSDData.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj(UnhealthySSDData.class,
					SmartMonitorManager.getInstance().getLatestUnhealthySmartData(), crDes);
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(SmartMonitorManager.getInstance().getLatestUnhealthySmartData());
			res = response;
		}

		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * First half of the unhealthy SSD export. It returns the request URI, which holds only the
	 * path without scheme, host or query, with Download appended. Nothing is stored, because the
	 * download fetches the latest data itself.
	 */
	private String exportUnhealthySSD(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException,
			IOException {
		String url = req.getRequestURI().toString();
		url += "Download";

		JobResponse response = new JobResponse();
		response.setResponseObj(url);

		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Writes the latest unhealthy SMART data as a CSV, using the same filename pattern, headers
	 * and byte order mark as the firmware download.
	 */
	private String exportUnhealthySSDDownload(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException,
			IOException {
		PrintWriter writer = null;
		Date now = new Date();
		SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");

		String date = ff.format(now);
		String filename = String.format("UnhealthySSD_%s.csv", date);

		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=" + filename);

		try {
			writer = resp.getWriter();
			writer.print('\ufeff');
		} catch (Exception e) {
			return null;
		}
		try {
			// The data is fetched at download time, so it can differ from what an earlier
			// getUnhealthySSD call returned.
			UnhealthySSDData[] datas = SmartMonitorManager.getInstance().getLatestUnhealthySmartData();
			ExportUnhealthySSD worker = new ExportUnhealthySSD(writer, datas);			
			worker.export();
		} catch (Exception e) {
			writer.println("Export data failed with exception, please check log for more information.");
			return null;
		} finally {
			writer.close();
		}

		return null;
	}
	
	/**
	 * Always routes the SSD life list through handleCriteriaObj. A missing descriptor becomes an
	 * empty one, and the descriptor is not passed through checkCriteriaObj first, unlike in the
	 * other list handlers.
	 */
	private String getLatestSSDLifeList(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);

		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}

		if (null == crDes) {
			crDes = new CriteriaDescriptor();
		}
		SSDLifeData[] allSSDs = SmartMonitorManager.getInstance().getLatestSSDLifeList();
		JobResponse res = CriteriaObjHandler.handleCriteriaObj(SSDLifeData.class,
				allSSDs, crDes);
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Uses the same URI-plus-Download scheme as exportUnhealthySSD. The result names
	 * exportSSDLifeListDownload when the URI ends in the export op name.
	 */
	private String exportSSDLifeList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException,
			IOException {
		String url = req.getRequestURI().toString();
		url += "Download";

		JobResponse response = new JobResponse();
		response.setResponseObj(url);

		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Writes the SSD life list as a CSV with the SSD_LifeSpan filename prefix and the same headers
	 * and byte order mark as the other downloads.
	 */
	private String exportSSDLifeListDownload(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException,
			IOException {
		PrintWriter writer = null;
		Date now = new Date();
		SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");

		String date = ff.format(now);
		String filename = String.format("SSD_LifeSpan_%s.csv", date);

		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=" + filename);

		try {
			writer = resp.getWriter();
			writer.print('\ufeff');
		} catch (Exception e) {
			return null;
		}
		try {
			// The full latest list goes to ExportSSDLifeSpan. No criteria apply here, unlike the
			// list returned by getLatestSSDLifeList.
			SSDLifeData[] allSSDs = SmartMonitorManager.getInstance().getLatestSSDLifeList();
			ExportSSDLifeSpan worker = new ExportSSDLifeSpan(writer, allSSDs);			
			worker.export();
		} catch (Exception e) {
			writer.println("Export data failed with exception, please check log for more information.");
			return null;
		} finally {
			writer.close();
		}

		return null;
	}
	
}
