package com.intel.console.server.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.security.SecurityUtility;
import com.intel.console.server.license.LicenseFilter;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpSession;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Test support: a console op as a client sends it (the op in the path info, the JSON body with the
 * session's anti-CSRF id), run by the servlet's doJob, which is behind the licence check.
 */
public final class ServletJobs {

    private static final String PASSWORD = "Jobs#pw1";

    private ServletJobs() {
    }

    /**
     * Logs in (as a console account) a user stored as UserMgmtHandler.createUser stores one, of the user type
     * given (0: super administrator, 4: tenant).
     */
    public static HttpSession login(String name, int type) throws Exception {
        String salt = SecurityUtility.generateSalt();
        try (Connection conn = ConnectionProvider.getConnection();
                PreparedStatement insert = conn.prepareStatement("INSERT INTO \"T_User\"(name, password, salt, type,"
                        + " account_type) SELECT ?, ?, ?, ?, 0 WHERE NOT EXISTS (SELECT 1 FROM \"T_User\" WHERE name = ?)")) {
            insert.setString(1, name);
            insert.setString(2, SecurityUtility.generateSaltHash(PASSWORD, salt));
            insert.setString(3, SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(salt));
            insert.setInt(4, type);
            insert.setString(5, name);
            insert.executeUpdate();
        }
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/console/LoginServlet/login");
        req.setPathInfo("/login");
        req.setRequestedSessionIdValid(false);
        req.setContent(("{\"requestObj\":{\"type\":0,\"name\":\"" + name + "\",\"password\":\"" + PASSWORD
                + "\"}}").getBytes(StandardCharsets.UTF_8));
        new MockFilterChain(new LoginServlet(), new LicenseFilter()).doFilter(req, new MockHttpServletResponse());
        return req.getSession(false);
    }

    /** The servlet's doJob for the op with the request object (JSON, or null); its answer, parsed. */
    public static JsonNode run(BaseServlet servlet, HttpSession session, String op, String requestObj) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/console/Servlet/" + op);
        req.setPathInfo("/" + op);
        req.setSession(session);
        req.setRequestedSessionIdValid(true);
        req.setContent(("{\"antiCSRFId\":\"" + session.getId() + "\""
                + (requestObj == null ? "" : ",\"requestObj\":" + requestObj) + "}").getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse resp = new MockHttpServletResponse();
        String answer = servlet.doJob(req, resp);
        return new ObjectMapper().readTree(answer != null ? answer : resp.getContentAsString());
    }
}
