/*
 * Handles the console's settings-related job requests, including user accounts and passwords,
 * dashboard and gadget layouts, sensor thresholds, name/value configurations, portal instances and
 * room layouts, a CSV report export, and key-expiry checks. Each request is resolved by operation
 * name twice: getRequestObjClass chooses the bean class its body is read into, and doJob routes it
 * to one private handler. Most handlers follow the same pattern. They read the parsed bean from
 * the JobContext and answer with an error response if it is absent. They then call DatabaseAccess,
 * DcmStub, UserMgmtHandler, PortalControl or EventReqHandler, and write a JobResponse. Per-user
 * data is keyed by the id that UserMgmtHandler reports for the current request.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.misc.DashboardConfigurationData;
import com.intel.console.server.bean.misc.DashboardConfigurations;
import com.intel.console.server.bean.misc.PortalRoomConfigurations;
import com.intel.console.server.bean.portal.PortalConfig;
import com.intel.console.server.bean.portal.PortalInstance;
import com.intel.console.server.bean.setting.ConfigurationData;
import com.intel.console.server.bean.setting.ConfigurationDatas;
import com.intel.console.server.bean.setting.DatacenterInfo;
import com.intel.console.server.bean.setting.GetDashboardComponentsResponse;
import com.intel.console.server.bean.setting.GetDashboardConfigurationResponse;
import com.intel.console.server.bean.setting.SensorThreshold;
import com.intel.console.server.bean.setting.SetUserPasswordRequestData;
import com.intel.console.server.bean.setting.UserDashboardGadgetsConf;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dataAccess.ExportReportHandler;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.EventListener;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.login.DcmLoginModule;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.portal.PortalControl;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet endpoint for settings operations, built on BaseServlet's job pipeline; it overrides
 * request-class lookup, dispatch, auth-domain selection and the auth check.
 */
public class SettingServlet extends BaseServlet
{

	private static final long serialVersionUID = 2489711484503996853L;
	/**
	 * Shared by doJob and getRequestObjClass so the dispatch and the body-class lookup match on
	 * the same op name.
	 */
	private static final String OP_SET_USER_PASSWORD = "setUserPassword";
	/**
	 * Adds these op names to the inherited static privilegedOps collection once, when the class
	 * loads; ops not listed here, such as getUsers or setUserPassword, are not added by this
	 * class.
	 */
	static
	{
		privilegedOps.addAll(Arrays.asList("setSensorThreshold",
				"setConfiguration", "setConfigurations", "createUser",
				"updateUser", "removeUser", "setPortalConfig", "addInstance",
				"editInstance", "deleteInstance", "removeConfigurations"));
	}

	/**
	 * Every settings op reports auth domain 0, whatever the context or op name.
	 */
	@Override
	protected int getJobAuthDomain(JobContext jobContext, String op)
	{
		return 0;
	}

	/**
	 * Routes by exact, case-sensitive comparison of context.op; each handler writes its own
	 * response and returns whatever writeJavaObjToResponse or errorResponse returns.
	 */
	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException
	{
		JobContext context = getJobContext(req);

		if (OP_SET_USER_PASSWORD.equals(context.op))
		{
			return doSetUserPassword(req, resp);
		} else if ("getDashboardComponents".equals(context.op))
		{
			return getDashboardComponents(req, resp);
		} else if ("getDashboardConfigurations".equals(context.op))
		{
			return getDashboardConfigurations(req, resp);
		} else if ("saveDashboardConfigurations".equals(context.op))
		{
			return saveDashboardConfigurations(req, resp);
		} else if ("getSensorThreshold".equals(context.op))
		{
			return getSensorThreshold(req, resp);
		} else if ("setSensorThreshold".equals(context.op))
		{
			return setSensorThreshold(req, resp);
		} else if ("isMonitoringSensor".equals(context.op))
		{
			return isMonitoringSensor(req, resp);
		} else if ("getConfiguration".equals(context.op))
		{
			return getConfiguration(req, resp);
		} else if ("setConfiguration".equals(context.op))
		{
			return setConfiguration(req, resp);
		} else if ("getConfigurations".equals(context.op))
		{
			return getConfigurations(req, resp);
		} else if ("setConfigurations".equals(context.op))
		{
			return setConfigurations(req, resp);
		} else if ("removeConfigurations".equals(context.op))
		{
			return removeConfigurations(req, resp);
		} else if ("getUsers".equals(context.op))
		{
			return getUsers(req, resp);
		} else if ("createUser".equals(context.op))
		{
			return createOrUpdateUser(req, resp, false);
		} else if ("updateUser".equals(context.op))
		{
			return createOrUpdateUser(req, resp, true);
		} else if ("removeUser".equals(context.op))
		{
			return removeUser(req, resp);
		} else if ("getPortalConfig".equals(context.op))
		{
			return getPortalConfig(req, resp);
		} else if ("setPortalConfig".equals(context.op))
		{
			return setPortalConfig(req, resp);
		} else if ("getInstances".equals(context.op))
		{
			return getInstances(req, resp);
		} else if ("addInstance".equals(context.op))
		{
			return addInstance(req, resp);
		} else if ("editInstance".equals(context.op))
		{
			return editInstance(req, resp);
		} else if ("deleteInstance".equals(context.op))
		{
			return deleteInstance(req, resp);
		} else if ("heartbeat".equals(context.op))
		{
			return heartbeat(req, resp);
		} else if ("getDCs".equals(context.op))
		{
			return getDCs(req, resp);
		} else if ("getPortalRoomConfiguration".equals(context.op))
		{
			return getPortalRoomConfiguration(req, resp);
		} else if ("setPortalRoomConfiguration".equals(context.op))
		{
			return setPortalRoomConfiguration(req, resp);
		} else if ("exportReport".equals(context.op))
		{
			return exportReport(req, resp);
		} else if ("getUserDashboardGadgetsConf".equals(context.op))
		{
			return getUserDashboardGadgetsConf(req, resp);
		} else if ("saveUserDashboardGadgetsConf".equals(context.op))
		{
			return saveUserDashboardGadgetsConf(req, resp);
		} else if ("saveUserDashboardGadgetsOrderList".equals(context.op))
		{
			return saveUserDashboardGadgetsOrderList(req, resp);
		} else if ("getLocale".equals(context.op))
		{
			return getLocale(req, resp);
		} else if ("isKeyExpired".equals(context.op))
		{
			return isKeyExpired(req, resp);
		}

		// An op that matches none of the names falls through to null, with nothing written by this
		// class.
		return null;
	}

	/**
	 * Tells the base pipeline which bean the request body is parsed into; the handlers cast
	 * getRequestObj() to exactly these classes, so a change here must be mirrored in the matching
	 * handler's cast.
	 */
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op)
	{

		if (OP_SET_USER_PASSWORD.equals(op))
		{
			return SetUserPasswordRequestData.class;
		} else if ("getDashboardComponents".equals(op))
		{
			return IdRequest.class;
		} else if ("getDashboardConfigurations".equals(op))
		{
			return IdRequest.class;
		} else if ("saveDashboardConfigurations".equals(op))
		{
			return DashboardConfigurations.class;
		} else if ("getSensorThreshold".equals(op))
		{
			return IdRequest.class;
		} else if ("setSensorThreshold".equals(op))
		{
			return SensorThreshold.class;
		} else if ("isMonitoringSensor".equals(op))
		{
			return IdRequest.class;
		} else if ("getConfiguration".equals(op))
		{
			return ConfigurationData.class;
		} else if ("setConfiguration".equals(op))
		{
			return ConfigurationData.class;
		} else if ("getConfigurations".equals(op))
		{
			return ConfigurationDatas.class;
		} else if ("setConfigurations".equals(op))
		{
			return ConfigurationDatas.class;
		} else if ("removeConfigurations".equals(op))
		{
			return ConfigurationDatas.class;
		} else if ("createUser".equals(op))
		{
			return UserInfo.class;
		} else if ("updateUser".equals(op))
		{
			return UserInfo.class;
		} else if ("removeUser".equals(op))
		{
			return IdRequest.class;
		} else if ("setPortalConfig".equals(op))
		{
			return PortalConfig.class;
		} else if ("addInstance".equals(op))
		{
			return PortalInstance.class;
		} else if ("editInstance".equals(op))
		{
			return PortalInstance.class;
		} else if ("deleteInstance".equals(op))
		{
			return IdRequest.class;
		} else if ("setPortalRoomConfiguration".equals(op))
		{
			return PortalRoomConfigurations.class;
		} else if ("getPortalRoomConfiguration".equals(op))
		{
			return IdRequest.class;
		} else if ("getUserDashboardGadgetsConf".equals(op))
		{
			return IdRequest.class;
		} else if ("saveUserDashboardGadgetsConf".equals(op))
		{
			return UserDashboardGadgetsConf.class;
		} else if ("saveUserDashboardGadgetsOrderList".equals(op))
		{
			return UserDashboardGadgetsConf.class;
		}

		// Ops without a body class, such as getUsers, heartbeat, getInstances, exportReport and
		// getLocale, return null; their handlers either read no request object or read only the
		// criteria object.
		return null;
	}

	/**
	 * Streams a CSV report for the datacenter stored as the user's dashboard entity straight into
	 * the servlet response, rather than wrapping a bean in a JobResponse.
	 */
	private String exportReport(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException
	{
		PrintWriter writer = null;
		CriteriaDescriptor crDes = null;
		getJobContext(req);
		int userId = UserMgmtHandler.getCurrentUserId(req);

		// The report scope is the per-user dashboard entity that saveDashboardConfigurations and
		// saveUserDashboardGadgetsConf store.
		int entityId = DatabaseAccess.getInstance()
				.getDashboardEntityConfiguration(userId); // get the current
															// DC to export
		// for updated entity ID list? if the DC is deleted(disabled)
		try
		{
			// The properties are fetched only as a probe, and the result is discarded; only the
			// exception matters.
			DcmStub.getEntityProperties(entityId);
		} catch (ConsoleStubException e)
		{
			// Only this one stub error code triggers the reset, and both the local entityId and
			// the stored value become -1; any other ConsoleStubException is swallowed and the
			// stored id is kept.
			if (e.getErrorCode() == -1912471551)
			{
				entityId = -1;
				DatabaseAccess.getInstance()
						.setDashboardEntityConfiguration(userId, -1);
			}
		}

		// The content type and attachment header are set before getWriter is called, because the
		// writer takes its encoding from the content type set at that point.
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition",
				"attachment; filename=report.csv");

		try
		{
			// The U+FEFF character is written first, so it is encoded as the first bytes of the
			// UTF-8 body, ahead of any CSV rows.
			writer = resp.getWriter();
			// generate BOM so that excel parses the file as UTF-8
			// UTF-8 BOM is EF BB BF
			writer.print('\ufeff');

		} catch (Exception e)
		{
			// If the writer cannot be obtained, nothing is exported and null is returned without
			// an error response.
			return null;
		}

		// The seven sections are written one after another to the same writer, in this fixed
		// order, so the CSV layout follows this call sequence.
		ExportReportHandler handler = new ExportReportHandler(writer, entityId);
		handler.exportTrendingData();
		handler.exportUtilizationData();
		handler.exportUnhealthyDevices();
		handler.exportHotspots();
		handler.exportPowerCharacteristicsDistribution();
		handler.exportRackCapacity();
		handler.exportFirmwareInfo();
		// Returns null on every path; the body has already been written through the writer.
		return null;
	}

	/**
	 * Stores the user's gadget list and, optionally, the dashboard target datacenter, both keyed
	 * by the current user id.
	 */
	private String saveUserDashboardGadgetsConf(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		UserDashboardGadgetsConf reqData = null;
		JobContext context = getJobContext(req);
		// The standard request-bean guard: a missing jobRequest or request object produces an
		// error response with code 0, and no data is touched.
		if (context.jobRequest != null)
		{
			reqData = (UserDashboardGadgetsConf) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int userId = UserMgmtHandler.getCurrentUserId(req);

		// save gadgets list
		DatabaseAccess.getInstance().saveUserDashboardGadgetsConfData(userId,
				reqData.getGadgets());
		
		// save targetDatacenterId
		if(reqData.getTargetDatacenterId() != 0) {
			// A target datacenter id of 0 means "leave unchanged", so a client can save gadgets
			// alone by sending 0.
			DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId,
				reqData.getTargetDatacenterId());
		}

		return writeJavaObjToResponse(resp, new JobResponse());
	}

	/**
	 * Same gadget-list save as saveUserDashboardGadgetsConf, but it never touches the stored
	 * target datacenter, even when the bean carries one.
	 */
	private String saveUserDashboardGadgetsOrderList(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		UserDashboardGadgetsConf reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			reqData = (UserDashboardGadgetsConf) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int userId = UserMgmtHandler.getCurrentUserId(req);

		DatabaseAccess.getInstance().saveUserDashboardGadgetsConfData(userId,
				reqData.getGadgets());

		return writeJavaObjToResponse(resp, new JobResponse());
	}

	/**
	 * Runs before dispatch and reads context.jobRequest, so the guest exceptions below apply only
	 * when the request bean is already attached to the context.
	 */
	@Override
	protected void checkAuth(JobContext context) throws ConsoleAuthCheckException
	{
		// getInstances and getLocale skip every check, including the base class's check, for every
		// role.
		if (context.op.equals("getInstances") || context.op.equals("getLocale"))
		{
			return;
		}

		// Only the dcm_guest role gets these exceptions; all other roles, and any guest request
		// that does not qualify, go to super.checkAuth.
		if ("dcm_guest".equals(context.role))
		{
			if (context.op.equalsIgnoreCase("setConfiguration"))
			{
				ConfigurationData data = null;
				if (context.jobRequest != null)
				{
					data = (ConfigurationData) context.jobRequest
							.getRequestObj();
				}
				// A guest may write a single configuration only when the bean is flagged as
				// current-user; otherwise, including when the bean is null, the base check
				// decides. Unlike doJob, op names here are compared ignoring case.
				if (data != null && data.isCurrentUser())
				{
					return;
				}
			} else if (context.op.equalsIgnoreCase("setConfigurations")
					|| context.op.equalsIgnoreCase("removeConfigurations"))
			{
				ConfigurationDatas data = null;
				if (context.jobRequest != null)
				{
					data = (ConfigurationDatas) context.jobRequest
							.getRequestObj();
				}
				// The same current-user exception applies to bulk set and remove of
				// configurations.
				if (data != null && data.isCurrentUser())
				{
					return;
				}
			}
		}
		super.checkAuth(context);
	}

	/**
	 * Changes the password of the user in context.userId, passing both the old and new password to
	 * UserMgmtHandler; any failure there propagates as a ConsoleException.
	 */
	private String doSetUserPassword(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		SetUserPasswordRequestData reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			reqData = (SetUserPasswordRequestData) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		// Uses context.userId rather than UserMgmtHandler.getCurrentUserId(req), unlike the
		// dashboard handlers.
		UserMgmtHandler.setUserPassword(context.userId, reqData.getOldPwd(),
				reqData.getNewPwd());
		return writeJavaObjToResponse(resp, new JobResponse());
	}

	/**
	 * Returns the full component catalogue, every datacenter from DCM with details, and the user's
	 * stored dashboard entity id, all in one response.
	 */
	private String getDashboardComponents(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		JobResponse response = new JobResponse();

		int userId = UserMgmtHandler.getCurrentUserId(req);

		// Get DC from DCM
		EntityDetailedInfo[] datacenters = DcmStub
				.enumerateEntitiesWithDetails(-1, EntityType.DATACENTER);

		// The stored id is returned as it is, without the probe-and-reset that
		// getDashboardConfigurations and exportReport perform.
		int selectedEntityId = DatabaseAccess.getInstance()
				.getDashboardEntityConfiguration(userId);

		GetDashboardComponentsResponse ret = new GetDashboardComponentsResponse();
		ret.setComponents(DatabaseAccess.getInstance()
				.getDashboardComponents());
		ret.setDatacenters(datacenters);
		ret.setSelectedEntityId(selectedEntityId);
		response.setResponseObj(ret);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Builds the gadget settings view by combining the stored target datacenter, a simplified
	 * id/name list of every DCM datacenter, and the stored gadget id list.
	 */
	private String getUserDashboardGadgetsConf(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		JobResponse response = new JobResponse();
		UserDashboardGadgetsConf ret = new UserDashboardGadgetsConf();

		int userId = UserMgmtHandler.getCurrentUserId(req);

		int targetDatacenterId = DatabaseAccess.getInstance()
				.getDashboardEntityConfiguration(userId);
		ret.setTargetDatacenterId(targetDatacenterId);

		EntityDetailedInfo[] datacenters = DcmStub
				.enumerateEntitiesWithDetails(-1, EntityType.DATACENTER);

		// The output array matches the DCM result one-to-one by index, so datacenterinfo[i]
		// describes datacenters[i].
		DatacenterInfo[] datacenterinfo = new DatacenterInfo[datacenters.length];

		for (int i = 0; i < datacenters.length; i++)
		{
			DatacenterInfo info = new DatacenterInfo();
			info.setEntityId(datacenters[i].getEntityId());
			// extract datacenter name
			for (Property property : datacenters[i].getEntityProperty())
			{
				// If several properties have the NAME name, the last one wins; if none does, the
				// entry keeps its id and an unset name.
				if (property.getName().equals(EntityProperty.NAME))
				{
					info.setName(property.getValue());
				}
			}
			datacenterinfo[i] = info;
		}
		ret.setDatacenters(datacenterinfo);
		// The stored List<Integer> is unboxed into an int[] in list order, so the saved gadget
		// order is preserved.
		ret.setGadgets(DatabaseAccess.getInstance()
				.getUserDashboardGadgetsList(userId).stream().mapToInt(i -> i)
				.toArray());

		response.setResponseObj(ret);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the stored component layout for the requested dashboard type together with the
	 * user's selected entity, seeding defaults on first access.
	 */
	private String getDashboardConfigurations(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int userId = UserMgmtHandler.getCurrentUserId(req);

		JobResponse response = new JobResponse();

		// The request's id selects the dashboard type; the same value is passed as the type to
		// saveDashboardConfigurationData.
		DashboardConfigurationData[] components = DatabaseAccess.getInstance()
				.getDashboardConfigurationData(userId, reqData.getId());

		// if it is first time load portal, then insert default portal dashboard conf in db
		// client use getDashboardConfigurations api to check it this is first time load portal,
		// If list is empty, will set to default.
		if (components.length == 0 && reqData.getId() == 1)
		{
			// set default portal dashboard configuration data
			this.setDefaultPortalDashboardConf(userId);

			// reload default portal dashboard configuration data in db
			components = DatabaseAccess.getInstance()
					.getDashboardConfigurationData(userId, reqData.getId());
		}

		// The selected entity is then checked against DCM in the same way as in exportReport, so a
		// response never carries an id that caused the reset error code.
		int selectedEntityId = DatabaseAccess.getInstance()
				.getDashboardEntityConfiguration(userId);

		// for updated entity ID list? if the DC is deleted(disabled)
		try
		{
			// Only the thrown exception is inspected; the returned properties are discarded.
			DcmStub.getEntityProperties(selectedEntityId);
		} catch (ConsoleStubException e)
		{
			// With this error code, the response carries -1 and -1 is stored for the user; other
			// stub errors leave the stored id as it is.
			if (e.getErrorCode() == -1912471551)
			{
				selectedEntityId = -1;
				DatabaseAccess.getInstance()
						.setDashboardEntityConfiguration(userId, -1);
			}
		}

		GetDashboardConfigurationResponse ret = new GetDashboardConfigurationResponse();
		ret.setComponents(components);
		ret.setSelectedEntityId(selectedEntityId);

		response.setResponseObj(ret);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Writes the fixed default layout for dashboard type 1 for the given user; used both on first
	 * load and when portal mode is switched on in setPortalConfig.
	 */
	private void setDefaultPortalDashboardConf(int userId)
			throws ConsoleInternalException, ConsoleDbException,
			ConsoleSecurityException
	{
		// default component ids, in display order
		int[] defaultSettings = { 16, 17, 18, 19, 10, 8, 6, 7, 9, 21, 22, 20,
				5 };
		// Each entry takes its display order from its array index: for example, id 16 gets order
		// 0, id 10 gets order 4, and the last id, 5, gets order 12, giving 13 entries in all.
		DashboardConfigurationData[] defaultConf = new DashboardConfigurationData[defaultSettings.length];
		for (int i = 0; i < defaultSettings.length; i++)
		{
			defaultConf[i] = new DashboardConfigurationData();
			defaultConf[i].setOrder(i);
			defaultConf[i].setId(defaultSettings[i]);
		}

		// The type is hard-coded to 1, which is the same type getDashboardConfigurations checks
		// before seeding.
		DatabaseAccess.getInstance().saveDashboardConfigurationData(userId,
				1, defaultConf);
	}

	/**
	 * Saves a client-supplied layout for the given dashboard type and, unless the selected entity
	 * id is 0, also updates the user's dashboard entity.
	 */
	private String saveDashboardConfigurations(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		DashboardConfigurations reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			reqData = (DashboardConfigurations) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int userId = UserMgmtHandler.getCurrentUserId(req);

		// save current components
		DatabaseAccess.getInstance().saveDashboardConfigurationData(userId,
				reqData.getType(), reqData.getDatas());

		// An id of 0 leaves the stored entity unchanged; any other value, including -1, is
		// written.
		if (reqData.getSelectedEntityId() != 0)
		{
			DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId,
					reqData.getSelectedEntityId());
		}

		return writeJavaObjToResponse(resp, new JobResponse());
	}

	/**
	 * Returns the thresholds from EventReqHandler and reads no request data.
	 */
	private String getSensorThreshold(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		JobResponse response = new JobResponse();
		response.setResponseObj(EventReqHandler.getSensorThresholds());

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Passes the parsed threshold bean to EventReqHandler without inspecting it; this op is added
	 * to privilegedOps in the static block.
	 */
	private String setSensorThreshold(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		SensorThreshold data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (SensorThreshold) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		// Any validation or failure comes from EventReqHandler and propagates as a
		// ConsoleException.
		EventReqHandler.setSensorThreshold(data);

		return writeJavaObjToResponse(resp, new JobResponse());
	}

	/**
	 * Reports the DCM sensor-monitoring global property as 1 or 0 inside an IdResponse.
	 */
	private String isMonitoringSensor(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		JobResponse response = new JobResponse();
		// Boolean.valueOf gives true only for the string "true", ignoring case; for example,
		// "TRUE" gives 1, while "yes", an empty string or null give 0.
		boolean monitoringSensorFlag = Boolean.valueOf(DcmStub
				.getGlobalProperty(GlobalProperty.ENABLE_SENSOR_MONITORING));
		response.setResponseObj(
				new IdResponse(monitoringSensorFlag ? 1 : 0));

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Reads one configuration value by name and echoes it back with that name.
	 */
	private String getConfiguration(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		ConfigurationData data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (ConfigurationData) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		// When isCurrentUser is set, the value is read for the requesting user; otherwise it is
		// read from the rows stored under user id 0.
		int user_id = data.isCurrentUser()
				? UserMgmtHandler.getCurrentUserId(req)
				: 0;
		String conf = DatabaseAccess.getInstance().getConfiguration(user_id,
				data.getName());
		ConfigurationData ret = new ConfigurationData();
		ret.setName(data.getName());
		ret.setValue(conf);

		JobResponse response = new JobResponse();
		response.setResponseObj(ret);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Writes one name/value pair, using the same user-id choice as getConfiguration.
	 */
	private String setConfiguration(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		ConfigurationData data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (ConfigurationData) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		// Current-user values are stored per user; all other values go under user id 0, and
		// checkAuth only lets guests through for the current-user case.
		int user_id = data.isCurrentUser()
				? UserMgmtHandler.getCurrentUserId(req)
				: 0;
		DatabaseAccess.getInstance().setConfiguration(user_id, data.getName(),
				data.getValue());

		JobResponse response = new JobResponse();

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Bulk read: the names in the request are looked up and returned with the same isCurrentUser
	 * flag that was sent.
	 */
	private String getConfigurations(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		ConfigurationDatas data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (ConfigurationDatas) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int user_id = data.isCurrentUser()
				? UserMgmtHandler.getCurrentUserId(req)
				: 0;

		JobResponse response = new JobResponse();
		// The response bean is rebuilt from the database result rather than from the request's
		// values, so only stored values are returned.
		response.setResponseObj(
				new ConfigurationDatas(DatabaseAccess.getInstance()
						.getConfiguration(user_id, data.getDatas()),
						data.isCurrentUser()));

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Bulk write of configuration pairs. For shared settings, the alert and SNMP handlers are also
	 * passed the same pairs.
	 */
	private String setConfigurations(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		ConfigurationDatas data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (ConfigurationDatas) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int user_id = data.isCurrentUser()
				? UserMgmtHandler.getCurrentUserId(req)
				: 0;

		// This must run before the database write, because it replaces data's array in place; the
		// save and the alert handlers all see the filtered pairs.
		handleLDAPBindUserPswConfiguration(data);

		DatabaseAccess.getInstance().setConfiguration(user_id,
				data.getDatas());

		// Current-user writes skip the alert and SNMP updates; only user-id-0 settings are pushed
		// to EventReqHandler and EventListener.
		if (!data.isCurrentUser())
		{
			EventReqHandler.setAlertSetting(data.getDatas());
			EventListener.setSnmpAlert(data.getDatas());
		}

		JobResponse response = new JobResponse();

		return writeJavaObjToResponse(resp, response);
	}

	// drops an empty LDAP bind password so the stored one is kept
	private void handleLDAPBindUserPswConfiguration(ConfigurationDatas data)
			throws ConsoleInternalException, ConsoleDbException,
			ConsoleSecurityException
	{
		// Rebuilds the array, keeping the original order. For example, [a, ldap_bind_psw="", b]
		// becomes [a, b], while a non-empty ldap_bind_psw is kept.
		LinkedList<PropertyBean> ret = new LinkedList<PropertyBean>();
		for (PropertyBean prop : data.getDatas())
		{
			// The name test ignores case, so "LDAP_BIND_PSW" is also filtered; a value counts as
			// empty when it is null or zero-length.
			if (!prop.getName().equalsIgnoreCase("ldap_bind_psw"))
				ret.add(prop);
			else if (prop.getValue() == null || prop.getValue().length() == 0)
				continue;
			else
				ret.add(prop);
		}
		// Replaces the request bean's array, so every later use of data.getDatas() in the caller
		// sees the filtered list.
		data.setDatas(ret.toArray(new PropertyBean[ret.size()]));
	}

	/**
	 * Removes the named configurations for the current user, or for user id 0, using the same
	 * choice as the other configuration handlers.
	 */
	private String removeConfigurations(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		ConfigurationDatas data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (ConfigurationDatas) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int user_id = data.isCurrentUser()
				? UserMgmtHandler.getCurrentUserId(req)
				: 0;

		DatabaseAccess.getInstance().removeConfigurations(user_id,
				data.getDatas());

		JobResponse response = new JobResponse();

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Lists all users from UserMgmtHandler and takes no request data.
	 */
	private String getUsers(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException
	{
		JobResponse response = new JobResponse();
		response.setResponseObj(UserMgmtHandler.getUsers());

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Deletes a user by id. For tenant users, their tenant entity is removed first.
	 */
	private String removeUser(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException
	{
		IdRequest data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		// The user record is fetched before removal, because the type check and the tenant id both
		// depend on it and would be unavailable once the user is deleted.
		UserInfo ui = UserMgmtHandler.getUserInfo(data.getId());
		// Only USER_TYPE_TENANTUSER accounts trigger DcModel cleanup, which is passed the acting
		// user from the context.
		if (ui.getType() == DcmLoginModule.USER_TYPE_TENANTUSER)
		{
			DcModel.removeTenantEntity(ui.getId(), context.user);
		}

		// If tenant entity removal throws, this line is not reached and the user remains.
		UserMgmtHandler.removeUser(data);

		JobResponse response = new JobResponse();

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Shared by createUser and updateUser; the flag chooses the UserMgmtHandler call.
	 */
	private String createOrUpdateUser(HttpServletRequest req,
			HttpServletResponse resp, boolean isUpdate)
			throws ConsoleException, IOException
	{
		UserInfo data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (UserInfo) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}
		try
		{
			// An update sends the bean as received; a create first fills the SID into the bean and
			// then creates the user.
			if (isUpdate)
			{
				UserMgmtHandler.updateUser(data);
			} else
			{
				// fillSid must run before createUser, because it fills data in place and
				// createUser then receives the same bean.
				UserMgmtHandler.fillSid(data);
				UserMgmtHandler.createUser(data);
			}
		} catch (ConsoleIllegalArgumentException e)
		{
			// Only illegal-argument and auth-check exceptions become error responses carrying
			// their own code and message; any other ConsoleException propagates to the caller.
			return errorResponse(resp, context, e.getErrorCode(), e.getMessage());
		} catch (ConsoleAuthCheckException e)
		{
			return errorResponse(resp, context, e.getErrorCode(), e.getMessage());
		}

		JobResponse response = new JobResponse();

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Deletes the portal instance with the given id through PortalControl.
	 */
	private String deleteInstance(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException
	{
		IdRequest data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		PortalControl.deleteInstance(data.getId());

		JobResponse response = new JobResponse();

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Passes the whole parsed PortalInstance to PortalControl, which is responsible for locating
	 * and updating the instance.
	 */
	private String editInstance(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException
	{
		PortalInstance data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (PortalInstance) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		PortalControl.editInstance(data);

		JobResponse response = new JobResponse();

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Adds the parsed PortalInstance through PortalControl; no fields are checked here.
	 */
	private String addInstance(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException
	{
		PortalInstance data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (PortalInstance) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		PortalControl.addInstance(data);

		JobResponse response = new JobResponse();

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Lists portal instances, optionally filtered by the request's criteria object. No request
	 * bean is registered for this op, so only the criteria is read.
	 */
	private String getInstances(HttpServletRequest req,
			HttpServletResponse resp)
			throws UnsupportedEncodingException, ConsoleException
	{
		JobBaseResponse res;
		JobContext context = getJobContext(req);
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null)
		{
			// With no jobRequest or no criteria, the full list is returned in a plain JobResponse.
			crDes = context.jobRequest.getCriteriaObj();
		}
		if (crDes != null)
		{
			// Obtain all to handle criteria
			res = CriteriaObjHandler.checkCriteriaObj(PortalInstance.class,
					crDes);
			// A non-null result from checkCriteriaObj is written as the response, and the instance
			// list is not fetched at all.
			if (res != null)
			{
				return writeJavaObjToResponse(resp, res);
			}

			// Otherwise, the full instance list is fetched and handed to CriteriaObjHandler, which
			// builds the response from the criteria.
			res = CriteriaObjHandler.handleCriteriaObj(PortalInstance.class,
					PortalControl.getInstances(), crDes);
		} else
		{
			JobResponse response = new JobResponse();
			response.setResponseObj(PortalControl.getInstances());

			res = response;
		}

		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Saves the portal configuration. When portal mode is being turned on, the default dashboard
	 * layout is first written for the current user.
	 */
	private String setPortalConfig(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		PortalConfig data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			data = (PortalConfig) context.jobRequest.getRequestObj();
		}
		if (data == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		// Only an isPortal value of exactly 1 seeds the defaults, and it does so before
		// PortalControl saves the config, so a later failure there leaves the seeded layout in
		// place.
		if (data.getIsPortal() == 1)
		{
			int userId = UserMgmtHandler.getCurrentUserId(req);
			this.setDefaultPortalDashboardConf(userId);
		}

		JobResponse response = new JobResponse();
		// The response object is whatever PortalControl.setPortalConfig returns.
		response.setResponseObj(PortalControl.setPortalConfig(data));

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the current portal configuration from PortalControl and reads no request data.
	 */
	private String getPortalConfig(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleInternalException,
			ConsoleDbException, ConsoleSecurityException
	{
		JobResponse response = new JobResponse();
		response.setResponseObj(PortalControl.getPortalConfig());

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Always answers with an empty JobResponse and reads nothing; it is a cheap call for checking
	 * that the server responds.
	 */
	private String heartbeat(HttpServletRequest req, HttpServletResponse resp)
	{
		JobResponse response = new JobResponse();
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the datacenter list as built by PortalControl; stub failures propagate as
	 * ConsoleStubException.
	 */
	private String getDCs(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleStubException
	{
		JobResponse response = new JobResponse();
		response.setResponseObj(PortalControl.getDCs());

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Reads the current user's room layout for the dashboard type given by the request id.
	 */
	private String getPortalRoomConfiguration(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int userId = UserMgmtHandler.getCurrentUserId(req);

		JobResponse response = new JobResponse();
		// The DatabaseAccess result is returned without changes, whatever it holds for an unknown
		// type.
		response.setResponseObj(DatabaseAccess.getInstance()
				.getPortalRoomConfiguration(userId, reqData.getId()));

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Stores the current user's room layout for the bean's type, passing the bean's data straight
	 * to DatabaseAccess.
	 */
	private String setPortalRoomConfiguration(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		PortalRoomConfigurations reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null)
		{
			reqData = (PortalRoomConfigurations) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null)
		{
			return errorResponse(resp, context, 0,
					"request data is empty or in invalid format");
		}

		int userId = UserMgmtHandler.getCurrentUserId(req);

		// save current components
		DatabaseAccess.getInstance().setPortalRoomConfiguration(userId,
				reqData.getType(), reqData.getDatas());

		// Answers with an empty JobResponse once the save returns; DatabaseAccess errors
		// propagate.
		return writeJavaObjToResponse(resp, new JobResponse());
	}

	/**
	 * checkAuth lets this op through without any checks.
	 */
	private String getLocale(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException
	{
		JobResponse response = new JobResponse();
		// Sends only the language code of the request's preferred locale; for example, a client
		// preferring en-US gets "en". Under the servlet API, the server's default locale is used
		// when the request gives no preference.
		response.setResponseObj(req.getLocale().getLanguage());
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Decides whether the key is expired from its stored creation time and its lifetime in days,
	 * both read as strings from Configuration.
	 */
	private String isKeyExpired(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException
	{
		JobResponse response = new JobResponse();
		final String strKeyCreatedDate = Configuration
				.getProperty(InternalProperty.CREATE_TIME.toString());
		final String strKeyLifeCycle = Configuration
				.getProperty(InternalProperty.KEY_LIFE_CYCLE.toString());
		// Starts as true, so if the date cannot be parsed, the response still reports expired.
		boolean isKeyExpired = true;
		try
		{
			Date keyCreateDate = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").parse(strKeyCreatedDate);
			int keyLifeCycle = Integer.parseInt(strKeyLifeCycle);

			// The cutoff is now minus the lifetime in days. For example, with a lifetime of 30, a
			// key created 10 days ago is after the cutoff and not expired, while one created 40
			// days ago is expired.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -keyLifeCycle);
			Date lastValideDate = cal.getTime();

			// after is strict, so a key created exactly at the cutoff instant counts as expired.
			isKeyExpired = !keyCreateDate.after(lastValideDate);
		} catch (ParseException e)
		{
			// an unparsable creation date counts as expired
		}
		response.setResponseObj(isKeyExpired);
		return writeJavaObjToResponse(resp, response);
	}
}
