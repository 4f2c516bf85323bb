/*
 * Serves VM power jobs by op name: status, per-id VM info, the server assigned to an id, setting
 * that server, and power readings. doJob routes on the JobContext op. getRequestObjClass supplies
 * the bean class each handler casts the request object to. Each handler forwards the data to
 * VmPowerReqHandler and writes its result as the payload. Handlers that need request data return
 * error code 0 when none is present.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.vmpower.VmGetPowerRequest;
import com.intel.console.server.vmpower.VmPowerReqHandler;
import com.intel.console.server.vmpower.VmSetServerRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VmPower extends BaseServlet{

	private static final long serialVersionUID = -3478585189242960979L;

	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ConsoleException, ConsoleException {
		JobContext context = getJobContext(req);
		// Exact, case-sensitive op matches; an op matching none of the five returns null.
		if(context.op.equals("vmGetStatus"))
			return vmGetStatus(req, resp);
		if(context.op.equals("vmSetServer"))
			return vmSetServer(req, resp);
		if(context.op.equals("vmGetServer"))
			return vmGetServer(req, resp);
		if(context.op.equals("vmGetVmInfo"))
			return vmGetVmInfo(req, resp);
		if(context.op.equals("vmGetPower"))
			return vmGetPower(req,resp);
		return null;
	}

	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		// vmGetStatus has no entry and gets null because it reads no request data. vmGetServer and
		// vmGetVmInfo share IdRequest and use only its id.
		if(op.equals("vmSetServer"))
			return VmSetServerRequest.class;
		if(op.equals("vmGetServer"))
			return IdRequest.class;
		if(op.equals("vmGetPower"))
			return VmGetPowerRequest.class;
		if(op.equals("vmGetVmInfo"))
			return IdRequest.class;
		return null;
	}

	private String vmGetVmInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		// Covers both a missing job request and a missing request object; the handler is not
		// called.
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();	
		response.setResponseObj(VmPowerReqHandler.vmGetVmInfo(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Needs no JobContext or request bean; the reply is whatever vmGetStatus returns.
	 */
	private String vmGetStatus(HttpServletRequest req, HttpServletResponse resp) {
		JobResponse response = new JobResponse();	
		response.setResponseObj(VmPowerReqHandler.vmGetStatus());
		return writeJavaObjToResponse(resp, response);
	}
	
	private String vmGetPower(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		VmGetPowerRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (VmGetPowerRequest) context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();	
		// The full request bean is passed on, so its fields are read by the handler rather than
		// here.
		response.setResponseObj(VmPowerReqHandler.vmGetPower(reqData));
		return writeJavaObjToResponse(resp, response);
	}

	private String vmGetServer(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();	
		// Only the id is taken from the request; the handler's result is returned as-is.
		response.setResponseObj(VmPowerReqHandler.vmGetServer(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}	

	private String vmSetServer(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		VmSetServerRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (VmSetServerRequest) context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();	
		// The setter's outcome is not reported; the reply always has a null payload once this call
		// returns normally.
		VmPowerReqHandler.vmSetServer(reqData);
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

}
