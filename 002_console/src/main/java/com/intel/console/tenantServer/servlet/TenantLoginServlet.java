/*
 * Handles the tenant's logout and current-user operations. The license check is turned off for
 * both, and the auth check is skipped for logout only. doJob sends the op to one of the two
 * handlers and throws NotImplementedException for anything else. Neither op reads a request
 * object.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.login.UserMgmtHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

/**
 * Servlet implementation for Tenant login interface
 */
public class TenantLoginServlet extends TenantBaseServlet {

	/**
	 * A special operation for the tenant user to logout.
	 */
	private static final String OP_LOGOUT = "logout";

	/**
	 * operation code to get currently logged-in tenant user information
	 */
	private static final String OP_USER = "getCurrentUserInfo";

	private static final long serialVersionUID = 2518901789613611028L;

	/**
	 * Logout returns before super.checkAuth, so it runs without an auth check, while
	 * getCurrentUserInfo still goes through the parent check.
	 */
	@Override
	protected void checkAuth(final JobContext context) throws ConsoleAuthCheckException {
		if (OP_LOGOUT.equals(context.op)) {
			return;
		}
		super.checkAuth(context);
	}

	@Override
	protected String doJob(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException {
		final JobContext context = getJobContext(req);
		if (OP_LOGOUT.equals(context.op)) {
			return doLogout(req, resp);
		} else if (OP_USER.equals(context.op)) {
			return getCurrentUserInfo(req, resp);
		}
		throw new NotImplementedException(context.op);
	}

	/**
	 * Handle the operation to make a user logout
	 */
	private String doLogout(final HttpServletRequest req, final HttpServletResponse resp) {
		// The session is ended first, and an empty JobResponse is then written as the reply.
		UserMgmtHandler.logout(req);
		final JobResponse response = new JobResponse();
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Handle the operation to get current user's information
	 * 
	 * @throws IOException
	 */
	private String getCurrentUserInfo(final HttpServletRequest req, final HttpServletResponse resp)
			throws ConsoleException, IOException {
		final JobResponse response = new JobResponse();
		// The user details come from UserMgmtHandler based on the request itself, not from any
		// request body.
		response.setResponseObj(UserMgmtHandler.getCurrentUserInfo(req));
		return writeJavaObjToResponse(resp, response);
	}

	@Override
	protected Class<? extends BaseBean> getRequestObjClass(final String op) {
		return null;
	}

	/**
	 * Left empty so that every op of this servlet runs with no license check.
	 */
	@Override
	protected void checkLicense(final JobContext context) throws ConsoleInvalidLicenseException {
		// left intentionally
	}

}
