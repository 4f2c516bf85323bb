package com.intel.console.tenantServer.servlet;

import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.login.DcmLoginModule;
import com.intel.console.server.servlet.BaseServlet;

/**
 * Base of the tenant servlets. They serve tenant users only: where BaseServlet refuses the tenant
 * role, this base refuses every other role.
 */
public abstract class TenantBaseServlet extends BaseServlet {

    private static final long serialVersionUID = -4424466036744093164L;

    @Override
    protected void checkAuth(JobContext context) throws ConsoleAuthCheckException {
        if (context.role == null) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("not_authenticated"), -1895890941);
        } else if (!DcmLoginModule.DCM_TENANT_ROLE.equals(context.role)) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), -1895890943);
        }
    }
}
