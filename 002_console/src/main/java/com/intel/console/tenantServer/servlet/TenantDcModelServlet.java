/*
 * Serves tenant requests against the data center model. The base servlet asks getRequestObjClass
 * which bean to parse each op's body into, then calls doJob, which hands the parsed job to one
 * private handler per op. Nearly every handler reads the JobContext, answers through errorResponse
 * when no request bean was parsed, calls DcModel, DcmStub, DatabaseAccess or another helper, and
 * writes a JobResponse with writeJavaObjToResponse. Tenant ownership is handled in two ways:
 * TenantDcModel.checkOwnerId runs on ids before many changes, and FilterTenantDevice or
 * FilterTenantGroup trims several lists. File downloads take two requests: the first stores data
 * or a key in the HTTP session and returns a URL, and a second op ending in Do or Download reads
 * that session entry and streams the file.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.NameRequest;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dcModel.AddDeviceResponse;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.AssociateDisAssociateGroupRequest;
import com.intel.console.server.bean.dcModel.BladeSearchReq;
import com.intel.console.server.bean.dcModel.CabinetPDUInfo;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingRequset;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.EnumCustomAttributesReq;
import com.intel.console.server.bean.dcModel.EnumRackForCabinetPDUReq;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskRequest;
import com.intel.console.server.bean.dcModel.GetFilteredRackListRequest;
import com.intel.console.server.bean.dcModel.GroupListRequest;
import com.intel.console.server.bean.dcModel.GroupSearchReq;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.IdPropertyArray;
import com.intel.console.server.bean.dcModel.ImportExcelRequestData;
import com.intel.console.server.bean.dcModel.LastServerPlacementInfo;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.bean.dcModel.PowerOffRequest;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.bean.dcModel.RoomRowData;
import com.intel.console.server.bean.dcModel.ServerPlacement;
import com.intel.console.server.bean.dcModel.ServerPlacementRequest;
import com.intel.console.server.bean.dcModel.SetAggregrationMultiplierReq;
import com.intel.console.server.bean.dcModel.SetEntityPropertyReq;
import com.intel.console.server.bean.dcModel.SetPwrEstimatorReq;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.bean.dcModel.SubEntityListResponse;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.dcModeling.ExportDeviceSearchResult;
import com.intel.console.server.dcModeling.ExportHierarchyHandler;
import com.intel.console.server.dcModeling.LayoutSnapshotManager;
import com.intel.console.server.dcModeling.ServerPlacementHandler;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.FileUploadUtility;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.tenantServer.bean.TenantDeviceSearchReq;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang.NotImplementedException;

/**
 * Holds no instance fields beyond the two constants; per-request data lives in the JobContext, and
 * per-user data lives in the HTTP session under ExportDeviceList, NameRequest, ExportHierarchyID
 * and the server placement key.
 */
public class TenantDcModelServlet extends TenantBaseServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Name of the part that uploadExcel asks the servlet container for first. When that part is
	 * missing or the request is not multipart, the stream comes from FileUploadUtility instead.
	 */
	private static final String DEFAULT_FILE_PART_NAME = "uploadedfile0";

	/**
	 * Maps an op name to the bean class its body is parsed into. The mapping must agree with the
	 * handlers, since each one casts getRequestObj() to the class listed here and a mismatch would
	 * surface as ClassCastException. Ops with no entry fall through to null.
	 */
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		// Both Excel ops share one bean. uploadExcel reads the file name from it when saving the
		// stream, and importExcel later reads the password, file name and original name from it.
		if (op.equals("importExcel") || op.equals("uploadExcel")) {
			return ImportExcelRequestData.class;
		} else if (op.compareTo("addDiscoveryTask") == 0) {
			return DiscoveryTaskInfo.class;
		} else if (op.compareTo("deleteGeneralTask") == 0) {
			return GeneralTaskRequest.class;
		} else if (op.compareTo("restartDiscoveryTask") == 0) {
			return IdRequest.class;
		} else if (op.equals("getGroupList")) {
			return GroupListRequest.class;
		} else if (op.compareTo("enumerateDirectChildren") == 0) {
			return IdPropertyArray.class;
		} else if (op.compareTo("resortEntityList") == 0) {
			return IdArrayRequest.class;
		} else if (op.equals("getDeviceList")) {
			// getDeviceList is parsed into the tenant-specific search bean, while its handler
			// reads it through a DeviceSearchReq cast. getDeviceSummaryInfo, which casts the same
			// way, gets DeviceSearchReq itself.
			return TenantDeviceSearchReq.class;
		} else if (op.equals("getDeviceListEx")) {
			return DeviceSearchReqEx.class;
		} else if (op.equals("getBladeList")) {
			return BladeSearchReq.class;
		} else if (op.equals("deleteDevices")) {
			return IdArrayRequest.class;
		} else if (op.equals("addDevice")) {
			return AddEditDeviceInfo.class;
		} else if (op.equals("getDeviceEditInfo")) {
			return IdArrayRequest.class;
		} else if (op.equals("editDevice")) {
			return AddEditDeviceInfo.class;
		} else if (op.equals("addGroup")) {
			return AddEditGroupInfo.class;
		} else if (op.equals("deleteGroups")) {
			return IdArrayRequest.class;
		} else if (op.equals("getGroupEditInfo")) {
			return IdArrayRequest.class;
		} else if (op.equals("editGroups")) {
			return AddEditGroupInfo.class;
		} else if (op.equals("moveGroups")) {
			return MoveGroupsRequest.class;
		} else if (op.equals("getVisualRackInfo")) {
			return IdRequest.class;
		} else if (op.equals("getVisualRackMeasurements")) {
			return IdRequest.class;
		} else if (op.equals("reconnect")) {
			return IdRequest.class;
		} else if (op.contains("powerOn")) {
			return IdRequest.class;
		} else if (op.contains("powerOff")) {
			return PowerOffRequest.class;
		} else if (op.equals("getLogicalGroupNodes")) {
			return IdRequest.class;
		} else if (op.equals("associateGroup")) {
			return AssociateDisAssociateGroupRequest.class;
		} else if (op.equals("getDirectDevicesInGroup")) {
			return IdArrayRequest.class;
		} else if (op.equals("disAssociateGroups")) {
			return AssociateDisAssociateGroupRequest.class;
		} else if (op.equals("getOutletInfo")) {
			return IdRequest.class;
		} else if (op.equals("setPowerEstimator")) {
			return SetPwrEstimatorReq.class;
		} else if (op.equals("setAggregrationMultiplier")) {
			return SetAggregrationMultiplierReq.class;
		} else if (op.equals("getEstimatorType")) {
			return IdArrayRequest.class;
		} else if (op.equals("getEstimator")) {
			return IdRequest.class;
		} else if (op.equals("getBatchEstimator")) {
			return IdArrayRequest.class;
		} else if (op.equals("getBatchEstimatorProfile")) {
			return IdArrayRequest.class;
		} else if (op.equals("getDevicesOnPDU")) {
			return IdRequest.class;
		} else if (op.equals("setDevicesOnPDU")) {
			// setDevicesOnPDU takes a whole DevicesOnPDU bean rather than an id, and its handler
			// passes it unchanged to DcModel.
			return DevicesOnPDU.class;
		} else if (op.equals("getChassisAndBladeInfo")) {
			return IdRequest.class;
		} else if (op.equals("getResultFile")) {
			return NameRequest.class;
		} else if (op.equals("deleteResultFile")) {
			return NameRequest.class;
		} else if (op.equals("getDeviceSummaryInfo")) {
			return DeviceSearchReq.class;
		} else if (op.equals("getDeviceManagementInfo")) {
			return IdRequest.class;
		} else if (op.equals("getOrphanDevice")) {
			return GroupSearchReq.class;
		} else if (op.equals("getConnectorName")) {
			return IdRequest.class;
		} else if (op.equals("importBackground")) {
			// importBackground, getBackground, setRoomMappingPos and setRoomSettings share
			// RoomBackgroundData. getBackground reads the snapshot id, room id and need-file flag
			// from it, and the others pass the whole bean on.
			return RoomBackgroundData.class;
		} else if (op.equals("getBackground")) {
			return RoomBackgroundData.class;
		} else if (op.equals("getRoomPosition")) {
			// getRoomPosition and getRoomShadow read this id array as a pair: snapshot id first,
			// with 0 meaning the live layout, then room id. getRowReverse also needs at least two
			// ids.
			return IdArrayRequest.class;
		} else if (op.equals("saveRoomRackChangeData")) {
			return RoomRackPositionChangeData.class;
		} else if (op.equals("setRoomMappingPos")) {
			return RoomBackgroundData.class;
		} else if (op.equals("setRoomSettings")) {
			return RoomBackgroundData.class;
		} else if (op.equals("setEntityProperty")) {
			return SetEntityPropertyReq.class;
		} else if (op.equals("getEntityPath")) {
			return IdRequest.class;
		} else if (op.equals("statisticDeviceStatus")) {
			return IdRequest.class;
		} else if (op.equals("exportHierarchy")) {
			return IdRequest.class;
		} else if (op.equals("getRoomShadow")) {
			return IdArrayRequest.class;
		} else if (op.equals("addRoomShadow")) {
			return Shadow.class;
		} else if (op.equals("delRoomShadow")) {
			return IdRequest.class;
		} else if (op.equals("updateRoomShadow")) {
			return Shadow.class;
		} else if (op.equals("cancelImportTask")) {
			return IdRequest.class;
		} else if (op.equals("getAllSnapshots")) {
			return IdRequest.class;
		} else if (op.equals("getRowReverse")) {
			return IdArrayRequest.class;
		} else if (op.equals("getTelemetrylRackViewInfo")) {
			return IdRequest.class;
		} else if (op.equals("getServerPlacement")) {
			return ServerPlacementRequest.class;
		} else if (op.equals("getFilteredRackList")) {
			return GetFilteredRackListRequest.class;
		} else if (op.equals("processCabinetPDUMapping")) {
			return CabinetPDUMappingRequset.class;
		} else if (op.equals("getCabinetPDUMapping")) {
			return IdRequest.class;
		} else if (op.equals("enumerateRacksForCabinetPDU")) {
			return EnumRackForCabinetPDUReq.class;
		} else if (op.equals("getRackConnections")) {
			return IdArrayRequest.class;
		} else if (op.equals("getEntityCapabilityInfo")) {
			return IdRequest.class;
		} else if (op.compareTo("getEntityPathEntities") == 0) {
			return IdRequest.class;
		} else if (op.compareTo("enumerateCustomAttributes") == 0) {
			return EnumCustomAttributesReq.class;
		}
		// Null is returned for ops that carry no body bean, such as getGeneralTaskList,
		// getCapacityInfo, exportDeviceList and the Do and Download ops. Their handlers work from
		// criteria, the session, the request URL or the current user instead.
		return null;
	}

	/**
	 * Routes the parsed job to its handler by op name and returns whatever the handler returns;
	 * handlers that stream a file themselves return null. The tests mix equals and compareTo(...)
	 * == 0, which agree for strings.
	 */
	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException,
			ConsoleStubException, ConsoleDbException, ConsoleSecurityException,
			ConsoleIoException {
		// The context carries the op, the parsed job request, the user id, the user object and the
		// session. Each handler fetches it again from the request rather than receiving it as a
		// parameter.
		JobContext context = getJobContext(req);
		if (context.op.equals("importExcel")) {
			return importExcel(req, resp);
		} else if (context.op.equals("uploadExcel")) {
			return uploadExcel(req, resp);
		} else if (context.op.compareTo("addDiscoveryTask") == 0) {
			return addDiscoveryTask(req, resp);
		} else if (context.op.compareTo("deleteGeneralTask") == 0) {
			return deleteGeneralTask(req, resp);
		} else if (context.op.compareTo("getGeneralTaskList") == 0) {
			return getGeneralTaskList(req, resp);
		} else if (context.op.compareTo("restartDiscoveryTask") == 0) {
			return restartDiscoveryTask(req, resp);
		} else if (context.op.equals("getGroupList")) {
			return getGroupList(req, resp);
		} else if (context.op.compareTo("enumerateDirectChildren") == 0) {
			return enumerateDirectChildren(req, resp);
		} else if (context.op.compareTo("resortEntityList") == 0) {
			return resortEntityList(req, resp);
		} else if (context.op.compareTo("getCapacityInfo") == 0) {
			return getCapacityInfo(req, resp);
		} else if (context.op.equals("getDeviceList")) {
			return getDeviceList(req, resp);
		} else if (context.op.equals("getDeviceListEx")) {
			return getDeviceListEx(req, resp);
		} else if (context.op.equals("exportDeviceList")) {
			return exportDeviceList(req, resp);
		} else if (context.op.equals("exportDeviceListDo")) {
			return exportDeviceListDo(req, resp);
		} else if (context.op.equals("getBladeList")) {
			return getBladeList(req, resp);
		} else if (context.op.equals("deleteDevices")) {
			return deleteDevices(req, resp);
		} else if (context.op.equals("addDevice")) {
			return addDevice(req, resp);
		} else if (context.op.equals("getDeviceEditInfo")) {
			return getDeviceEditInfo(req, resp);
		} else if (context.op.equals("editDevice")) {
			return editDevice(req, resp);
		} else if (context.op.equals("addGroup")) {
			return addGroup(req, resp);
		} else if (context.op.equals("deleteGroups")) {
			return deleteGroups(req, resp);
		} else if (context.op.equals("getGroupEditInfo")) {
			return getGroupEditInfo(req, resp);
		} else if (context.op.equals("editGroups")) {
			return editGroups(req, resp);
		} else if (context.op.equals("moveGroups")) {
			return moveGroups(req, resp);
		} else if (context.op.equals("getVisualRackInfo")) {
			return getVisualRackInfo(req, resp);
		} else if (context.op.equals("getVisualRackMeasurements")) {
			return getVisualRackMeasurements(req, resp);
		} else if (context.op.equals("reconnect")) {
			return reconnect(req, resp);
		} else if (context.op.equals("powerOn")) {
			return powerOn(req, resp);
		} else if (context.op.equals("powerOff")) {
			return powerOff(req, resp);
		} else if (context.op.equals("getLogicalGroupNodes")) {
			return getLogicalGroupNodes(req, resp);
		} else if (context.op.equals("associateGroup")) {
			return associateGroup(req, resp);
		} else if (context.op.equals("getDirectDevicesInGroup")) {
			return getDirectDevicesInGroup(req, resp);
		} else if (context.op.equals("disAssociateGroups")) {
			// The op name is plural while the handler name is singular; both the
			// getRequestObjClass entry and this test use the plural.
			return disAssociateGroup(req, resp);
		} else if (context.op.equals("enumerateServerPowerProfiles")) {
			return enumerateServerPowerProfiles(req, resp);
		} else if (context.op.equals("getOutletInfo")) {
			return getOutletInfo(req, resp);
		} else if (context.op.equals("getAllPDUs")) {
			return getAllPDUs(req, resp);
		} else if (context.op.equals("setPowerEstimator")) {
			return setPowerEstimator(req, resp);
		} else if (context.op.equals("setAggregrationMultiplier")) {
			return setAggregrationMultiplier(req, resp);
		} else if (context.op.equals("enumerateNetworkDevicePowerProfiles")) {
			return enumerateNetworkDevicePowerProfiles(req, resp);
		} else if (context.op.equals("enumerateStorageDevicePowerProfiles")) {
			return enumerateStorageDevicePowerProfiles(req, resp);
		} else if (context.op.equals("getEstimatorType")) {
			return getEstimatorType(req, resp);
		} else if (context.op.equals("getEstimator")) {
			return getEstimator(req, resp);
		} else if (context.op.equals("getBatchEstimatorProfile")) {
			return getBatchEstimatorProfile(req, resp);
		} else if (context.op.equals("getBatchEstimator")) {
			return getBatchEstimator(req, resp);
		} else if (context.op.equals("getDevicesOnPDU")) {
			return getDevicesOnPDU(req, resp);
		} else if (context.op.equals("setDevicesOnPDU")) {
			return setDevicesOnPDU(req, resp);
		} else if (context.op.equals("getChassisAndBladeInfo")) {
			return getChassisAndBladeInfo(req, resp);
		} else if (context.op.equals("getResultFile")) {
			return getResultFile(req, resp);
		} else if (context.op.equals("getResultFileDo")) {
			return getResultFileDo(req, resp);
		} else if (context.op.equals("deleteResultFile")) {
			return deleteResultFile(req, resp);
		} else if (context.op.equals("getDeviceSummaryInfo")) {
			return getDeviceSummaryInfo(req, resp);
		} else if (context.op.equals("getDeviceManagementInfo")) {
			return getDeviceManagementInfo(req, resp);
		} else if (context.op.equals("getOrphanDevice")) {
			return getOrphanDevice(req, resp);
		} else if (context.op.equals("getConnectorName")) {
			return getConnectorName(req,resp);
		} else if (context.op.equals("importBackground")) {
			return importBackground(req, resp);
		} else if (context.op.equals("getBackground")) {
			return getBackground(req, resp);
		} else if (context.op.equals("getRoomPosition")) {
			return getRoomPosition(req, resp);
		} else if (context.op.equals("saveRoomRackChangeData")) {
			return saveRoomRackChangeData(req, resp);
		} else if (context.op.equals("setRoomMappingPos")) {
			return setRoomMappingPos(req, resp);
		} else if (context.op.equals("setRoomSettings")) {
			return setRoomSettings(req, resp);
		}else if (context.op.equals("setEntityProperty")) {
			return setEntityProperty(req, resp);
		} else if (context.op.equals("statisticDeviceStatus")) {
			return statisticDeviceStatus(req, resp);
		} else if (context.op.equals("getEntityPath")) {
			return getEntityPath(req, resp);
		} else if (context.op.equals("exportHierarchy")) {
			return exportHierarchy(req, resp);
		} else if (context.op.equals("exportHierarchyDo")) {
			return exportHierarchyDo(req, resp);
		} else if (context.op.equals("getRoomShadow")) {
			return getRoomShadow(req, resp);
		} else if (context.op.equals("addRoomShadow")) {
			return addRoomShadow(req, resp);
		} else if (context.op.equals("delRoomShadow")) {
			return delRoomShadow(req, resp);
		} else if (context.op.equals("updateRoomShadow")) {
			return updateRoomShadow(req, resp);
		} else if (context.op.equals("cancelImportTask")) {
			return cancelImportTask(req, resp);
		} else if (context.op.equals("getAllSnapshots")) {
			return getAllSnapshots(req, resp);
		} else if (context.op.equals("getRowReverse")) {
			return getRowReverse(req, resp);
		} else if (context.op.equals("getTelemetrylRackViewInfo")) {
			return getTelemetrylRackViewInfo(req, resp);
		} else if (context.op.equals("getServerPlacement")) {
			return getServerPlacement(req, resp);
		} else if (context.op.equals("getServerPlacementExport")) {
			return getServerPlacementExport(req, resp);
		} else if (context.op.equals("getServerPlacementDownload")) {
			return getServerPlacementDownload(req, resp);
		} else if (context.op.equals("getFilteredRackList")) {
			return getFilteredRackList(req, resp);
		} else if (context.op.equals("getLastServerPlacementInfo")) {
			return getLastServerPlacementInfo(req,resp);
		} else if (context.op.equals("processCabinetPDUMapping")) {
			return processCabinetPDUMapping(req, resp);
		} else if (context.op.equals("getCabinetPDUMapping")) {
			return getCabinetPDUMapping(req, resp);
		} else if (context.op.equals("enumerateRacksForCabinetPDU")) {
			return enumerateRacksForCabinetPDU(req, resp);
		} else if (context.op.equals("getRackConnections")) {
			return getRackConnections(req, resp);
		} else if (context.op.equals("checkInventorySupport")) {
			return checkInventorySupport(req, resp);
		} else if (context.op.equals("getAllCustomAttributes")) {
			return getAllCustomAttributes(req, resp);	
		} else if (context.op.equals("enumerateCustomAttributes")) {
			return enumerateCustomAttributes(req, resp);			
		} else if (context.op.equals("getEntityCapabilityInfo")) {
			return getEntityCapabilityInfo(req, resp);
		} else if (context.op.equals("getEntityPathEntities")) {
			return getEntityPathEntities(req, resp);
		} else {
			// Any op not listed, including a misspelled one, throws the unchecked
			// NotImplementedException with the op name as its message instead of writing an error
			// response.
			throw new NotImplementedException(context.op);
		}
	}

	/**
	 * Returns the entities along the path of the requested id as DcModel computes them. The id is
	 * passed without an ownership check or tenant filter.
	 */
	private String getEntityPathEntities(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		// jobRequest can be null, so the cast is guarded and reqData keeps its null start value.
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		// reqData is null both when no job request exists and when the body held no bean. Either
		// case answers through errorResponse with code 0, which stops the handler before DcModel
		// sees a null argument.
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getEntityPathEntities(reqData
				.getId()));
		return writeJavaObjToResponse(resp, response);
	}
		
	/**
	 * Answers with the capability info DcModel reports for one entity id read from an IdRequest. A
	 * missing bean gives the same code 0 error as the other id lookups.
	 */
	private String getEntityCapabilityInfo(final HttpServletRequest req,
			final HttpServletResponse resp)
			throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getEntityCapabilityInfo(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Lists custom attribute definitions in one of two shapes. With criteria, the definitions
	 * without built-ins are passed with the criteria to CriteriaObjHandler. Without criteria, the
	 * plain list is returned, and the optional EnumCustomAttributesReq decides whether built-ins
	 * are included. A missing body is not an error here.
	 */
	private String enumerateCustomAttributes(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		CriteriaDescriptor crDes = null;
		EnumCustomAttributesReq caReq = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
			// The request bean is optional, so it is read only when present. A null caReq later
			// means built-ins stay out.
			if (context.jobRequest.getRequestObj() != null) {
				caReq = (EnumCustomAttributesReq) context.jobRequest
						.getRequestObj();
			}
		}
		JobBaseResponse res;
		if (crDes != null) {
			// checkCriteriaObj tests the criteria against CustomAttributeDef. A non-null result is
			// written as the whole answer, and the enumeration is skipped.
			res = CriteriaObjHandler.checkCriteriaObj(CustomAttributeDef.class,
					crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			// The criteria branch always passes false, so includeBuildIn from caReq is not
			// consulted when criteria are sent. getAllCustomAttributes is the op that passes true
			// unconditionally.
			res = CriteriaObjHandler.handleCriteriaObj(
					CustomAttributeDef.class,
					CustomAttributeHandler.enumerateCustomAttributes(false),
					crDes);
		} else {
			JobResponse response = new JobResponse();
			if (caReq == null) {
				response.setResponseObj(CustomAttributeHandler
						.enumerateCustomAttributes(false));
			} else {
				// Example: a body with includeBuildIn true and no criteria lists the built-in
				// definitions as well; a body with it false, or no body, lists them without.
				response.setResponseObj(CustomAttributeHandler
						.enumerateCustomAttributes(caReq.isIncludeBuildIn()));
			}
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Returns the flag from InventoryManager.isEnabled() as the response object. It needs no body
	 * and reads no user context.
	 */
	private String checkInventorySupport(final HttpServletRequest req,
			final HttpServletResponse resp) {
		JobResponse response = new JobResponse();
		response.setResponseObj(InventoryManager.isEnabled());
		return writeJavaObjToResponse(resp, response);
	}	
	
	/**
	 * Cancels an import task only if its id appears in the caller's own general task list.
	 * Otherwise it throws ConsoleAuthCheckException with the insufficient_privilege message
	 * instead of writing an error response. Example: with tasks 5 and 9 listed, id 9 is cancelled
	 * and id 7 is refused.
	 */
	private String cancelImportTask(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException,
			ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		// The list is fetched on each request for context.userId, so ownership is judged by the
		// task list DcModel builds for that user at this moment.
		GeneralTaskInfo[] tasks = DcModel.getGeneralTaskList(context.userId);
		for (GeneralTaskInfo task : tasks) {
			if (task.getTaskId() == reqData.getId()) {
				JobResponse response = new JobResponse();
				// The whole IdRequest goes to DcModel, not just its id.
				DcModel.cancelImportTask(reqData);
				response.setResponseObj(null);
				return writeJavaObjToResponse(resp, response);
			}
		}
		// Reached only when no listed task matched, which includes an empty task list.
		throw new ConsoleAuthCheckException(
				ConsoleResource.getMessage("insufficient_privilege"),
				-1895890943);
	}

	/**
	 * Stores which devices sit on a PDU, passing the DevicesOnPDU bean unchanged to DcModel and
	 * answering with an empty response. Unlike most write handlers, it runs no checkOwnerId here.
	 */
	private String setDevicesOnPDU(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException, ConsoleException {

		DevicesOnPDU reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (DevicesOnPDU) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		DcModel.setDevicesOnPDU(reqData);
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Reads the devices on one PDU. The id is passed to DcModel together with the true flag and
	 * the caller's user id.
	 */
	private String getDevicesOnPDU(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getDevicesOnPDU(reqData.getId(), true,
				context.userId));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the power estimator DcModel holds for one entity id.
	 */
	private String getEstimator(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException, ConsoleException {

		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getEstimator(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Batch form of the estimator profile lookup: the whole id array from the IdArrayRequest is
	 * passed in one DcModel call.
	 */
	private String getBatchEstimatorProfile(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException,
			ConsoleException {

		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getBatchEstimatorProfile(reqData
				.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Batch form of getEstimator. The id array is passed as is, so an empty array reaches DcModel
	 * unchanged.
	 */
	private String getBatchEstimator(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getBatchEstimator(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns estimator types for the id array in a single DcModel call.
	 */
	private String getEstimatorType(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getEstimatorType(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Lists storage device power profiles. It needs no request bean, so it neither reads the
	 * context nor reports an error for an empty body.
	 */
	private String enumerateStorageDevicePowerProfiles(
			final HttpServletRequest req, final HttpServletResponse resp)
			throws ConsoleStubException, ConsoleDbException {
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.enumerateStorageDevicePowerProfiles());
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Same shape as enumerateStorageDevicePowerProfiles, but for network devices.
	 */
	private String enumerateNetworkDevicePowerProfiles(
			final HttpServletRequest req, final HttpServletResponse resp)
			throws ConsoleStubException, ConsoleDbException {
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.enumerateNetworkDevicePowerProfiles());
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Sets one estimator on several entities. Every id goes through the ownership check first, and
	 * the single DcModel call runs only after the loop finishes. Example: with ids 3, 8 and 11, if
	 * the check throws for 11, none of the three is changed by this handler.
	 */
	private String setPowerEstimator(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		SetPwrEstimatorReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (SetPwrEstimatorReq) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		for (int id : reqData.getIds()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}
		// No action log entry is written for this change, unlike setEntityProperty.
		DcModel.setPowerEstimator(reqData.getIds(), reqData.getEstimator());
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Sets a single named property on one entity that passes the ownership check, then records the
	 * action.
	 */
	private String setEntityProperty(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		SetEntityPropertyReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (SetEntityPropertyReq) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		// If checkOwnerId throws, the write below never runs.
		TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
		DcModel.setEntityProperty(reqData.getId(), reqData.getName(),
				reqData.getValue());
		// The entry is logged after the write, so a failing setEntityProperty leaves no log entry.
		ActionLogger.logAction(context.user, "set entity property",
				reqData.getId());
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Sets the aggregation multiplier on one entity after the ownership check. The reply carries
	 * no data, and no action is logged.
	 */
	private String setAggregrationMultiplier(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		SetAggregrationMultiplierReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (SetAggregrationMultiplierReq) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
		DcModel.setAggregrationMultiplier(reqData.getId(),
				reqData.getMultiplier());
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the PDU list from DcModel.getAllPDUs(); no tenant filter is applied here.
	 */
	private String getAllPDUs(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleStubException {
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getAllPDUs());
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns outlet info for one id from the IdRequest.
	 */
	private String getOutletInfo(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getOutletInfo(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Lists server power profiles; no body is needed.
	 */
	private String enumerateServerPowerProfiles(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleStubException {
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.enumerateServerPowerProfiles());
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Asks DcModel to reconnect one device. The id must pass checkOwnerId first, and the reply is
	 * empty.
	 */
	private String reconnect(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
		DcModel.reconnect(reqData.getId());
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Powers on one server through DcmStub after the ownership check. A missing bean answers with
	 * code -1 rather than the 0 most handlers use.
	 */
	private String powerOn(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
		// Stub failures are rethrown as ConsoleIllegalArgumentException carrying the localized
		// Power_On_Fail message. The caught exception is not attached as a cause, so its detail
		// does not travel with the new one.
		try {
			DcmStub.powerOnServer(reqData.getId());
		} catch (ConsoleStubException e) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("Power_On_Fail"),
					-1895890944);
		}
		// The action is logged only after powerOnServer returned normally.
		ActionLogger.logAction(context.user, "power on", reqData.getId());
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Powers off one server in soft or hard mode, after the ownership check and after confirming
	 * from its capability string that some kind of power off is listed.
	 */
	private String powerOff(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException,
			IOException, ConsoleNotSupportedException {

		PowerOffRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (PowerOffRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
		try {
			// The capability property is read as one string and tested by substring, so the device
			// must list at least one of the two power-off descriptions.
			String capString = DcmStub.getEntityProperty(reqData.getId(),
					EntityProperty.CAPABILITIES);
			// Either description is enough. A device listing only soft power off still reaches the
			// switch, where the request's option alone picks the mode.
			if (capString.contains(NodeCapabilityType.SOFT_POWER_OFF
					.getDescription())
					|| capString.contains(NodeCapabilityType.HARD_POWER_OFF
							.getDescription())) {
				// option 0 is a soft power off, 1 a hard one
				switch (reqData.getOption()) {
				case 0:
					DcmStub.powerOffServer(reqData.getId(),
							PowerOffOption.SOFT_OFF);
					break;
				case 1:
					DcmStub.powerOffServer(reqData.getId(),
							PowerOffOption.HARD_OFF);
					break;
				// Any other option, for example 2 or -1, throws ConsoleIllegalArgumentException
				// with the Power_Off_Fail message, and no command is sent.
				default:
					throw new ConsoleIllegalArgumentException(
							ConsoleResource.getMessage("Power_Off_Fail"),
							-1912471549);
				}

			} else {
				// When neither capability is present, the request is refused as not supported
				// before any power call.
				throw new ConsoleNotSupportedException(
						ConsoleResource.getMessage("Power_Off_Fail"),
						-1911815391);
			}
		} catch (ConsoleStubException e) {
			// A ConsoleStubException from the property read or from either power call ends here
			// and is reported with the Power_Off_Fail message.
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("Power_Off_Fail"),
					-1895890944);
		}
		// Reached only when a power-off call returned, so refused requests are not logged.
		ActionLogger.logAction(context.user, "power off", reqData.getId());
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Applies one edit bean to several devices. Each id is logged as edited before the ownership
	 * checks run, so the log records every requested id whether or not the edit goes ahead.
	 */
	private String editDevice(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		AddEditDeviceInfo reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (AddEditDeviceInfo) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		for (int i = 0; i < reqData.getIds().length; i++) {
			ActionLogger.logAction(context.user, "edit",
					reqData.getIds()[i]);
		}
		// All ids are checked before DcModel.editDevice runs, so one refused id stops the whole
		// edit.
		for (Integer id : reqData.getIds()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}
		// The whole bean, ids and edited fields together, goes to DcModel in one call.
		DcModel.editDevice(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns edit info for several devices. Every id must pass checkOwnerId before the lookup,
	 * and the true flag is passed to DcModel along with the ids.
	 */
	private String getDeviceEditInfo(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		for (Integer id : reqData.getId()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getDeviceEditInfo(reqData.getId(),true));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Adds a device owned by the caller, subject to a per-user device limit. The owner is stamped
	 * on the bean. The caller's current devices are then counted by scanning the customized info
	 * of the devices DcModel returns for an owner tag, and the add is refused once that count
	 * reaches the limit from the user's UserInfo. The new device's id is logged after
	 * DcModel.addDevice returns.
	 */
	private String addDevice(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		AddEditDeviceInfo reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (AddEditDeviceInfo) context.jobRequest.getRequestObj();
			if (reqData != null) {
				// The owner is set before DcModel.addDevice, so the stored bean carries the caller
				// as tenant owner whatever the client sent in those fields.
				reqData.setHasTenantOwner(true);
				reqData.setTenantOwnerId(context.userId);
			}
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		// the tenant's device limit counts the devices tagged with its owner id
		Device[] deviceList = DcModel.getDeviceList(-1, null, -1, true);
		// The tag is a fixed prefix followed by the decimal user id. For user 42, devices count
		// when their customized info contains the prefix followed by 42.
		String ownerTag = "ownerid\u2800" + String.format("%d", context.userId);
		// Devices with null customized info are dropped before the contains test, so untagged
		// devices never count toward a limit.
		deviceList = Arrays.stream(deviceList).filter(s -> s.getCustomizedInfo()!= null && s.getCustomizedInfo().contains(ownerTag)).toArray(Device[]::new);
		// The limit comes from the caller's own UserInfo and is read on every add.
		UserInfo userinfo =  UserMgmtHandler.getUserInfo(context.userId);
		// The test is >=, so the limit is the most devices a user can own. With a limit of 10,
		// nine owned devices allow one more add, and ten are refused with
		// ConsoleInvalidLicenseException.
		if(deviceList.length >= userinfo.getDeviceNumberLimit()){
			throw new ConsoleInvalidLicenseException(ConsoleResource.getMessage("license_error_node_limit_exceeded"),-1911881467);
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.addDevice(reqData));
		// The response object is cast to AddDeviceResponse to read the new id for the log, so the
		// log entry follows a successful add.
		ActionLogger.logAction(context.user, "add",
				((AddDeviceResponse) response.getResponseObj()).getId());
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Creates a group owned by the caller. The owner fields are stamped on the bean as in
	 * addDevice, but no count or limit applies to groups. The new id is read back from the
	 * IdResponse for the action log.
	 */
	private String addGroup(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		AddEditGroupInfo reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (AddEditGroupInfo) context.jobRequest.getRequestObj();
			if (reqData != null) {
				reqData.setHasTenantOwner(true);
				reqData.setTenantOwnerId(context.userId);
			}
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.addGroup(reqData));
		ActionLogger.logAction(context.user, "add",
				((IdResponse) response.getResponseObj()).getId());
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Deletes several groups and returns what DcModel.deleteGroups reports. The removal is logged
	 * for every id before the ownership checks. All ids are checked before the single delete call,
	 * so one refused id stops the whole batch.
	 */
	private String deleteGroups(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		for(int i=0; i<reqData.getId().length;i++){
			ActionLogger.logAction(context.user, "remove",
					reqData.getId()[i]);
		}
		for (Integer id : reqData.getId()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}
		response.setResponseObj(DcModel.deleteGroups(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Edits several groups with one bean whose id array names them. It follows the same order as
	 * editDevice: log each id, check all ids, then make one DcModel call whose result is returned.
	 */
	private String editGroups(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		AddEditGroupInfo reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (AddEditGroupInfo) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		for(int i=0; i<reqData.getId().length; i++){
			ActionLogger.logAction(context.user, "edit",
					reqData.getId()[i]);
		}
		for (Integer id : reqData.getId()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.editGroups(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Moves entities under a new parent. The type string only decides the log wording. All moved
	 * ids and the destination must pass checkOwnerId before DcModel.moveGroups runs.
	 */
	private String moveGroups(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		MoveGroupsRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (MoveGroupsRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		int newParentId = reqData.getNewParentId();
		for (int i = 0; i < reqData.getEntities().length; i++) {
			int id = reqData.getEntities()[i];
			// Type node logs an associate-to-hierarchy entry for each id. Any other type logs a
			// move that names the destination id.
			if (reqData.getDeviceType().equals("node")) {
				ActionLogger.logAction(context.user,
						"associate to hierarchy", id);
			} else {
				ActionLogger.logActionExpand(context.user, "move",
						id, "destination", newParentId);
			}
		}
		for (Integer id : reqData.getEntities()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}	
		// The destination parent goes through the same check as the moved entities, so owning the
		// moved items alone is not enough.
		TenantDcModel.checkOwnerId(newParentId, context.userId);	

		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.moveGroups(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns edit info for several groups after checking each id.
	 */
	private String getGroupEditInfo(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		for (Integer id : reqData.getId()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getGroupEditInfo(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Deletes several devices: log each id, check all ids, then make one DcModel.deleteDevices
	 * call. The reply is empty.
	 */
	private String deleteDevices(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		for (int i = 0; i < reqData.getId().length; i++) {
			ActionLogger.logAction(context.user, "remove",
					reqData.getId()[i]);
		}
		for (Integer id : reqData.getId()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}
		DcModel.deleteDevices(reqData.getId());
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Lists devices matching a search, limited to the caller's tenant through FilterTenantDevice.
	 * Without criteria, the filtered list is returned whole. With criteria, the list is fetched
	 * with true as the last argument instead of false, and handled either by CriteriaObjHandler
	 * or, for a first sort field ending in *, by DcModel.sortAndPageDevicesByCustomField. Device
	 * paths are then filled in on the result.
	 */
	private String getDeviceList(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		DeviceSearchReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (DeviceSearchReq) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res;
		if (crDes != null) {
			boolean sortByCustom = false;
			// A first sort field ending in *, such as rack*, is handled separately:
			// checkCriteriaObj is skipped, and DcModel.sortAndPageDevicesByCustomField takes the
			// criteria.
			if (crDes.getSortObj() != null && crDes.getSortObj().length > 0
					&& crDes.getSortObj()[0].getField().endsWith("*")) {
				sortByCustom = true;
			}
			if (!sortByCustom) {
				// For ordinary fields, a non-null check result is written as the answer, and the
				// device query is skipped.
				JobBaseResponse res1 = CriteriaObjHandler.checkCriteriaObj(
						Device.class, crDes);
				if (res1 != null) {
					return writeJavaObjToResponse(resp, res1);
				}
			}
		// This branch takes the user id from UserMgmtHandler, while the no-criteria branch uses
		// context.userId.
		int userId = UserMgmtHandler.getCurrentUserId(req);
		Device[] deviceList = DcModel.getDeviceList(-1, reqData, userId,true);
		// Filtering comes before the criteria step, so the criteria only see the caller's devices.
		deviceList=TenantDcModel.FilterTenantDevice(deviceList,context);
			if (!sortByCustom) {
				// Only the first sort descriptor is kept, and deviceId is added as a second key
				// with the same order so that equal values come out in a fixed order. Example:
				// name descending, rack ascending becomes name descending, deviceId descending.
				if (crDes.getSortObj() != null && crDes.getSortObj().length > 0) {
					SortDescriptor newdesc[] = new SortDescriptor[2];
					newdesc[0] = crDes.getSortObj()[0];
					newdesc[1] = new SortDescriptor();
					newdesc[1].setField("deviceId");
					newdesc[1].setOrder(newdesc[0].getOrder());
					crDes.setSortObj(newdesc);
				}
				res = CriteriaObjHandler.handleCriteriaObj(Device.class,
						deviceList, crDes);
			} else {
				res = DcModel
						.sortAndPageDevicesByCustomField(deviceList, crDes);
			}
			// The cast requires both branches to yield a JobResponse holding a Device[]. Paths are
			// filled on that array, the one sent to the client, rather than on the full list.
			DcModel.setDeviceListPath((Device[]) ((JobResponse) res)
					.getResponseObj());
		} else {
			JobResponse response = new JobResponse();
			// The no-criteria branch passes false as the last argument and skips
			// setDeviceListPath.
			response.setResponseObj(TenantDcModel.FilterTenantDevice(DcModel.getDeviceList(-1, reqData,context.userId,
					false), context));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Lists devices under the caller's dashboard entity and keeps the tenant's own. When a logical
	 * group id is given, it also removes the devices DcModel lists for that group. The resulting
	 * list, before criteria are applied, is stored in the session as ExportDeviceList for
	 * exportDeviceListDo.
	 */
	private String getDeviceListEx(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		DeviceSearchReqEx reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (DeviceSearchReqEx) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		int userId = UserMgmtHandler.getCurrentUserId(req);
		// The root entity comes from the user's dashboard configuration, not from the request.
		int entityId = DatabaseAccess.getInstance()
				.getDashboardEntityConfiguration(userId);
		// The group id is saved and cleared to -1 so the first query runs with it unset and the
		// other search fields unchanged; it is put back before the group query.
		int logicalGroupId = reqData.getLogicalGroupId();
		reqData.setLogicalGroupId(-1);
		Device[] devices = DcModel.getDeviceList(entityId, reqData, -1,true);

		devices = TenantDcModel.FilterTenantDevice(devices, context);
		// Only positive group ids trigger the subtraction. Example: dashboard devices 1, 2, 3 and
		// 4 with group devices 2 and 4 leave 1 and 3.
		if (logicalGroupId > 0) {
			reqData.setLogicalGroupId(logicalGroupId);
			ArrayList<Device> resList = new ArrayList<Device>();
			Device[] deviceListToRemove = DcModel.getDeviceList(
					reqData.getLogicalGroupId(), reqData, -1,true);
			// The nested loops compare device ids, so the work grows with the product of the two
			// list sizes.
			for (Device device : devices) {
				boolean toRemove = false;
				for (Device deviceToRemove : deviceListToRemove) {
					if (device.getDeviceId() == deviceToRemove.getDeviceId()) {
						toRemove = true;
						break;
					}
				}
				if (!toRemove) {
					resList.add(device);
				}
			}
			devices = resList.toArray(new Device[0]);
		}
		JobBaseResponse res;
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			// Paths are set on the full list before it is stored, so an export started from a
			// criteria request carries them. The no-criteria branch stores the list without paths.
			DcModel.setDeviceListPath(devices);
			// The list is stored before handleCriteriaObj runs, so the export holds the whole
			// filtered list rather than what the criteria return for display.
			req.getSession().setAttribute("ExportDeviceList", devices);
			res = CriteriaObjHandler.handleCriteriaObj(Device.class, devices,
					crDes);
		} else {
			JobResponse response = new JobResponse();
			req.getSession().setAttribute("ExportDeviceList", devices);
			response.setResponseObj(devices);
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Counts device status for one entity for the caller. The entity defaults to the user's
	 * dashboard entity and is replaced by the id in an IdRequest when one was sent. A missing body
	 * is not an error here.
	 */
	private String statisticDeviceStatus(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException, ConsoleException {
		JobResponse response = new JobResponse();
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int selectedEntityId = DatabaseAccess.getInstance()
				.getDashboardEntityConfiguration(userId);
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
			if(reqData != null){
				selectedEntityId = reqData.getId();
			}
		}	
		// Both the entity id and the current user id go to the tenant-specific statistic in
		// DcModel.
		response.setResponseObj(DcModel.tenantStatisticDeviceStatus(selectedEntityId,userId));

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * First step of the device list export: returns the current request URL with Do appended, so a
	 * URL ending in exportDeviceList becomes one ending in exportDeviceListDo. The data exported
	 * is whatever getDeviceListEx last stored in the session.
	 */
	private String exportDeviceList(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		String url = req.getRequestURL().toString();
		url += "Do";
		JobResponse response = new JobResponse();
		response.setResponseObj(url);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Second step of the device list export: streams the session's device array as a CSV
	 * attachment. Without a stored list, it writes nothing. Every path returns null, because any
	 * body has already been written here.
	 */
	private String exportDeviceListDo(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {

		Object obj = req.getSession().getAttribute("ExportDeviceList");
		if (obj == null) {
			return null;
		}
		// The session value is cast to Device[], the type getDeviceListEx stores under this key.
		Device[] deviceList = (Device[]) obj;
		PrintWriter writer = null;
		// The content type with its charset is set before getWriter, so the writer encodes in
		// UTF-8.
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition",
				"attachment; filename=DeviceList.csv");
		try {
			writer = resp.getWriter();
			// A U+FEFF byte order mark is written first so that spreadsheet programs recognise the
			// CSV as UTF-8.
			writer.print('\ufeff');
		} catch (Exception e) {
			// If the writer cannot be obtained, the download ends with no body.
			return null;
		}
		try {
			ExportDeviceSearchResult worker = new ExportDeviceSearchResult(
					writer, deviceList,false);
			worker.export();
		} catch (Exception e) {
			// The error text lands inside the downloaded file, after any rows already written,
			// since the CSV and attachment headers are already set.
			writer.println(
					"Export measurement data failed with exception, please check log for more information.");
			return null;
		} finally {
			// The writer is closed in finally, so the response is finished on success and on
			// failure alike.
			writer.close();
		}
		return null;
	}

	/**
	 * Lists orphan devices matching a GroupSearchReq, with optional criteria checked and applied
	 * against the Device class. The list does not go through FilterTenantDevice here.
	 */
	private String getOrphanDevice(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		GroupSearchReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GroupSearchReq) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res;
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			Device[] devices = DcModel.getOrphanDevice(reqData);
			res = CriteriaObjHandler.handleCriteriaObj(Device.class, devices,
					crDes);
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(DcModel.getOrphanDevice(reqData));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Lists blades for a BladeSearchReq, treating them as Device rows for criteria checking.
	 * DcModel.getBladeList is called in either branch, so the query is the same with or without
	 * criteria.
	 */
	private String getBladeList(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		BladeSearchReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (BladeSearchReq) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res;
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj(Device.class,
					DcModel.getBladeList(reqData), crDes);
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(DcModel.getBladeList(reqData));
			res = response;
		}

		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Returns DcModel's group list for the type named in the request.
	 */
	private String getGroupList(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleStubException,
			ConsoleException, IOException {

		GroupListRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GroupListRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getGroupList(reqData.getType()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns racks filtered by the row id and entity id from the request, both passed straight to
	 * DcModel.
	 */
	private String getFilteredRackList(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException,
			ConsoleStubException, ConsoleException, IllegalArgumentException {

		GetFilteredRackListRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetFilteredRackListRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getFilteredRackList(reqData.getRowId(), reqData.getEntityId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Lists the direct children of the requested entities, keeps the groups the tenant filter lets
	 * through, and optionally applies criteria. The answer is always a SubEntityListResponse
	 * wrapping the final Entity array.
	 */
	private String enumerateDirectChildren(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException,
			ConsoleStubException, ConsoleException, IllegalArgumentException {

		IdPropertyArray reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdPropertyArray) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobResponse response = new JobResponse();
		Entity entityList[] = DcModel.enumerateDirectChildren(
				reqData.getDatas()).getEntityList();
		// Filtering runs before criteria, so the criteria see only the entities left for the
		// tenant.
		entityList = TenantDcModel.FilterTenantGroup(entityList,context);
		if (crDes != null) {
			JobBaseResponse res = CriteriaObjHandler.checkCriteriaObj(
					Entity.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			// Only getResponseObj is taken from the criteria result and cast to Entity[]; any
			// other fields of that response are dropped.
			entityList = (Entity[]) CriteriaObjHandler
					.handleCriteriaObj(Entity.class, entityList, crDes)
					.getResponseObj();
		}
		SubEntityListResponse subEntityListResp = new SubEntityListResponse();
		subEntityListResp.setEntityList(entityList);
		response.setResponseObj(subEntityListResp);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Passes the id array to DcModel.resortEntityList in the order the request gives and returns
	 * its result.
	 */
	private String resortEntityList(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleStubException,
			ConsoleException, IllegalArgumentException {

		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.resortEntityList(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Creates a discovery task from the DiscoveryTaskInfo bean and returns what
	 * DcModel.addDiscoveryTask reports.
	 */
	private String addDiscoveryTask(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException, ConsoleDbException, ConsoleSecurityException {

		DiscoveryTaskInfo reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (DiscoveryTaskInfo) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.addDiscoveryTask(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Deletes a general task only when its id is in the caller's task list. When no task matches,
	 * the same empty reply is sent without deleting anything, unlike cancelImportTask and the
	 * result file ops, which throw.
	 */
	private String deleteGeneralTask(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException, ConsoleDbException, ConsoleSecurityException {

		GeneralTaskRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GeneralTaskRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		GeneralTaskInfo[] tasks = DcModel.getGeneralTaskList(context.userId);
		for (GeneralTaskInfo task : tasks) {
			if (task.getTaskId() == reqData.getId()) {
				DcModel.deleteGeneralTask(reqData);
				JobResponse response = new JobResponse();
				response.setResponseObj(null);
				return writeJavaObjToResponse(resp, response);
			}
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Restarts a discovery task from an IdRequest. The id is not compared with the caller's task
	 * list before DcModel.restartDiscoveryTask runs.
	 */
	private String restartDiscoveryTask(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException, ConsoleDbException, ConsoleSecurityException {

		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		DcModel.restartDiscoveryTask(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the caller's general tasks, optionally checked and handled by criteria for
	 * GeneralTaskInfo. No body bean is required.
	 */
	private String getGeneralTaskList(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException, ConsoleDbException, ConsoleSecurityException {

		JobContext context = getJobContext(req);
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res;
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(GeneralTaskInfo.class,
					crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj(GeneralTaskInfo.class,
					DcModel.getGeneralTaskList(context.userId), crDes);
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(DcModel.getGeneralTaskList(context.userId));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Starts importing an Excel file that was uploaded before. The password, stored file name,
	 * original name and caller's id go to the ExcelImporter singleton, and the reply is empty once
	 * beginImport returns. A missing bean answers with code -1.
	 */
	private String importExcel(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException, ConsoleStubException {
		JobContext context = getJobContext(req);

		ImportExcelRequestData reqData = null;
		if (context.jobRequest != null) {
			reqData = (ImportExcelRequestData) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		ExcelImporter.getInstance().beginImport(reqData.getPassword(),
				reqData.getFilename(), reqData.getOriginalname(),
				context.userId);
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Saves an uploaded Excel file through ExcelImporter and returns what saveFile reports. The
	 * stream comes from the named multipart part first and from FileUploadUtility otherwise. Both
	 * the stream and the ImportExcelRequestData bean must be present, and each missing one answers
	 * with code -1.
	 */
	private String uploadExcel(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException, ConsoleStubException {
		InputStream is = null;
		JobContext context = getJobContext(req);
		try {
			// getPart throws ServletException when the request is not multipart and
			// IllegalStateException when size limits are exceeded. Both are swallowed below so
			// that the fallback can try.
			Part part = req.getPart(DEFAULT_FILE_PART_NAME);
			if (part != null) {
				is = part.getInputStream();
			}
		} catch (IllegalStateException e) {
		} catch (ServletException e) {
		}
		// Second source for the stream, used when the part is absent or getPart failed.
		if (is == null) {
			is = FileUploadUtility.getInputStream(req);
		}
		if (is == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		ImportExcelRequestData reqData = null;
		if (context.jobRequest != null) {
			reqData = (ImportExcelRequestData) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		try {
			JobResponse response = new JobResponse();
			// The user id comes from UserMgmtHandler instead of context.userId.
			int userId = UserMgmtHandler.getCurrentUserId(req);
			response.setResponseObj(ExcelImporter.getInstance().saveFile(is,
					reqData.getFilename(), userId));
			return writeJavaObjToResponse(resp, response);
		} finally {
			// The stream is closed after saveFile returns or throws.
			is.close();
		}
	}

	/**
	 * First step of a result file download. The name must match, ignoring case, the file name of
	 * one of the caller's tasks; it is then stored in the session as NameRequest, and the URL with
	 * Do appended is returned. Example: a task file Result.xlsx is matched by result.XLSX. A name
	 * that matches no task throws ConsoleAuthCheckException.
	 */
	private String getResultFile(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		NameRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (NameRequest) context.jobRequest.getRequestObj();
		}
		// A bean without a name is rejected just like a missing bean.
		if (reqData == null || reqData.getName() == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		GeneralTaskInfo[] tasks = DcModel.getGeneralTaskList(context.userId);

		for (GeneralTaskInfo task : tasks) {
			if (task.getFileName().equalsIgnoreCase(reqData.getName())) {
				req.getSession().setAttribute("NameRequest", reqData.getName());
				String url = req.getRequestURL().toString();
				url += "Do";
				JobResponse response = new JobResponse();
				response.setResponseObj(url);
				return writeJavaObjToResponse(resp, response);
			}
		}

		throw new ConsoleAuthCheckException(
				ConsoleResource.getMessage("insufficient_privilege"),
				-1895890943);
	}

	/**
	 * Deletes a result file after the same task-list name match as getResultFile. A name the
	 * caller has no task for throws ConsoleAuthCheckException.
	 */
	private String deleteResultFile(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		NameRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (NameRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null || reqData.getName() == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		GeneralTaskInfo[] tasks = DcModel.getGeneralTaskList(context.userId);
		for (GeneralTaskInfo task : tasks) {
			if (task.getFileName().equalsIgnoreCase(reqData.getName())) {
				JobResponse response = new JobResponse();
				ExcelImporter.deleteResultFile(reqData.getName());
				response.setResponseObj(null);
				return writeJavaObjToResponse(resp, response);
			}
		}
		throw new ConsoleAuthCheckException(
				ConsoleResource.getMessage("insufficient_privilege"),
				-1895890943);
	}

	/**
	 * Second step of the result file download. It takes the name stored by getResultFile, checks
	 * it again against the caller's current task list, and streams the file as an attachment
	 * through ExcelImporter. A missing session name ends with no body.
	 */
	private String getResultFileDo(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		Object obj = req.getSession().getAttribute("NameRequest");
		if (obj == null) {
			return null;
		}
		String filename = (String) obj;

		// The match is repeated here, so a task that is no longer in the caller's list at download
		// time is refused with ConsoleAuthCheckException.
		GeneralTaskInfo[] tasks = DcModel.getGeneralTaskList(context.userId);

		for (GeneralTaskInfo task : tasks) {
			if (task.getFileName().equalsIgnoreCase(filename)) {
				OutputStream os = null;
				resp.setContentType("application/x-download");
				// The file name goes into the header as stored, without quotes.
				resp.setHeader("Content-Disposition",
						"attachment; filename=" + filename);
				try {
					os = resp.getOutputStream();
				} catch (Exception e) {
					return null;
				}

				// The file is written straight to the output stream, and null is returned because
				// the body is already written.
				ExcelImporter.getInstance().getResultFile(os, filename);
				return null;
			}
		}

		throw new ConsoleAuthCheckException(
				ConsoleResource.getMessage("insufficient_privilege"),
				-1895890943);
	}

	/**
	 * Returns capacity info for the caller's dashboard entity; the request body is not read.
	 */
	private String getCapacityInfo(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleStubException {
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int entityId = DatabaseAccess.getInstance()
				.getDashboardEntityConfiguration(userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getCapacityInfo(entityId));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the visual rack view for one id with the flag false. getVisualRackMeasurements makes
	 * the same call with true.
	 */
	private String getVisualRackInfo(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getVisualRackInfo(reqData.getId(),
				false));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Makes the same call as getVisualRackInfo but with the flag true; the two ops differ only
	 * there.
	 */
	private String getVisualRackMeasurements(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getVisualRackInfo(reqData.getId(),
				true));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Lists the direct devices of one group after the group passes the ownership check, filters
	 * them to the tenant's devices, and optionally applies criteria checked against Device.
	 */
	private String getLogicalGroupNodes(final HttpServletRequest req,
			final HttpServletResponse resp) throws ConsoleException, IOException {

		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		// The ownership check comes before the criteria check, so a refused group never reaches
		// the criteria step.
		TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
		JobBaseResponse res;
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj(Device.class,
					TenantDcModel.FilterTenantDevice(DcModel.getDirectDevicesInGroup(reqData
							.getId()),context), crDes);
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(TenantDcModel.FilterTenantDevice(DcModel
					.getDirectDevicesInGroup(reqData.getId()),context));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Associates several entities with a parent. Each entity is logged with the parent id under
	 * the parent name label. Every entity and the parent are then checked for ownership, and
	 * DcModel.associateGroup gets the whole bean.
	 */
	private String associateGroup(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
		AssociateDisAssociateGroupRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (AssociateDisAssociateGroupRequest) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		int newParentId = reqData.getParentId();
		for (int i = 0; i < reqData.getEntities().length; i++) {
			ActionLogger.logActionExpand(context.user, "associate",
					reqData.getEntities()[i], "parent name", newParentId);
		}
		for (int id : reqData.getEntities()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}
		TenantDcModel.checkOwnerId(newParentId, context.userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.associateGroup(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Reverse of associateGroup, in the same order: log each entity with the parent id, check all
	 * entities and the parent, then make one DcModel.disAssociateGroup call with the bean.
	 */
	private String disAssociateGroup(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
		AssociateDisAssociateGroupRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (AssociateDisAssociateGroupRequest) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		int newParentId = reqData.getParentId();
		for (int i = 0; i < reqData.getEntities().length; i++) {
			ActionLogger.logActionExpand(context.user, "disassociate",
					reqData.getEntities()[i], "parent name", newParentId);
		}
		for (int id : reqData.getEntities()) {
			TenantDcModel.checkOwnerId(id, context.userId);
		}
		TenantDcModel.checkOwnerId(newParentId, context.userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.disAssociateGroup(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns direct devices for the id array. Unlike getLogicalGroupNodes, it applies no
	 * ownership check or tenant filter.
	 */
	private String getDirectDevicesInGroup(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getDirectDevicesInGroup(reqData
				.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns chassis and blade info for one id.
	 */
	private String getChassisAndBladeInfo(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getChassisAndBladeInfo(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Answers with the result of DcModel.getDeviceTree for the DeviceSearchReq, instead of the
	 * flat list that getDeviceList returns.
	 */
	private String getDeviceSummaryInfo(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		DeviceSearchReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (DeviceSearchReq) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getDeviceTree(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns management info for one device id.
	 */
	private String getDeviceManagementInfo(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getDeviceManagementInfo(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the connector name DcModel reports for one id.
	 */
	private String getConnectorName(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {

		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getConnectorName(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Stores a background image for a room. The upload stream is read through FileUploadUtility
	 * only, not through a named part as in uploadExcel. It is closed in finally after
	 * DcModel.importPhBackground returns or throws. A missing stream or a missing bean answers
	 * with code -1.
	 */
	private String importBackground(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException {
		JobContext context = getJobContext(req);
		InputStream is = FileUploadUtility.getInputStream(req);
		if (is == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		RoomBackgroundData reqData = null;
		if (context.jobRequest != null) {
			reqData = (RoomBackgroundData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		try {
			JobResponse response = new JobResponse();
			response.setResponseObj(DcModel.importPhBackground(reqData, is));
			return writeJavaObjToResponse(resp, response);
		} finally {
			is.close();
		}
	}

	/**
	 * Returns a room background, from the live model when snapshotId is 0 and from
	 * LayoutSnapshotManager otherwise. With needFile set, the image bytes are written as PNG and
	 * null is returned; otherwise the bean is sent as the response object.
	 */
	private String getBackground(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException,
			ConsoleStubException {

		JobContext context = getJobContext(req);
		RoomBackgroundData reqData = null;
		if (context.jobRequest != null) {
			reqData = (RoomBackgroundData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1,
					"request data is empty or in invalid format");
		}
		RoomBackgroundData data = null;
		int snapshotId = reqData.getSnapshotId();
		int roomId = reqData.getRoomId();
		// Example: snapshot 0 with room 12 reads room 12 from the live model, while snapshot 3
		// with room 12 reads room 12 from snapshot 3.
		if (snapshotId == 0) {
			data = DcModel.getRoomBackground(reqData.getRoomId(),
					reqData.isNeedFile());
		} else {
			data = LayoutSnapshotManager.getInstance().getRoomBackground(
					snapshotId, roomId);
		}

		// needFile only reaches DcModel in the live branch, but the raw bytes are sent for
		// snapshots too.
		if (reqData.isNeedFile()) {
			resp.setContentType("image/png");
			resp.getOutputStream().write(data.getFile());
			return null;
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(data);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Builds the room layout for a snapshot id and room id pair. With snapshot 0, it assembles the
	 * live layout: rack positions from the database; names, sizes, paths, rows and cabinet PDU
	 * links from the model; row orientations; and the user's last view. Any other snapshot id is
	 * read from LayoutSnapshotManager. Example: ids 0 and 57 give the live layout of room 57.
	 */
	private String getRoomPosition(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {

		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		// Fewer than two ids are rejected, since both are read by index.
		if (reqData == null || reqData.getId() == null
				|| reqData.getId().length < 2) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int snapshotId = reqData.getId()[0];
		int roomId = reqData.getId()[1];

		RoomPositionData data = null;
		if (snapshotId == 0) {
			// The racks under the room at any depth form the rack set for the rest of this branch.
			int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId,
					EntityType.RACK);
			Hashtable<Integer, HashSet<Integer>> rackConnections = new Hashtable<Integer, HashSet<Integer>>();
			data = DatabaseAccess.getInstance().getRoomRackPosition(rackIds);
			for (RackPositionData rack : data.getRacks()) {
				int count = 0;
				Property[] props = DcmStub.getEntityProperties(rack.getId());
				// Properties are scanned until both the name and the dimension have been seen;
				// count stops the loop after the second hit.
				for (Property prop : props) {
					if (prop.getName() == EntityProperty.NAME) {
						rack.setName(prop.getValue());
						count++;
					} else if (prop.getName() == EntityProperty.DIMENSION) {
						// The dimension value is parsed as an int, so a non-numeric value throws
						// NumberFormatException here.
						rack.setSize(Integer.parseInt(prop.getValue()));
						count++;
					}
					if (count >= 2) {
						break;
					}
				}
				EntityFullPath path = DataAccess.getFullPath(rack.getId());
				// The first and last characters of the full path are dropped; for a pathString of
				// /a/b/ this gives a/b.
				rack.setPath(path.pathString.substring(1,
						path.pathString.length() - 1));
				// The rack's physical parent is recorded as its row.
				rack.setRowId(DcmStub.getPhysicalParent(rack.getId()));

				rack.setCabinetPDU(DcModel.isCabinetPDU(props));
				HashSet<Integer> connections = new HashSet<Integer>();
				// Only cabinet PDU racks start with connections, namely the racks the database
				// maps to them. Other racks start with an empty set.
				if (rack.isCabinetPDU()) {
					List<Integer> ids = DatabaseAccess.getInstance()
							.getRacksFromCabinetPDU(rack.getId());
					connections.addAll(ids);
				}
				rackConnections.put(rack.getId(), connections);
			}

			// make the cabinet PDU connections symmetric
			for (Map.Entry<Integer, HashSet<Integer>> entry : rackConnections
					.entrySet()) {
				// Example: if PDU rack 5 lists racks 8 and 9, racks 8 and 9 each gain 5. A listed
				// rack outside this room has no entry, so get returns null and that rack is
				// skipped.
				for (Integer subRackId : entry.getValue()) {
					HashSet<Integer> rackPDUs = rackConnections.get(subRackId);
					if (rackPDUs != null) {
						rackPDUs.add(entry.getKey());
					}
				}
			}
			// Each rack receives its final set as an array, in HashSet iteration order rather than
			// by rack id.
			for (RackPositionData rack : data.getRacks()) {
				HashSet<Integer> connections = rackConnections.get(rack.getId());
				if (connections != null) {
					rack.setConnections(connections.toArray(new Integer[connections.size()]));
				}			
			}

			// Each row under the room, at any depth, gets an orientation.
			int[] rowIds = DcmStub.enumerateEntitiesRecursively(roomId,
					EntityType.ROW);
			RoomRowData[] rowDatas = new RoomRowData[rowIds.length];
			for (int i = 0; i < rowIds.length; i++) {
				rowDatas[i] = new RoomRowData();
				rowDatas[i].setId(rowIds[i]);
				CustomizedInfo ci = new CustomizedInfo(DcmStub
						.getEntityProperty(rowIds[i],
								EntityProperty.CUSTOMIZED_INFO));
				// A missing or empty ORIENTATION value becomes 0; any other value must parse as an
				// int.
				String orientation = ci
						.GetValue("ORIENTATION");
				rowDatas[i]
						.setOrientation(orientation == null
								|| orientation.length() == 0 ? 0 : Integer
								.parseInt(orientation));
			}
			data.setRows(rowDatas);
			data.setRoomId(roomId);
			// The user's last view of this room is a configuration string keyed by room id, for
			// example room_57_view_data for room 57.
			String conf = DatabaseAccess.getInstance().getConfiguration(
					UserMgmtHandler.getCurrentUserId(req),
					"room_" + roomId + "_view_data");
			if (conf != null) {
				// Three semicolon-separated numbers give the centre x, centre y and zoom; for
				// example, 120.5;80;1.25 sets x 120.5, y 80 and zoom 1.25. With fewer than three
				// items the view fields stay unset, and extra items are ignored.
				String[] items = conf.split(";");
				if (items.length >= 3) {
					data.setLatestViewCenterX(Double.parseDouble(items[0]));
					data.setLatestViewCenterY(Double.parseDouble(items[1]));
					data.setLatestViewZoom(Double.parseDouble(items[2]));
				}
			}
		} else {
			data = LayoutSnapshotManager.getInstance().getRoomPosition(
					snapshotId, roomId);
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(data);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Writes rack position changes straight to the database through DatabaseAccess, without a
	 * DcModel call or an ownership check.
	 */
	private String saveRoomRackChangeData(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		RoomRackPositionChangeData reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (RoomRackPositionChangeData) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		DatabaseAccess.getInstance().saveRoomRackChangeData(reqData);

		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Saves a room mapping position from a RoomBackgroundData bean through DcModel; the reply is
	 * empty.
	 */
	private String setRoomMappingPos(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		RoomBackgroundData reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (RoomBackgroundData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		DcModel.setRoomMappingPos(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Saves room setting parameters from a RoomBackgroundData bean, directly through
	 * DatabaseAccess; the reply is empty.
	 */
	private String setRoomSettings(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		RoomBackgroundData reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (RoomBackgroundData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		DatabaseAccess.getInstance().setRoomSettingParam(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the path DcModel computes for one entity id.
	 */
	private String getEntityPath(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getEntityPath(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * First step of the hierarchy export. It stores the whole IdRequest in the session as
	 * ExportHierarchyID and returns this URL with an action query naming exportHierarchyDo.
	 * getRequestURL excludes the query string, so appending one that starts with ? yields a single
	 * query.
	 */
	private String exportHierarchy(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		req.getSession().setAttribute("ExportHierarchyID", reqData);
		String url = req.getRequestURL().toString();
		url += "?action=exportHierarchyDo";
		JobResponse response = new JobResponse();
		response.setResponseObj(url);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Second step of the hierarchy export: streams an xlsx workbook for the entity id stored by
	 * exportHierarchy. The file name is Hierarchy_ followed by the current year, month and day
	 * joined by underscores. Export failures are logged and swallowed, and null is returned in
	 * every path.
	 */
	private String exportHierarchyDo(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		Object obj = req.getSession().getAttribute("ExportHierarchyID");
		if (obj == null) {
			return null;
		}
		IdRequest reqData = (IdRequest) obj;

		String fileName = "Hierarchy_"
				+ new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".xlsx";
		resp.setContentType("text/vnd.ms_excel; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename="
				+ fileName);
		try {
			try {
				ExportHierarchyHandler exportHandler = new ExportHierarchyHandler();
				exportHandler.export(reqData.getId(), resp.getOutputStream());
			} catch (Exception e) {
				// Only the exception message is logged, not its stack, and the client keeps
				// whatever was written before the failure.
				AppLogger.error("Export hierarchy data failed with exception:"
						+ e.getMessage());
			}
			return null;
		} finally {
		}
	}

	/**
	 * Returns room shadows for a snapshot id and room id pair. Snapshot 0 reads the room's live
	 * shadows from the database; other values read that snapshot's shadows.
	 */
	private String getRoomShadow(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null || reqData.getId() == null
				|| reqData.getId().length < 2) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		Shadow[] shadows = null;

		if (reqData.getId()[0] == 0) {
			shadows = DatabaseAccess.getInstance().getRoomShadow(
					reqData.getId()[1]);
		} else {
			shadows = LayoutSnapshotManager.getInstance().getRoomShadow(
					reqData.getId()[0], reqData.getId()[1]);
		}

		response.setResponseObj(shadows);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Adds a shadow straight through DatabaseAccess and returns its new id in an IdResponse.
	 */
	private String addRoomShadow(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		Shadow reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (Shadow) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int shadowId = DatabaseAccess.getInstance().addRoomShadow(reqData);

		JobResponse response = new JobResponse();
		response.setResponseObj(new IdResponse(shadowId));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Deletes a shadow by id through DatabaseAccess; the reply is empty.
	 */
	private String delRoomShadow(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		DatabaseAccess.getInstance().delRoomShadow(reqData.getId());

		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Updates a shadow from the full Shadow bean through DatabaseAccess; the reply is empty.
	 */
	private String updateRoomShadow(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		Shadow reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (Shadow) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		DatabaseAccess.getInstance().updateRoomShadow(reqData);

		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the snapshot list LayoutSnapshotManager gives for the id in the request.
	 */
	private String getAllSnapshots(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(LayoutSnapshotManager.getInstance()
				.getAllSnapshots(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Passes the first two ids of the array to LayoutSnapshotManager.getRowReverse in that order;
	 * any further ids are ignored.
	 */
	private String getRowReverse(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null || reqData.getId() == null
				|| reqData.getId().length < 2) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(LayoutSnapshotManager.getInstance()
				.getRowReverse(reqData.getId()[0], reqData.getId()[1]));
		return writeJavaObjToResponse(resp, response);
	}	

	/**
	 * Returns DcModel's telemetry rack view for one id.
	 */
	private String getTelemetrylRackViewInfo(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.getTelemetrylRackViewInfo(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Computes a server placement and keeps the result in the session for
	 * getServerPlacementDownload and getLastServerPlacementInfo.
	 */
	private String getServerPlacement(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		ServerPlacementRequest reqData = null;
		JobContext context = getJobContext(req);
		// The previous result is removed before the request is validated, so a bad or failing
		// request leaves no earlier result behind for those ops.
		context.session.removeAttribute("com.intel.dcm.server_placement");
		if (context.jobRequest != null) {
			reqData = (ServerPlacementRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		LinkedList<ServerPlacement> result = ServerPlacementHandler.getPlacement(reqData);
		response.setResponseObj(result);
		// The result is stored only after getPlacement returns, so a throw from it leaves the
		// session entry cleared.
		context.session.setAttribute("com.intel.dcm.server_placement", result);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * First step of the placement export. It swaps the op name in the request URL for
	 * getServerPlacementDownload and appends the original JSON request, URL-encoded as UTF-8, as
	 * requestData.
	 */
	private String getServerPlacementExport(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		String url = req.getRequestURL().toString();
		// replaceAll takes a regular expression, but this op name has no special characters, so it
		// is replaced literally wherever it appears in the URL.
		url = url.replaceAll("getServerPlacementExport", "getServerPlacementDownload");
		// The raw JSON comes from the JSONRequestString request attribute, not from the parsed
		// bean.
		String requestData = URLEncoder.encode((String)req.getAttribute("JSONRequestString"), "utf-8");
		url = url +  "?requestData=" + requestData;
		JobResponse response = new JobResponse();
		response.setResponseObj(url);
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Second step of the placement export: writes the last session placement result as a CSV
	 * attachment named DevicePlacement_ plus a timestamp. Without a stored result it answers
	 * through errorResponse; otherwise every path returns null.
	 */
	private String getServerPlacementDownload(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {


		JobContext context = getJobContext(req);
		@SuppressWarnings("unchecked")
		LinkedList<ServerPlacement> lastRes = (LinkedList<ServerPlacement>) context.session
				.getAttribute("com.intel.dcm.server_placement");
		
		if (lastRes == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}		
		
		PrintWriter writer = null;
		Date now = new Date();
		// The timestamp runs year, month and day, then a dash, then hours, minutes and seconds, so
		// two downloads within the same second share a name.
		SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String date = ff.format(now);
		String filename = String.format("DevicePlacement_%s.csv", date);
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
		try {
			writer = resp.getWriter();
			// The same byte order mark as in exportDeviceListDo, for the same reason.
			writer.print('\ufeff');
		} catch (Exception e) {
			return null;
		}
		try {
			ServerPlacementHandler.export(writer, lastRes);
		} catch (Exception e) {
			// Unlike exportDeviceListDo, this logs the exception itself, then appends a message
			// line to the CSV.
			AppLogger.error("Exporting device placement failed with exception", e);
			writer.println(
					"Exporting device placement failed with exception, please check log for more information.");
			return null;
		} finally {
			// flush and close run whether or not the export succeeded.
			writer.flush();
			writer.close();
		}
		return null;
	}

	/**
	 * Summarises where the last placement result lands: for each data center, the distinct rooms
	 * holding the placed racks, with their names. It reads only the session result stored by
	 * getServerPlacement.
	 */
	@SuppressWarnings("unchecked")
	private String getLastServerPlacementInfo(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		JobContext context = getJobContext(req);
		LinkedList<ServerPlacement> lastRes = (LinkedList<ServerPlacement>) context.session
				.getAttribute("com.intel.dcm.server_placement");
		if (lastRes == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		Hashtable<Integer, String> idNameMap = new Hashtable<Integer, String>();
		Hashtable<Integer, HashSet<Integer>> dcRoomMap = new Hashtable<Integer, HashSet<Integer>>();
		for (ServerPlacement sp : lastRes) {
			// The parent of a rack's parent is taken as its room, matching getRoomPosition, which
			// treats a rack's parent as its row. The room's parent is then taken as the data
			// center.
			int roomId = DcmStub.getPhysicalParent(DcmStub.getPhysicalParent(sp
					.getRackId()));
			// Names are cached by entity id in one map shared by rooms and data centers, so each
			// entity's name is fetched from the stub once per request. Example: five placements in
			// racks of room 7 cost one name lookup for room 7.
			String roomName = idNameMap.get(roomId);
			if (roomName == null) {
				roomName = DcmStub.getEntityProperty(roomId, EntityProperty.NAME);
				idNameMap.put(roomId, roomName);
			}
			int dcId = DcmStub.getPhysicalParent(roomId);
			String dcName = idNameMap.get(dcId);
			if (dcName == null) {
				dcName = DcmStub.getEntityProperty(dcId, EntityProperty.NAME);
				idNameMap.put(dcId, dcName);
			}
			HashSet<Integer> roomIds = dcRoomMap.get(dcId);
			if (roomIds == null) {
				roomIds = new HashSet<Integer>();
				dcRoomMap.put(dcId, roomIds);
			}
			// A HashSet per data center drops repeated rooms; for example, placements in rooms 7,
			// 7 and 9 of data center 2 give rooms 7 and 9.
			roomIds.add(roomId);
		}

		// The array has one entry per data center, in Hashtable iteration order rather than by id.
		LastServerPlacementInfo[] ret = new LastServerPlacementInfo[dcRoomMap.size()];

		int dcIndex = 0;
		for (Map.Entry<Integer, HashSet<Integer>> entry : dcRoomMap.entrySet()) {
			LastServerPlacementInfo spInfo = new LastServerPlacementInfo();
			IdName dc = new IdName();
			dc.setId(entry.getKey());
			dc.setName(idNameMap.get(entry.getKey()));
			spInfo.setDc(dc);
			IdName[] rooms = new IdName[entry.getValue().size()];
			int roomIndex = 0;
			for (Integer roomId : entry.getValue()) {
				IdName room = new IdName();
				room.setId(roomId);
				room.setName(idNameMap.get(roomId));
				rooms[roomIndex++] = room;
			}
			spInfo.setRooms(rooms);
			ret[dcIndex++] = spInfo;
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(ret);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Saves the cabinet PDU mapping from the request bean through DcModel; the reply is empty.
	 */
	private String processCabinetPDUMapping(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		CabinetPDUMappingRequset reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (CabinetPDUMappingRequset) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		DcModel.ProcessCabinetPDUMapping(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns cabinet PDU mapping rows for one id, optionally checked and handled by criteria for
	 * CabinetPDUInfo.
	 */
	private String getCabinetPDUMapping(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res;
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(CabinetPDUInfo.class,
					crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}
			CabinetPDUInfo[] rackList = DcModel.getCabinetPDUMapping(reqData
					.getId());
			res = CriteriaObjHandler.handleCriteriaObj(CabinetPDUInfo.class,
					rackList, crDes);
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(DcModel.getCabinetPDUMapping(reqData
					.getId()));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Lists the racks that DcModel.enumerateRacksForCabinetPDU reports for the
	 * EnumRackForCabinetPDUReq bean.
	 */
	private String enumerateRacksForCabinetPDU(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		EnumRackForCabinetPDUReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (EnumRackForCabinetPDUReq) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DcModel.enumerateRacksForCabinetPDU(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the rack connections for the id array straight from DatabaseAccess, with no DcModel
	 * call.
	 */
	private String getRackConnections(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DatabaseAccess.getInstance()
				.getRackConnections(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Lists custom attribute definitions with built-ins included, using no body and no criteria.
	 * enumerateCustomAttributes passes false unless its bean asks otherwise.
	 */
	private String getAllCustomAttributes(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException {
		JobResponse response = new JobResponse();
		response.setResponseObj(CustomAttributeHandler.enumerateCustomAttributes(true));
		JobBaseResponse res = response;
		return writeJavaObjToResponse(resp, res);
	}
}
