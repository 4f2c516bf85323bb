/*
 * Serves power model jobs. doJob reads the operation name from the request's JobContext and routes
 * it to one of four handlers, which add, list, predict with or remove power models.
 * getRequestObjClass names the bean type for each operation that carries a body, and each handler
 * casts the context's request object to that same type, so the two methods must change together.
 * Handlers that need a body answer a missing one with errorResponse. Otherwise they call the
 * static PowerModel methods and write the result through writeJavaObjToResponse.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.powermodel.AddPowerModelReq;
import com.intel.console.server.bean.powermodel.PredictPowerReq;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.powermodel.PowerModel;
import com.intel.dcm.api.helpers.ModelInfo;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PowerModelServlet extends BaseServlet{
	
	private static final long serialVersionUID = -7407277946503049534L;

	static{
		// Runs once when the class loads and adds the two mutating operation names to the
		// inherited privilegedOps collection; a new mutating operation has to be added here too.
		privilegedOps.addAll(Arrays.asList("addPowerModel", "removePowerModel"));

	}

	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ConsoleException, ConsoleException {
		JobContext context = getJobContext(req);
		// Operation names are compared exactly and case-sensitively, so "AddPowerModel" matches no
		// branch.
		if(context.op.equals("addPowerModel")){
			return addPowerModel(req, resp);
		}
		if(context.op.equals("enumeratePowerModels")){
			return enumeratePowerModels(req, resp);
		}
		if(context.op.equals("predictPower")){
			return predictPower(req, resp);
		}
		if(context.op.equals("removePowerModel")){
			return removePowerModel(req, resp);
		}
		
		// An unknown operation writes nothing here and returns null to the caller.
		return null;
	}
	
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		if(op.equals("addPowerModel")){
			return AddPowerModelReq.class;
		}
		if(op.equals("predictPower")){
			return PredictPowerReq.class;
		}

		if(op.equals("removePowerModel")){
			return IdArrayRequest.class;
		}
		
		// enumeratePowerModels falls through to null because it reads only the criteria object and
		// needs no request bean.
		return null;
	}
	
	private String removePowerModel(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			// This cast relies on getRequestObjClass having mapped removePowerModel to
			// IdArrayRequest; a different bean would throw ClassCastException.
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		PowerModel.removePowerModel(reqData.getId());			
		// The response carries no payload, so the client gets only the JobResponse envelope.
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String predictPower(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		PredictPowerReq reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (PredictPowerReq) context.jobRequest.getRequestObj();
		}
		
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		// The predicted value is sent as a string rounded to two decimals in the default locale,
		// for example 123.456 becomes "123.46".
		response.setResponseObj(String.format("%.2f",PowerModel.predictPower(reqData.getModelId(), reqData.getUtilizationData())));
		return writeJavaObjToResponse(resp, response);		
	}
	
	private String enumeratePowerModels(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		JobContext context = getJobContext(req);
		JobBaseResponse res = null;
		CriteriaDescriptor crDes = null;
		if(context.jobRequest != null){
			crDes = context.jobRequest.getCriteriaObj();
		}
		if(crDes != null){
			//Integrity check before criteria enumerate 
			res = CriteriaObjHandler.checkCriteriaObj(ModelInfo.class, crDes);
			if(res != null)
				return writeJavaObjToResponse(resp, res);
			// The criteria are applied to the full model list, so every model is fetched before
			// the criteria are applied.
			res = CriteriaObjHandler.handleCriteriaObj(ModelInfo.class,PowerModel.enumeratePowerModels(), crDes);
		} else{
			// Without criteria the whole list is returned unchanged inside a plain JobResponse.
			JobResponse response = new JobResponse();
			response.setResponseObj(PowerModel.enumeratePowerModels());
			res = response; 
		}
	
		return writeJavaObjToResponse(resp, res);
	}
	
	private String addPowerModel(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException {
		AddPowerModelReq reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (AddPowerModelReq) context.jobRequest.getRequestObj();
		}
		
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		// Only the description and server id are passed on; the request returns no new model or
		// id.
		PowerModel.addPowerModel(reqData.getDescription(), reqData.getServerId());			
		response.setResponseObj(null);
		
		return writeJavaObjToResponse(resp, response);
	}

}
