/*
 * Handles the console's login, logout and current-user queries, dispatching on the job's op name
 * to one private handler per op. Login and logout bypass the inherited authentication check, login
 * also bypasses the CSRF check, and no op here is license-checked, so a caller can reach these ops
 * before a session exists. A login passes the credentials and anti-CSRF id to UserMgmtHandler,
 * then answers with the portal configuration and the user's role, and stores the client-supplied
 * login time in the HTTP session.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.login.LoginInfo;
import com.intel.console.server.bean.login.LoginRequest;
import com.intel.console.server.bean.portal.PortalConfig;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleCSRFCheckException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.portal.PortalControl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends BaseServlet
{
    private static final long serialVersionUID = 2518901789613611028L;

    private static final String OP_LOGIN = "login";
    private static final String OP_LOGOUT = "logout";
    private static final String OP_USER = "getCurrentUserInfo";

    /**
     * Login and logout return early so a caller without a session can reach them;
     * getCurrentUserInfo, and any other op, falls through to the inherited check.
     */
    @Override
    protected void checkAuth(JobContext context) throws ConsoleAuthCheckException
    {
        // don't check authentication on op login and logout
        if (OP_LOGIN.equals(context.op) || OP_LOGOUT.equals(context.op))
        {
            return;
        }
        super.checkAuth(context);
    }

    /**
     * Routes on context.op; an op other than the three constants returns null, and this method
     * writes nothing for it.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        if (OP_LOGIN.equals(context.op))
        {
            return doLogin(req, resp);
        }
        else if (OP_LOGOUT.equals(context.op))
        {
            return doLogout(req, resp);
        }
        else if (OP_USER.equals(context.op))
        {
            return getCurrentUserInfo(req, resp);
        }
        return null;
    }

    /*
     * Logout
     */
    private String doLogout(HttpServletRequest req, HttpServletResponse resp)
    {
        // As long as logout does not throw, the reply is an empty JobResponse with no payload.
        UserMgmtHandler.logout(req);
        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * If UserMgmtHandler.login throws, the exception propagates, and no portal config, role,
     * session attribute or response is produced here.
     */
    private String doLogin(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException
    {
        LoginRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (LoginRequest) context.jobRequest.getRequestObj();
        }

        // A missing job request and a body that yielded no LoginRequest both end here with error
        // code 0.
        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The anti-CSRF id from the job request goes along with the credentials, since checkCSRF
        // skips this op.
        UserMgmtHandler.login(req, reqData.getType(), reqData.getName(), reqData.getPassword(), reqData.getDomain(),
                context.jobRequest.getAntiCSRFId());

        JobResponse response = new JobResponse();
        LoginInfo loginInfo = new LoginInfo();
        PortalConfig pcfg = null;
        // A failure to read the portal configuration does not fail the login: any exception falls
        // back to a non-portal config with isPortal 0 and an empty name.
        try
        {
            pcfg = PortalControl.getPortalConfig();
        }
        catch (Exception e)
        {
            pcfg = new PortalConfig();
            pcfg.setIsPortal(0);
            pcfg.setPortalName("");
        }
        loginInfo.setPortalConfig(pcfg);
        // The role is read from the request only after login has been called.
        String role = UserMgmtHandler.getCurrentUserRole(req);
        loginInfo.setRole(role);
        // getSession() creates a session if the request has none; the login time is stored exactly
        // as the client sent it.
        req.getSession().setAttribute("com.intel.dcm.login_time", reqData.getLoginTime());

        response.setResponseObj(loginInfo);
        return writeJavaObjToResponse(resp, response);
    }

    private String getCurrentUserInfo(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException
    {
        JobResponse response = new JobResponse();
        response.setResponseObj(UserMgmtHandler.getCurrentUserInfo(req));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Only login has a request bean type; every other op maps to null, and doLogin's cast expects
     * this LoginRequest.
     */
    @Override
    protected Class<? extends BaseBean> getRequestObjClass(final String op)
    {
        if (OP_LOGIN.equals(op))
        {
            return LoginRequest.class;
        }
        else
        {
            return null;
        }
    }

    @Override
    protected void checkLicense(JobContext context) throws ConsoleInvalidLicenseException
    {
        // no license check for any op of this servlet
    }

    /**
     * Unlike checkAuth, logout is not exempt here, so it still goes through the inherited CSRF
     * check.
     */
    @Override
    protected void checkCSRF(JobContext context) throws ConsoleCSRFCheckException
    {
        // don't check csrf on op login
        if (OP_LOGIN.equals(context.op))
        {
            return;
        }
        super.checkCSRF(context);
    }
}
