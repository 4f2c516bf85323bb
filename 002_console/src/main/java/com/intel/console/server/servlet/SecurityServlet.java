/*
 * Returns a TokenInfo for the caller's role in answer to the getToken op. A token string is
 * generated only for the dcm_admin role, and only when configuration says admins need no
 * credential. Otherwise the token is empty, and the role is echoed back in every case.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.security.TokenInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.security.TokenManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityServlet extends BaseServlet{
	
	private static final long serialVersionUID = 6745201484367428640L;

	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ConsoleException, ConsoleException {
		JobContext context = getJobContext(req);
		// getToken is the only op served; any other op returns null.
		if(context.op.equals("getToken")){
			return getToken(req, resp);
		}
		
		return null;
	}
	
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		// No op here reads a request body, so every op maps to null.
		return null;
	}
	
	private String getToken(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, ConsoleException {
		JobContext context = getJobContext(req);
		JobResponse response = new JobResponse();	
		TokenInfo tokenInfo = new TokenInfo();
		// Starts as success; only a failure in token generation changes it.
		tokenInfo.setErrorCode(0);
		// Both conditions must hold: the role equals dcm_admin exactly, and the property reads
		// "false" in any letter case. A missing property gives null, which fails the comparison
		// and leads to the empty token.
		if("dcm_admin".equals(context.role) && "false".equalsIgnoreCase(Configuration.getProperty(InternalProperty.ADMIN_REQUIRE_CREDENTIAL.toString()))) {
			try {
				tokenInfo.setTokenString(TokenManager.generate());
			} catch (Exception e) {
				// On failure the code becomes -1 and the token string is left unset, yet a
				// response is still written below.
				tokenInfo.setErrorCode(-1);
				AppLogger.error(e.getMessage(),e);
			}
		} else {
			tokenInfo.setTokenString("");
		}
		// The role is copied from the context whichever branch ran.
		tokenInfo.setRole(context.role);
		response.setResponseObj(tokenInfo);
		return writeJavaObjToResponse(resp, response);
		
	}

}
