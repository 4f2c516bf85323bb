/*
 * Serves tenant requests to read, create, change and delete scheduled power control tasks. doJob
 * picks a handler by the op name in the job context. getRequestObjClass gives the bean type each
 * op carries, and the handlers cast the request object back to that type. Reads go through
 * DatabaseAccess or PowerControl and may be filtered by an optional criteria descriptor through
 * CriteriaObjHandler. Writes go through PowerControl and are recorded with ActionLogger, and each
 * handler returns the string produced by writeJavaObjToResponse or errorResponse.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.powercontrol.PowerControl;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class TenantPowerControlServlet extends TenantBaseServlet {

	private static final long serialVersionUID = -1274053452105707595L;

	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException,
			ConsoleException {
		JobContext context = getJobContext(req);

		// Op names are matched exactly and case-sensitively, and any name not listed here ends in
		// a NotImplementedException carrying the op.
		if (context.op.equals("getPowerControlTask")) {
			return this.getPowerControlTask(req, resp);
		} else if (context.op.equals("addPowerControlTask")) {
			return this.addPowerControlTask(req, resp);
		} else if (context.op.equals("removePowerControlTask")) {
			return this.removePowerControlTask(req, resp);
		} else if (context.op.equals("updatePowerControlTask")) {
			return this.updatePowerControlTask(req, resp);
		} else if (context.op.equals("getPowerControlTaskInfo")) {
			return this.getPowerControlTaskInfo(req, resp);
		} else {
			throw new NotImplementedException(context.op);
		}

	}

	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		// This mapping must stay in step with the casts in the handlers. getPowerControlTask,
		// removePowerControlTask and getPowerControlTaskInfo read an IdRequest, while add and
		// update read a PowerControlTask, and unlisted ops get null.
		if (op.equals("getPowerControlTask")) {
			return IdRequest.class;
		} else if (op.equals("addPowerControlTask")) {
			return PowerControlTask.class;
		} else if (op.equals("removePowerControlTask")) {
			return IdRequest.class;
		} else if (op.equals("updatePowerControlTask")) {
			return PowerControlTask.class;
		} else if (op.equals("getPowerControlTaskInfo")) {
			return IdRequest.class;
		} else {
			return null;
		}
	}

	private String getPowerControlTask(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		// An id of -1 is rejected like a missing request, so the else branch at the end answers
		// with error code -1.
		if (reqData != null && reqData.getId() != -1) {
			CriteriaDescriptor crDes = null;
			if (context.jobRequest != null) {
				crDes = context.jobRequest.getCriteriaObj();
			}
			JobBaseResponse res = null;

			if (crDes != null) {

				// A non-null result from the check means the criteria can't be applied to
				// PowerControlTask, so that response is written at once without touching the
				// database.
				res = CriteriaObjHandler.checkCriteriaObj(
						PowerControlTask.class, crDes);
				if (res != null) {
					return writeJavaObjToResponse(resp, res);
				}
				PowerControlTask[] tasks = null;

				tasks = DatabaseAccess.getInstance()
						.getPowerControlTaskwithDetails(reqData.getId());
				// The full task list for the id is fetched first, and then CriteriaObjHandler
				// filters or shapes it according to the descriptor.
				res = CriteriaObjHandler.handleCriteriaObj(
						PowerControlTask.class, tasks, crDes);
			} else {
				JobResponse response = new JobResponse();
				response.setResponseObj(DatabaseAccess.getInstance()
						.getPowerControlTaskwithDetails(reqData.getId()));
				res = response;
			}
			// Only a JobResponse carries task data to post-process, so any other JobBaseResponse
			// is written unchanged. The payload is still checked to be a PowerControlTask array,
			// because the criteria path hands back whatever handleCriteriaObj produced.
			if (res instanceof JobResponse) {
				Object datas = ((JobResponse) res).getResponseObj();
				if (!(datas instanceof PowerControlTask[])) {
					return errorResponse(
							resp,
							context,
							-1895890944,
							"Invalid response data format!");
				}

				PowerControlTask[] tasks = (PowerControlTask[]) datas;
				// A single timestamp is taken for the whole loop, so every task is judged against
				// the same instant.
				Date currentTime = new Date();
				for (PowerControlTask task : tasks) {
					// start becomes true once the scheduled date is no longer in the future. A
					// task due at 10:00 and read at 09:30 gets false, while one read at 10:00
					// exactly or later gets true, since after() is false for equal times.
					if (task.getScheduled_date().after(currentTime)) {
						task.setStart(false);
					} else {
						task.setStart(true);
					}
				}

			}
			return writeJavaObjToResponse(resp, res);
		} else {
			return errorResponse(resp, context,
					-1,
					"request data is empty or in invalid format");
		}

	}

	private String addPowerControlTask(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		PowerControlTask reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (PowerControlTask) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,
					-1,
					"request data is empty or in invalid format");
		}

		IdResponse ret = new IdResponse();
		// PowerControl assigns the new task's id, and that id is returned to the caller wrapped in
		// an IdResponse.
		ret.setId(PowerControl.getInstance().addPowerControlTask(reqData));
		JobResponse response = new JobResponse();
		response.setResponseObj(ret);
		// The action is logged only after the add returns, so a failing add throws before any log
		// entry is made.
		ActionLogger.logTaskAction(context.user, "set", reqData.getTask_id(),
				reqData.getTask_name(), reqData.getGroup_id());
		return writeJavaObjToResponse(resp, response);

	}

	private String updatePowerControlTask(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		PowerControlTask reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (PowerControlTask) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,
					-1,
					"request data is empty or in invalid format");
		}

		// Unlike add, the edit is logged before the update runs, so the entry is written even if
		// the update then throws.
		ActionLogger.logTaskAction(context.user, "edit", reqData.getTask_id(),
				reqData.getTask_name(), reqData.getGroup_id());
		PowerControl.getInstance().updatePowerControlTask(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);

		return writeJavaObjToResponse(resp, response);

	}

	private String removePowerControlTask(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			// This handler reports a missing request with code 0, where the other handlers in this
			// class use -1.
			return errorResponse(resp, context,
					0,
					"request data is empty or in invalid format");
		}

		// log
		PowerControlTask pcTask = DatabaseAccess.getInstance()
				.getPowerControlTask(reqData.getId());
		// The task is read before removal so its name is still available for the log line, and
		// removal happens only after the line is written.
		ActionLogger.info("username=" + context.user + ",action=remove"
				+ ",task id=" + reqData.getId() + ",task name="
				+ pcTask.getTask_name());
		PowerControl.getInstance().removePowerControlTask(reqData.getId());
		JobResponse response = new JobResponse();
		response.setResponseObj(null);

		return writeJavaObjToResponse(resp, response);

	}

	private String getPowerControlTaskInfo(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		// Unlike getPowerControlTask, this handler does not check for an id of -1 and passes the
		// id straight to PowerControl.
		if (reqData == null) {
			return errorResponse(resp, context,
					-1,
					"request data is empty or in invalid format");
		}

		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res = null;

		if (crDes != null) {

			res = CriteriaObjHandler.checkCriteriaObj(
					PowerControlTaskInfo.class, crDes);
			if (res != null) {
				return writeJavaObjToResponse(resp, res);
			}

			// The task info from PowerControl is filtered by the descriptor here, while the
			// no-criteria branch returns the whole result as is.
			res = CriteriaObjHandler.handleCriteriaObj(
					PowerControlTaskInfo.class, PowerControl.getInstance()
							.getPowerControlTaskInfo(reqData.getId()), crDes);
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(PowerControl.getInstance()
					.getPowerControlTaskInfo(reqData.getId()));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);

	}

}
