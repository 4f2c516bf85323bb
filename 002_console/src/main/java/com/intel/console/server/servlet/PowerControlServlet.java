/*
 * Serves the console's power policies, EPR tasks and scheduled power-control tasks, dispatching
 * each op name to a private handler. Most handlers cast the request object from the job context to
 * the bean type that getRequestObjClass names for the op, answer with an error response when it is
 * absent, call PolicyControl, PowerControl or DatabaseAccess, and write a JobResponse. The
 * state-changing ops are registered as privileged in the static block, and all but power on and
 * off write an ActionLogger entry naming the acting user. The read ops that take a criteria
 * descriptor check it first, then pass their results with it through CriteriaObjHandler.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.console.server.bean.policyControl.SetStateRequest;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.powercontrol.PowerControl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PowerControlServlet extends BaseServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Runs once at class load and adds every state-changing op to the inherited privilegedOps
     * collection; the six get ops are left out. When an op is added, this list, doJob and
     * getRequestObjClass need to stay in step.
     */
    static
    {
        /*
         * privilegedOps
         */
        privilegedOps.addAll(Arrays.asList("addEPRTasks", "removeEPRTasks", "setPolicy",
                "updatePolicy", "removePolicies", "setPolicyState", "powerOnServer", "powerOffServer",
                "addPowerControlTask", "removePowerControlTask", "updatePowerControlTask"));
    }

    /**
     * Matches context.op against each supported op in turn; an unknown op returns null. Since
     * equals is called on context.op, it must be non-null by the time this runs.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, ConsoleException, ConsoleException
    {
        JobContext context = getJobContext(req);
        if (context.op.equals("addEPRTasks"))
        {
            return addEPRTasks(req, resp);
        }
        else if (context.op.equals("getEPRTasks"))
        {
            return getEPRTaskInfo(req, resp);
        }
        else if (context.op.equals("removeEPRTasks"))
        {
            return deleteEPRTasks(req, resp);
        }
        else if (context.op.equals("setPolicy"))
        {
            return setPolicy(req, resp);
        }
        else if (context.op.equals("updatePolicy"))
        {
            return updatePolicy(req, resp);
        }
        else if (context.op.equals("getPolicies"))
        {
            return getPolicies(req, resp);
        }
        else if (context.op.equals("removePolicies"))
        {
            return removePolicies(req, resp);
        }
        else if (context.op.equals("setPolicyState"))
        {
            return setPolicyState(req, resp);
        }
        else if (context.op.equals("getDirectChildren"))
        {
            return getDirectChildren(req, resp);
        }
        else if (context.op.equals("getEPRActionData"))
        {
            return getEPRActionData(req, resp);
        }
        else if (context.op.equals("powerOnServer"))
        {
            return powerOnServer(req, resp);
        }
        else if (context.op.equals("powerOffServer"))
        {
            return powerOffServer(req, resp);
        }
        else if (context.op.equals("addPowerControlTask"))
        {
            return addPowerControlTask(req, resp);
        }
        else if (context.op.equals("getPowerControlTask"))
        {
            return getPowerControlTask(req, resp);
        }
        else if (context.op.equals("getPowerControlTaskInfo"))
        {
            return getPowerControlTaskInfo(req, resp);
        }
        else if (context.op.equals("removePowerControlTask"))
        {
            return removePowerControlTask(req, resp);
        }
        else if (context.op.equals("updatePowerControlTask"))
        {
            return updatePowerControlTask(req, resp);
        }
        return null;
    }

    /**
     * Maps each op to the bean class its handler casts the request object to. getEPRTasks has no
     * entry and gets null, matching its handler, which reads no request. compareTo returning 0 is
     * the same test as equals.
     */
    @Override
    protected Class<? extends BaseBean> getRequestObjClass(final String op)
    {
        if (op.compareTo("addEPRTasks") == 0)
        {
            return IdArrayRequest.class;
        }
        else if (op.compareTo("removeEPRTasks") == 0)
        {
            return IdArrayRequest.class;
        }
        else if (op.equals("setPolicy"))
        {
            return PolicyData.class;
        }
        else if (op.equals("updatePolicy"))
        {
            return PolicyData.class;
        }
        else if (op.equals("getPolicies"))
        {
            return IdRequest.class;
        }
        else if (op.equals("removePolicies"))
        {
            return IdArrayRequest.class;
        }
        else if (op.equals("setPolicyState"))
        {
            return SetStateRequest.class;
        }
        else if (op.equals("getDirectChildren"))
        {
            return IdRequest.class;
        }
        else if (op.equals("getEPRActionData"))
        {
            return IdRequest.class;
        }
        else if (op.equals("powerOnServer"))
        {
            return IdRequest.class;
        }
        else if (op.equals("powerOffServer"))
        {
            return IdRequest.class;
        }
        else if (op.equals("addPowerControlTask"))
        {
            return PowerControlTask.class;
        }
        else if (op.equals("getPowerControlTask"))
        {
            return IdRequest.class;
        }
        else if (op.equals("getPowerControlTaskInfo"))
        {
            return IdRequest.class;
        }
        else if (op.equals("removePowerControlTask"))
        {
            return IdRequest.class;
        }
        else if (op.equals("updatePowerControlTask"))
        {
            return PowerControlTask.class;
        }
        return null;
    }

    /**
     * Error code 0 for a missing request; otherwise the children PolicyControl returns for the
     * request's id are wrapped unchanged.
     */
    private String getDirectChildren(HttpServletRequest req, HttpServletResponse resp) throws
            ConsoleException, IOException
    {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(PolicyControl.getDirectChildren(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * State 1 is logged as enable; any other value, such as 0 or 2, is logged as disable. The
     * state change runs before the log call, so if PolicyControl.setPolicyState throws, no log
     * entry is written.
     */
    private String setPolicyState(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException
    {
        SetStateRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (SetStateRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        String op = null;
        if (reqData.getState() == 1)
        {
            op = "enable";
        }
        else
        {
            op = "disable";
        }
        PolicyControl.setPolicyState(reqData);
        ActionLogger.logPolicyAction(context.user, op, reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Each policy's description is fetched from DcmStub and logged before
     * PolicyControl.removePolicies runs. An empty id array logs nothing and still calls the
     * removal.
     */
    private String removePolicies(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException
    {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        int[] policyIds = reqData.getId();
        for (int policyId : policyIds)
        {
            String policyName = DcmStub.getPolicyDataEx(policyId).getPolicyDescription();
            ActionLogger.info("username=" + context.user + ",action=remove,policy id=" + policyId +
                    ",policy name=" + policyName);
        }
        PolicyControl.removePolicies(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * With a criteria descriptor, an invalid one is answered with the error from checkCriteriaObj
     * as it stands; a valid one is applied to the policy list for the request id by
     * handleCriteriaObj. Without a descriptor, the list is wrapped as is in a JobResponse.
     */
    private String getPolicies(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException
    {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null)
            crDes = context.jobRequest.getCriteriaObj();
        JobBaseResponse res;

        if (crDes != null)
        {
            res = CriteriaObjHandler.checkCriteriaObj(PolicyData.class, crDes);
            if (res != null)
            {
                return writeJavaObjToResponse(resp, res);
            }

            res = CriteriaObjHandler.handleCriteriaObj(PolicyData.class, PolicyControl.
                    getPolicies(reqData), crDes);
        }
        else
        {
            JobResponse response = new JobResponse();
            response.setResponseObj(PolicyControl.getPolicies(reqData));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * The policy is saved first; the entity's full path is then looked up only to build the log
     * line, which records the policy id, name, entity id and path.
     */
    private String setPolicy(HttpServletRequest req, HttpServletResponse resp) throws
            IOException, ConsoleException
    {
        PolicyData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (PolicyData) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        PolicyControl.setPolicy(reqData);
        int entityId = reqData.getEntityId();
        EntityFullPath fullPathName = DataAccess.getFullPathName(entityId);
        ActionLogger.
                info("username=" + context.user + ",action=set,policy id=" + reqData.getPolicyId()
                        + ",policy name=" + reqData.getName() + ",entity id=" + entityId + ",entity name="
                        + fullPathName.pathString);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Unlike setPolicy, the edit is logged before the update, so an update that throws still
     * leaves an edit entry in the log.
     */
    private String updatePolicy(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException
    {
        PolicyData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (PolicyData) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        ActionLogger.logPolicyAction(context.user, "edit", reqData.getPolicyId());

        PolicyControl.updatePolicy(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Every id in the request is treated as a room and logged with "Enabling EPR" before all of
     * them go to PolicyControl.addEPRTasks in a single call.
     */
    private String addEPRTasks(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException
    {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int[] rooms = reqData.getId();
        for (int roomId : rooms)
        {
            ActionLogger.logEPRAction(context.user, "Enabling EPR", roomId);
        }
        PolicyControl.addEPRTasks(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Needs no request bean; replies with whatever PolicyControl.getEPRTaskInfo returns.
     */
    private String getEPRTaskInfo(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException
    {
        JobResponse response = new JobResponse();
        response.setResponseObj(PolicyControl.getEPRTaskInfo());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Mirrors addEPRTasks: each room id is logged with "Disabling EPR" before
     * PolicyControl.removeEPRTasks gets the whole array.
     */
    private String deleteEPRTasks(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException
    {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        int[] rooms = reqData.getId();
        for (int roomId : rooms)
        {
            ActionLogger.logEPRAction(context.user, "Disabling EPR", roomId);
        }
        PolicyControl.removeEPRTasks(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Unlike the other criteria handlers, this one replaces a missing descriptor with a new empty
     * CriteriaDescriptor, so handleCriteriaObj runs in both cases. For example, id 0 gives an
     * empty array with no PolicyControl call, while id 5 with no criteria sends the action data
     * for 5 through handleCriteriaObj with the default descriptor.
     */
    private String getEPRActionData(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null;
        IdRequest reqData = null;
        if (context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null)
        {
            return errorResponse(resp, context, -1911291897, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null)
        {
            crDes = context.jobRequest.getCriteriaObj();
        }

        // An invalid descriptor is answered with its error object before any data is read.
        if (crDes != null)
        {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EPRActionInfo.class, crDes);
            if (errRes != null)
            {
                return writeJavaObjToResponse(resp, errRes);
            }
        }
        else
        {
            crDes = new CriteriaDescriptor();
        }
        // Ids of zero and below yield an empty EPRActionInfo array, not an error response.
        if (reqData.getId() <= 0)
        {
            EPRActionInfo[] ret = new EPRActionInfo[0];
            JobResponse rep = new JobResponse();
            rep.setResponseObj(ret);
            response = rep;
        }
        else
        {
            response = CriteriaObjHandler.handleCriteriaObj(EPRActionInfo.class,
                    PolicyControl.getEPRActionData(reqData.getId()),
                    crDes);
        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the IdRequest straight to PolicyControl. With powerOffServer, it is the only
     * privileged op in this servlet that writes no action log entry.
     */
    private String powerOnServer(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException
    {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        PolicyControl.powerOnServer(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same shape as powerOnServer: error code 0 for a missing request, no log entry and an empty
     * success response.
     */
    private String powerOffServer(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException
    {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        PolicyControl.powerOffServer(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The id returned by addPowerControlTask is wrapped in an IdResponse as the payload. The log
     * entry is written after the add and uses the task id from the request bean, not the returned
     * id.
     */
    private String addPowerControlTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException
    {
        PowerControlTask reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (PowerControlTask) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        IdResponse ret = new IdResponse();
        ret.setId(PowerControl.getInstance().addPowerControlTask(reqData));
        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        ActionLogger
                .logTaskAction(context.user, "set", reqData.getTask_id(), reqData.getTask_name(),
                        reqData.getGroup_id());
        return writeJavaObjToResponse(resp, response);
    }

    private String updatePowerControlTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException
    {
        PowerControlTask reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (PowerControlTask) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        // The edit is logged before the update, so an update that throws still leaves this entry.
        ActionLogger
                .logTaskAction(context.user, "edit", reqData.getTask_id(), reqData.getTask_name(),
                        reqData.getGroup_id());
        PowerControl.getInstance().updatePowerControlTask(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The stored task is read from DatabaseAccess before PowerControl removes it, so its name can
     * go into the log line.
     */
    private String removePowerControlTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException
    {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null)
        {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        PowerControlTask pcTask = DatabaseAccess.getInstance().getPowerControlTask(reqData.getId());
        ActionLogger.info("username=" + context.user + ",action=remove,task id=" + reqData.getId() +
                ",task name=" + pcTask.getTask_name());

        PowerControl.getInstance().removePowerControlTask(reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same criteria pattern as getPolicies: an invalid descriptor returns its error, a valid one
     * is applied by handleCriteriaObj, and no descriptor wraps PowerControl's task info for the
     * request id as is.
     */
    private String getPowerControlTaskInfo(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException
    {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null)
            reqData = (IdRequest) context.jobRequest.getRequestObj();

        if (reqData == null)
        {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null)
        {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null)
        {
            res = CriteriaObjHandler.checkCriteriaObj(PowerControlTaskInfo.class, crDes);
            if (res != null)
            {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler.
                    handleCriteriaObj(PowerControlTaskInfo.class, PowerControl.getInstance()
                            .getPowerControlTaskInfo(reqData.getId()), crDes);
        }
        else
        {
            JobResponse response = new JobResponse();
            response.setResponseObj(PowerControl.getInstance().
                    getPowerControlTaskInfo(reqData.getId()));
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * A request id of -1 is rejected like a missing request. Tasks with details come from
     * DatabaseAccess, through criteria handling when a descriptor is given, and then each task's
     * start flag is recomputed against the current time before the reply is written.
     */
    private String getPowerControlTask(HttpServletRequest req, HttpServletResponse resp) throws
            ConsoleException, IOException
    {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null || reqData.getId() == -1)
        {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null)
        {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null)
        {
            res = CriteriaObjHandler.checkCriteriaObj(PowerControlTask.class, crDes);
            if (res != null)
            {
                return writeJavaObjToResponse(resp, res);
            }
            // The full detailed task array for the id is loaded before the criteria are applied to
            // it.
            PowerControlTask[] tasks = DatabaseAccess.getInstance()
                    .getPowerControlTaskwithDetails(reqData.getId());
            res = CriteriaObjHandler.handleCriteriaObj(PowerControlTask.class, tasks, crDes);
        }
        else
        {
            JobResponse response = new JobResponse();
            response.setResponseObj(DatabaseAccess.getInstance()
                    .getPowerControlTaskwithDetails(reqData.getId()));
            res = response;
        }

        // A criteria result that is not a JobResponse is written unchanged and skips the
        // start-flag pass; a JobResponse whose payload is not a PowerControlTask array is replaced
        // by an error response.
        if (res instanceof JobResponse)
        {
            Object datas = ((JobResponse) res).getResponseObj();
            if (!(datas instanceof PowerControlTask[]))
            {
                return errorResponse(resp, context, -1895890944, "Invalid response data format!");
            }
            PowerControlTask[] tasks = (PowerControlTask[]) datas;

            // a task counts as started once its scheduled date is reached
            Date currentTime = new Date();
            // For example, a task scheduled an hour from now gets start false, while one scheduled
            // for this exact millisecond or earlier gets start true, because after() is strict.
            for (PowerControlTask task : tasks)
            {
                if (task.getScheduled_date().after(currentTime))
                {
                    task.setStart(false);
                }
                else
                {
                    task.setStart(true);
                }
            }
        }

        return writeJavaObjToResponse(resp, res);
    }
}
