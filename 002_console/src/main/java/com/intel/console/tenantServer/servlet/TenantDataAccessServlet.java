/*
 * Serves a tenant's data-access jobs: doJob picks a handler from the op string, and most handlers
 * take a typed request object from the JobContext, reject it when null, call a static backend
 * (DataAccess, InventoryManager, DcmStub or ComponentPowerHandler), wrap the result in a
 * JobResponse and write it out. getRequestObjClass lists the request type for each op, and the
 * casts in the handlers assume the same types, so the two must be changed together. Export of
 * measurement data takes two calls in order: exportData checks the request, stores it in the HTTP
 * session and returns a URL, and exportDataDo then reads it back from the session and streams a
 * CSV file. The inventory and measurement exports write the file straight to the response and
 * return null instead of a serialized object.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.dataAccess.ComponentPowerData;
import com.intel.console.server.bean.dataAccess.ExportDataReq;
import com.intel.console.server.bean.dataAccess.GetLatestEntityDataRequest;
import com.intel.console.server.bean.dataAccess.GetMultiTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsRequestData;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.dataAccess.ComponentPowerHandler;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dataAccess.ExportMeasurementData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.dcm.api.helpers.TemperatureHealthSensorData;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

/**
 * Servlet implementation for tenant data access
 */
public class TenantDataAccessServlet extends TenantBaseServlet {
	private static final long serialVersionUID = 3827426433069063950L;

	/**
	 * The op is matched exactly; compareTo(...) == 0 and equals give the same result for strings,
	 * and the first match wins. An op that matches nothing ends in NotImplementedException
	 * carrying the op text, and a null op fails at the first compareTo with a
	 * NullPointerException.
	 */
	@Override
	protected String doJob(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException, ConsoleException, ConsoleException {
		final JobContext context = getJobContext(req);
		if (context.op.compareTo("getLatestEntityData") == 0) {
			return getLatestEntityData(req, resp);
		} else if (context.op.equals("exportData")) {
			return exportData(req, resp);
		} else if (context.op.equals("exportDataDo")) {
			return exportDataDo(req, resp);
		} else if (context.op.compareTo("getMultiTrendingData") == 0) {
			return getMultiTrendingData(req, resp);
		} else if (context.op.compareTo("getTrendingMetricsData") == 0) {
			return getTrendingMetricsData(req, resp);
		} else if (context.op.equals("getHotspotsv2")) {
			return getHotspotsv2(req, resp);
		} else if (context.op.equals("getCurrentData")) {
			return getCurrentData(req, resp);
		} else if (context.op.equals("getTemperatureRise")) {
			return getTemperatureRise(req, resp);
		} else if (context.op.equals("getRealTimeSensorData")) {
			return getRealTimeSensorData(req, resp);
		} else if (context.op.equals("getComponentPowerData")) {
			return getComponentPowerData(req, resp);
		} else if (context.op.equals("getComponentTempSensorData")) {
			return getComponentTempSensorData(req, resp);
		} else if (context.op.equals("exportInventoryData")) {
			return exportInventoryData(req, resp);
		} else if (context.op.equals("getEntityInventory")) {
			return getEntityInventory(req, resp);
		} 
		throw new NotImplementedException(context.op);
	}

	/**
	 * The request id is passed to InventoryManager.getEntityInventory with null as its second
	 * argument, and the result is returned as the response object.
	 */
	private String getEntityInventory(final HttpServletRequest req, final HttpServletResponse resp) throws IOException,
			ConsoleException, ConsoleStubException {
		IdRequest reqData = null;
		final JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		final JobResponse response = new JobResponse();
		response.setResponseObj(InventoryManager.getEntityInventory(reqData.getId(), null));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Streams the inventory of the requested id as an XML attachment and returns null on every
	 * path past the request check, because the body is written directly. If the writer cannot be
	 * obtained, the method returns without writing anything.
	 */
	private String exportInventoryData(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException, ConsoleException {
		IdRequest reqData = null;
		final JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		PrintWriter writer = null;		
		// Content type and headers are set before getWriter, because the charset given here only
		// applies to a writer obtained after it is set.
		resp.setContentType("text/xml; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=InventoryData.xml");
		try {
			writer = resp.getWriter();
		} catch (final Exception e) {
			return null;
		}
		
		try {
			InventoryManager.exportInventory(reqData.getId(), writer);
		} catch (Exception e) {
			// This text goes into the same stream as the XML, after whatever part of the inventory
			// had already been written.
			writer.println("Export inventory data failed with exception, please check log for more information.");
			AppLogger.error("Export inventory data failed", e);
			return null;
		} finally
		{
			// Runs on success and also after the return in the catch, so the writer is closed on
			// both paths.
			writer.close();
		}
		return null;
	}

	/**
	 * The filter criteria are optional. When given, they are first checked against
	 * TemperatureHealthSensorData, and a failed check writes that error response in place of any
	 * data.
	 */
	private String getComponentTempSensorData(final HttpServletRequest req, final HttpServletResponse resp) throws IOException,
			ConsoleException {
		final JobContext context = getJobContext(req);
		JobBaseResponse response = null;
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1895890944,
					"request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		if (crDes != null) {
			final JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(
					TemperatureHealthSensorData.class, crDes);
			if (errRes != null) {
				return writeJavaObjToResponse(resp, errRes);
			}
		} else {
			// An empty descriptor is used when none is sent, so handleCriteriaObj runs in every
			// case and the response always has its output shape.
			crDes = new CriteriaDescriptor();
		}
		final TemperatureHealthSensorData[] sensorDatas = DcmStub
				.getServerComponentTemperatureHealthStatus(reqData.getId());
		response = CriteriaObjHandler.handleCriteriaObj(TemperatureHealthSensorData.class,
				sensorDatas, crDes);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the ComponentPowerHandler result for the request id, wrapped in a JobResponse
	 * without further processing.
	 */
	private String getComponentPowerData(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException, ConsoleException {
		final JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1895890944,
					"request data is empty or in invalid format");
		}
		final JobResponse response = new JobResponse();

		final ComponentPowerData powerData = ComponentPowerHandler.getComponentPowerData(reqData.getId());
		
		response.setResponseObj(powerData);
		return writeJavaObjToResponse(resp, response);
	}

	private String getRealTimeSensorData(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException, ConsoleException {
		IdRequest reqData = null;
		final JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		final JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getRealTimeSensorData(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	private String getTemperatureRise(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException, ConsoleException, ConsoleStubException {
		IdRequest reqData = null;
		final JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		final JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getTemperatureRise(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Takes an IdName rather than an IdRequest, and passes both its id and its name to
	 * DataAccess.getCurrentData.
	 */
	private String getCurrentData(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException {
		IdName reqData = null;
		final JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdName) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		final JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getCurrentData(reqData.getId(), reqData.getName()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns null for exportDataDo, getHotspotsv2 and unknown ops. exportDataDo reads its input
	 * from the session, and getHotspotsv2 reads only the criteria object.
	 */
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(final String op) {
		if (op.compareTo("getLatestEntityData") == 0) {
			return GetLatestEntityDataRequest.class;
		} else if (op.equals("exportData")) {
			return ExportDataReq.class;
		} else if (op.compareTo("getMultiTrendingData") == 0) {
			return GetMultiTrendingDataRequestData.class;
		} else if (op.compareTo("getTrendingMetricsData") == 0) {
			return GetTrendingMetricsRequestData.class;
		} else if (op.equals("getCurrentData")) {
			return IdName.class;
		} else if (op.equals("getTemperatureRise")) {
			return IdRequest.class;
		} else if (op.equals("getRealTimeSensorData")) {
			return IdRequest.class;
		} else if (op.equals("getComponentPowerData")) {
			return IdRequest.class;
		} else if (op.equals("getComponentTempSensorData")) {
			return IdRequest.class;
		} else if (op.equals("exportInventoryData")) {
			return IdRequest.class;
		} else if (op.equals("getEntityInventory")) {
			return IdRequest.class;
		} 
		return null;
	}

	/**
	 * The entity is not taken from the request. It is the dashboard entity configured for the
	 * current user, looked up with the id from UserMgmtHandler, while the hotspot query itself
	 * gets context.userId. Without criteria, the full hotspot list is returned. With criteria, the
	 * criteria are checked first and the list is then handled through them.
	 */
	private String getHotspotsv2(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException, ConsoleException, ConsoleStubException {
		final JobContext context = getJobContext(req);
		final int userId = UserMgmtHandler.getCurrentUserId(req);
		final int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res = null;
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj(ServerPtData.class,
					DataAccess.tenantGetHotspots(entityId, context.userId), crDes);
		} else {
			final JobResponse response = new JobResponse();
			response.setResponseObj(DataAccess.tenantGetHotspots(entityId, context.userId));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}

	private String getLatestEntityData(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException, ConsoleException, ConsoleStubException {
		GetLatestEntityDataRequest reqData = null;
		final JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetLatestEntityDataRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		final JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getLatestEntityData(reqData.getEntityId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Both a missing wrapper and a null inner array are rejected, but an empty array passes and
	 * gives an empty result array.
	 */
	private String getMultiTrendingData(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException, ConsoleException, ConsoleStubException {
		GetMultiTrendingDataRequestData reqDatas = null;
		final JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqDatas = (GetMultiTrendingDataRequestData) context.jobRequest.getRequestObj();
		}
		if (reqDatas == null || reqDatas.getDatas() == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		// Results keep the order of the requests. For example, three trending requests fill
		// ret[0], ret[1] and ret[2], each with DataAccess.getTrendingData for the matching entry.
		int index = 0;
		final GetTrendingDataResponseData[] ret = new GetTrendingDataResponseData[reqDatas
				.getDatas().length];
		for (final GetTrendingDataRequestData reqData : reqDatas.getDatas()) {
			ret[index++] = DataAccess.getTrendingData(reqData);
		}
		final JobResponse response = new JobResponse();
		response.setResponseObj(ret);
		return writeJavaObjToResponse(resp, response);
	}

	private String getTrendingMetricsData(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException {
		GetTrendingMetricsRequestData reqData = null;
		final JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetTrendingMetricsRequestData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		final JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getTrendingMetricsData(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Rejects the request if it has no entity ids, is missing either time, or has a start after
	 * the end. A start equal to the end passes, because after() is strict.
	 */
	private String exportData(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException, ConsoleException {
		ExportDataReq reqData = null;
		final JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (ExportDataReq) context.jobRequest.getRequestObj();
		}
		if ((reqData == null) || (reqData.getEntityIds() == null) || (reqData.getEntityIds().length == 0)
				|| (reqData.getStartTime() == null) || (reqData.getEndTime() == null)
				|| reqData.getStartTime().after(reqData.getEndTime())) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		// The session holds one pending export under this key, so a second exportData call in the
		// same session replaces the first.
		req.getSession().setAttribute("ExportDataReq", reqData);
		String url = req.getRequestURL().toString();
		// The reply is the caller's own URL with "Do" appended, so a URL ending in exportData
		// becomes one ending in exportDataDo, the op that performs the download.
		url = url + "Do";
		final JobResponse response = new JobResponse();
		response.setResponseObj(url);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Without a stored request, it returns null and writes no body. The session attribute is not
	 * removed, so calling it again exports the same request again.
	 */
	private String exportDataDo(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException, ConsoleException {
		final Object obj = req.getSession().getAttribute("ExportDataReq");
		if (obj == null) {
			return null;
		}
		final ExportDataReq reqData = (ExportDataReq) obj;
		PrintWriter writer = null;
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=MeasurementData.csv");
		// Right after the writer is obtained, a byte order mark is written as the first character
		// of the CSV.
		try {
			writer = resp.getWriter();
			// UTF-8 byte order mark
			writer.print('\ufeff');
		} catch (final Exception e) {
			return null;
		}

		try {
			// ExportMeasurementData writes the rows straight into the response writer for the
			// stored entity ids and time range.
			final ExportMeasurementData worker = new ExportMeasurementData(writer,
					reqData.getEntityIds(), reqData.getStartTime(), reqData.getEndTime());
			worker.export();
		} catch (Exception e) {
			// The message is appended to the CSV after any rows that were already written.
			writer.println("Export measurement data failed with exception, please check log for more information.");
			return null;
		} finally {
			writer.close();
		}
		return null;
	}

}
