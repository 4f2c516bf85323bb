package com.intel.console.server.global;

import com.intel.console.server.bean.JobRequest;

import javax.servlet.http.HttpSession;

/**
 * What BaseServlet parses from one request: the op, the JSON request, the session and the user
 * with role and authorisation domain.
 */
public class JobContext {
    public String op;
    public JobRequest jobRequest;
    public HttpSession session;
    public String user;
    public int userId;
    public String role;
    public int authDomain;
}
