/*
 * Drives the console's first requests end to end through the Spring mock servlet API. Each request
 * passes LicenseFilter and then the servlet, and the JSON written to the response is parsed for
 * the asserts. Administrators are inserted straight into the user table under a per-run name
 * prefix, then logged in through LoginServlet, whose session carries the later requests. The class
 * setup starts the test database and LicenseManager; teardown closes the manager and deletes every
 * user with that prefix.
 */
package com.intel.console.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.security.SecurityUtility;
import com.intel.console.server.license.LicenseFilter;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.license.LicenseUtility;
import com.intel.console.server.login.UserMgmtHandler;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The console's first ops as a client sends them, through the licence filter and the servlet as
 * web.xml joins them: the op in the path info, the job request as the JSON body, its anti-CSRF id
 * equal to the session id. No licence is installed.
 */
public class ConsoleServletTest {

    /**
     * Shared password of the administrators this class creates. The lockout test also uses it to
     * show that a locked account refuses the right password.
     */
    private static final String PASSWORD = "Admin#pw1";
    /**
     * nanoTime keeps this run's user names apart from users earlier runs left in the database.
     * tearDown deletes users by this prefix.
     */
    private static final String RUN = "servlet_admin_" + System.nanoTime();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.init();
        LicenseManager.init();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        LicenseManager.close();
        try (Connection conn = ConnectionProvider.getConnection();
                PreparedStatement delete = conn.prepareStatement("DELETE FROM \"T_User\" WHERE name LIKE ?")) {
            delete.setString(1, RUN + "%");
            delete.executeUpdate();
        }
    }

    /** A super administrator (type 0), stored as UserMgmtHandler.createUser stores a console user. */
    private static String addAdministrator(String suffix) throws Exception {
        String name = RUN + suffix;
        // The password column gets the salted hash, and the salt column gets the salt encrypted
        // with the database password encrypter.
        String salt = SecurityUtility.generateSalt();
        try (Connection conn = ConnectionProvider.getConnection();
                PreparedStatement insert = conn.prepareStatement(
                        "INSERT INTO \"T_User\"(name, password, salt, type, account_type) VALUES (?, ?, ?, 0, 0)")) {
            insert.setString(1, name);
            insert.setString(2, SecurityUtility.generateSaltHash(PASSWORD, salt));
            insert.setString(3, SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(salt));
            insert.executeUpdate();
        }
        return name;
    }

    private static MockHttpServletRequest request(String op, HttpSession session, String json) {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/console/Servlet/" + op);
        // The servlet reads the op from the path info, which has to be set explicitly on the mock
        // request.
        req.setPathInfo("/" + op);
        // Without a session, the request claims no valid session id, as a new client's first
        // request does.
        req.setRequestedSessionIdValid(session != null);
        if (session != null) {
            req.setSession(session);
            // In a session, a null body defaults to one holding only the anti-CSRF id, which must
            // equal the session id. With neither a session nor a body, the request carries no
            // content, as for getLocale.
            json = json != null ? json : "{\"antiCSRFId\":\"" + session.getId() + "\"}";
        }
        if (json != null) {
            req.setContent(json.getBytes(StandardCharsets.UTF_8));
        }
        return req;
    }

    private static JsonNode call(HttpServlet servlet, MockHttpServletRequest req) throws Exception {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // The mock chain runs the filter first and reaches the servlet only if the filter passes
        // the request on. Whichever of them writes the response, its text is parsed as JSON.
        new MockFilterChain(servlet, new LicenseFilter()).doFilter(req, resp);
        return new ObjectMapper().readTree(resp.getContentAsString());
    }

    private static MockHttpServletRequest login(String name, String password) throws Exception {
        MockHttpServletRequest req = request("login", null, "{\"requestObj\":{\"type\":0,\"name\":\"" + name
                + "\",\"password\":\"" + password + "\"}}");
        // Login is sent with no session; a successful one leaves a session on this request. The
        // request itself is returned with the parsed answer stored as an attribute, so callers get
        // both.
        JsonNode answer = call(new LoginServlet(), req);
        req.setAttribute("answer", answer);
        return req;
    }

    @Test
    public void getLocaleAnswersWithoutSession() throws Exception {
        JsonNode answer = call(new SettingServlet(), request("getLocale", null, null));
        assertEquals("en", answer.path("responseObj").asText());
    }

    @Test
    public void administratorLogsInSeesHimselfAndLogsOut() throws Exception {
        String name = addAdministrator("_login");
        MockHttpServletRequest login = login(name, PASSWORD);
        // A type 0 user logs in with the role dcm_admin.
        assertEquals("dcm_admin", ((JsonNode) login.getAttribute("answer")).path("responseObj").path("role").asText());
        HttpSession session = login.getSession(false);

        // Reuses the login's session, so the anti-CSRF id in the default body matches it.
        JsonNode user = call(new LoginServlet(), request("getCurrentUserInfo", session, null)).path("responseObj");
        assertEquals(name + " dcm_admin 0", user.path("name").asText() + " " + user.path("role").asText() + " "
                + user.path("type").asInt());

        call(new LoginServlet(), request("logout", session, null));
        // Logout must invalidate the very session object the login created.
        assertTrue(((MockHttpSession) session).isInvalid());
    }

    @Test
    public void wrongPasswordsAreRefusedAndLockTheAccount() throws Exception {
        String name = addAdministrator("_lockout");
        // With a limit of 5, the first four wrong passwords are refused with 4, 3, 2 and 1
        // attempts left named in the message, and the fifth locks the account.
        int allowed = UserMgmtHandler.getMaxFailureCount();
        for (int left = allowed - 1; left > 0; left--) {
            JsonNode answer = (JsonNode) login(name, "Wrong#pw1").getAttribute("answer");
            // The code for a refused password while attempts remain. The message must name the
            // attempts left, such as " 2 more".
            assertEquals(-1895890938, answer.path("responseCode").asInt());
            assertTrue(answer.path("errorObj").path("message").asText().contains(" " + left + " more"));
        }
        // The failure that uses up the last allowed attempt answers with the lockout code instead.
        assertEquals(-1895890939, ((JsonNode) login(name, "Wrong#pw1").getAttribute("answer")).path("responseCode").asInt());
        // locked: even the right password is refused until the lock time has passed
        assertEquals(-1895890939, ((JsonNode) login(name, PASSWORD).getAttribute("answer")).path("responseCode").asInt());
    }

    @Test
    public void withoutLicenceOnlyTheLicenceOpsAnswer() throws Exception {
        HttpSession session = login(addAdministrator("_licence"), PASSWORD).getSession(false);

        // With no licence installed the status is Missing, and the request id is the one
        // LicenseUtility reports.
        JsonNode info = call(new LicenseServlet(), request("getLicenseInfo", session, null)).path("responseObj");
        assertEquals(LicenseUtility.getRequestId() + " Missing", info.path("requestId").asText() + " "
                + info.path("statusString").asText());

        // a perpetual licence for this host that nobody signed
        byte[] licence = ("<License><ProductName>Console</ProductName><RequestId>" + LicenseUtility.getRequestId()
                + "</RequestId><ExpiryDate>2099-12-31</ExpiryDate><NodeLimit>10</NodeLimit><Feature>3</Feature></License>")
                .getBytes(StandardCharsets.UTF_8);
        MockHttpServletRequest install = request("installLicense", session, null);
        // A dynamic proxy implements Part: getHeader answers a form-data disposition for the
        // uploadedfile0 field, getInputStream answers the licence bytes, and every other method
        // returns null.
        install.addPart((Part) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Part.class },
                (proxy, method, args) -> "getHeader".equals(method.getName())
                        ? "form-data; name=\"uploadedfile0\"; filename=\"license.xml\""
                        : "getInputStream".equals(method.getName()) ? new ByteArrayInputStream(licence) : null));
        JsonNode refused = call(new LicenseServlet(), install);
        // The unsigned licence is refused with this code, and the status stays Missing, so nothing
        // was installed.
        assertEquals(-1911816444, refused.path("responseCode").asInt());
        assertEquals("Missing", call(new LicenseServlet(), request("getLicenseInfo", session, null))
                .path("responseObj").path("statusString").asText());

        // An op outside licensing answers -2000 instead of its result while no licence is
        // installed, even in a logged-in session.
        assertEquals(-2000, call(new DcModelServlet(), request("getEntityPath", session, null)).path("responseCode").asInt());
    }
}
