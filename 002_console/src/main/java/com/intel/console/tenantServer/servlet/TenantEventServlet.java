/*
 * Serves the tenant console's event requests. doJob reads the op name from the job context and
 * routes it to one handler per op, and getRequestObjClass tells the base servlet which bean type
 * each op's request body is parsed into. Most handlers follow one pattern: fetch the typed request
 * object, answer with an error response if it is absent, call a static event, SNMP, mail or
 * settings service, and write a JobResponse back. Event queries and deletions are narrowed to
 * entities the logged-in user owns, by expanding a root id through getAllSubEntityIds and adding
 * an entityId filter. Event export takes two requests, and the query criteria pass between them
 * through the HTTP session.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.event.DisableSnmpEventRequest;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventDataRequest;
import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.bean.event.PredefinedEventSettingDataArray;
import com.intel.console.server.bean.event.RemoveNotificationData;
import com.intel.console.server.bean.event.SaveSnmpEventConfigurationRequest;
import com.intel.console.server.bean.event.SnmpEventData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.event.ExportEventData;
import com.intel.console.server.event.PredefinedEventSettingManager;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.snmpEvent.SnmpEventHandler;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.tenantServer.event.TenantMailProxy;
import com.intel.console.tenantServer.event.TenantSnmpTrapRecieverManager;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class TenantEventServlet extends TenantBaseServlet{

	private static final long serialVersionUID = -799539199168834090L;
	/**
	 * Error code passed to every errorResponse call in this servlet, both for missing or malformed
	 * request data and for an event result of the wrong type.
	 */
	private static final int ERR_RES_CODE = -1895890944;
	
	/**
	 * Maps each op name to the bean class its request body is parsed into. The cast in the
	 * matching handler must name the same class, or reading the request object fails with a
	 * ClassCastException. Ops with no entry here, such as getAlertCount or exportEventData, get
	 * null from getRequestObjClass, and their handlers never call getRequestObj.
	 */
	private static final HashMap<String, Class> REQUEST_OBJ_CLASS_MAP = new HashMap<String, Class>();
	
    private static final HashSet<String> VIEW_PRIVILEGE_OPS = new HashSet<String>();

    static {
        REQUEST_OBJ_CLASS_MAP.put("enumerateEventData", EventDataRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateNotifications", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateCreatedNotifications", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("addNotification", NotificationData.class);
        REQUEST_OBJ_CLASS_MAP.put("updateNotification", NotificationData.class);
        REQUEST_OBJ_CLASS_MAP.put("removeNotification", RemoveNotificationData.class);
        REQUEST_OBJ_CLASS_MAP.put("removeEventData", IdArrayRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("removeFilteredEvents", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getSnmpTrapReceivers", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getSnmpTrapReceiversCount", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("addSnmpTrapReceiver", SnmpTrapRecieverData.class);
        REQUEST_OBJ_CLASS_MAP.put("editSnmpTrapReceiver", SnmpTrapRecieverData.class);
        REQUEST_OBJ_CLASS_MAP.put("deleteSnmpTrapReceiver", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("testSnmpTrapReceiver", IdRequest.class);
		REQUEST_OBJ_CLASS_MAP.put("getEmailReceivers", IdRequest.class);
		REQUEST_OBJ_CLASS_MAP.put("getEmailReceiversCount", IdRequest.class);
		REQUEST_OBJ_CLASS_MAP.put("addEmailReceiver", EmailReceiverData.class);
		REQUEST_OBJ_CLASS_MAP.put("editEmailReceiver", EmailReceiverData.class);
		REQUEST_OBJ_CLASS_MAP.put("editEmailGroupConfig", EmailGroupConfig.class);
		REQUEST_OBJ_CLASS_MAP.put("deleteEmailReceiver", IdRequest.class);
		REQUEST_OBJ_CLASS_MAP.put("testEmailReceiver", IdRequest.class);
		REQUEST_OBJ_CLASS_MAP.put("getPredefinedEventSettings", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("configAlert", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("savePredefinedEventSettings", PredefinedEventSettingDataArray.class);
        REQUEST_OBJ_CLASS_MAP.put("isEmailAvailable", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateSnmpEventData", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getSnmpEventDetail", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("saveSnmpEventConfiguration", SaveSnmpEventConfigurationRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("acknowledgeSnmpEvent", IdArrayRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("disableSnmpEvent", DisableSnmpEventRequest.class);

        VIEW_PRIVILEGE_OPS.add("enumerateEventData");
        
        // Adds the ops that change notifications, events, trap receivers, mail receivers, the mail
        // group configuration or the predefined settings to the privilegedOps set inherited from
        // the base servlet. The read-only queries and the two test ops are not in this list.
        privilegedOps.addAll(
                Arrays.asList(
                        "addNotification",
                        "updateNotification",
                        "removeNotification",
                        "removeEventData",
                        "removeFilteredEvents",
                        "addSnmpTrapReceiver",
                        "editSnmpTrapReceiver",
                        "deleteSnmpTrapReceiver",
                        "editEmailGroupConfig",
                        "addEmailReceiver",
                        "editEmailReceiver",
                        "deleteEmailReceiver",
                        "savePredefinedEventSettings",
                        "configAlert"
                )
        );
    }

	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException {
		JobContext context = getJobContext(req);
		// Compares the op with each known name in turn. A name with no branch here reaches the
		// NotImplementedException at the end. A new op therefore needs a branch here and, if it
		// reads a request body, an entry in REQUEST_OBJ_CLASS_MAP.
		if (context.op.equals("enumerateEventData")) {
			return enumerateEventData(req, resp);
		} else if (context.op.equals("enumerateNotifications")) {
			return enumerateNotifications(req, resp);
		} else if (context.op.equals("enumerateCreatedNotifications")) {
			return enumerateCreatedNotifications(req, resp);
		} else if (context.op.equals("addNotification")) {
			return addNotification(req, resp);
		} else if (context.op.equals("updateNotification")) {
			return updateNotification(req, resp);
		} else if (context.op.equals("removeNotification")) {
			return removeNotification(req, resp);
		} else if (context.op.equals("removeEventData")) {
			return removeEventData(req, resp);
		} else if (context.op.equals("removeFilteredEvents")) {
			return removeFilteredEvents(req, resp);
		} else if (context.op.equals("getSnmpTrapReceivers")) {
			return getSnmpTrapRecievers(req, resp);
		} else if (context.op.equals("getSnmpTrapReceiversCount")) {
			return getSnmpTrapRecieversCount(req, resp);
		} else if (context.op.equals("addSnmpTrapReceiver")) {
			return addSnmpTrapReciever(req, resp);
		} else if (context.op.equals("editSnmpTrapReceiver")) {
			return editSnmpTrapReciever(req, resp);
		} else if (context.op.equals("deleteSnmpTrapReceiver")) {
			return deleteSnmpTrapReciever(req, resp);
		} else if (context.op.equals("testSnmpTrapReceiver")) {
			return testSnmpTrapReciever(req, resp);
		} else if (context.op.equals("getEmailGroupConfig")) {
			return getEmailGroupConfig(req, resp);
		} else if (context.op.equals("editEmailGroupConfig")) {
			return editEmailGroupConfig(req, resp);
		} else if (context.op.equals("getEmailReceivers")) {
			return getEmailReceivers(req, resp);
		} else if (context.op.equals("getEmailReceiversCount")) {
			return getEmailReceiversCount(req, resp);
		} else if (context.op.equals("addEmailReceiver")) {
			return addEmailReceiver(req, resp);
		} else if (context.op.equals("editEmailReceiver")) {
			return editEmailReceiver(req, resp);
		} else if (context.op.equals("deleteEmailReceiver")) {
			return deleteEmailReceiver(req, resp);
		} else if (context.op.equals("testEmailReceiver")) {
			return testEmailReceiver(req, resp);
		} else if (context.op.equals("getPredefinedEventSettings")) {
		    return getPredefinedEventSettings(req, resp);
		}  else if (context.op.equals("savePredefinedEventSettings")) {
		    return savePredefinedEventSettings(req, resp);
		}  else if (context.op.equals("getAlertCount")) {
		    return getAlertCount(req, resp);
		}  else if (context.op.equals("isEmailAvailable")) {
		    return isEmailAvailable(req, resp);
		} else if (context.op.equals("exportEventData")) {
			return exportEventData(req, resp);
		} else if (context.op.equals("exportEventDataDo")) {
			return exportEventDataDo(req, resp);
        } else if (context.op.equals("enumerateSnmpEventData")) {
			return enumerateSnmpEventData(req, resp);
        } else if (context.op.equals("getSnmpEventDetail")) {
			return getSnmpEventDetail(req, resp);
        } else if (context.op.equals("saveSnmpEventConfiguration")) {
			return saveSnmpEventConfiguration(req, resp);
        } else if (context.op.equals("acknowledgeSnmpEvent")) {
			return acknowledgeSnmpEvent(req, resp);
        } else if (context.op.equals("disableSnmpEvent")) {
			return disableSnmpEvent(req, resp);
		}

		throw new NotImplementedException(context.op);
	}

	/**
	 * Passes the event carried by the request to SnmpEventHandler.disableSnmpEvent and answers
	 * with a JobResponse that has no payload. A missing job request or request object produces the
	 * error response instead, and the handler is not called.
	 */
	private String disableSnmpEvent(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		
		JobContext context = getJobContext(req);
		JobBaseResponse response = new JobResponse();
		
		DisableSnmpEventRequest reqData = null;
		
		// parameter validation
		if (context.jobRequest != null)
			reqData = (DisableSnmpEventRequest) context.jobRequest.getRequestObj();
		
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");

		SnmpEventHandler.disableSnmpEvent(reqData.getEvent());

		return writeJavaObjToResponse(resp,response);
	}

	/**
	 * Acknowledges SNMP events by handing the request's id array to
	 * SnmpEventHandler.handleSnmpEvent, then writes a JobResponse with no payload.
	 */
	private String acknowledgeSnmpEvent(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		
		JobContext context = getJobContext(req);
		JobBaseResponse response = new JobResponse();
		
		IdArrayRequest reqData = null;
		
		// parameter validation
		if (context.jobRequest != null)
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");

		SnmpEventHandler.handleSnmpEvent(reqData.getId());
		
		return writeJavaObjToResponse(resp,response);
	}

	/**
	 * Forwards the configuration object from the request to SnmpEventHandler.modifySnmpEventRule.
	 * The answer carries no payload, so the only sign of success is that no error came back.
	 */
	private String saveSnmpEventConfiguration(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		
		JobContext context = getJobContext(req);
		JobBaseResponse response = new JobResponse();
		
		SaveSnmpEventConfigurationRequest reqData = null;
		
		// parameter validation
		if (context.jobRequest != null)
			reqData = (SaveSnmpEventConfigurationRequest) context.jobRequest.getRequestObj();
		
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");

		SnmpEventHandler.modifySnmpEventRule(reqData.getConf());
		
		return writeJavaObjToResponse(resp,response);
	}

	/**
	 * Looks up one SNMP event by the request's id and returns whatever
	 * SnmpEventHandler.getSnmpEventDetail yields as the response payload.
	 */
	private String getSnmpEventDetail(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		
		JobContext context = getJobContext(req);
        JobResponse response = new JobResponse();
        
		IdRequest reqData = null;
		
		// parameter validation
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");

        response.setResponseObj(SnmpEventHandler.getSnmpEventDetail(reqData.getId()));

		return writeJavaObjToResponse(resp,response);
	}

	/**
	 * Overrides the base servlet's hook that maps an op name to its request bean class. It is a
	 * plain map lookup, so an unknown op gives null.
	 */
	@Override
	protected Class getRequestObjClass(String op) {
		return REQUEST_OBJ_CLASS_MAP.get(op);
	}

	/**
	 * Reads no request data and applies no per-user filter. The payload is whatever
	 * EventReqHandler.getAlertCount returns.
	 */
	private String getAlertCount(HttpServletRequest req,
			HttpServletResponse resp) {
		JobResponse response = new JobResponse();
		
		response.setResponseObj(EventReqHandler.getAlertCount());

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Deletes the events that match the client's criteria and belong to entities under the
	 * requested root. The delete is limited to entities the logged-in user owns, because the
	 * entityId filter is built from getAllSubEntityIds.
	 */
	private String removeFilteredEvents(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		
		JobContext context = getJobContext(req);
		JobBaseResponse response = null;

		IdRequest reqData = null;

		// parameter validation
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");

		// Checks any client criteria against EventData's fields first. If the checker rejects
		// them, its error response is written unchanged. With no criteria, an empty descriptor is
		// used so that filters can still be added to it.
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null)
			crDes = context.jobRequest.getCriteriaObj();
		if (crDes != null) {
			JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class,
					crDes);
			if (errRes != null)
				return writeJavaObjToResponse(resp, errRes);
		} else {
			crDes = new CriteriaDescriptor();
		}
		// filter entity ID
		if (reqData.getId() != -1) {
			// Copies the client's existing filters into a list that can grow, so the entityId
			// filter can be added next to them instead of replacing them.
			ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
			FilterDescriptor[] tmpfds = crDes.getFilterObj();
			if (tmpfds != null) {
				for (int i = 0; i < tmpfds.length; i++) {
					fds.add(tmpfds[i]);
				}
			}
			// Expands the root into every owned entity id beneath it. If the user owns none, no
			// delete is issued and an empty success response is returned.
			ArrayList<String> allEntityIdsStrings = getAllSubEntityIds(reqData
					.getId(), context.userId);
			if (!allEntityIdsStrings.isEmpty()) {
				// Adds one entityId filter whose targets are every collected id. For example, root
				// 5 with owned children 6 and 8 gives the targets 5, 6 and 8, in map order, so
				// only events of those entities are removed.
				FilterDescriptor fd = new FilterDescriptor();
				fd.setField("entityId");
				fd.setOp("=");
				fd.setOpTarget(allEntityIdsStrings.toArray(new String[1]));
				fds.add(fd);
				crDes.setFilterObj(fds.toArray(new FilterDescriptor[1]));
				
				response = EventReqHandler.removeFilteredEvents(crDes);
			} else {
				JobResponse rep = new JobResponse();
				response = rep;
			}
		} else {
			// Root id -1 selects no entities, so nothing is deleted and a JobResponse with no
			// payload is returned.
			response = new JobResponse();
		}

		return writeJavaObjToResponse(resp, response);
	}
	/**
	 * Lists events under a root entity. It applies the client's criteria and narrows the result to
	 * entities the user owns. When the client asks for the login page, it jumps to the page where
	 * the events since login end. The final event array gets entity path information, and names
	 * replace ids in its notifications.
	 */
	private String enumerateEventData(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		
		JobContext context = getJobContext(req);
		JobBaseResponse response = null;

		EventDataRequest reqData = null;

		// parameter validation
		if (context.jobRequest != null)
			reqData = (EventDataRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");

		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null)
			crDes = context.jobRequest.getCriteriaObj();
		if (crDes != null) {
			JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class,
					crDes);
			if (errRes != null)
				return writeJavaObjToResponse(resp, errRes);
		} else {
			crDes = new CriteriaDescriptor();
		}
		
		// Ids -3 and -1 are answered with an empty event array and no query is run.
		if (reqData.getId() == -3 || reqData.getId() == -1)
		{
			 EventData[] ret = new EventData[] {};
		     JobResponse rep = new JobResponse();
		     rep.setResponseObj(ret);
		     response = rep;
		}
		else if (reqData.getId() != -1) {
			ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
			FilterDescriptor[] tmpfds = crDes.getFilterObj();
			if (tmpfds != null) {
				for (int i = 0; i < tmpfds.length; i++) {
					fds.add(tmpfds[i]);
				}
			}
			// The owned ids beneath the root become a single entityId filter. If the user owns no
			// such entity, the result is an empty event array.
			ArrayList<String> allEntityIdsStrings = getAllSubEntityIds(reqData
					.getId(), context.userId);
			if (!allEntityIdsStrings.isEmpty()) {
				FilterDescriptor fd = new FilterDescriptor();
				fd.setField("entityId");
				fd.setOp("=");
				fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
				fds.add(fd);

				// For the login-page view, setLoginEventData sets the time filter, the page number
				// and the final filters on crDes itself, so they are not set here.
				if (reqData.isGotoLoginPage())
					response = setLoginEventData(fds, crDes, req, reqData);
				else {
					crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
					response = EventReqHandler.enumerateEventData(crDes);
				}
			} else {
				 EventData[] ret = new EventData[] {};
			     JobResponse rep = new JobResponse();
			     rep.setResponseObj(ret);
			     response = rep;
			}
		} else {
			if (reqData.isGotoLoginPage())  {
				ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
				FilterDescriptor[] tmpfds = crDes.getFilterObj();
				if (tmpfds != null) {
					for (int i = 0; i < tmpfds.length; i++) {
						fds.add(tmpfds[i]);
					}
				}
				response = setLoginEventData(fds, crDes, req, reqData);
			}
			else
				response = EventReqHandler.enumerateEventData(crDes);
		}

		// Every successful result must carry an EventData array, including the empty arrays built
		// above; any other payload becomes an error response. A result that is not a JobResponse
		// skips this step and is written unchanged.
		if (response instanceof JobResponse) {
			Object datas = ((JobResponse) response).getResponseObj();
			if (datas instanceof EventData[]) {
				EventReqHandler.addEntityPathInfo((EventData[]) datas);
				EventReqHandler.replaceIdWithNameInNotification((EventData[])datas);
			} else {
				return super.errorResponse(resp, context, ERR_RES_CODE, "Invalid response data format!");
			}
		}
		
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Applies the same entity narrowing as enumerateEventData, but the criteria are checked
	 * against SnmpEventData fields and there is no special id or login-page handling. Id -1 still
	 * yields an empty array, because getAllSubEntityIds returns no ids for it.
	 */
	private String enumerateSnmpEventData(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		
		JobContext context = getJobContext(req);
		JobBaseResponse response = null;

        IdRequest reqData = null;

		// parameter validation
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");

		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null)
			crDes = context.jobRequest.getCriteriaObj();
		if (crDes != null) {
			JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(SnmpEventData.class,
					crDes);
			if (errRes != null)
				return writeJavaObjToResponse(resp, errRes);
		} else {
			crDes = new CriteriaDescriptor();
		}
		
			// filter entity ID
			ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
			FilterDescriptor[] tmpfds = crDes.getFilterObj();
			if (tmpfds != null) {
				for (int i = 0; i < tmpfds.length; i++) {
					fds.add(tmpfds[i]);
				}
			}
			ArrayList<String> allEntityIdsStrings = getAllSubEntityIds(reqData
					.getId(), context.userId);
			if (!allEntityIdsStrings.isEmpty()) {
				FilterDescriptor fd = new FilterDescriptor();
				fd.setField("entityId");
				fd.setOp("=");
				fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
				fds.add(fd);
				crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
				
				response = SnmpEventHandler.enumerateSnmpEventData(crDes);
			} else {
				SnmpEventData[] ret = new SnmpEventData[] {};
		        JobResponse rep = new JobResponse();
		        rep.setResponseObj(ret);
		        response = rep;
			}

		return writeJavaObjToResponse(resp, response);
	}
	/**
	 * Collects, as strings, the ids of every entity under rootId that the given user owns, the
	 * roots included. Root 0 expands to all data centers and -2 to all logical groups; -1 gives an
	 * empty list; any other value is taken as a single entity id. A root the user doesn't own is
	 * skipped together with its whole subtree. Inside an owned root, each descendant is checked on
	 * its own.
	 */
	public static ArrayList<String> getAllSubEntityIds(int rootId, int userId) throws ConsoleStubException {
		ArrayList<String> retArrayList = new ArrayList<String>();
		int[] roots = null;
		if (rootId == -1) {
			return retArrayList;
		} else if (rootId == 0) {
			roots = DcmStub.enumerateEntities(-1,
					EntityType.DATACENTER);
		} else if (rootId == -2) {
			roots = DcmStub.enumerateEntities(-1,
					EntityType.LOGICAL_GROUP);
		} else {
			roots = new int[1];
			roots[0] = rootId;
		}
		// Keyed by entity id, so an entity reached under more than one root, or as both a root and
		// a descendant, is listed only once. Because the values come from a HashMap, their order
		// is not defined.
		HashMap<Integer, String> idMap = new HashMap<Integer, String>();
		for (int id : roots) {
		    Property[] properties = DcmStub.getEntityProperties(id);		    
            if (!isEntityOwnedByTenantUser(properties, userId))
                continue;	    
			idMap.put(id, new Integer(id).toString());
			String entityType = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, properties);			
			// Node roots are not expanded. Every other type has all its descendants fetched in one
			// recursive call, and each descendant is then kept only if the user owns it.
			if (!entityType.equals(EntityType.NODE.name())) {				
				EntityDetailedInfo[] subs = DcmStub
						.enumerateEntitiesWithDetailsRecursively(id, null);
				for (EntityDetailedInfo subInfo : subs) {
				    if (!isEntityOwnedByTenantUser(subInfo.getEntityProperty(), userId))
		                continue;
					idMap.put(subInfo.getEntityId(), new Integer(subInfo.getEntityId()).toString());
				}
			}
		}
		retArrayList.addAll(idMap.values());
		return retArrayList;
	}
    
    /**
     * Returns true only when the entity's customized info holds the owner tag for userId, as
     * TenantDcModel.hasOwnerTag decides. Missing customized info counts as not owned. The entity
     * type property must name an EntityType constant, since valueOf throws for any other value.
     */
    private static boolean isEntityOwnedByTenantUser(Property[] properties, int userId) {
        String customizedInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, properties);
        EntityType entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, properties));
        
        // nodes and enclosures use a different separator in their owner tag
        String fieldSeparator = (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE)? "\u2800" : ":";
        // For example, user 42 on a data center gives the tag ownerid:42. On a node or an
        // enclosure, the other separator takes the colon's place.
        String ownerTag = "ownerid" + fieldSeparator + String.format("%d", userId);        
		if (customizedInfo != null && TenantDcModel.hasOwnerTag(customizedInfo, ownerTag))
		    return true;
	
        return false;
    }

	/**
	 * Chooses which page of events to show after login and marks where the login falls. A first
	 * query with a timestamp filter counts the events since login, and that count sets the page
	 * index. The time filter is then removed, and a second query fetches that page of all matching
	 * events. The session must hold the login time string under com.intel.dcm.login_time, and
	 * crDes must carry a pagination object.
	 */
	private JobResponse setLoginEventData(ArrayList<FilterDescriptor> fds,
			CriteriaDescriptor crDes, HttpServletRequest req, EventDataRequest reqData) throws ConsoleStubException,
			ConsoleIllegalArgumentException, ConsoleConfigException,
			ConsoleDbException, ConsoleSecurityException, IOException {
		JobResponse tempResponse;

		FilterDescriptor fdTime = new FilterDescriptor();
		fdTime.setField("timestamp");
		fdTime.setOp(">=");
		// The same string is used twice: once as the filter target and once, further down, to
		// build the Date used for the split mark.
		String loginTimeStr = (String) req.getSession().getAttribute("com.intel.dcm.login_time");
		fdTime.setOpTarget(new String[]{loginTimeStr});
		fds.add(fdTime);
		crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
		tempResponse = (JobResponse) EventReqHandler.enumerateEventData(crDes);
		
		PaginationDescriptor pageInfo = tempResponse.getCriteriaObj().getPaginationObj();
		// For example, 23 events since login at 10 rows per page gives ceil(2.3) = 3 pages, so
		// page 2 is requested. With no events since login, totalPages is 0 and page 0 is used.
		int totalPages = (int)Math.ceil((double)pageInfo.getTotalItemsCount()/(double)pageInfo.getRowCountPerPage());
		crDes.getPaginationObj().setCurrentPage(totalPages > 0 ? (totalPages-1) : 0);
		// Removes the same descriptor object added above, so the second query is no longer limited
		// to events since login.
		fds.remove(fdTime);
		crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
		JobResponse response = (JobResponse) EventReqHandler.enumerateEventData(crDes);
		
		// Parsed with the deprecated Date(String) constructor, so the session value must be in a
		// form that constructor accepts.
		Date loginTime = new Date(loginTimeStr);
		EventData[] events = (EventData[])response.getResponseObj();
		if (events == null || events.length <= 0) return response; 
		// Finds the first event older than the login and flags the event just before it as the
		// split point. For example, with events after, after and before the login, index 2 is
		// found and event 1 is flagged. If the first event is already older, nothing is flagged.
		int i = 0;
		for (i = 0; i < events.length; i++) {
			if (events[i].getTimestamp().before(loginTime)) {
				if (i >= 1)
					events[i-1].setLoginSplit(true);
				break;
			}
		}
		// If no event on the page is older than the login, the loop runs to the end and the last
		// event is flagged instead.
		if (i == events.length && i >= 1) {
			events[i-1].setLoginSplit(true);
		}
		return response;
	}

	/**
	 * First step of export. It checks the criteria and stores them in the session under
	 * EventDataCrDes. It then returns, as the payload, this request's URL with
	 * action=exportEventDataDo added. No events are read in this step.
	 */
	private String exportEventData(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);

		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null)
			crDes = context.jobRequest.getCriteriaObj();
		if (crDes != null) {
			JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class,
					crDes);
			if (errRes != null)
				return writeJavaObjToResponse(resp, errRes);
		} else {
			crDes = new CriteriaDescriptor();
		}

		// This session attribute is what carries the query to exportEventDataDo. A later call
		// replaces it, and neither export step removes it, so repeated downloads reuse the last
		// saved criteria.
		req.getSession().setAttribute("EventDataCrDes", crDes);
		String url = req.getRequestURL().toString();
		url += "?action=exportEventDataDo";

		JobResponse response = new JobResponse();
		response.setResponseObj(url);

		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Second step of export. It reruns the stored query and writes the events as a CSV attachment
	 * directly into the servlet response. It returns null on every path, because the body is
	 * written here instead of being returned as a JobResponse.
	 */
	private String exportEventDataDo(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ConsoleException {

		Object obj = req.getSession().getAttribute("EventDataCrDes");
		// Without an earlier exportEventData call in the same session there are no stored
		// criteria, so nothing is written and no headers are set.
		if (obj == null)
			return null;

		CriteriaDescriptor crDes = (CriteriaDescriptor)obj;

		PrintWriter writer = null;
		// Using csv for types of output file in response header
		resp.setContentType("text/csv; charset=UTF-8");
		// The attachment disposition makes browsers save the body as a file named EventData.csv
		// instead of showing it.
		resp.setHeader("Content-Disposition", "attachment; filename=EventData.csv");
		// The writer is obtained only after the content type is set, so it uses the UTF-8 charset.
		// The byte order mark written first lets spreadsheet programs detect that encoding.
		try {
			writer = resp.getWriter();
			// Write the UTF-8 BOM
			writer.print('\ufeff');
		} catch (Exception e) {
			return null;
		}

		try {

			// Runs the stored criteria exactly as exportEventData saved them. If the result is not
			// a JobResponse, or its payload is not an EventData array, the file holds only the
			// byte order mark.
			JobBaseResponse response = EventReqHandler.enumerateEventData(crDes);
			if (response instanceof JobResponse) {
				Object datas = ((JobResponse) response).getResponseObj();
				if (datas instanceof EventData[]) {
					ExportEventData worker = new ExportEventData(writer, (EventData[])datas);
					worker.export();
				}
			}


		} catch (Exception e) {
			// On failure, this message line follows whatever part of the CSV was already written.
			// The finally block closes the writer on every path after it was obtained.
			writer.println("Export measurement data failed with exception, please check log for more information.");
			return null;
		} finally {
			writer.close();
		}
		return null;
	}

	/**
	 * Returns the notifications that EventReqHandler lists as created for the request's id. With
	 * criteria, they are first checked against NotificationData and then applied to the fetched
	 * list by CriteriaObjHandler.handleCriteriaObj. Without criteria, the whole list is returned.
	 */
	private String enumerateCreatedNotifications(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;

		JobContext context = getJobContext(req);
		// parameter validation
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");

		CriteriaDescriptor crDes = null;
		JobBaseResponse res;
		if (context.jobRequest != null)
			crDes = context.jobRequest.getCriteriaObj();
		if (crDes != null) {
			res = CriteriaObjHandler.checkCriteriaObj(NotificationData.class, crDes);
			if (res != null)
				return writeJavaObjToResponse(resp, res);

			res = CriteriaObjHandler.handleCriteriaObj(NotificationData.class,
					EventReqHandler.enumerateCreatedNotifications(reqData.getId()),
					crDes);
		} else {
			JobResponse response = new JobResponse();
			response.setResponseObj(EventReqHandler.enumerateCreatedNotifications(reqData.getId()));
			res = response;
		}
		
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Unlike enumerateCreatedNotifications, this ignores any criteria in the request and returns
	 * the full list for the id.
	 */
	private String enumerateNotifications(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null)
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        if (reqData == null)
            return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        JobResponse response = new JobResponse();
        response.setResponseObj(EventReqHandler.enumerateNotifications(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

	/**
	 * Creates a notification and answers with an IdResponse holding the id that EventReqHandler
	 * assigned, not with a JobResponse.
	 */
	private String addNotification(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        NotificationData reqData = null;
        if (context.jobRequest != null)
            reqData = (NotificationData) context.jobRequest.getRequestObj();
        if (reqData == null)
            return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        int notificationId = EventReqHandler.addNotification(reqData);
        IdResponse response = new IdResponse();
        response.setId(notificationId);         
        return writeJavaObjToResponse(resp, response);
    }
	
    /**
     * Passes the whole notification bean to EventReqHandler.updateNotification. The answer has a
     * null payload.
     */
    private String updateNotification(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
         JobContext context = getJobContext(req);
         NotificationData reqData = null;
         if (context.jobRequest != null)
             reqData = (NotificationData) context.jobRequest.getRequestObj();
         if (reqData == null)
             return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
         EventReqHandler.updateNotification(reqData);
         JobResponse response = new JobResponse();
         response.setResponseObj(null);         
         return writeJavaObjToResponse(resp, response);
     }
    
    /**
     * Passes both the id and the isNotification flag from the request to
     * EventReqHandler.removeNotification, which decides what the id refers to.
     */
    private String removeNotification(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        RemoveNotificationData reqData = null;
        if (context.jobRequest != null)
            reqData = (RemoveNotificationData) context.jobRequest.getRequestObj();
        if (reqData == null)
            return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        EventReqHandler.removeNotification(reqData.getId(), reqData.isNotification());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);         
        return writeJavaObjToResponse(resp, response);
    }
    
    /**
     * Hands the whole IdArrayRequest to EventReqHandler.removeEventData and returns a null
     * payload.
     */
    private String removeEventData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdArrayRequest reqData = null;
        if (context.jobRequest != null)
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        if (reqData == null)
            return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        EventReqHandler.removeEventData(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);         
        return writeJavaObjToResponse(resp, response);
    }
    
	/**
	 * Returns the logged-in user's SNMP trap receivers as an array. The request must be present,
	 * but its id is not used; the user comes from the job context.
	 */
	private String getSnmpTrapRecievers(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		JobResponse response = new JobResponse();
		response.setResponseObj(TenantSnmpTrapRecieverManager.getInstance().getSnmpTrapRecievers(context.userId).toArray(new SnmpTrapRecieverData[0]));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Returns the logged-in user's trap receiver count, with the same rule: the request must
	 * exist, but only context.userId selects the data.
	 */
	private String getSnmpTrapRecieversCount(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		JobResponse response = new JobResponse();
		response.setResponseObj(TenantSnmpTrapRecieverManager.getInstance().getSnmpTrapRecieversCount(context.userId));
		return writeJavaObjToResponse(resp, response);
	}
	
	private String addSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		SnmpTrapRecieverData reqData = null;
		if (context.jobRequest != null) {
			reqData = (SnmpTrapRecieverData) context.jobRequest.getRequestObj();
			// Overwrites the owner id with the caller's user id before the manager sees the bean,
			// so the stored owner is the logged-in user whatever the client sent.
			if (reqData != null)
				reqData.setOwnerId(context.userId);
		}
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		TenantSnmpTrapRecieverManager.getInstance().addSnmpTrapReciever(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String editSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		SnmpTrapRecieverData reqData = null;
		if (context.jobRequest != null) {
			reqData = (SnmpTrapRecieverData) context.jobRequest.getRequestObj();
			// Applies the same owner overwrite as addSnmpTrapReciever before the edit is passed
			// on.
			if (reqData != null)
				reqData.setOwnerId(context.userId);
		}
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		TenantSnmpTrapRecieverManager.getInstance().editSnmpTrapReciever(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String deleteSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		// Passes the caller's user id along with the receiver id, so the manager receives both the
		// target and the user making the request.
		TenantSnmpTrapRecieverManager.getInstance().deleteSnmpTrapReciever(reqData.getId(), context.userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String testSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		// Calls the manager's test method with the receiver id and the caller's user id. The
		// answer carries no payload.
		TenantSnmpTrapRecieverManager.getInstance().testSnmpTrapReciever(reqData.getId(), context.userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Returns TenantMailProxy.isAvailable() as the payload. The mail handlers below check the same
	 * flag before each call to the proxy.
	 */
	private String isEmailAvailable(HttpServletRequest req,
	HttpServletResponse resp) throws IOException, ConsoleException
	{
		JobResponse response = new JobResponse();
		response.setResponseObj(TenantMailProxy.isAvailable());
		
		return writeJavaObjToResponse(resp, response);
	}

	private String getEmailReceivers(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		JobResponse response = new JobResponse();
		// When mail is unavailable the payload stays unset, so the client gets a success response
		// that holds no receiver array.
		if (TenantMailProxy.isAvailable())
			response.setResponseObj(TenantMailProxy.getInstance().getEmailReceivers(context.userId).toArray(new EmailReceiverData[0]));
		return writeJavaObjToResponse(resp, response);
	}
	
	private String getEmailReceiversCount(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		JobResponse response = new JobResponse();
		// As in getEmailReceivers, the count is left unset when mail is unavailable.
		if (TenantMailProxy.isAvailable())
			response.setResponseObj(TenantMailProxy.getInstance().getEmailReceiversCount(context.userId));
		return writeJavaObjToResponse(resp, response);
	}

	private String addEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		EmailReceiverData reqData = null;
		if (context.jobRequest != null) {
			reqData = (EmailReceiverData) context.jobRequest.getRequestObj();
			if (reqData != null)
				reqData.setOwnerId(context.userId);
		}
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		// When mail is unavailable the receiver is not stored, yet the client still gets a success
		// response.
		if (TenantMailProxy.isAvailable())
			TenantMailProxy.getInstance().addEmailReceiver(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String editEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		EmailReceiverData reqData = null;
		if (context.jobRequest != null) {
			reqData = (EmailReceiverData) context.jobRequest.getRequestObj();
			if (reqData != null)
				reqData.setOwnerId(context.userId);
		}
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		// As in addEmailReceiver, the owner is forced to the caller and the change is silently
		// dropped when mail is unavailable.
		if (TenantMailProxy.isAvailable())
			TenantMailProxy.getInstance().editEmailReceiver(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Returns the user's mail group configuration. When mail is unavailable, it returns a newly
	 * built EmailGroupConfig instead. No request object is read.
	 */
	private String getEmailGroupConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException {
		JobContext context = getJobContext(req);
		EmailGroupConfig reqData = new EmailGroupConfig();
		if (TenantMailProxy.isAvailable())
			reqData = TenantMailProxy.getInstance().getEmailGroupConfig(context.userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(reqData);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String editEmailGroupConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException {
		JobContext context = getJobContext(req);
		EmailGroupConfig reqData = null;
		if (context.jobRequest != null) {
	        reqData = (EmailGroupConfig) context.jobRequest.getRequestObj();
	        // The owner is forced to the caller before the configuration is saved. As with the
	        // other mail ops, the save is skipped when mail is unavailable.
	        if (reqData != null)
	            reqData.setOwnerId(context.userId);
	    }
	    if (reqData == null)
	        return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
	    if (TenantMailProxy.isAvailable())
	    	TenantMailProxy.getInstance().editEmailGroupConfig(reqData);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String deleteEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		// Both delete and test pass the caller's user id with the receiver id, and both are
		// skipped when mail is unavailable.
		if (TenantMailProxy.isAvailable())
			TenantMailProxy.getInstance().deleteEmailReceiver(reqData.getId(), context.userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String testEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null)
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		if (reqData == null)
			return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
		if (TenantMailProxy.isAvailable())
			TenantMailProxy.getInstance().testEmailReceiver(reqData.getId(), context.userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns the predefined event settings list from the shared manager. It reads no request data
	 * and is not filtered by user.
	 */
	private String getPredefinedEventSettings(HttpServletRequest req,
            HttpServletResponse resp) throws IOException, ConsoleException {
	    JobResponse response = new JobResponse();
	    response.setResponseObj(PredefinedEventSettingManager.getInstance().getEventSettingList());
	    return writeJavaObjToResponse(resp, response);
	}
	
	private String savePredefinedEventSettings(HttpServletRequest req,
            HttpServletResponse resp) throws IOException, ConsoleException {
	    JobContext context = getJobContext(req);
        PredefinedEventSettingDataArray reqData = null;
        // parameter validation
        if (context.jobRequest != null)
            reqData = (PredefinedEventSettingDataArray)context.jobRequest.getRequestObj();
        if (reqData == null)
            return super.errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        JobResponse response = new JobResponse();
        // Saves the settings array carried by the request through the shared manager. This op is
        // listed in privilegedOps.
        PredefinedEventSettingManager.getInstance().saveEventSettingList(reqData.getDataArray());
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
	}
}
