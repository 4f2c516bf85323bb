/*
 * Dispatches tenant analysis jobs by operation name to handlers for cooling analysis,
 * low-utilization analysis, firmware anomalies, fan-failure prediction, cooling anomalies, server
 * component faults and health statistics. doJob reads the op from the job context and calls the
 * matching private handler. getRequestObjClass maps ops to request bean classes, and each handler
 * casts the request object to that class. Most handlers follow one pattern: read the request
 * object and optional criteria descriptor, reject bad criteria through CriteriaObjHandler, call a
 * static analysis helper, and write a JobResponse. The two CSV exports take two calls: the first
 * returns a download URL, the second streams the file.
 */
package com.intel.console.tenantServer.servlet;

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
import com.intel.console.server.coolingAnalysis.CoolingAnalyzer;
import com.intel.console.server.coolingAnalysis.CoolingAnomalyManager;
import com.intel.console.server.dataAnalysis.DataAnalysis;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.tenantServer.fanFailure.TenantFanFailure;
import com.intel.console.tenantServer.serverComponentFaults.TenantServerComponentFaults;
import com.intel.dcm.api.constants.EntityType;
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

import org.apache.commons.lang.NotImplementedException;

/**
 * Every handler gets its JobContext from the request, so handlers keep no per-request state in
 * fields. Each handler returns the string produced by writeJavaObjToResponse or errorResponse. The
 * CSV download handlers write straight to the response and return null.
 */
public class TenantAnalysisServlet extends TenantBaseServlet {

	private static final long serialVersionUID = 2269984472293583282L;
	
	/**
	 * Each constant is the op value compared in doJob. OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD
	 * holds the text "getServerComponentFaultsDownload", which the export handler also splices
	 * into a URL. Changing either that value or OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT changes the
	 * link clients are given.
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

	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
		// The op is compared against each constant in turn with constant.equals(op). A null op
		// therefore matches nothing and reaches the NotImplementedException branch instead of
		// throwing a NullPointerException here.
		JobContext context = this.getJobContext(req);
		if (OP_GET_COOLING_ANALYSIS.equals(context.op)) {
			return this.getCoolingAnalysis(req, resp);			
		} else if (OP_ANALYSIS_LOW_UTILIZATION_SERVERS.equals(context.op)) {
			return this.analyzeLowUtilizationServer(req, resp);
		} else if (OP_GET_ANALYSIS_DEVICE_LIST.equals(context.op)) {
			return this.getAnalysisDeviceList(req, resp);
		} else if (OP_GET_LUS_PATTERN.equals(context.op)) {
			return this.getLusPattern(req, resp);
		} else if (OP_CALCEL_TASK.equals(context.op)) {
			return this.cancelTask(req, resp);
		} else if (OP_GET_ANOMALY_VERSION.equals(context.op)) {
			return this.getAnomalyVersion(req, resp);
		} else if (OP_GET_ANOMALY_VERSION_DETAIL.equals(context.op)) {
			return this.getAnomalyVersionDetail(req, resp);
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS_BY_ID.equals(context.op)) {
			return this.getServerComponentFaultsById(req, resp);
		} else if (OP_GET_COOLING_ANOMALY_STATUS.equals(context.op)) {
			return this.getCoolingAnomalyStatus(req, resp);
		} else if (OP_ACKNOWLEDGE_COOLING_ANOMALY.equals(context.op)) {
			return this.acknowledgeCoolingAnomaly(req, resp);
		} else if (OP_GET_COOLING_ANOMALY_MODEL_STATUS.equals(context.op)) {
			return this.getCoolingAnomalyModelStatus(req, resp);
		} else if (OP_REBUILD_COOLING_ANOMALY_MODEL.equals(context.op)) {
			return this.rebuildCoolingAnomalyModel(req, resp);
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID.equals(context.op)) {
			return this.getServerComponentFaultsHistoryById(req, resp);
		} else if (OP_EXPORT_FIRMWARE_ANOMALY.equals(context.op)) {
			return this.getFirmwareAnomaly(req, resp);
		} else if (OP_EXPORT_FIRMWARE_ANOMALY_DOWNLOAD.equals(context.op)) {
			return this.getFirmwareAnomalyDownload(req, resp);
		} else if (OP_GET_PREDICTIVE_FAN_FAILURE_DATA.equals(context.op)) {
			return this.getPredictiveFanFailureData(req, resp);
		} else if (OP_REBUILD_FAN_FAILURE_MODEL.equals(context.op)) {
			return this.rebuildFanFailureModel(req, resp);
		} else if (OP_GET_UNHEALTHY_SERVER_LIST.equals(context.op)) {
			return this.getUnhealthyServerList(req, resp);
		} else if (OP_GET_UNHEALTHY_ENTITY_DATA.equals(context.op)) {
			return this.getUnhealthyEntityData(req, resp);
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS_STAT.equals(context.op)) {
			return this.getServerComponentFaultsStat(req, resp);
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT.equals(context.op)) {
			return this.getServerComponentFaultsExport(req, resp);
		} else if (OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD.equals(context.op)) {
			return this.getServerComponentFaultsDownload(req, resp);
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS.equals(context.op)) {
			return this.getServerComponentFaults(req, resp);
		} else if (OP_GET_DEVICE_HEALTH_STAT.equals(context.op)) {
			return this.getDeviceHealthStat(req, resp);
		} else if (OP_GET_COMP_HEALTH_STAT.equals(context.op)) {
			return this.getComponentHealthStat(req, resp);
		} else if (OP_GET_HEALTH_SUMMARY.equals(context.op)) {
			return this.getHealthSummaryByParentId(req, resp);
		} else {
			// An op with no branch, including null, throws with the op string as the message.
			// Adding an operation therefore needs a constant, a branch here and, if it carries a
			// request body, an entry in getRequestObjClass.
			throw new NotImplementedException(context.op);
		}
	}

	/**
	 * Needs an IdRequest body, which getRequestObjClass maps for this op. When the job request or
	 * its request object is missing, the client gets error code -1 and the model is not touched.
	 * On success the response object is null, so the reply only confirms that the rebuild call
	 * returned.
	 */
	private String rebuildFanFailureModel(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,"request data is empty or in invalid format");
		}
		TenantFanFailure.rebuildFanFailureModel(reqData.getId());
		
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Criteria are optional. When they are present they are checked against ServerPtData fields
	 * first, and a check failure is written back as-is. When they are absent, a new empty
	 * CriteriaDescriptor is made, so getLatestFanFailureData always gets a non-null descriptor and
	 * the response always echoes one back.
	 */
	private String getPredictiveFanFailureData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = this.getJobContext(req);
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
			crDes = new CriteriaDescriptor();
		}
		
		JobResponse response = new JobResponse();
		int userId = UserMgmtHandler.getCurrentUserId(req);
		// The data scope is the dashboard entity configured for the current user, so two users
		// calling this op can get data for different entities.
		int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		response.setResponseObj(TenantFanFailure.getLatestFanFailureData(crDes, dcId, userId));
		response.setCriteriaObj(crDes);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * The request object is read but not null-checked, so FirmwareAnalysis.GetAnomalyVersionDetail
	 * can receive null when no body arrives. Criteria are checked against ServerPtData. If they
	 * are missing, a fresh descriptor is used and returned with the result.
	 */
	private String getAnomalyVersionDetail(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
		JobContext context = getJobContext(req);
		GetAnomalyVersionDetailRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetAnomalyVersionDetailRequest)context.jobRequest.getRequestObj();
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
			crDes = new CriteriaDescriptor();
		}
		
		JobResponse response = new JobResponse();
		response.setResponseObj(FirmwareAnalysis.GetAnomalyVersionDetail(reqData, crDes));
		response.setCriteriaObj(crDes);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Same shape as rebuildFanFailureModel: an IdRequest is required, error code -1 is returned
	 * when it is absent, and the id goes to CoolingAnomalyManager. The reply carries no data.
	 */
	private String rebuildCoolingAnomalyModel(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,"request data is empty or in invalid format");
		}
		CoolingAnomalyManager.rebuildCoolingAnomalyModel(reqData.getId());
		
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String getCoolingAnomalyModelStatus(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = this.getJobContext(req);
		CriteriaDescriptor crDes = null;
		
		int userId = UserMgmtHandler.getCurrentUserId(req);
		
		// A missing job request and a job request without criteria are treated the same: both get
		// a new empty descriptor, and no validation runs. Only client-supplied criteria are
		// checked, here against CoolingAnomalyStatusData.
		if (context.jobRequest == null || context.jobRequest.getCriteriaObj() == null) {
			crDes = new CriteriaDescriptor();
		} else {
			crDes = context.jobRequest.getCriteriaObj();
			if (crDes != null) {
				JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(CoolingAnomalyStatusData.class, crDes);
				if (errRes != null) {
					return writeJavaObjToResponse(resp, errRes);
				}
			}
		}
		// The entity whose model status is reported comes from the user's dashboard configuration,
		// not from the request.
		int selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(CoolingAnomalyManager.GetCoolingAnomalyModelStatus(crDes, selectedEntityId));
		response.setCriteriaObj(crDes);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Acknowledges the anomaly whose id is in the IdRequest body. A missing body yields error code
	 * -1 before CoolingAnomalyManager is called.
	 */
	private String acknowledgeCoolingAnomaly(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,"request data is empty or in invalid format");
		}
		CoolingAnomalyManager.acknowledgeCoolingAnomaly(reqData.getId());
		
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * This op has no entry in getRequestObjClass, so only the criteria part of the job request is
	 * used. The criteria are checked against ServerPtData. The result is scoped to the user's
	 * dashboard entity.
	 */
	private String getCoolingAnomalyStatus(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
		JobContext context = this.getJobContext(req);
		int userId = UserMgmtHandler.getCurrentUserId(req);
		CriteriaDescriptor crDes = null;
		if (context.jobRequest == null || context.jobRequest.getCriteriaObj() == null) {
			crDes = new CriteriaDescriptor();
		} else {
			crDes = context.jobRequest.getCriteriaObj();
			if (crDes != null) {
				JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
				if (errRes != null) {
					return writeJavaObjToResponse(resp, errRes);
				}
			}
		}
		
		JobResponse response = new JobResponse();
		int selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		response.setResponseObj(CoolingAnomalyManager.GetCoolingAnomalyStatus(crDes, selectedEntityId));
		response.setCriteriaObj(crDes);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * The id in the request is optional. Without a request object, the entity falls back to the
	 * current user's dashboard entity. For example, a request with id 12 queries entity 12, while
	 * an empty body queries whatever the user's dashboard is set to. The fallback lookup uses the
	 * user id from UserMgmtHandler, while the data query passes context.userId.
	 */
	private String getUnhealthyEntityData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		int dcId = 0;
		if (reqData == null) {
			int userId = UserMgmtHandler.getCurrentUserId(req);
			dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		} else {
			dcId = reqData.getId();
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		
		JobBaseResponse res = null;
		
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerHealthData.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			
			// Criteria are validated before the data is fetched, so an invalid descriptor costs no
			// query. A null or empty result is replaced by a zero-length ServerHealthData array,
			// so handleCriteriaObj always gets an array and never null.
			ArrayList<ServerHealthData> results =TenantServerComponentFaults.getUnhealthyEntityData(dcId, context.userId);
			if (results != null && !results.isEmpty()) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerHealthData.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerHealthData.class, new ServerHealthData[0], crDes);
			}
			
		} else {
			// Without criteria, the list from TenantServerComponentFaults is returned unchanged,
			// with no filtering and no criteria echo. In this branch it may be null or empty.
			JobResponse response = new JobResponse();
			response.setResponseObj(TenantServerComponentFaults.getUnhealthyEntityData(dcId, context.userId));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Needs a GetServerComponentFaultsByIdRequest. Its id selects the entity, and its forceUpdate
	 * flag is passed through unchanged to the fault lookup. A missing body yields error code 0,
	 * unlike the -1 used by the rebuild and acknowledge handlers.
	 */
	private String getServerComponentFaultsById(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		GetServerComponentFaultsByIdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetServerComponentFaultsByIdRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,"request data is empty or in invalid format");
		}
		int entityId = reqData.getId();
		boolean forceUpdate = reqData.getForceUpdate();
		
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		
		JobBaseResponse res = null;
		
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFaultStatById.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			
			// The fetch happens only after the criteria check passes. A null or empty list is
			// turned into an empty typed array, so the criteria handler still builds a normal
			// response with no rows.
			ArrayList<ServerComponentFaultStatById> results =TenantServerComponentFaults.getServerComponentFaultsById(entityId, forceUpdate);
			if (results != null && !results.isEmpty()) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStatById.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStatById.class, new ServerComponentFaultStatById[0], crDes);
			}
			
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(TenantServerComponentFaults.getServerComponentFaultsById(entityId, forceUpdate));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Requires an IdRequest naming the entity whose fault history is wanted, and returns error
	 * code 0 when it is missing. The criteria path and the no-criteria path call the same history
	 * lookup and differ only in whether handleCriteriaObj post-processes the rows.
	 */
	private String getServerComponentFaultsHistoryById(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,"request data is empty or in invalid format");
		}
		int entityId = reqData.getId();
		
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		
		JobBaseResponse res = null;
		
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFaultHistoryData.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			
			ArrayList<ServerComponentFaultHistoryData> results =TenantServerComponentFaults.getServerComponentFaultsHistoryById(entityId);
			if (results != null && !results.isEmpty()) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultHistoryData.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultHistoryData.class, new ServerComponentFaultHistoryData[0], crDes);
			}
			
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(TenantServerComponentFaults.getServerComponentFaultsHistoryById(entityId));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * The request object is optional and passed through possibly null. Criteria are checked
	 * against ServerPtData, or replaced by an empty descriptor when absent. The result is limited
	 * to the user's dashboard entity, which is read only after the criteria check has passed.
	 */
	private String getAnomalyVersion(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		GetAnomalyVersionRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetAnomalyVersionRequest)context.jobRequest.getRequestObj();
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
			crDes = new CriteriaDescriptor();
		}
		
		int selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		response.setResponseObj(FirmwareAnalysis.GetAnomalyVersion(reqData, crDes, selectedEntityId));
		response.setCriteriaObj(crDes);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Takes no request data. DataAnalysis.cancelTask is called and an empty JobResponse follows
	 * once it returns.
	 */
	private String cancelTask(HttpServletRequest req, HttpServletResponse resp) {
		DataAnalysis.cancelTask();
		
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns whatever DataAnalysis.getLusPattern produces. Neither the request nor the criteria
	 * are read, and a database failure surfaces as ConsoleDbException to the caller of doJob.
	 */
	private String getLusPattern(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException {
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAnalysis.getLusPattern());
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Starts the low-utilization analysis through DataAnalysis with no parameters from the
	 * request. The reply carries no data, and any result is fetched later through the
	 * getLusPattern op.
	 */
	private String analyzeLowUtilizationServer(HttpServletRequest req, HttpServletResponse resp) {
		DataAnalysis.analyzeLowUtilizationServer();
		
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Requires a GetCoolingAnalysisRequest and returns error code -1 without it. A new
	 * CoolingAnalyzer is built per call from the room id and cooling criterion, so no analyzer
	 * state carries over between requests.
	 */
	private String getCoolingAnalysis(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
		JobContext context = this.getJobContext(req);
		GetCoolingAnalysisRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetCoolingAnalysisRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,"request data is empty or in invalid format");
		}
		
		JobResponse response = new JobResponse();
		GetCoolingAnalysisResponse responseObj = (new CoolingAnalyzer(reqData.getRoomId(), reqData.getCoolingCriterion()).getCoolingAnalysis());
		response.setResponseObj(responseObj);
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * The returned class must match the cast in the handler for that op, or the handler fails with
	 * ClassCastException. Ops not listed here return null, and their handlers either ignore the
	 * request object or treat it as optional. Several ops share IdRequest because they only need
	 * one entity or record id.
	 */
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		if (OP_GET_COOLING_ANALYSIS.equals(op)) {
			return GetCoolingAnalysisRequest.class;
		} else if (OP_GET_ANALYSIS_DEVICE_LIST.equals(op)) {
			return GetAnalysisDeviceListRequest.class;
		} else if (OP_GET_ANOMALY_VERSION.equals(op)) {
			return GetAnomalyVersionRequest.class;
		} else if (OP_GET_ANOMALY_VERSION_DETAIL.equals(op)) {
			return GetAnomalyVersionDetailRequest.class;
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS.equals(op)) {
			return GetComponentFaultRequest.class;
		} else if (OP_ACKNOWLEDGE_COOLING_ANOMALY.equals(op)) {
			return IdRequest.class;
		} else if (OP_REBUILD_COOLING_ANOMALY_MODEL.equals(op)) {
			return IdRequest.class;
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID.equals(op)) {
			return IdRequest.class;
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS_BY_ID.equals(op)) {
			return GetServerComponentFaultsByIdRequest.class;
		} else if (OP_EXPORT_FIRMWARE_ANOMALY.equals(op)) {
			return GetAnomalyVersionDetailRequest.class;
		} else if (OP_REBUILD_FAN_FAILURE_MODEL.equals(op)) {
			return IdRequest.class;
		} else if (OP_GET_UNHEALTHY_ENTITY_DATA.equals(op)) {
			return IdRequest.class;
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS_STAT.equals(op)) {
			return IdRequest.class;
		} else if (OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT.equals(op)) {
			return GetComponentFaultRequest.class;
		} else if (OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD.equals(op)) {
			return GetComponentFaultRequest.class;
		} else if (OP_GET_HEALTH_SUMMARY.equals(op)) {
			return IdRequest.class;
		} 
		else {
			return null;
		}
	}
	
	/**
	 * The request object and criteria are read together. A missing request object yields error
	 * code -1 even when criteria were sent. The cooling analysis runs before the criteria are
	 * checked, so an invalid descriptor is only reported after the device list has been computed.
	 */
	private String getAnalysisDeviceList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
		JobContext context = this.getJobContext(req);
		GetAnalysisDeviceListRequest reqData = null;
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			reqData = (GetAnalysisDeviceListRequest)context.jobRequest.getRequestObj();
            crDes = context.jobRequest.getCriteriaObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,"request data is empty or in invalid format");
		}

		AnalysisDeviceData[] responseObj = (new CoolingAnalyzer(reqData.getRoom(), reqData.getTimestamp(), reqData.getPeriod()).getAnalysisDeviceList(reqData.getTemperature()));
		JobResponse response = null;
        if (crDes != null) {
    		JobErrorResponse errorResponse = CriteriaObjHandler.checkCriteriaObj(AnalysisDeviceData.class, crDes);
			if (errorResponse != null) {
				return super.writeJavaObjToResponse(resp, errorResponse);
			}
			
			// Both branches must leave an AnalysisDeviceData array as the response object, because
			// the following line casts it back before stripping entity ids from device names. Any
			// sorting or paging done by handleCriteriaObj therefore happens before the names are
			// rewritten.
			response = CriteriaObjHandler.handleCriteriaObj(AnalysisDeviceData.class, responseObj, crDes);
        } else {
    		response = new JobResponse();
    		response.setResponseObj((Object)responseObj);
		}
        response.setResponseObj(CoolingAnalyzer.removeEntityIdFromName((AnalysisDeviceData[]) response.getResponseObj()));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * First step of the firmware anomaly export. The request bean is stored in the HTTP session,
	 * and the reply is a URL for the download op. A missing body yields error code 0 and stores
	 * nothing in the session.
	 */
	private String getFirmwareAnomaly(
			HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = this.getJobContext(req);
		GetAnomalyVersionDetailRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetAnomalyVersionDetailRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,"request data is empty or in invalid format");
		}

		req.getSession().setAttribute("ExportFirmwareAnomalyReq", reqData);
		String url = req.getRequestURL().toString();
		// Appending "Download" turns a request URL ending in "exportFirmwareAnomaly" into one
		// ending in "exportFirmwareAnomalyDownload", which is the value of
		// OP_EXPORT_FIRMWARE_ANOMALY_DOWNLOAD. This only routes correctly when the URL ends with
		// the op name.
		url += "Download";

		JobResponse response = new JobResponse();
		response.setResponseObj(url);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Second step of the export. It reads the request saved by getFirmwareAnomaly from the same
	 * session, so both calls must share a session. The attribute is never removed, so later
	 * downloads reuse the last saved request until the export op overwrites it. With no saved
	 * request, nothing is written and null is returned.
	 */
	private String getFirmwareAnomalyDownload(
			HttpServletRequest req, HttpServletResponse resp)
					throws ConsoleException, IOException {
		Object obj = req.getSession().getAttribute("ExportFirmwareAnomalyReq");
		if (obj == null) {
			return null;
		}
		GetAnomalyVersionDetailRequest reqData = (GetAnomalyVersionDetailRequest)obj;
		
		java.io.PrintWriter writer = null;
		Date now = new Date();
		// The pattern puts a four-digit year, month and day, an underscore, then hours, minutes
		// and seconds, so file names sort chronologically. A new SimpleDateFormat is built per
		// call, so none is shared between request threads.
		SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = ff.format(now);
		String filename = String.format("FirmwareAnomaly_%s.csv", date);
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename="+filename);
		try {
			writer = resp.getWriter();
			// The U+FEFF byte-order mark goes out first so spreadsheet programs that look for it
			// read the CSV as UTF-8. If the writer cannot be obtained, the method returns early,
			// which avoids closing a null writer in the finally block below.
			writer.print('\ufeff');
		} catch(Exception e) {
			return null;
		}
		
		try {
			// Export failures are logged and a one-line message is written into the CSV body
			// instead. The content type and attachment header are already set, so the client still
			// receives a file. The finally block closes the writer on both paths.
			FirmwareAnalysis.exportFirmwareAnomaly(reqData, writer);
		} catch (Exception e) {
			AppLogger.error("Exporting firmware anomaly failed with exception", e);
			writer.println("Exporting firmware anomaly failed with exception, please check log for more information.");
		} finally {
			writer.close();
		}
		
		return null;
	}
	
	/**
	 * Takes no request object, only optional criteria checked against DeviceWithComponentFault. As
	 * in the other list handlers, a null or empty list becomes an empty typed array when criteria
	 * are present, and is returned raw when they are not.
	 */
	private String getUnhealthyServerList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = this.getJobContext(req);
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		
		JobBaseResponse res = null;
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(DeviceWithComponentFault.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			
			ArrayList<DeviceWithComponentFault> results = TenantServerComponentFaults.getUnhealthyServerList();
			if (results != null && !results.isEmpty()) {
				res = CriteriaObjHandler.handleCriteriaObj(DeviceWithComponentFault.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(DeviceWithComponentFault.class, new DeviceWithComponentFault[0], crDes);
			}
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(TenantServerComponentFaults.getUnhealthyServerList());
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Requires an IdRequest naming the entity whose fault statistics are counted, and returns
	 * error code 0 without it. The whole JobContext is passed to getServerComponentFaultsStat,
	 * which also serves getComponentHealthStat and getHealthSummaryByParentId with different
	 * entity ids.
	 */
	private String getServerComponentFaultsStat(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,"request data is empty or in invalid format");
		}
		int entityId = reqData.getId();
		
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		
		JobBaseResponse res = null;
		
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFaultStat.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			
			ArrayList<ServerComponentFaultStat> results =TenantServerComponentFaults.getServerComponentFaultsStat(entityId, context);
			if (results != null && !results.isEmpty()) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStat.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStat.class, new ServerComponentFaultStat[0], crDes);
			}
			
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(TenantServerComponentFaults.getServerComponentFaultsStat(entityId, context));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * First step of the component-fault export. The download link is the current request URL with
	 * the export op name swapped for the download op name, plus the original JSON body,
	 * URL-encoded, as the requestData query parameter. For example, a body {"a":1} becomes
	 * requestData=%7B%22a%22%3A1%7D. replaceAll swaps every occurrence of the op text in the URL.
	 */
	private String getServerComponentFaultsExport(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		String url = req.getRequestURL().toString();
		url = url.replaceAll(OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT, OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD);
		String requestData = (String) req.getAttribute("JSONRequestString");
		requestData = URLEncoder.encode(requestData, "utf-8");
		url += "?requestData="+requestData;
		JobResponse res = new JobResponse();
		res.setResponseObj(url);
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Second step. The request bean comes from the job context, which is parsed from the
	 * requestData string built by the export step. Faults are always listed at datacenter level,
	 * for the user's dashboard datacenter, filtered by component name.
	 */
	private String getServerComponentFaultsDownload(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = this.getJobContext(req);
		GetComponentFaultRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetComponentFaultRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,"request data is empty or in invalid format");
		}

		int userId = UserMgmtHandler.getCurrentUserId(req);
		int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		String name = reqData.getComponentName();
		ArrayList<ServerComponentFault> results =TenantServerComponentFaults.getServerComponentFaultsList(EntityType.DATACENTER, dcId, name, userId);
		// An empty result is reported as a normal error response rather than an empty file. This
		// is possible because no CSV headers have been set yet at this point.
		if (results == null || results.isEmpty()) {
			return errorResponse(resp, context, 0,"request data is empty or in invalid format");
		}

		PrintWriter writer = null;
		Date now = new Date();
		// Unlike the firmware export, the date and time are joined by a hyphen here. The file name
		// gets the DeviceHealth_ prefix.
		SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String date = ff.format(now);
		String filename = String.format("DeviceHealth_%s.csv", date);
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename="+filename);
		try {
			writer = resp.getWriter();
			writer.print('\ufeff'); //UTF-8 BOM 0xEF BB BF
		} catch(Exception e) {
			return null;
		}

		// Write errors are logged and reported inside the CSV text. The writer is flushed and then
		// closed in finally, so rows already written are sent even when a later row fails.
		try {
			TenantServerComponentFaults.export(writer, results);
		} catch (Exception e) {
			AppLogger.error("Exporting server component faults failed with exception", e);
			writer.println("Exporting server component faults failed with exception, please check log for more information.");
		} finally {
			writer.flush();
			writer.close();
		}
		
		return null;
	}
	
	/**
	 * Lists component faults under a parent entity with optional criteria. A parentId of zero or
	 * less means the user's dashboard datacenter. For example, parentId 0 becomes the configured
	 * datacenter id with type DATACENTER, while parentId 57 keeps 57 and asks DcmStub for its
	 * entity type.
	 */
	private String getServerComponentFaults(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		GetComponentFaultRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetComponentFaultRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,"request data is empty or in invalid format");
		}

		int parentId = reqData.getParentId();
		EntityType parentType;
		if (parentId <= 0) {
			parentType = EntityType.DATACENTER;
			parentId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(context.userId);
		} else {
			try{
				String entityTypeString = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
				// EntityType.valueOf throws when the stored type string is null or names no
				// constant. Any exception from the lookup or the conversion is logged as a warning
				// and the type falls back to DATACENTER, while the original parentId is kept.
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
		
		// Criteria are checked against ServerComponentFault before the fault list is built. An
		// empty or null list becomes an empty array for handleCriteriaObj. Without criteria, the
		// raw list from getServerComponentFaultsList is returned.
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFault.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			
			ArrayList<ServerComponentFault> results =TenantServerComponentFaults.getServerComponentFaultsList(parentType, parentId, name, context.userId);
			if (results != null && !results.isEmpty()) {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, results.toArray(), crDes);
			} else {
				res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, new ServerComponentFault[0], crDes);
			}
			
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(TenantServerComponentFaults.getServerComponentFaultsList(parentType, parentId, name, context.userId));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Takes no request object. The statistics are always for the dashboard datacenter configured
	 * for context.userId, and the full context is passed on to getDeviceHealthStatData.
	 */
	private String getDeviceHealthStat(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, ConsoleException {
		JobContext context = this.getJobContext(req);
		int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(context.userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(TenantServerComponentFaults.getDeviceHealthStatData(dcId, context));
		JobBaseResponse res = response;
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Returns the same kind of per-component fault statistics as the getServerComponentFaultsStat
	 * op, but for the user's dashboard datacenter instead of a requested id, and without criteria
	 * handling.
	 */
	private String getComponentHealthStat(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = this.getJobContext(req);
		int userId = context.userId;
		int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(TenantServerComponentFaults.getServerComponentFaultsStat(dcId, context));
		JobBaseResponse res = response;
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Requires an IdRequest. It makes two separate queries for the same entity, fault statistics
	 * and device health statistics, and bundles them into one HealthSummaryData, so a failure in
	 * either call fails the whole response.
	 */
	private String getHealthSummaryByParentId(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,"request data is empty or in invalid format");
		}
		int entityId = reqData.getId();
		JobResponse response = new JobResponse();
		ArrayList<ServerComponentFaultStat> faults = TenantServerComponentFaults.getServerComponentFaultsStat(entityId, context);
		Object stat = TenantServerComponentFaults.getDeviceHealthStatData(entityId, context);
		response.setResponseObj(new HealthSummaryData(faults, stat));
		JobBaseResponse res = response;
		return writeJavaObjToResponse(resp, res);
	}
}
