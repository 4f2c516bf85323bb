/*
 * Serves application-performance operations, each chosen by the op name in the request's
 * JobContext. getRequestObjClass maps an op to a request bean class, and doJob routes the same op
 * to a private handler that casts context.jobRequest.getRequestObj() to that class, so the two
 * tables must agree. Most handlers reject a missing bean through errorResponse, hand the bean to
 * the matching static QReqHandler method and write a JobResponse with writeJavaObjToResponse.
 * Operations that change state answer with a null response object, while queries return
 * QReqHandler's result.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.appperf.QJvEvent;
import com.intel.console.server.appperf.QJvServer;
import com.intel.console.server.appperf.QReqHandler;
import com.intel.console.server.appperf.QSearch;
import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppPerformance extends BaseServlet {

	private static final long serialVersionUID = -3478585189242960979L;

	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException, ConsoleException {
        // The op read here selects the handler. An op not listed below falls through to the final
        // return.
        JobContext context = getJobContext(req);

		// Names are matched exactly and case-sensitively. Each branch needs a matching entry in
		// getRequestObjClass unless its handler reads no request bean, as with jvGetStatus.
		if(context.op.equals("jvSetServer"))
			return jvSetServer(req, resp);
		else if (context.op.equals("jvAddServer"))
			return jvAddServer(req, resp);
		else if (context.op.equals("jvUpdateServer"))
			return jvUpdateServer(req, resp);
		else if (context.op.equals("jvDelServer"))
			return jvDelServer(req, resp);
		else if (context.op.equals("jvGetServer"))
			return jvGetServer(req, resp);
		else if (context.op.equals("jvDefineEvent"))
			return jvDefineEvent(req, resp);
		else if (context.op.equals("jvRmEvent"))
			return jvRmEvent(req, resp);
		else if (context.op.equals("jvEnumerateEvent"))
			return jvEnumerateEvent(req, resp);
		else if (context.op.equals("jvQueryEventData"))
			return jvQueryEventData(req, resp);
		else if (context.op.equals("jvRmEventData"))
			return jvRmEventData(req, resp);
		else if (context.op.equals("jvGetPerfData"))
			return jvGetPerfData(req, resp);
		else if (context.op.equals("jvGetHistogram"))
			return jvGetHistogram(req, resp);
		else if (context.op.equals("jvGetStatus"))
			return jvGetStatus(req, resp);
		else if (context.op.equals("jvGetPorts"))
			return jvGetPorts(req, resp);
		else if (context.op.equals("jvGetTopology"))
			return jvGetTopology(req, resp);
		
		// Returned for an unrecognized op. This method writes nothing to the response in that
		// case.
		return null;
	}

	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		// The first three checks use compareTo(...) == 0 and the rest use equals; both test exact
		// string equality. Three ops share QJvServer, and most id-based ops share IdRequest.
		if (op.compareTo("jvSetServer") == 0) {
			return QJvServer.class;
		} else if (op.compareTo("jvAddServer") == 0) {
			return QJvServer.class;
		} else if (op.compareTo("jvUpdateServer") == 0) {
			return QJvServer.class;
		} else if (op.equals("jvDelServer")) {
			return IdRequest.class;
		} else if (op.equals("jvGetServer")) {
			return IdRequest.class;
		} else if (op.equals("jvDefineEvent")) {
			return QJvEvent.class;
		} else if (op.equals("jvRmEvent")) {
			return IdRequest.class;
		} else if (op.equals("jvEnumerateEvent")) {
			return IdRequest.class;
		} else if (op.equals("jvQueryEventData")) {
			return QSearch.class;
		} else if (op.equals("jvRmEventData")) {
			return IdRequest.class;
		} else if (op.equals("jvGetPerfData")) {
			return QSearch.class;
		} else if (op.equals("jvGetHistogram")) {
			return QSearch.class;
		} else if (op.equals("jvGetPorts")) {
			return IpString.class;
		} else if (op.equals("jvGetTopology")) {
			return IdRequest.class;
		}
		
		// jvGetStatus and any unknown op map to null, meaning no request bean class for that op.
		return null;
	}

	private String jvGetTopology(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException {
		IdRequest reqData = null;
		
        JobContext context = getJobContext(req);
		
		// The cast relies on getRequestObjClass mapping jvGetTopology to IdRequest; a bean of
		// another type would throw ClassCastException.
		if(context.jobRequest != null)
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		
		// When no IdRequest arrives, -1 is what QReqHandler.jvGetTopology receives. Unlike the
		// other handlers, a missing body is not treated as an error here.
		int id = -1;
		if (reqData != null)
			id = reqData.getId();
		
		JobResponse response = new JobResponse();
		response.setResponseObj(QReqHandler.jvGetTopology(id));
		
		return writeJavaObjToResponse(resp, response);
	}
	
	private String jvGetPorts(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException {
		IpString reqData = null;
		
        JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (IpString)context.jobRequest.getRequestObj();
		
		// Both a missing jobRequest and a null bean end here, answered through errorResponse with
		// code 0 and a fixed message, so QReqHandler is never called.
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		response.setResponseObj(QReqHandler.jvGetPorts(reqData));
		
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Reads no request data, so it neither consults the JobContext nor has an entry in
	 * getRequestObjClass.
	 */
	private String jvGetStatus(HttpServletRequest req, HttpServletResponse resp) {

		JobResponse response = new JobResponse();
		response.setResponseObj(QReqHandler.jvGetStatus());
		
		// The string from writeJavaObjToResponse becomes doJob's return value, as in every
		// handler.
		return writeJavaObjToResponse(resp, response);	
	}

	private String jvGetHistogram(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {
		// Histogram, performance-data and event-data queries all take a QSearch bean and use the
		// same null check before the query runs.
		QSearch reqData = null;
		
        JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (QSearch)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		response.setResponseObj(QReqHandler.jvGetHistogram(reqData));
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvGetPerfData(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {
		QSearch reqData = null;
		
        JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (QSearch)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		response.setResponseObj(QReqHandler.jvGetPerfData(reqData));
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvRmEventData(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {
		IdRequest reqData = null;
		
        JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		// An exception thrown by this call is not caught here, so no success response is written
		// for a failed deletion.
		QReqHandler.jvRmEventData(reqData);
		// Deletion has no result to return, so the response object is set to null explicitly.
		response.setResponseObj(null);
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvQueryEventData(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {

		QSearch reqData = null;
		
        JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (QSearch)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		// The QReqHandler query result is passed through unchanged as the response object.
		JobResponse response = new JobResponse();
		response.setResponseObj(QReqHandler.jvQueryEventData(reqData));
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvEnumerateEvent(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {

		// Event enumeration is keyed by the id in an IdRequest and, unlike topology, refuses a
		// missing id.
		IdRequest reqData = null;
		
        JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		response.setResponseObj(QReqHandler.jvEnumerateEvent(reqData));
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvRmEvent(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {
		IdRequest reqData = null;
		
        JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		// Removal returns nothing, so, as with the other state-changing ops, the response carries
		// only a null object.
		QReqHandler.jvRmEvent(reqData);
		response.setResponseObj(null);
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvDefineEvent(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {

		QJvEvent reqData = null;
		
        JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (QJvEvent)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		// Unlike removal, defining an event returns QReqHandler's result as the response object.
		response.setResponseObj(QReqHandler.jvDefineEvent(reqData));
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvGetServer(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {

		IdRequest reqData = null;
		
        JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		// The server lookup result from QReqHandler is returned directly as the response object.
		response.setResponseObj(QReqHandler.jvGetServer(reqData));
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvDelServer(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {
		IdRequest reqData = null;
		
		JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		// The server is deleted by the id in the request; the reply carries no data.
		QReqHandler.jvDelServer(reqData);
		response.setResponseObj(null);
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvUpdateServer(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {
		// The set, add and update server ops take the same QJvServer bean and differ only in which
		// QReqHandler method receives it.
		QJvServer reqData = null;
		
		JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (QJvServer)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		// The update is applied before the response is built, and the reply only confirms
		// completion with a null object.
		QReqHandler.jvUpdateServer(reqData);
		response.setResponseObj(null);
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvAddServer(HttpServletRequest req, HttpServletResponse resp)
			throws ConsoleException, IOException {
		QJvServer reqData = null;
		
		JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (QJvServer)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		// Adding a server returns no generated value to the caller; the response object stays
		// null.
		QReqHandler.jvAddServer(reqData);
		response.setResponseObj(null);
		
		return writeJavaObjToResponse(resp, response);
	}

	private String jvSetServer(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException {
		QJvServer reqData = null;
		
		JobContext context = getJobContext(req);
		
		if(context.jobRequest != null)
			reqData = (QJvServer)context.jobRequest.getRequestObj();
		
		if(reqData == null)
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		
		JobResponse response = new JobResponse();
		// Like update and add, this call's outcome is signalled only by whether it returns without
		// throwing before the null response is written.
		QReqHandler.jvSetServer(reqData);
		response.setResponseObj(null);
		
		return writeJavaObjToResponse(resp, response);
	}

}
