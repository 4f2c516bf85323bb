/*
 * Serves tenant requests to list, add, update and remove power profiles, handing each op to a
 * static method of PowerProfileReqHandler. doJob picks the handler by op name, and
 * getRequestObjClass names the bean each op carries. Listing reads no request bean but may be
 * shaped by a criteria descriptor. The three mutating ops are also entered into the inherited
 * privilegedOps collection when the class loads.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.powerProfile.GenericPowerProfile;
import com.intel.console.server.bean.powerProfile.RemoveProfileRequest;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.powerProfile.PowerProfileReqHandler;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class TenantPowerProfileServlet extends TenantBaseServlet {

	private static final long serialVersionUID = 4157157716810903985L;

	static {
		// This runs once at class load and adds to a static collection reachable from this class,
		// so the entries belong to no single servlet instance. tenantGetPowerProfiles is
		// deliberately left out.
		privilegedOps.addAll(Arrays.asList("tenantAddPowerProfile",
				"tenantUpdatePowerProfile", "tenantRemovePowerProfile"));
	}

	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException,
			ConsoleException {
		JobContext context = getJobContext(req);

		// Matching is exact and case-sensitive, and an unknown op throws a NotImplementedException
		// whose message is the op name.
		if (context.op.equals("tenantGetPowerProfiles")) {
			return this.getPowerProfiles(req, resp);
		} else if (context.op.equals("tenantAddPowerProfile")) {
			return this.addPowerProfile(req, resp);
		} else if (context.op.equals("tenantUpdatePowerProfile")) {
			return this.updatePowerProfile(req, resp);
		} else if (context.op.equals("tenantRemovePowerProfile")) {
			return this.removePowerProfile(req, resp);
		} else {
			throw new NotImplementedException(context.op);
		}

	}

	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		// tenantGetPowerProfiles is not listed, so it gets null like any unknown op, and
		// getPowerProfiles never reads a request bean.
		if (op.equals("tenantAddPowerProfile")) {
			return GenericPowerProfile.class;
		} else if (op.equals("tenantUpdatePowerProfile")) {
			return GenericPowerProfile.class;
		} else if (op.equals("tenantRemovePowerProfile")) {
			return RemoveProfileRequest.class;
		} else {
			return null;
		}
	}

	private String removePowerProfile(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		RemoveProfileRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (RemoveProfileRequest) context.jobRequest.getRequestObj();
		}
		// A missing request object is answered with error code 0, as in each handler of this
		// class.
		if (reqData == null) {
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		// Removal yields no value, so the response object is set to null.
		PowerProfileReqHandler.removePowerProfile(reqData);
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String updatePowerProfile(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		GenericPowerProfile reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GenericPowerProfile) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		// The value returned by the handler for the update becomes the response payload.
		response.setResponseObj(PowerProfileReqHandler.updatePowerProfile(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	private String addPowerProfile(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException {
		GenericPowerProfile reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GenericPowerProfile) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(PowerProfileReqHandler.addPowerProfile(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	private String getPowerProfiles(HttpServletRequest req, HttpServletResponse resp)
	    throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res = null;

		if (crDes != null) {
			// A non-null result means the criteria don't fit GenericPowerProfile, and it is
			// returned before any profiles are loaded.
			res = CriteriaObjHandler.checkCriteriaObj(
					GenericPowerProfile.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}

			// All profiles are loaded first, and then the descriptor filters or shapes them.
			res = CriteriaObjHandler.handleCriteriaObj(
					GenericPowerProfile.class, PowerProfileReqHandler
							.getPowerProfiles(), crDes);
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(PowerProfileReqHandler.getPowerProfiles());
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}

}
