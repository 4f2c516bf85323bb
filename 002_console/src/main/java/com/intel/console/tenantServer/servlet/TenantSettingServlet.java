/*
 * Serves per-user settings for tenants: reading and writing configuration properties, changing the
 * caller's password, reporting the request's language, and loading or saving the dashboard gadget
 * layout. doJob routes by op name, getRequestObjClass gives the bean each op carries, and
 * checkAuth screens the two set-configuration ops before the inherited check runs. Values are
 * stored through DatabaseAccess, keyed by the caller's user id, or by 0 when a read is not flagged
 * as current-user. Datacenter names for the dashboard come from DcmStub. Before a bulk save, an
 * empty LDAP bind password is dropped so the stored one is kept.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.setting.ConfigurationData;
import com.intel.console.server.bean.setting.ConfigurationDatas;
import com.intel.console.server.bean.setting.DatacenterInfo;
import com.intel.console.server.bean.setting.SetUserPasswordRequestData;
import com.intel.console.server.bean.setting.UserDashboardGadgetsConf;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class TenantSettingServlet extends TenantBaseServlet {

	private static final long serialVersionUID = 844226684122785114L;
	/**
	 * This constant is shared by doJob and getRequestObjClass so the two stay in step.
	 */
	private static final String OP_SET_USER_PASSWORD = "setUserPassword";

	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException,
			ConsoleException {
		JobContext context = getJobContext(req);
		// Constants are compared first, so a null op matches nothing and ends in
		// NotImplementedException rather than a NullPointerException.
		if (OP_SET_USER_PASSWORD.equals(context.op)) {
			return doSetUserPassword(req, resp);
		} else if ("getConfiguration".equals(context.op)) {
			return getConfiguration(req, resp);
		} else if ("getConfigurations".equals(context.op)) {
			return getConfigurations(req, resp);
		} else if ("getLocale".equals(context.op)) {
			return getLocale(req, resp);
		} else if ("getUserDashboardGadgetsConf".equals(context.op)) {
			return getUserDashboardGadgetsConf(req, resp);
		} else if ("setConfigurations".equals(context.op)) {
			return setConfigurations(req, resp);
		} else if ("setConfiguration".equals(context.op)) {
			return setConfiguration(req, resp);
		} else if ("saveUserDashboardGadgetsOrderList".equals(context.op)) {
			return saveUserDashboardGadgetsOrderList(req, resp);
		} else
			throw new NotImplementedException(context.op);

	}

	/*
	 * save the user dashboard gadgets preference data
	 *
	 * @param: req/resp
	 */
	private String saveUserDashboardGadgetsOrderList(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {

		UserDashboardGadgetsConf reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (UserDashboardGadgetsConf) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}
		// The gadget order is stored under the caller's id from the job context, and an empty
		// JobResponse signals success.
		DatabaseAccess.getInstance().saveUserDashboardGadgetsConfData(
				context.userId, reqData.getGadgets());
		return writeJavaObjToResponse(resp, new JobResponse());
	}

	/*
	 * set a configuration property
	 *
	 * @param: req/resp
	 */
	private String setConfiguration(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		ConfigurationData data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			data = (ConfigurationData) context.jobRequest.getRequestObj();
		}
		if (data == null) {
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}

		// This always writes under context.userId, whatever the bean's current-user flag says;
		// checkAuth has already refused beans whose flag is false.
		DatabaseAccess.getInstance().setConfiguration(context.userId,
				data.getName(), data.getValue());
		JobResponse response = new JobResponse();
		return writeJavaObjToResponse(resp, response);
	}

	/*
	 * set multiple configuration properties
	 *
	 * @param: req/resp
	 */
	private String setConfigurations(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		ConfigurationDatas data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			data = (ConfigurationDatas) context.jobRequest.getRequestObj();
		}
		if (data == null) {
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}

		// This must run before the save because it rewrites the bean's array, so an empty bind
		// password is never stored over the existing one.
		handleLDAPBindUserPswConfiguration(data);

		DatabaseAccess.getInstance().setConfiguration(context.userId,
				data.getDatas());
		JobResponse response = new JobResponse();
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * For this special property psw, do:
	 * 1. if value is empty, keep origin psw, exclude it from the update config list to avoid config updating.
	 * 2. if value is not empty, keep it in the update config list.
	 */
	private void handleLDAPBindUserPswConfiguration(ConfigurationDatas data) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
		LinkedList<PropertyBean> ret = new LinkedList<>();
		for (PropertyBean prop : data.getDatas()) {
			// The name match ignores case, so LDAP_BIND_PSW is treated the same way. For example,
			// [host=x, ldap_bind_psw=(null or empty), port=389] becomes [host=x, port=389], while
			// a non-empty password is kept.
			if (prop.getName().equalsIgnoreCase("ldap_bind_psw")) {
				if (prop.getValue() == null || prop.getValue().length() == 0) {
					continue;
				} else {
					ret.add(prop);
				}
			} else {
				ret.add(prop);
			}
		}
		// The bean's array is replaced, so the following getDatas() in setConfigurations sees only
		// the filtered list, still in its original order.
		data.setDatas(ret.toArray(new PropertyBean[ret.size()]));
	}

	/**
	 * get current user defined dashboard config and available datacenters
	 *
	 * @param: req/resp
	 */
	private String getUserDashboardGadgetsConf(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		JobResponse response = new JobResponse();
		UserDashboardGadgetsConf ret = new UserDashboardGadgetsConf();
		// The user id comes from the request through UserMgmtHandler, not from the job context,
		// and it keys both the datacenter choice and the gadget list.
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int targetDatacenterId = DatabaseAccess.getInstance()
				.getDashboardEntityConfiguration(userId);
		ret.setTargetDatacenterId(targetDatacenterId);
		// get datacenters list
		EntityDetailedInfo[] datacenters = DcmStub.enumerateEntitiesWithDetails(-1,
				EntityType.DATACENTER);
		// One DatacenterInfo is built for each datacenter returned, in the same order.
		DatacenterInfo[] datacenterinfo = new DatacenterInfo[datacenters.length];
		for (int i = 0; i < datacenters.length; i++) {
			DatacenterInfo info = new DatacenterInfo();
			info.setEntityId(datacenters[i].getEntityId());
			for (Property property : datacenters[i].getEntityProperty()) {
				// If no property has the NAME key, the name stays unset, and if several do, the
				// last one wins.
				if (property.getName().equals(EntityProperty.NAME))
					info.setName(property.getValue());
			}
			datacenterinfo[i] = info;
		}
		ret.setDatacenters(datacenterinfo);
		// get dashboard gadgets preference
		ret.setGadgets(DatabaseAccess
				.getInstance()
				.getUserDashboardGadgetsList(userId)
				.stream().mapToInt(i -> i).toArray());

		response.setResponseObj(ret);

		return writeJavaObjToResponse(resp, response);
	}

	/*
	 * get language locale
	 *
	 * @param: req/resp
	 */
	private String getLocale(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {
		JobResponse response = new JobResponse();
		// Under the Servlet API this is the preferred locale from Accept-Language, or the server
		// default when the header is absent. Only the language code is sent, for example "de" for
		// de-CH.
		response.setResponseObj(req.getLocale().getLanguage());
		return writeJavaObjToResponse(resp, response);
	}

	/*
	 * set user password
	 *
	 * @param: req/resp
	 */
	private String doSetUserPassword(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		SetUserPasswordRequestData reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (SetUserPasswordRequestData) context.jobRequest
					.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}

		// The old and new passwords are both passed on for the caller's own id from the job
		// context, so this op cannot target another user.
		UserMgmtHandler.setUserPassword(context.userId, reqData.getOldPwd(),
				reqData.getNewPwd());
		return writeJavaObjToResponse(resp, new JobResponse());
	}

	@Override
	protected void checkAuth(JobContext context)
			throws ConsoleAuthCheckException {
		// Only the two set-configuration ops are screened here, matched ignoring case, unlike
		// doJob. A bean not flagged as current-user is refused with insufficient_privilege, while
		// a missing bean passes straight to the inherited check.
		if (context.op.equalsIgnoreCase("setConfiguration")) {
			ConfigurationData data = null;
			if (context.jobRequest != null) {
				data = (ConfigurationData) context.jobRequest.getRequestObj();
			}
			if (data != null) {
				if (!data.isCurrentUser()) {
					throw new ConsoleAuthCheckException(
							ConsoleResource.getMessage("insufficient_privilege"),
							-1895890943);
				}
			}
		}
		if (context.op.equalsIgnoreCase("setConfigurations")) {
			ConfigurationDatas data = null;
			if (context.jobRequest != null) {
				data = (ConfigurationDatas) context.jobRequest.getRequestObj();
			}
			if (data != null) {
				if (!data.isCurrentUser()) {
					throw new ConsoleAuthCheckException(
							ConsoleResource.getMessage("insufficient_privilege"),
							-1895890943);
				}
			}
		}
		// The inherited check runs only after the op-specific checks above have passed.
		super.checkAuth(context);
	}

	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		// getLocale and getUserDashboardGadgetsConf are not listed and get null, since neither
		// handler reads a request bean.
		if (OP_SET_USER_PASSWORD.equals(op)) {
			return SetUserPasswordRequestData.class;
		} else if ("getConfiguration".equals(op)) {
			return ConfigurationData.class;
		} else if ("getConfigurations".equals(op)) {
			return ConfigurationDatas.class;
		} else if ("setConfigurations".equals(op)) {
			return ConfigurationDatas.class;
		} else if ("setConfiguration".equals(op)) {
			return ConfigurationData.class;
		} else if ("saveUserDashboardGadgetsOrderList".equals(op)) {
			return UserDashboardGadgetsConf.class;
		} else
			return null;
	}

	/*
	 * get a configuration property
	 *
	 * @param: req/resp
	 */
	private String getConfiguration(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		ConfigurationData data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			data = (ConfigurationData) context.jobRequest.getRequestObj();
		}
		if (data == null) {
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}

		// User id 0 is used when the bean is not flagged as current-user. For example, the name
		// "theme" with the flag true reads the caller's value, while with false it reads the entry
		// stored under id 0.
		String conf = DatabaseAccess.getInstance().getConfiguration(
				data.isCurrentUser() ? context.userId : 0, data.getName());
		// A fresh bean echoes the requested name and flag, with the stored value filled in.
		ConfigurationData ret = new ConfigurationData();
		ret.setName(data.getName());
		ret.setValue(conf);
		ret.setCurrentUser(data.isCurrentUser());
		JobResponse response = new JobResponse();
		response.setResponseObj(ret);
		return writeJavaObjToResponse(resp, response);
	}

	/*
	 * get multiple configuration properties
	 *
	 * @param: req/resp
	 */
	private String getConfigurations(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		ConfigurationDatas data = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			data = (ConfigurationDatas) context.jobRequest.getRequestObj();
		}
		if (data == null) {
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}

		// Unlike getConfiguration, the caller's id comes from UserMgmtHandler rather than
		// context.userId, and 0 again selects entries not tied to the current user.
		int user_id = data.isCurrentUser() ? UserMgmtHandler
				.getCurrentUserId(req) : 0;
		JobResponse response = new JobResponse();
		// The lookup result is wrapped in a new ConfigurationDatas, with the request's
		// current-user flag echoed back.
		response.setResponseObj(new ConfigurationDatas(DatabaseAccess
				.getInstance().getConfiguration(user_id, data.getDatas()), data
				.isCurrentUser()));
		return writeJavaObjToResponse(resp, response);
	}

}
