/*
 * Serves the console's data-access requests. doJob reads the op name from the job context and
 * hands the request to one private handler, while getRequestObjClass names the bean class each
 * handler casts its request object to, so the two tables must be kept in step. Most handlers take
 * the request object and an optional criteria descriptor from the job context, send an error
 * response when the object is missing, query DataAccess, DcmStub, DatabaseAccess, InventoryManager
 * or LayoutSnapshotManager, and wrap the result in a JobResponse. Several handlers treat entity id
 * 0 as the current user's dashboard entity. Export handlers write CSV or XML attachments straight
 * to the response writer, and some rely on an earlier call in the same HTTP session: exportData
 * stores its request for exportDataDo, and getSelectedEntityEnergy caches energy data for
 * exportEnergyComparisonData.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.dataAccess.ComponentPowerData;
import com.intel.console.server.bean.dataAccess.EntityEngeryData;
import com.intel.console.server.bean.dataAccess.ExportDataReq;
import com.intel.console.server.bean.dataAccess.GetLatestEntityDataRequest;
import com.intel.console.server.bean.dataAccess.GetMetricsRequestData;
import com.intel.console.server.bean.dataAccess.GetMultiTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetQueryDataRequestData;
import com.intel.console.server.bean.dataAccess.GetRackListReq;
import com.intel.console.server.bean.dataAccess.GetRoomRackDataRequestData;
import com.intel.console.server.bean.dataAccess.GetSelectedEntityEnergyRequest;
import com.intel.console.server.bean.dataAccess.GetServerPowerDistributionRequest;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsRequestData;
import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.bean.dataAccess.RackData;
import com.intel.console.server.bean.dataAccess.RackDeviceMeasurementData;
import com.intel.console.server.bean.dataAccess.RoomRackInfo;
import com.intel.console.server.bean.dataAccess.SelectedEntity;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.ServerPlacement;
import com.intel.console.server.dataAccess.ComponentPowerHandler;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.dataAccess.ExportEnergyComparisonData;
import com.intel.console.server.dataAccess.ExportMeasurementData;
import com.intel.console.server.dataAccess.ExportRackCapacityData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.LayoutSnapshotManager;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.TemperatureHealthSensorData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Relies on the inherited helpers getJobContext, errorResponse and writeJavaObjToResponse; every
 * handler returns whatever string one of those helpers gives back, or null once it has written the
 * body itself.
 */
public class DataAccessServlet extends BaseServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Gives the bean class expected as the request object for an op. Each handler casts
     * context.jobRequest.getRequestObj() to a class, and that cast only succeeds if this table
     * names the same class for the same op. Ops not listed here (for example
     * getPowerCharDistribution, getAllRackInfo, exportDataDo, getHotspotsv2, getSpaceCapacity,
     * getPowerCapacity, getSelectedEntitySortedByTime and exportEnergyComparisonData) get null,
     * and their handlers read no request object. For strings, compareTo(...) == 0 and equals give
     * the same answer; a null op throws NullPointerException at the first test.
     */
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        if (op.compareTo("getMetrics") == 0) {
            return GetMetricsRequestData.class;
        } else if (op.compareTo("getMaxInletTemp") == 0) {
            return GetQueryDataRequestData.class;
        } else if (op.compareTo("getLatestEntityData") == 0) {
            return GetLatestEntityDataRequest.class;
        } else if (op.compareTo("getTrendingData") == 0) {
            return GetTrendingDataRequestData.class;
        } else if (op.compareTo("getMultiTrendingData") == 0) {
            return GetMultiTrendingDataRequestData.class;
        } else if (op.compareTo("getTrendingMetricsData") == 0) {
            return GetTrendingMetricsRequestData.class;
        } else if (op.compareTo("getRackInfoList") == 0) {
            return GetRackListReq.class;
        } else if (op.compareTo("getSensorData") == 0) {
            // Many ops share IdRequest and differ only in how their handler reads the single id:
            // as an entity id, a room id, a rack id, or in exportRackCapData as a power type.
            return IdRequest.class;
        } else if (op.equals("exportData")) {
            // ExportDataReq carries the entity id array and the start and end times that
            // exportData checks before storing the bean in the session.
            return ExportDataReq.class;
        } else if (op.equals("getHotspots")) {
            return IdRequest.class;
        } else if (op.equals("exportRackCapData")) {
            return IdRequest.class;
        } else if (op.equals("getTotalITEquipmentPower")) {
            return IdRequest.class;
        } else if (op.equals("getDataSummary")) {
            return IdRequest.class;
        } else if (op.equals("getServerPowerDistribution")) {
            return GetServerPowerDistributionRequest.class;
        } else if (op.equals("getRoomRackData")) {
            return GetRoomRackDataRequestData.class;
        } else if (op.equals("getRoomRacks")) {
            return IdRequest.class;
        } else if (op.equals("getExcludedRoomRacks")) {
            return IdRequest.class;
        } else if (op.equals("getRowRackData")) {
            // The three IdArrayRequest ops use element 0 as a layout snapshot id and the remaining
            // elements as row or rack ids.
            return IdArrayRequest.class;
        } else if (op.equals("getRacksDeviceLocationData")) {
            return IdArrayRequest.class;
        } else if (op.equals("getRacksDeviceMeasurementData")) {
            return IdArrayRequest.class;
        } else if (op.equals("checkExcludedRoomRacks")) {
            return IdRequest.class;
        } else if (op.equals("getTemperatureRise")) {
            return IdRequest.class;
        } else if (op.equals("getCurrentData")) {
            // getCurrentData needs both fields of IdName, the id and the name, and passes them on
            // together.
            return IdName.class;
        } else if (op.equals("exportServerPowerDistribution")) {
            // The export and download ops map to the same bean class, so the JSON request text
            // that exportServerPowerDistribution puts into the download URL can be read back as
            // the same request type.
            return GetServerPowerDistributionRequest.class;
        } else if (op.equals("downloadServerPowerDistribution")) {
            return GetServerPowerDistributionRequest.class;
        } else if (op.equals("getComponentTempSensorData")) {
            return IdRequest.class;
        } else if (op.equals("getRealTimeSensorData")) {
            return IdRequest.class;
        } else if (op.equals("addSelectedEntity")) {
            // addSelectedEntity takes an array so several entities can be stored in one call;
            // removeSelectedEntity takes one id at a time.
            return IdArrayRequest.class;
        } else if (op.equals("removeSelectedEntity")) {
            return IdRequest.class;
        } else if (op.equals("getSelectedEntityEnergy")) {
            return GetSelectedEntityEnergyRequest.class;
        } else if (op.equals("getComponentPowerData")) {
            return IdRequest.class;
        } else if (op.equals("getEntitySpaceCapacity")) {
            return IdRequest.class;
        } else if (op.equals("getEntityPowerCapacity")) {
            return IdRequest.class;
        } else if (op.equals("getEntityInventory")) {
            return IdRequest.class;
        } else if (op.equals("exportInventoryData")) {
            return IdRequest.class;
        } else if (op.equals("getWeightCapacity")) {
            return IdRequest.class;
        }
        // Null here means the op has no request bean at all.
        return null;
    }

    /**
     * Calls the handler for context.op and returns its result unchanged. An op with no branch
     * returns null and writes no response. Some ops reach doJob without a request bean (see
     * getRequestObjClass), so their handlers must read their input from the session, the user's
     * stored configuration or the criteria descriptor.
     */
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
            ConsoleException, ConsoleStubException {
        // The job context is fetched again inside each handler rather than passed in, so all
        // handlers read the same per-request state through getJobContext.
        JobContext context = this.getJobContext(req);
        if (context.op.compareTo("getTotalITEquipmentPower") == 0) {
            return getTotalITEquipmentPower(req, resp);
        } else if (context.op.compareTo("getMaxInletTemp") == 0) {
            return getMaxInletTemp(req, resp);
        } else if (context.op.compareTo("getPowerCharDistribution") == 0) {
            return getPowerCharDistribution(req, resp);
        } else if (context.op.compareTo("getLatestEntityData") == 0) {
            return getLatestEntityData(req, resp);
        } else if (context.op.compareTo("getTrendingData") == 0) {
            return getTrendingData(req, resp);
        } else if (context.op.compareTo("getMultiTrendingData") == 0) {
            return getMultiTrendingData(req, resp);
        } else if (context.op.compareTo("getTrendingMetricsData") == 0) {
            return getTrendingMetricsData(req, resp);
        } else if (context.op.compareTo("getAllRackInfo") == 0) {
            return getAllRackInfo(req, resp);
        } else if (context.op.compareTo("getRackInfoList") == 0) {
            return getRackInfoList(req, resp);
        } else if (context.op.compareTo("getSensorData") == 0) {
            return getSensorData(req, resp);
        } else if (context.op.equals("exportData")) {
            return exportData(req, resp);
        } else if (context.op.equals("exportDataDo")) {
            return exportDataDo(req, resp);
        } else if (context.op.equals("getHotspots")) {
            return getHotspots(req, resp);
        } else if (context.op.equals("exportRackCapData")) {
            return exportRackCapData(req, resp);
        } else if (context.op.equals("getDataSummary")) {
            return getDataSummary(req, resp);
        } else if (context.op.equals("getServerPowerDistribution")) {
            return getServerPowerDistribution(req, resp);
        } else if (context.op.equals("getRoomRackData")) {
            return getRoomRackData(req, resp);
        } else if (context.op.equals("getRoomRacks")) {
            return getRoomRacks(req, resp);
        } else if (context.op.equals("getExcludedRoomRacks")) {
            return getExcludedRoomRacks(req, resp);
        } else if (context.op.equals("checkExcludedRoomRacks")) {
            return checkExcludedRoomRacks(req, resp);
        } else if (context.op.equals("getRowRackData")) {
            return getRowRackData(req, resp);
        } else if (context.op.equals("getRacksDeviceLocationData")) {
            return getRacksDeviceLocationData(req, resp);
        } else if (context.op.equals("getRacksDeviceMeasurementData")) {
            return getRacksDeviceMeasurementData(req, resp);
        } else if (context.op.equals("getTemperatureRise")) {
            return getTemperatureRise(req, resp);
        } else if (context.op.equals("getCurrentData")) {
            return getCurrentData(req, resp);
        } else if (context.op.equals("exportServerPowerDistribution")) {
            return exportServerPowerDistribution(req, resp);
        } else if (context.op.equals("downloadServerPowerDistribution")) {
            return downloadServerPowerDistribution(req, resp);
        } else if (context.op.equals("getComponentTempSensorData")) {
            return getComponentTempSensorData(req, resp);
        } else if (context.op.equals("getRealTimeSensorData")) {
            return getRealTimeSensorData(req, resp);
        } else if (context.op.equals("getSelectedEntitySortedByTime")) {
            return getSelectedEntitySortedByTime(req, resp);
        } else if (context.op.equals("addSelectedEntity")) {
            return addSelectedEntity(req, resp);
        } else if (context.op.equals("removeSelectedEntity")) {
            return removeSelectedEntity(req, resp);
        } else if (context.op.equals("getSelectedEntityEnergy")) {
            return getSelectedEntityEnergy(req, resp);
        } else if (context.op.equals("exportEnergyComparisonData")) {
            return exportEnergyComparisonData(req, resp);
        } else if (context.op.equals("getComponentPowerData")) {
            return getComponentPowerData(req, resp);
        } else if (context.op.compareTo("getSpaceCapacity") == 0) {
            return getSpaceCapacity(req, resp);
        } else if (context.op.compareTo("getPowerCapacity") == 0) {
            return getPowerCapacity(req, resp);
        } else if (context.op.compareTo("getWeightCapacity") == 0) {
            return getWeightCapacity(req, resp);
        } else if (context.op.equals("getHotspotsv2")) {
            return getHotspotsv2(req, resp);
        } else if (context.op.equals("getEntitySpaceCapacity")) {
            return getEntitySpaceCapacity(req, resp);
        } else if (context.op.equals("getEntityPowerCapacity")) {
            return getEntityPowerCapacity(req, resp);
        } else if (context.op.equals("getEntityInventory")) {
            return getEntityInventory(req, resp);
        } else if (context.op.equals("exportInventoryData")) {
            return exportInventoryData(req, resp);
        }
        return null;
    }

    /**
     * Streams the inventory of the requested entity as an XML attachment named InventoryData.xml.
     * The content type, including its UTF-8 charset, is set before getWriter so that the writer
     * uses that encoding. If getWriter fails, the method returns null and sends no body.
     */
    private String exportInventoryData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            // This handler reports a missing request with error code -1, while many others use 0;
            // clients that check the code must expect the value each handler uses.
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        PrintWriter writer = null;
        resp.setContentType("text/xml; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=InventoryData.xml");
        try {
            writer = resp.getWriter();
        } catch (Exception e) {
            return null;
        }
        try {
            // InventoryManager writes the XML into the writer itself; this method adds nothing
            // before or after that output.
            InventoryManager.exportInventory(reqData.getId(), writer);
        } catch (Exception e) {
            // The headers are already set once output has begun, so the failure message becomes
            // part of the downloaded file. The exception is logged for details.
            writer.println("Export inventory data failed with exception, please check log for more information.");
            AppLogger.error("Export inventory data failed", e);
            return null;
        } finally {
            // Closing in finally ends the attachment whether the export succeeded, failed or
            // returned early from the catch block.
            writer.close();
        }
        // Null is returned because the body has already been written here and not through
        // writeJavaObjToResponse.
        return null;
    }

    /**
     * Dashboard form of the power-capacity query: it reads no request object and always uses the
     * entity stored as the current user's dashboard selection. Unlike getTotalITEquipmentPower, it
     * does not check that the entity still exists before querying. getEntityPowerCapacity calls
     * the same DataAccess method with an id taken from the request.
     */
    private String getPowerCapacity(HttpServletRequest req, HttpServletResponse resp) throws ConsoleStubException {
        // get selected entity
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getPowerCapacityForDashboard(entityId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns WeightUtil statistics for a resolved entity, always passing EntityType.DATACENTER as
     * the type argument whatever the id refers to. A missing request and a dashboard lookup that
     * returns -1 both end up as 0, so WeightUtil never receives -1 from either path.
     */
    private String getWeightCapacity(HttpServletRequest req, HttpServletResponse resp)
            throws UnsupportedEncodingException, ConsoleException {
        int entityId = -1;
        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData != null) {
            entityId = reqData.getId();
        }

        // Id 0 is replaced by the user's dashboard entity. Example: dashboard entity 15 gives 15;
        // a lookup result of -1 becomes 0.
        if (entityId == 0) { // get selected entity
            int userId = UserMgmtHandler.getCurrentUserId(req);
            entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
            if (entityId == -1) {
                entityId = 0;
            }
        } else if (entityId == -1) {
            entityId = 0;
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(WeightUtil.getStatistics(entityId, EntityType.DATACENTER));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads the entity id from the request. If there is no request object, -1 is still passed to
     * DataAccess.getPowerCapacityForDashboard, and that method decides what -1 means; no error
     * response is sent in that case.
     */
    private String getEntityPowerCapacity(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        int entityId = -1;
        IdRequest reqData = null;

        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData != null) {
            entityId = reqData.getId();
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getPowerCapacityForDashboard(entityId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads no request object; the entity is always the current user's dashboard selection, passed
     * unchecked to DataAccess.getSpaceCapacity.
     */
    private String getSpaceCapacity(HttpServletRequest req, HttpServletResponse resp) throws ConsoleStubException {
        // get selected entity
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getSpaceCapacity(entityId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Request-driven form of getSpaceCapacity. The id comes from the IdRequest, and with no
     * request object -1 is passed to DataAccess.getSpaceCapacity without an error response.
     */
    private String getEntitySpaceCapacity(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        int entityId = -1;
        IdRequest reqData = null;

        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData != null) {
            entityId = reqData.getId();
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getSpaceCapacity(entityId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The requested id goes straight to DataAccess.getRealTimeSensorData; 0 is not replaced by the
     * dashboard entity here.
     */
    private String getRealTimeSensorData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getRealTimeSensorData(reqData.getId()));
        return writeJavaObjToResponse(resp, response);

    }

    /**
     * The whole request bean is handed to DataAccess unchanged. exportServerPowerDistribution and
     * downloadServerPowerDistribution work with the same bean type, so the on-screen data and the
     * CSV download come from the same request shape.
     */
    private String getServerPowerDistribution(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        GetServerPowerDistributionRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetServerPowerDistributionRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getServerPowerDistribution(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Works out which entity to report on, then returns DataAccess.getTotalITEquipmentPower for
     * it. A request id of 0 means the user's dashboard entity, a positive id is used as given, and
     * a negative id leaves entityId at -1. getMaxInletTemp repeats this logic.
     */
    private String getTotalITEquipmentPower(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int entityId = -1;
        int requestId = reqData.getId();
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // Examples: request 0 with dashboard entity 42 gives 42; request 7 gives 7; request -3
        // gives -1.
        if (0 == requestId) {
            // get selected entity
            entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        } else if (requestId > 0) {
            entityId = requestId;
        }

        // DcmStub.getEntityProperties is called only for the exception it may throw; the
        // properties it returns are discarded.
        try {
            // ids -1 and 0 skip the existence check
            if (entityId > 0)
                DcmStub.getEntityProperties(entityId);
        } catch (ConsoleStubException e) {
            // Only error code -1912471551 triggers the fallback. The query then runs for -1, and
            // the user's stored dashboard entity is overwritten with -1, so later dashboard
            // lookups no longer return the old id. Any other stub error is swallowed and the id is
            // kept. Example: request 0, dashboard entity 42, probe throws that code: the data is
            // fetched for -1 and the stored selection becomes -1. The reset also happens when the
            // positive id came straight from the request.
            if (e.getErrorCode() == -1912471551) {
                entityId = -1;
                DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId, -1);
            }
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getTotalITEquipmentPower(entityId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Uses the same id resolution, existence probe and dashboard reset as
     * getTotalITEquipmentPower, but reads the id from GetQueryDataRequestData.getEntityId and
     * returns DataAccess.getMaxInletTemp.
     */
    private String getMaxInletTemp(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        GetQueryDataRequestData reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetQueryDataRequestData) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int entityId = -1;
        int requestId = reqData.getEntityId();
        int userId = UserMgmtHandler.getCurrentUserId(req);
        if (0 == requestId) {
            // get selected entity
            entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        } else if (requestId > 0) {
            entityId = requestId;
        }

        try {
            // ids -1 and 0 skip the existence check
            if (entityId > 0)
                DcmStub.getEntityProperties(entityId);
        } catch (ConsoleStubException e) {
            // As in getTotalITEquipmentPower, only this error code sets the id to -1 and clears
            // the user's stored dashboard entity; other stub errors leave the id as resolved.
            if (e.getErrorCode() == -1912471551) {
                entityId = -1;
                DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId, -1);
            }
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getMaxInletTemp(entityId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Takes no input from the request, the session or the user's configuration; the distribution
     * comes entirely from DataAccess.getPowerCharDistribution.
     */
    private String getPowerCharDistribution(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getPowerCharDistribution());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The entity id from the request goes straight to DataAccess without dashboard resolution or
     * an existence probe, so 0 is passed on as 0.
     */
    private String getLatestEntityData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        GetLatestEntityDataRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetLatestEntityDataRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getLatestEntityData(reqData.getEntityId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the inventory of the requested entity as a response object, calling
     * InventoryManager.getEntityInventory with null as its second argument; exportInventoryData
     * streams the same entity's inventory as XML instead.
     */
    private String getEntityInventory(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(InventoryManager.getEntityInventory(reqData.getId(), null));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Uses the same dashboard resolution as getTotalITEquipmentPower, then writes the resolved id
     * back into the request bean before passing the whole bean on, so DataAccess.getTrendingData
     * never sees 0 from this path. A negative request id becomes -1.
     */
    private String getTrendingData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        GetTrendingDataRequestData reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetTrendingDataRequestData) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int entityId = -1;
        int requestId = reqData.getEntityId();
        int userId = UserMgmtHandler.getCurrentUserId(req);
        if (0 == requestId) {
            // get selected entity
            entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        } else if (requestId > 0) {
            entityId = requestId;
        }

        try {
            // only the dashboard-selected entity is checked for existence
            if (requestId == 0 && entityId > 0)
                DcmStub.getEntityProperties(entityId);
        } catch (ConsoleStubException e) {
            // On this error code the trend is fetched for -1 and the user's dashboard entity is
            // cleared, the same reset the other dashboard handlers perform.
            if (e.getErrorCode() == -1912471551) {
                entityId = -1;
                DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId, -1);
            }
        }

        // The request bean is changed in place; the other fields the client sent are forwarded
        // untouched.
        reqData.setEntityId(entityId);

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getTrendingData(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Get multi trending data.
     */
    private String getMultiTrendingData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        // Calls DataAccess.getTrendingData once per element of the request array and returns
        // results in the same order, so result i answers request i. Each element is passed as
        // sent: unlike getTrendingData, an id of 0 is not replaced by the dashboard entity and no
        // existence probe is made. A missing wrapper or a null inner array is rejected; an empty
        // array gives an empty result array.
        GetMultiTrendingDataRequestData reqDatas = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqDatas = (GetMultiTrendingDataRequestData) context.jobRequest.getRequestObj();
        }
        if (reqDatas == null || reqDatas.getDatas() == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int index = 0;
        // The result array has exactly the input's length, so index can never run past it; an
        // exception from any single query ends the whole call.
        GetTrendingDataResponseData[] ret = new GetTrendingDataResponseData[reqDatas.getDatas().length];
        for (GetTrendingDataRequestData reqData : reqDatas.getDatas()) {
            ret[index++] = DataAccess.getTrendingData(reqData);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The metrics request bean is passed to DataAccess unchanged; none of its fields are checked
     * here beyond the null test.
     */
    private String getTrendingMetricsData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        GetTrendingMetricsRequestData reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetTrendingMetricsRequestData) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getTrendingMetricsData(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads no request object; the rack information is for whichever entity the user's dashboard
     * is set to, used without an existence check.
     */
    private String getAllRackInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // get selected entity
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getAllRackInfo(entityId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the rack group list for the requested power type and init flag. It is filtered
     * through the criteria descriptor when one is present, otherwise returned whole.
     */
    private String getRackInfoList(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        GetRackListReq reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetRackListReq) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        // A missing criteria descriptor is allowed here and selects the unfiltered branch below.
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res = null;
        if (crDes != null) {
            // checkCriteriaObj checks the criteria against GroupData. A non-null result is an
            // error response and is written as is, so no rack data is fetched for bad criteria.
            res = CriteriaObjHandler.checkCriteriaObj(GroupData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            // handleCriteriaObj applies the criteria to the full rack list and builds the response
            // itself, so this branch never wraps the list in a JobResponse here.
            res = CriteriaObjHandler.handleCriteriaObj(
                    GroupData.class,
                    DataAccess.getGroupInfoList(reqData.isInit(), reqData.getPowerType(), EntityType.RACK), crDes);
        } else {
            // Without criteria, the complete rack array from DataAccess is returned in a plain
            // JobResponse.
            JobResponse response = new JobResponse();
            response.setResponseObj(DataAccess.getGroupInfoList(reqData.isInit(), reqData.getPowerType(),
                    EntityType.RACK));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * The requested id is passed to DataAccess.getSensorData as is; no dashboard fallback is
     * applied.
     */
    private String getSensorData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException,
            ConsoleStubException {

        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getSensorData(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * First half of a two-step measurement export. It checks and stores the request in the HTTP
     * session and returns the URL the browser should fetch; the CSV itself is produced by
     * exportDataDo in a later request of the same session.
     */
    private String exportData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {

        ExportDataReq reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (ExportDataReq) context.jobRequest.getRequestObj();
        }

        // At least one entity id and both times are required, and start must not be after end;
        // equal start and end times pass.
        if (reqData == null || reqData.getEntityIds() == null || reqData.getEntityIds().length == 0
                || reqData.getStartTime() == null || reqData.getEndTime() == null
                || reqData.getStartTime().after(reqData.getEndTime())) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The bean stays in the session until the next exportData call in that session replaces
        // it; exportDataDo reads it but never removes it.
        req.getSession().setAttribute("ExportDataReq", reqData);

        // The request URL excludes any query string. Appending "Do" turns a URL ending in
        // exportData into one ending in exportDataDo, which doJob sends to exportDataDo.
        String url = req.getRequestURL().toString();
        url += "Do";

        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Second half of the measurement export. It takes its input only from the session attribute
     * stored by exportData, not from the request body. Without that attribute it returns null
     * before any header is set, so nothing is sent.
     */
    private String exportDataDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {

        Object obj = req.getSession().getAttribute("ExportDataReq");
        if (obj == null) {
            return null;
        }
        ExportDataReq reqData = (ExportDataReq) obj;
        PrintWriter writer = null;
        // Headers must be set before getWriter so the writer uses UTF-8.
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=MeasurementData.csv");
        try {
            writer = resp.getWriter();
            // Writes a byte-order mark first so spreadsheet tools opening the CSV detect UTF-8.
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }

        try {
            // ExportMeasurementData writes the rows for the stored entity ids and time range into
            // the same writer that already holds the byte-order mark.
            ExportMeasurementData worker = new ExportMeasurementData(writer, reqData.getEntityIds(),
                    reqData.getStartTime(), reqData.getEndTime());
            worker.export();
        } catch (Exception e) {
            // Headers are already set, so the failure text ends up inside the downloaded CSV.
            writer.println("Export measurement data failed with exception, please check log for more information.");
            return null;

        } finally {
            // The writer is closed on every path after it was obtained, including the early return
            // in the catch block.
            writer.close();
        }

        return null;
    }

    /**
     * Streams rack capacity data as a CSV attachment. The rows are the same GroupData list that
     * getRackInfoList returns, with optional criteria applied.
     */
    private String exportRackCapData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {

        // Boxed Integer so that null can mean no request object or no IdRequest was supplied.
        Integer reqData = null;

        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            IdRequest idRequest = (IdRequest) context.jobRequest.getRequestObj();
            if (idRequest != null) {
                // The single id in this request is later passed as the power type argument of
                // DataAccess.getGroupInfoList.
                reqData = idRequest.getId();
            }
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        // Invalid criteria are reported as a normal error response before any CSV header is set,
        // so the client gets a JSON-style reply rather than a file.
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(GroupData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            // With no criteria, an empty descriptor is used so that handleCriteriaObj still runs
            // and produces the list in the same response shape.
            crDes = new CriteriaDescriptor();
        }

        PrintWriter writer = null;
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=RackCapacityData.csv");
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }

        try {
            // Same call as getRackInfoList but with init forced to true, and the request id passed
            // where getRackInfoList passes reqData.getPowerType().
            JobBaseResponse res = CriteriaObjHandler.handleCriteriaObj(
                    GroupData.class,
                    DataAccess.getGroupInfoList(true, reqData.intValue(), EntityType.RACK), crDes);
            // Only a JobResponse is exported; any other response type leaves the file with just
            // the byte-order mark.
            if (res instanceof JobResponse) {
                // The response holds an Object[], which cannot be cast straight to GroupData[], so
                // each element is cast and copied into a new typed array.
                Object[] datas = (Object[]) ((JobResponse) res).getResponseObj();
                GroupData[] groupDatas = new GroupData[datas.length];
                for (int i = 0; i < datas.length; i++) {
                    groupDatas[i] = (GroupData) datas[i];
                }
                // convertGroupWeightData returns the weight unit label, which the exporter
                // receives together with the rack data.
                String weightUnit = DataAccessUtil.convertGroupWeightData(groupDatas);

                ExportRackCapacityData worker = new ExportRackCapacityData(writer, groupDatas, weightUnit);
                worker.export();
            }

        } catch (Exception e) {
            writer.println("Export rack capacity data failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }

        return null;
    }

    /**
     * Returns hotspot data (ServerPtData) for the entity id in the request, with optional criteria
     * filtering. getHotspotsv2 does the same for the dashboard entity.
     */
    private String getHotspots(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException,
            ConsoleStubException {

        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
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
        if (crDes != null) {
            // Invalid criteria are answered with the error response from checkCriteriaObj before
            // DataAccess.getHotspots is called.
            res = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler.handleCriteriaObj(ServerPtData.class, DataAccess.getHotspots(entityId), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DataAccess.getHotspots(entityId));
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Get hotspots v2
     */
    private String getHotspotsv2(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException,
            ConsoleStubException {

        // Reads no request object; the entity is the user's dashboard selection. Criteria handling
        // matches getHotspots, so both ops give the same response shape for the same entity.
        JobContext context = this.getJobContext(req);
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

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
            res = CriteriaObjHandler.handleCriteriaObj(ServerPtData.class, DataAccess.getHotspots(entityId), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DataAccess.getHotspots(entityId));
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Builds the summary from two per-user settings: the stored time-window configuration string
     * and the dashboard entity. Both are passed to DataAccess.getDataSummary without any checks
     * here.
     */
    private String getDataSummary(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        int userId = UserMgmtHandler.getCurrentUserId(req);
        // get selected time window
        String conf = DatabaseAccess.getInstance().getConfiguration(userId, "Summary_Gadget_Time_Window");
        // get selected entity
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getDataSummary(conf, entityId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns per-rack data for a room. Snapshot id 0 means live data; any other value reads a
     * stored layout snapshot. In live mode, analysis mode 2 also overlays the server placement
     * results kept in the session onto the racks.
     */
    private String getRoomRackData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        GetRoomRackDataRequestData reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetRoomRackDataRequestData) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        RackData[] rackDatas = null;
        int snapshotId = reqData.getSnapshotId();
        String dataName = reqData.getDataName();
        int roomId = reqData.getRoomId();
        // The overlay below only runs for live data; for a snapshot, analysis mode is ignored.
        if (reqData.getSnapshotId() == 0) {
            rackDatas = DataAccess.getRoomRackData(roomId, dataName);

            // apply the server placement results stored in the session
            if (reqData.getAnalysisMode() == 2) {
                // The placement list is stored in the session by other code under this attribute
                // name. The cast is unchecked, so a value of a different type would only fail when
                // it is used.
                LinkedList<ServerPlacement> lastRes = (LinkedList<ServerPlacement>) context.session.getAttribute("com.intel.dcm.server_placement");
                if (lastRes == null) {
                    // Analysis mode 2 without stored placement results is reported like an invalid
                    // request.
                    return errorResponse(resp, context, 0, "request data is empty or in invalid format");
                }
                // For each placement, the first rack with the same id receives its values and the
                // inner loop then breaks. Placements whose rack is not in this room are skipped.
                for (ServerPlacement sp : lastRes) {
                    for (RackData rackData : rackDatas) {
                        if (sp.getRackId() == rackData.getId()) {
                            rackData.setCapacity(sp.getSpaceCapacity());
                            // Power and weight capacities are cut down to int by the cast, so
                            // 1234.7 becomes 1234.
                            rackData.setPowerCapacity((int) sp.getPowerCapacity());
                            rackData.setWeightCapacity((int) sp.getWeightCapacity());
                            // dataName, compared ignoring case, decides which power or weight
                            // percentage receives the placement's utilization. Example:
                            // "power_capacity" sets the power cap percentage from
                            // getPowerCapacityUtil. Any other name sets none of these four.
                            if (dataName.equalsIgnoreCase("POWER_CAPACITY"))
                                rackData.setPowerCapPercentage(sp.getPowerCapacityUtil());
                            else if (dataName.equalsIgnoreCase("PEAK_POWER_CAPACITY"))
                                rackData.setPowerPeakPercentage(sp.getPowerCapacityUtil());
                            else if (dataName.equalsIgnoreCase("DERATED_POWER_CAPACITY"))
                                rackData.setPowerDeratedPercentage(sp.getPowerCapacityUtil());
                            else if (dataName.equalsIgnoreCase("WEIGHT_CAPACITY"))
                                rackData.setWeightCapPercentage(sp.getWeightCapacityUtil());
                            // Space utilization is copied for every matched rack, whatever
                            // dataName is.
                            rackData.setSpaceCapPercentage(sp.getSpaceCapacityUtil());
                            break;
                        }
                    }
                }
            }
        } else {
            // Snapshot data comes from LayoutSnapshotManager unchanged, with no session overlay.
            rackDatas = LayoutSnapshotManager.getInstance().getRoomRackData(snapshotId, roomId, dataName);
        }

        response.setResponseObj(rackDatas);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The requested id is passed to DataAccess.getRoomRacks as the room id; no criteria filtering
     * is offered here.
     */
    private String getRoomRacks(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException,
            ConsoleStubException {
        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getRoomRacks(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same criteria pattern as getRackInfoList but validated against RoomRackInfo; a missing
     * request is reported with error code -1.
     */
    private String getExcludedRoomRacks(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res = null;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(RoomRackInfo.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler.handleCriteriaObj(RoomRackInfo.class,
                    DataAccess.getExcludedRoomRacks(reqData.getId()), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DataAccess.getExcludedRoomRacks(reqData.getId()));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Passes the requested id to DataAccess.checkExcludedRoomRacks and returns that result as is;
     * errors use code -1.
     */
    private String checkExcludedRoomRacks(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.checkExcludedRoomRacks(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Expects at least two ids: element 0 is the snapshot id and element 1 the row id; any further
     * elements are ignored.
     */
    private String getRowRackData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        IdArrayRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null || reqData.getId() == null || reqData.getId().length < 2) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // Example: [0, 12] reads live data for row 12; [5, 12] reads row 12 from snapshot 5.
        int snapshotId = reqData.getId()[0];
        int rowId = reqData.getId()[1];

        RackData[] rackDatas = null;
        JobResponse response = new JobResponse();
        if (snapshotId == 0) {
            rackDatas = DataAccess.getRowRackData(rowId);
        } else {
            rackDatas = LayoutSnapshotManager.getInstance().getRowRackData(snapshotId, rowId);
        }
        response.setResponseObj(rackDatas);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Element 0 of the id array is the snapshot id and every later element is a rack id, so the
     * length check of at least 2 guarantees one rack.
     */
    private String getRacksDeviceLocationData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        IdArrayRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }
        int[] allIds = reqData != null ? reqData.getId() : null;
        if (reqData == null || allIds == null || allIds.length < 2) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        GetVisualRackInfoResponse[] ret = null;
        // Example: [0, 5, 9] gives snapshot 0 (live) and racks {5, 9}; [3, 5] reads rack 5 from
        // snapshot 3.
        int snapshotId = allIds[0];
        int[] rackIds = new int[allIds.length - 1];
        // Copies everything after the snapshot id into its own array, keeping the order the client
        // sent.
        for (int i = 0; i < rackIds.length; i++) {
            rackIds[i] = allIds[i + 1];
        }
        if (snapshotId == 0) {
            ret = DataAccess.getRacksDeviceLocationData(rackIds);
        } else {
            ret = LayoutSnapshotManager.getInstance().getRacksDeviceLocationData(snapshotId, rackIds);
        }
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);

    }

    /**
     * Uses the same id layout as getRacksDeviceLocationData (snapshot id first, then racks) but
     * returns measurement data instead of device positions.
     */
    private String getRacksDeviceMeasurementData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {

        IdArrayRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }
        int[] allIds = reqData != null ? reqData.getId() : null;
        if (reqData == null || allIds == null || allIds.length < 2) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        RackDeviceMeasurementData[] ret = null;
        int snapshotId = allIds[0];
        int[] rackIds = new int[allIds.length - 1];
        for (int i = 0; i < rackIds.length; i++) {
            rackIds[i] = allIds[i + 1];
        }
        // 0 selects live measurements from DataAccess; any other snapshot id is read through
        // LayoutSnapshotManager.
        if (snapshotId == 0) {
            ret = DataAccess.getRacksDeviceMeasurementData(rackIds);
        } else {
            ret = LayoutSnapshotManager.getInstance().getRacksDeviceMeasurementData(snapshotId, rackIds);
        }
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The requested id goes to DataAccess.getTemperatureRise unchanged; a missing request is
     * reported with code -1.
     */
    private String getTemperatureRise(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getTemperatureRise(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Both the id and the name from IdName are passed to DataAccess.getCurrentData.
     */
    private String getCurrentData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        IdName reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdName) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getCurrentData(reqData.getId(), reqData.getName()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * First half of the server power CSV download. It returns a URL that, when fetched, sends the
     * same request again to downloadServerPowerDistribution. No server-side state is kept: the
     * request travels inside the URL.
     */
    private String exportServerPowerDistribution(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException {
        GetServerPowerDistributionRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetServerPowerDistributionRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        String url = req.getRequestURL().toString();
        // replaceAll takes a regular expression; this op name has no special characters, so it
        // matches literally and replaces every occurrence in the URL.
        url = url.replaceAll("exportServerPowerDistribution", "downloadServerPowerDistribution");
        // Relies on the request attribute JSONRequestString holding this request's raw JSON text.
        // It is URL-encoded so that braces, quotes and spaces survive as a query parameter.
        String requestData = URLEncoder.encode((String) req.getAttribute("JSONRequestString"), "utf-8");
        // Example result: .../downloadServerPowerDistribution?requestData= followed by the encoded
        // JSON.
        url += "?requestData=" + requestData;

        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Writes the server power distribution CSV built from the request bean. The file name carries
     * the server-local time as yyyyMMdd-HHmmss after ServerPower_, so repeated downloads get
     * different names.
     */
    private String downloadServerPowerDistribution(HttpServletRequest req, HttpServletResponse resp)
            throws UnsupportedEncodingException, ConsoleException {
        GetServerPowerDistributionRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetServerPowerDistributionRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            // With no request object it returns null before setting any header, so the response
            // stays empty.
            return null;
        }

        PrintWriter writer = null;
        Date now = new Date();
        // A new SimpleDateFormat is made for each call because the class is not thread-safe and
        // one servlet instance serves many requests at once.
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String date = ff.format(now);
        String filename = String.format("ServerPower_%s.csv", date);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }

        try {
            DataAccess.exportServerPowerDistribution(writer, reqData);
        } catch (Exception e) {
            AppLogger.error("Exporting server power distribution failed with exception", e);
            // The error text is written into the CSV after the byte-order mark, because the
            // attachment headers are already set.
            writer.println("Exporting server power distribution failed with exception, please check log for more information.");
            return null;
        } finally {
            // flush then close in finally sends the buffered CSV on success and on failure alike.
            writer.flush();
            writer.close();
        }
        return null;
    }

    /**
     * Returns component temperature health readings for the requested id straight from DcmStub,
     * always passed through handleCriteriaObj. A missing request is reported with error code
     * -1895890944.
     */
    private String getComponentTempSensorData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = this.getJobContext(req);
        JobBaseResponse response = null;
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1895890944, "request data is empty or in invalid format");
        }
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes != null) {
            // Invalid criteria are rejected before DcmStub is queried.
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(TemperatureHealthSensorData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            // An empty descriptor keeps the response shape the same as when criteria were given.
            crDes = new CriteriaDescriptor();
        }
        TemperatureHealthSensorData[] sensorDatas = DcmStub.getServerComponentTemperatureHealthStatus(reqData.getId());
        response = CriteriaObjHandler.handleCriteriaObj(TemperatureHealthSensorData.class, sensorDatas, crDes);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Get selected entities' Id and Name list, sorted by time.
     * 
     * @param req
     * @param resp
     * @return String
     * @throws IOException
     * @throws ConsoleException
     */
    private String getSelectedEntitySortedByTime(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        // Loads the user's selected entities in stored time order and fills in each name with one
        // DcmStub lookup per entity. Entities whose name lookup fails are left out of the result,
        // so the array can be shorter than the stored list.
        int userId = UserMgmtHandler.getCurrentUserId(req);
        List<SelectedEntity> selectedEntityList = DatabaseAccess.getInstance().getSelectedEntitySortedByTime(userId);
        Iterator<SelectedEntity> it = selectedEntityList.iterator();
        while (it.hasNext()) {
            SelectedEntity entity = it.next();
            try {
                String entityName = DcmStub.getEntityProperty(entity.getEntityId(), EntityProperty.NAME);
                entity.setEntityName(entityName);
            } catch (ConsoleStubException e) {
                AppLogger.warn(
                        "get name of entity with id:" + entity.getEntityId() + " met expcetion:" + e.getMessage(), e);
                // Removal goes through the iterator so the loop can keep walking the same list.
                // The entity stays in the database; it is only left out of this response.
                it.remove();
            }
        }

        JobResponse response = new JobResponse();
        // The list order from the database is kept in the returned array.
        response.setResponseObj(selectedEntityList.toArray(new SelectedEntity[selectedEntityList.size()]));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Add new selected entities
     * 
     * @param req
     * @param resp
     * @return String
     * @throws IOException
     * @throws ConsoleException
     * @throws ConsoleStubException
     */
    private String addSelectedEntity(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        // Stores every id in the request array as a selected entity for the current user. The
        // reply is an empty JobResponse that only confirms success; a database failure surfaces as
        // an exception instead.
        JobContext context = this.getJobContext(req);
        IdArrayRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1895890944, "request data is empty or in invalid format");
        }
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // The whole id array is passed on; any duplicate or empty array is left to DatabaseAccess
        // to handle.
        DatabaseAccess.getInstance().addSelectedEntity(userId, reqData.getId());
        return writeJavaObjToResponse(resp, new JobResponse());
    }

    /**
     * Remove selected entities
     * 
     * @param req
     * @param resp
     * @return String
     * @throws IOException
     * @throws ConsoleException
     * @throws ConsoleStubException
     */
    private String removeSelectedEntity(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        // Removes one selected entity for the current user and confirms with an empty JobResponse.
        JobContext context = this.getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1895890944, "request data is empty or in invalid format");
        }
        int userId = UserMgmtHandler.getCurrentUserId(req);
        DatabaseAccess.getInstance().removeSelectedEntity(userId, reqData.getId());
        return writeJavaObjToResponse(resp, new JobResponse());
    }

    /**
     * Get entities energy data.
     * 
     * @param req
     * @param resp
     * @return String
     * @throws IOException
     * @throws ConsoleException
     * @throws ConsoleStubException
     */
    private String getSelectedEntityEnergy(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        // Returns energy data for the user's selected entities. It is cached in the HTTP session
        // and optionally filtered by criteria. exportEnergyComparisonData reads the same session
        // cache, so a download matches the last data loaded here.
        JobContext context = this.getJobContext(req);
        GetSelectedEntityEnergyRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetSelectedEntityEnergyRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1895890944, "request data is empty or in invalid format");
        }
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        int userId = UserMgmtHandler.getCurrentUserId(req);
        // The session attribute holds the unfiltered array from the last computation in this
        // session.
        EntityEngeryData[] eneryDataList = (EntityEngeryData[]) context.session.getAttribute("com.intel.dcm.selected_energy");
        // The data is recomputed only when the client sets the refresh flag or nothing is cached
        // yet. Otherwise the cached array is reused and the requested time type is ignored, so
        // changing the time type needs refresh set to true.
        if (reqData.getRefresh() || eneryDataList == null) {
            eneryDataList = DataAccess.getSelectedEntityEnergy(userId, reqData.getTimeType());
            context.session.setAttribute("com.intel.dcm.selected_energy", eneryDataList);
        }

        JobBaseResponse res = null;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(EntityEngeryData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            // Criteria are applied to the cached array on each call without storing the filtered
            // result, so the session always keeps the full list.
            res = CriteriaObjHandler.handleCriteriaObj(EntityEngeryData.class, eneryDataList, crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(eneryDataList);
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Export energy comparison data.
     * 
     * @param req
     * @param resp
     * @return String
     * @throws IOException
     * @throws ConsoleException
     */
    private String exportEnergyComparisonData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        // Streams the energy data cached in the session by getSelectedEntityEnergy as a CSV
        // attachment. It reads no request bean; only the optional criteria descriptor shapes the
        // rows.
        PrintWriter writer = null;
        CriteriaDescriptor crDes = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        // Headers and the UTF-8 byte-order mark are written before the data so spreadsheet tools
        // read the encoding correctly.
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=EnergyComparisonData.csv");
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }

        try {
            EntityEngeryData[] eneryDataList = (EntityEngeryData[]) context.session.getAttribute("com.intel.dcm.selected_energy");
            if (eneryDataList == null) {
                // With nothing cached, an empty array is exported instead of failing.
                eneryDataList = new EntityEngeryData[0];
            }
            if (crDes != null) {
                JobBaseResponse res = CriteriaObjHandler.checkCriteriaObj(EntityEngeryData.class, crDes);
                if (res != null) {
                    // Invalid criteria end the download after the byte-order mark; finally still
                    // closes the writer, so the client gets a nearly empty file.
                    return null; // just do nothing here if have wrong
                                 // criteria
                }
                res = CriteriaObjHandler.handleCriteriaObj(EntityEngeryData.class, eneryDataList, crDes);
                // After successful validation, handleCriteriaObj is expected to return a
                // JobResponse holding an EntityEngeryData array; the filtered array replaces the
                // full one for export only.
                eneryDataList = (EntityEngeryData[]) ((JobResponse) res).getResponseObj();
            }

            ExportEnergyComparisonData exportWorker = new ExportEnergyComparisonData(writer, eneryDataList);
            exportWorker.export();
        } catch (Exception e) {
            AppLogger.error("exception:" + e.getMessage(), e);
            // The failure text is appended to the attachment, and the exception is logged with its
            // message.
            writer.println("exportEnergyComparisonData failed with exception,please check log for more information.");
            return null;
        } finally {
            writer.close();
        }

        return null;
    }

    /**
     * Returns ComponentPowerHandler data for the requested id wrapped in a JobResponse; a missing
     * request is reported with error code -1895890944.
     */
    private String getComponentPowerData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = this.getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1895890944, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        ComponentPowerData powerData = ComponentPowerHandler.getComponentPowerData(reqData.getId());
        response.setResponseObj(powerData);
        return writeJavaObjToResponse(resp, response);
    }
}
