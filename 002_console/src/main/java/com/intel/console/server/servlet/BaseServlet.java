package com.intel.console.server.servlet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.ErrorObj;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobRequest;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleAuthenticationOngoing;
import com.intel.console.server.exception.ConsoleCSRFCheckException;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleRuntimeException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.global.CustomDateSerializer;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.security.InputFilter;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.login.DcmRolePrincipal;
import com.intel.console.server.login.DcmUserPrincipal;
import com.intel.console.server.login.UserMgmtHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * BaseServlet: base class of all servlets. Provides framework for servlets, including CSRF protection,
 * authorization, session state handling
 */
public abstract class BaseServlet extends HttpServlet {
    private static final long serialVersionUID = 77854200915121775L;

    private static final String JSON_STRING = "requestData";
    private static final String JOB_REQUEST_QUERY_STRING = "JobRequest";
    private static final String JOB_REQUEST_PART_NAME = "jobRequest";
    protected static final String REQ_RESERVED_JSON_STRING = "JSONRequestString";

    // operation context
    private static final String REQ_JOB_CONTEXT = "RequestJobContext";

    // request param
    protected static final String CHARSET_CANONICAL_NAME = "UTF-8";

    protected static final String NO_REQ_DATA = "request data is empty or in invalid format";

    // Console error codes, returned in the response body rather than as HTTP statuses.
    protected static final int Err_InvalidLicense = -2000;
    protected static final int Err_InsufficientPrivilege = -1000;
    protected static final int Err_NotAuthenticated = -1100;
    protected static final int Err_SessionExpired = -1200;

    /*
     * Shared by all derived servlets. Any derived servlet can add its privileged operations to this set so as to
     * block guest users from accessing these operations.
     */
    protected static final Set<String> privilegedOps = new HashSet<String>();
    protected static final Set<String> adminOps = new HashSet<>();

    /**
     * Runs once per servlet instance; the ADMIN_OPS property is split on "|" and ":" and ",", e.g.
     * "LicenseServlet:a,b|Other:c" adds a and b when constructing LicenseServlet.
     */
    public BaseServlet() {
        // Get the admin only ops from the configuration
        String adminOpsProp = Configuration.getProperty(InternalProperty.ADMIN_OPS.toString());

        // The format of this option is: ServletName1:op1,op2,op3|ServletName2:op4,op5,op6| ......
        for (String adminOpsPerServlet : adminOpsProp.split("\\|")) {
            // Entries without exactly one colon are skipped, so "Foo:a:b" and "Foo" add nothing;
            // no exception is raised for a malformed option.
            String[] parts = adminOpsPerServlet.split(":");
            if (parts.length != 2) {
                // ignore the bad ops
                continue;
            }

            /*
             *  Ensure the servlet access is to teh current servlet. This provides an additional check that only
             *  the related ops for that servlet is set.
             */
            if (parts[0] != null && this.getClass().getSimpleName().equals(parts[0])) {
                String[] ops = parts[1].split(",");
                if (ops.length > 0) {
                    // adminOps is static and shared, so ops added by one servlet's constructor
                    // remain visible to every servlet; duplicates collapse because it is a set.
                    adminOps.addAll(Arrays.asList(ops));
                }
            }
        }
    }

    protected void checkLicense(JobContext context) throws ConsoleInvalidLicenseException {
        LicenseManager.checkInstalledLicense();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        JobContext context = null;

        try {
            // getJobContext caches its result on the request, so later calls in preJob and doJob
            // reuse this same context instead of parsing the body again.
            context = getJobContext(req);
        } catch (ConsoleException ex) {
            // A fresh context is built here only so the error response can still echo the op and
            // request object; it is not stored on the request.
            context = new JobContext();
            context.op = req.getPathInfo();
            if (context.op != null) {
                // Strips the leading "/" of the path info, e.g. "/getLicenseInfo" becomes
                // "getLicenseInfo".
                context.op = context.op.substring(1);
            } else {
                context.op = new String("");
            }

            /* If the exception happens during parsing Json string to object, we have no chance to get JobRequest
             * object.
             */
            if (!(ex instanceof ConsoleIllegalArgumentException)) {
                try {
                    context.jobRequest = (JobRequest) getJobRequestFromReq(req, context.op);
                    if (context.jobRequest != null && context.jobRequest.getCriteriaObj() != null) {
                        context.jobRequest.getCriteriaObj().fixFilterDescriptor();
                    }
                } catch (ConsoleIllegalArgumentException e) {
                    // assure failure in above function does not cause us to fail the most important
                    // function of the method, ithat is, to return the true failure back to the caller.
                }
            }

            // This path reports the exception's own code and message, skipping the auth, license
            // and job steps entirely.
            errorResponse(resp, context, ex.getErrorCode(), ex.getMessage());
            return;
        }

        AppLogger.debug("begin processing " + context.op);

        try {
            preJob(req, resp);
        } catch (ConsoleAuthenticationOngoing ex) {
            // Authentication still in progress ends the request with nothing written by this
            // method.
            return;
        } catch (ConsoleAuthCheckException ex) {
            // not authenticated
            if (ex.getErrorCode() == -1895890941) {
                errorResponse(resp, context, Err_NotAuthenticated, ex.getMessage());
                return;
            }
            errorResponse(resp, context, Err_InsufficientPrivilege, ex.getMessage());
            return;
        } catch (ConsoleInvalidLicenseException ex) {
            errorResponse(resp, context, Err_InvalidLicense, ex.getMessage());
            return;
        } catch (ConsoleDbException ex) {
            // Database and security failures get the generic message, so their details never reach
            // the response body.
            errorResponse(resp, context, ex.getErrorCode(), ConsoleResource.getMessage("generic_error"));
            return;
        } catch (ConsoleSecurityException ex) {
            errorResponse(resp, context, ex.getErrorCode(), ConsoleResource.getMessage("generic_error"));
            return;
        } catch (ConsoleException ex) {
            errorResponse(resp, context, ex.getErrorCode(), ex.getMessage());
            return;
        }

        // Reached only when CSRF, authorization and license checks in preJob all passed.
        AppLogger.debug("prejob succeeded");

        String jobResponse = null;

        try {
            jobResponse = doJob(req, resp);
            AppLogger.debug("job succeeded");

            // postJob runs only after doJob returns without throwing; its failures fall into the
            // same handlers below.
            postJob(jobResponse, req, resp);
        } catch (ConsoleIllegalArgumentException ex) {
            // Argument errors are logged with the context and exception together, and the response
            // carries per-field errors.
            writeErrorLog(context, ex, false);
            errorResponseWithFieldInfo(resp, context, ex.getErrorCode(), ex);
        } catch (ConsoleDbException ex) {
            writeErrorLog(context, ex, true);
            errorResponse(resp, context, ex.getErrorCode(), ConsoleResource.getMessage("generic_error"));
        } catch (ConsoleConfigException ex) {
            writeErrorLog(context, ex, true);
            errorResponse(resp, context, ex.getErrorCode(), ConsoleResource.getMessage("generic_error"));
        } catch (ConsoleException ex) {
            writeErrorLog(context, ex, true);
            errorResponse(resp, context, ex.getErrorCode(), ex.getMessage());
        } catch (ConsoleRuntimeException ex) {
            // Does not need to localize as those messages are English
            writeErrorLog(context, ex, true);
            errorResponse(resp, context, ex.getErrorCode(), ex.getMessage());
        } catch (Exception ex) { // other general errors
            writeErrorLog(context, ex, true);
            // Anything not a console exception is reported with code -1 and the generic message.
            errorResponse(resp, context, -1, ConsoleResource.getMessage("generic_error"));
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST is handled identically to GET, so checks and dispatch depend only on op and
        // payload, not on the HTTP method.
        doGet(req, resp);
    }

    /**
     * checkCSRF: Validate the operation request is from initial Console backend, not a CSRF attack
     *
     * @param context JobContext
     * @throws ConsoleCSRFCheckException
     */
    protected void checkCSRF(JobContext context) throws ConsoleCSRFCheckException {
        String sessionId = null;
        if (context.session != null) {
            sessionId = context.session.getId();
            String atiCSRTId = null;
            if (context.jobRequest != null) {
                atiCSRTId = context.jobRequest.getAntiCSRFId();
            }
            // The anti-CSRF id in the request must equal the current session id; a missing job
            // request or id fails the check.
            if (atiCSRTId != null && atiCSRTId.equals(sessionId)) {
                return;
            }

            AppLogger.warn(String.format(
                    "A CSRF attack detected, Op:%1$s, jobRequest:%2$s",
                    context.op,
                    (context.jobRequest == null ? null : context.jobRequest.toString())));
            throw new ConsoleCSRFCheckException(ConsoleResource.getMessage("csrf_check_err"), -1911422205);

        } else {
            // With no valid session the failure is reported as an expired session rather than a
            // CSRF error.
            throw new ConsoleCSRFCheckException(ConsoleResource.getMessage("session_expired"), Err_SessionExpired);
        }
    }

    /**
     * preJob: Do various checks prior to job
     *
     * @param req  request
     * @param resp response
     * @throws ConsoleException
     * @throws UnsupportedEncodingException
     */
    protected void preJob(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, UnsupportedEncodingException {
        // Locale is set before any message lookup so errors from the checks below are localized
        // for this request.
        setLocale(req);
        JobContext context = getJobContext(req);

        // CSRF check for all the operations except login, getInstances and getLocale
        if (!(context.op.equals("login")
                || context.op.equals("getInstances")
                || context.op.equals("getLocale"))) {
            checkCSRF(context);
        }

        // Authorization runs after CSRF, so a request failing both is reported as a CSRF failure.
        checkAuth(context);

        // getLocale skips the license check so the client can load messages even without a valid
        // license.
        if (!context.op.equals("getLocale")) {
            checkLicense(context);
        }
    }

    /**
     * checkAuth: Verifies the user is authenticiated and allowed to run the operation.
     *
     * @param context JobContext storing request session and header data
     * @throws ConsoleAuthCheckException
     */
    protected void checkAuth(JobContext context) throws ConsoleAuthCheckException {
        // The context.role is set from the role principal saved in the session subject
        if (context.role == null) {
            // The user is not authenticated
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("not_authenticated"),
                    -1895890941);
        } else if ("dcm_tenantuser".equals(context.role)) {
            // check RBAC - Tenant users have no access to Console functions
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"),
                    -1895890943);
        } else if ("dcm_guest".equals(context.role) && privilegedOps.contains(context.op)
                || "dcm_poweruser".equals(context.role) && adminOps.contains(context.op)) {
            // check RBAC - verify user has permission to access the ops associated with this operation
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"),
                    -1895890943);
        }
    }

    /**
     * doJob: implemented by derived class to return response string, or serve file stream directly.
     *
     * @param req  - request
     * @param resp - response
     * @return String - json string
     * @throws ServletException, IOException, ConsoleException, ConsoleException
     */
    protected abstract String doJob(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, ConsoleException, ConsoleException;

    /**
     * Returning null means the requestObj field of the JSON is never bound and the job request
     * carries no request object.
     */
    protected abstract Class<? extends BaseBean> getRequestObjClass(String op);

    protected void postJob(String jobResponseObj, HttpServletRequest req, HttpServletResponse resp) {
        return;
    }

    /**
     * getJobContext: parse request and store the parsed result in the context
     *
     * @param req HttpServletRequest
     * @return JobContext
     * @throws ConsoleException, UnsupportedEncodingException
     */
    protected JobContext getJobContext(HttpServletRequest req) throws ConsoleException, UnsupportedEncodingException {
        // Look up the existing session, if any; no new session is created here.
        req.getSession(false);

        // The context is built once per request and cached as an attribute; later calls return it
        // unchanged.
        JobContext jobContext = (JobContext) req.getAttribute(REQ_JOB_CONTEXT);
        if (jobContext != null) {
            return jobContext;
        }

        jobContext = new JobContext();
        // The "action" parameter takes precedence over the path info for naming the op.
        jobContext.op = req.getParameter("action");
        if (jobContext.op == null) {
            jobContext.op = req.getPathInfo();
            if (jobContext.op != null) {
                jobContext.op = jobContext.op.substring(1);
            }
        }

        if (jobContext.op == null) {
            // Using empty string ensures getJobAuthDomain() will never be called with null argument.
            jobContext.op = new String("");
        }

        DcmUserPrincipal userPrincipal = UserMgmtHandler.getAuthedDcmUserPrincipal(req);
        if (userPrincipal != null) {
            jobContext.user = userPrincipal.getName();
            jobContext.userId = userPrincipal.getId();
        }

        // Only a valid requested session populates the session and role; otherwise user and
        // session are cleared and role stays null, so checkAuth rejects it.
        if (req.isRequestedSessionIdValid()) {
            jobContext.session = req.getSession(false);

            // DCM specific access control check
            Subject subject = (Subject) jobContext.session.getAttribute("javax.security.auth.subject");
            if (subject == null) {
                // A session without a subject gets an empty one stored, which yields no role
                // principal and thus a null role.
                subject = new Subject();
                jobContext.session.setAttribute("javax.security.auth.subject", subject);
            }

            Set<DcmRolePrincipal> roleSet = subject.getPrincipals(DcmRolePrincipal.class);
            if (!roleSet.isEmpty()) {
                // With several role principals only the first returned by the set's iterator is
                // used, so the choice is not defined by order.
                jobContext.role = roleSet.iterator().next().getName();
            } else {
                jobContext.role = null;
            }
        } else {
            jobContext.session = null;
            jobContext.user = null;
            jobContext.userId = 0;
        }
        // Parse failures here propagate as ConsoleIllegalArgumentException to doGet, which then
        // does not retry the parse.
        jobContext.jobRequest = (JobRequest) getJobRequestFromReq(req, jobContext.op);
        if (jobContext.jobRequest != null) {
            if (jobContext.jobRequest.getRequestObj() != null) {
            }
        }

        if (jobContext.jobRequest != null && jobContext.jobRequest.getCriteriaObj() != null) {
            jobContext.jobRequest.getCriteriaObj().fixFilterDescriptor();
        }

        if (jobContext.jobRequest != null) {
            // The request object is sanitized before the context is cached, so handlers only see
            // the filtered object.
            InputFilter.sanitizeObj(jobContext.jobRequest.getRequestObj());
        }

        jobContext.authDomain = this.getJobAuthDomain(jobContext, jobContext.op);

        req.setAttribute(REQ_JOB_CONTEXT, jobContext);

        return jobContext;
    }

    /**
     * getJobAuthDomain: Returns the auth domain to be used for the job.
     *
     * @param jobContext JobContext
     * @param op         Operation
     * @return int auth domain to be used for the job
     */
    protected int getJobAuthDomain(JobContext jobContext, String op) {
        return 0;
    }

    private Object getJobRequestFromReq(HttpServletRequest req, String op)
            throws UnsupportedEncodingException, ConsoleIllegalArgumentException {
        Enumeration<String> enumNames = req.getParameterNames();
        String jsonStr = null;

        // get json string from request parameters
        while (enumNames.hasMoreElements()) {
            String name = enumNames.nextElement();
            // The parameter name is matched case-insensitively, and the first match wins.
            if (name.equalsIgnoreCase(JSON_STRING)) {
                jsonStr = req.getParameter(name);
                break;
            }
        }

        if (jsonStr == null) {
            String jobRequestInQueryString = req.getParameter(JOB_REQUEST_QUERY_STRING);

            if (jobRequestInQueryString != null) {
                try {
                    // The query parameter was decoded as ISO-8859-1; re-reading its bytes as UTF-8
                    // restores multibyte characters before URL decoding.
                    jobRequestInQueryString = new String(
                            jobRequestInQueryString.getBytes("ISO-8859-1"), CHARSET_CANONICAL_NAME);
                    jsonStr = URLDecoder.decode(jobRequestInQueryString, CHARSET_CANONICAL_NAME);
                } catch (UnsupportedEncodingException e) {
                    AppLogger.warn("Unsupported encoding: " + e.getMessage());
                }
            }
        }

        // request body is only retrieved if not in query
        if (jsonStr == null) {

            // reuse the json string cached on the request earlier, if any
            String lastJsonStr = (String) req.getAttribute(REQ_RESERVED_JSON_STRING);
            // The body stream can be read only once, so later parses within the same request reuse
            // the cached string.
            if (lastJsonStr != null && !lastJsonStr.isEmpty()) {
                jsonStr = lastJsonStr;
            } else {
                StringBuilder requestBodyString = new StringBuilder();
                try {
                    InputStream sis = null;

                    // for multipart check if jobRequest part is available on the request, otherwise compatibility is
                    // maintained by returning the whole input stream and the json will be directly extracted
                    if (req.getContentType() != null
                            && req.getContentType().toLowerCase().contains("multipart/form-data")) {
                        // For multipart requests the jobRequest part is preferred; without it the
                        // whole body is read and must itself be JSON.
                        Part jobRequestPart = req.getPart(JOB_REQUEST_PART_NAME);
                        if (jobRequestPart != null) {
                            sis = jobRequestPart.getInputStream();
                        }
                    }

                    if (sis == null) {
                        sis = req.getInputStream();
                    }

                    // convert as much as possible of the request body to string - worst case scenario we won't have
                    // json an the checks
                    // will notice and not proceed with the request
                    try (InputStreamReader isr = new InputStreamReader(sis, CHARSET_CANONICAL_NAME)) {
                        int len = 0;
                        while (true) {
                            char[] chars = new char[90];
                            len = isr.read(chars, 0, chars.length);
                            if (len == -1) {
                                break;
                            }
                            requestBodyString.append(new String(chars, 0, len));
                        }
                    }
                } catch (IOException e) {
                    AppLogger.warn("Read Json Object from request body failed with" + e.getMessage());
                } catch (ServletException e) {
                    e.printStackTrace();
                }
                // An empty or unreadable body returns null without throwing, so the context simply
                // has no job request.
                if (requestBodyString.toString().isEmpty()) {
                    AppLogger.warn(String.format("A malformed json request:%s", req.toString()));
                    return null;
                }

                jsonStr = requestBodyString.toString();
                // cache the json on the request
                req.setAttribute(REQ_RESERVED_JSON_STRING, jsonStr);
            }
        } else {
            // the json was found in the request parameters; cache it as well
            req.setAttribute(REQ_RESERVED_JSON_STRING, jsonStr);
        }

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Dates in the request must match this pattern including a zone suffix, e.g.
            // "2020-01-02 03:04:05UTC".
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz");
            objectMapper.setDateFormat(df);
            Class requestObjClass = getRequestObjClass(op);
            Object obj = null;
            if (requestObjClass != null) {
                JsonNode jn = objectMapper.readTree(jsonStr);
                // Only the requestObj subtree is bound to the op-specific class; it is then set on
                // the JobRequest, replacing whatever the generic parse produced.
                JsonNode jsonNode = jn.get("requestObj");
                if (jsonNode != null) {
                    obj = objectMapper.readValue(jsonNode.toString(), requestObjClass);
                    if (obj == null) {
                        AppLogger.warn(String.format("A malformed request obj:%s", jsonStr));
                    }
                }
            }
            JobRequest jobRequest = objectMapper.readValue(jsonStr, JobRequest.class);
            jobRequest.setRequestObj(obj);
            return jobRequest;
        } catch (Exception ex) {
            AppLogger.info("Parse Json Object failed with" + ex.getMessage());
            // Any parse or binding failure, including malformed JSON, becomes an illegal-format
            // argument error.
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("invalid_input"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT,
                    -1912471549);
        }
    }

    /**
     * Returns null instead of throwing when parsing fails, so callers must check for null.
     */
    protected static Object getJavaObjFromJsonStr(String jsonStr, Class javaClass) {
        Object obj = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            obj = objectMapper.readValue(jsonStr, javaClass);
            return obj;
        } catch (Exception ex) {
            AppLogger.info("Parse Json Object failed with" + ex.getMessage());
        }
        return null;
    }

    protected static Object getJavaObjFromReq(HttpServletRequest req, Class javaClass) {
        Enumeration<String> enumNames = req.getParameterNames();
        String jsonStr = null;

        while (enumNames.hasMoreElements()) {
            String name = enumNames.nextElement();
            if (name.equalsIgnoreCase(JSON_STRING)) {
                jsonStr = req.getParameter(name);
                break;
            }
        }

        // Unlike getJobRequestFromReq, this only looks at the requestData parameter, never the
        // query string or body.
        if (jsonStr == null) {
            return null;
        }

        return getJavaObjFromJsonStr(jsonStr, javaClass);
    }

    /**
     * Returns the written JSON, or null when no writer is available or serialization fails; in
     * those cases nothing is written.
     */
    protected static String writeJavaObjToResponse(HttpServletResponse resp, Object obj) {
        resp.setCharacterEncoding(CHARSET_CANONICAL_NAME);
        resp.setContentType("text/html");

        PrintWriter writer = null;
        try {
            writer = resp.getWriter();
        } catch (Exception ex) {
            return null;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        SimpleModule myModule = new SimpleModule();
        myModule.addSerializer(Date.class, new CustomDateSerializer());
        objectMapper.registerModule(myModule);

        String jsonStr = null;
        try {
            jsonStr = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (JsonProcessingException ex) {
            AppLogger.error(ex.getMessage());
            return null;
        }

        try {
            writer.print(jsonStr);
            writer.flush();
            // Closing the writer ends the response, so nothing can be written after this call.
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonStr;
    }

    protected void writeErrorLog(Object msg, Exception e, boolean dumpException) {
        try {
            if (dumpException) {
                // When dumpException is true only the message is logged, without the exception
                // itself.
                AppLogger.error(msg.toString());
            } else {
                AppLogger.error(msg == null ? e.toString() : msg.toString() + " - " + e);
            }
            Throwable t = e.getCause();
            // Chained SQL exceptions are walked so every linked database message is logged.
            if (t != null && t instanceof SQLException) {
                SQLException se = (SQLException) t;
                do {
                    AppLogger.error(se.getMessage());
                } while ((se = se.getNextException()) != null);
            }
        } catch (Exception ex) {
        }
    }

    protected String errorResponse(HttpServletResponse resp, JobContext context, int code, String msg)
            throws IOException {
        JobErrorResponse errRes = new JobErrorResponse();
        errRes.setResponseCode(code);
        // The message is carried only inside the error object; the top-level error message is
        // always left null.
        errRes.setErrorMessage(null);

        String extMsg = msg;

        ErrorObj errObj = new ErrorObj(extMsg, null);
        errRes.setErrorObj(errObj);
        // The parsed request object is echoed back so the client can match the error to its
        // request.
        if (context.jobRequest != null) {
            errRes.setRequestObj(context.jobRequest.getRequestObj());
        }

        return writeJavaObjToResponse(resp, errRes);
    }

    protected String errorResponseWithFieldInfo(
            HttpServletResponse resp, JobContext context, int code, ConsoleIllegalArgumentException e)
            throws IOException {
        JobErrorResponse errRes = new JobErrorResponse();
        errRes.setResponseCode(code);
        errRes.setErrorMessage(null);
        ErrorObj errObj = new ErrorObj(e.getMessage(), e.getFieldErrors());
        errRes.setErrorObj(errObj);
        if (context.jobRequest != null) {
            errRes.setRequestObj(context.jobRequest.getRequestObj());
        }

        return writeJavaObjToResponse(resp, errRes);
    }

    protected void setLocale(HttpServletRequest req) {
        Locale reqLocale = req.getLocale();
        // The locale is stored in ConsoleResource rather than per request, so it applies to
        // whatever uses that resource afterwards.
        if (!reqLocale.equals(ConsoleResource.getLocale())) {
            ConsoleResource.setLocale(reqLocale);
        }
    }
}
