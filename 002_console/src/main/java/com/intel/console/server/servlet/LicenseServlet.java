/*
 * Handles license operations through the BaseServlet pipeline: doJob picks a handler by the op
 * stored in the request's job context, either reporting the installed license or installing an
 * uploaded one. The two install ops join the shared privileged set, so checkAuth refuses them to
 * guest users. The base license check is skipped for all three ops, so a console without a valid
 * license can still read and replace it.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleFileFormatException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.FileUploadUtility;
import com.intel.console.server.license.LicenseManager;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class LicenseServlet extends BaseServlet {
    private static final long serialVersionUID = -2376565605228706824L;
    private static final String OP_CODE_INSTALL_LICENSE = "installLicense";
    private static final String OP_CODE_GET_LICENSE_INFO = "getLicenseInfo";

    private static final String OP_CODE_INSTALL_LICENSE_v2 = "installLicensev2";
    private static final String DEFAULT_FILE_PART_NAME = "uploadedfile0";
    static {
        // Runs once at class load and adds to the static set shared by every BaseServlet subclass,
        // so a guest is refused these op names whichever servlet receives them.
        privilegedOps.addAll(Arrays.asList(
                new String[] { OP_CODE_INSTALL_LICENSE, OP_CODE_INSTALL_LICENSE_v2 }));
    }

    @Override
    protected int getJobAuthDomain(JobContext jobContext, String op) {
        return 0;
    }

    @Override
    protected void checkLicense(JobContext context) throws ConsoleInvalidLicenseException {
        // Without this bypass preJob would reject these ops with Err_InvalidLicense, and a missing
        // or invalid license could never be installed or inspected.
        if (OP_CODE_INSTALL_LICENSE.equals(context.op) || OP_CODE_GET_LICENSE_INFO.equals(context.op)
                || OP_CODE_INSTALL_LICENSE_v2.equals(context.op)) {
            return;
        }
        super.checkLicense(context);
    }

    @Override
    protected String doJob(HttpServletRequest req,
                           HttpServletResponse resp) throws ServletException, IOException, ConsoleException {
        // Returns the context that preJob already cached as a request attribute, so the request
        // body is not read or parsed a second time.
        JobContext context = getJobContext(req);
        if (OP_CODE_GET_LICENSE_INFO.equals(context.op)) {
            return doGetLicenseInfo(req, resp);
        } else if (OP_CODE_INSTALL_LICENSE.equals(context.op)) {
            return doInstallLicense(req, resp);
        }  else if (OP_CODE_INSTALL_LICENSE_v2.equals(context.op)) {
            return doInstallLicense_v2(req, resp);
        }
        // An unknown op yields null, and nothing is written to the response.
        return null;
    }

    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        // With no class, getJobRequestFromReq skips the requestObj node, so every job request here
        // carries a null request object.
        return null;
    }

    private String doInstallLicense(HttpServletRequest req,
                                    HttpServletResponse resp) throws IOException, ConsoleFileFormatException, ConsoleIoException,
            ConsoleInvalidLicenseException, ConsoleDbException, ConsoleSecurityException {
        // The first install op reads the upload via FileUploadUtility and answers with an empty
        // JobResponse.
        LicenseManager.installLicense(FileUploadUtility.getInputStream(req));
        return writeJavaObjToResponse(resp, new JobResponse());
    }

    private String doInstallLicense_v2(HttpServletRequest req,
                                    HttpServletResponse resp) throws IOException, ConsoleFileFormatException, ConsoleIoException,
            ConsoleInvalidLicenseException, ConsoleDbException, ConsoleSecurityException, IllegalStateException, ServletException {
        // The v2 op reads the multipart part named uploadedfile0 and answers with the license info
        // read back after installing.
        Part part = req.getPart(LicenseServlet.DEFAULT_FILE_PART_NAME);
        LicenseManager.installLicense(part.getInputStream());
        LicenseInfo licenseInfo = LicenseManager.getInstalledLicenseInfo();
        JobResponse response = new JobResponse();
        response.setResponseObj(licenseInfo);
        return writeJavaObjToResponse(resp, response);
    }

    private String doGetLicenseInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LicenseInfo licenseInfo = LicenseManager.getInstalledLicenseInfo();
        JobResponse response = new JobResponse();
        response.setResponseObj(licenseInfo);
        return writeJavaObjToResponse(resp, response);
    }
}
