/*
 * Calls TenantLoginServlet.checkAuth with a job context for getCurrentUserInfo and different
 * roles. The tenant user role must pass; a missing role and the admin and guest roles must each
 * raise ConsoleAuthCheckException with their expected code.
 */
package com.intel.console.tenantServer.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.global.JobContext;

import org.junit.Test;

/**
 * Tenant servlets admit tenant users only.
 */
public class TenantBaseServletTest {

    /**
     * Fails unless checkAuth throws, and compares the thrown error code with the one expected.
     */
    private static void assertRefused(String role, int code) {
        JobContext context = new JobContext();
        context.op = "getCurrentUserInfo";
        context.role = role;
        try {
            new TenantLoginServlet().checkAuth(context);
            fail(role + " was admitted");
        } catch (ConsoleAuthCheckException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void onlyTenantUsersAreAdmitted() throws Exception {
        JobContext context = new JobContext();
        context.op = "getCurrentUserInfo";
        context.role = "dcm_tenantuser";
        new TenantLoginServlet().checkAuth(context);
        // A null role and a non-tenant role give different codes; the admin and guest roles share
        // one.
        assertRefused(null, -1895890941);
        assertRefused("dcm_admin", -1895890943);
        assertRefused("dcm_guest", -1895890943);
    }
}
