/*
 * Serves power profile jobs in the same way as the power model servlet. doJob routes by the
 * operation name in the JobContext to handlers that list, add, update and remove profiles.
 * getRequestObjClass gives the bean type that each handler then casts the request object to, so
 * the two must change together. Add and update both take a GenericPowerProfile and return whatever
 * PowerProfileReqHandler produces. Remove returns an empty JobResponse, and listing can be
 * narrowed by a criteria descriptor.
 */
package com.intel.console.server.servlet;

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

public class PowerProfileServlet extends BaseServlet{
	
	private static final long serialVersionUID = 4157157716810903985L;

	static{
		
		// Adds the three mutating operations to the inherited privilegedOps collection when the
		// class loads; getPowerProfiles is left out of it.
		privilegedOps.addAll(Arrays.asList("addPowerProfile", "updatePowerProfile", "removePowerProfile"));
	}
	
	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ConsoleException, ConsoleException {
		JobContext context = getJobContext(req);
		if(context.op.equals("getPowerProfiles")){
			return getPowerProfiles(req, resp);
		}
		if(context.op.equals("addPowerProfile")){
			return addPowerProfile(req, resp);
		}
		if(context.op.equals("updatePowerProfile")){
			return updatePowerProfile(req, resp);
		}
		if(context.op.equals("removePowerProfile")){
			return removePowerProfile(req, resp);
		}
		
		// An operation outside these four gets a null return and no response is written here.
		return null;
		
	}
	
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		if(op.equals("addPowerProfile")){
			return GenericPowerProfile.class;
		}
		if(op.equals("updatePowerProfile")){
			// Add and update share the same bean type, so one request shape serves both
			// operations.
			return GenericPowerProfile.class;
		}
		if(op.equals("removePowerProfile")){
			return RemoveProfileRequest.class;
		}
		
		// getPowerProfiles maps to null since it uses only the criteria object.
		return null;
	}
	
	private String removePowerProfile(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		RemoveProfileRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (RemoveProfileRequest) context.jobRequest.getRequestObj();
		}
		
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		// The whole request bean is handed on rather than a bare id, so the handler decides which
		// fields identify the profile.
		PowerProfileReqHandler.removePowerProfile(reqData);			
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	
	private String updatePowerProfile(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		GenericPowerProfile reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (GenericPowerProfile) context.jobRequest.getRequestObj();
		}
		
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		// The handler's return value becomes the response payload as it is, so a change to what it
		// returns changes what clients receive.
		response.setResponseObj(PowerProfileReqHandler.updatePowerProfile(reqData));

		return writeJavaObjToResponse(resp, response);
	}
	
	private String addPowerProfile(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		GenericPowerProfile reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (GenericPowerProfile) context.jobRequest.getRequestObj();
		}
		
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		// As with update, the client gets back whatever addPowerProfile returns.
		response.setResponseObj(PowerProfileReqHandler.addPowerProfile(reqData));
		return writeJavaObjToResponse(resp, response);
	}
	private String getPowerProfiles(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		JobBaseResponse res = null;
		CriteriaDescriptor crDes = null;
		if(context.jobRequest != null){
			crDes = context.jobRequest.getCriteriaObj();
		}
		if(crDes != null){
			//Integrity check before criteria enumerate 
			res = CriteriaObjHandler.checkCriteriaObj(GenericPowerProfile.class, crDes);
			if(res != null)
				return writeJavaObjToResponse(resp, res);
			// Filtering runs over the complete profile list fetched from the handler.
			res = CriteriaObjHandler.handleCriteriaObj(GenericPowerProfile.class,PowerProfileReqHandler.getPowerProfiles(), crDes);
		} else{
			JobResponse response = new JobResponse();
			// Without criteria every profile is returned unfiltered.
			response.setResponseObj(PowerProfileReqHandler.getPowerProfiles());
			res = response; 
		}
	
		return writeJavaObjToResponse(resp, res);
	}

}
