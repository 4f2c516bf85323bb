package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.license.LicenseManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

/**
 * Servlet implementation for Tenant license manager interface
 */
public class TenantLicenseServlet extends TenantBaseServlet {

	private static final long serialVersionUID = -6386308800746675449L;

	/**
	 * A special operation for Tenant user to check device status. It will
	 * compare the device amount with the license node limit.
	 */
	private static final String OP_CODE_CHECK_DEVICE_STATUS = "checkDeviceStatus";

	/**
	 * A special operation for Tenant user to get installed license information.
	 */
	private static final String OP_CODE_GET_LICENSE_INFO = "getLicenseInfo";

	/**
	 * -1 in license node limit means there is no limitation.
	 */
	private static final int UNLIMIT_NUMBER = -1;

	@Override
	protected String doJob(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException {
		final JobContext context = getJobContext(req);
		if (OP_CODE_CHECK_DEVICE_STATUS.equals(context.op)) {
			return doCheckDeviceStatus(req, resp);
		} else if (OP_CODE_GET_LICENSE_INFO.equals(context.op)) {
			return doGetLicenseInfo(req, resp);
		} 
		throw new NotImplementedException(context.op);
	}

	/*
	 * Pass additional OP_CODE_CHECK_DEVICE_STATUS and OP_CODE_GET_LICENSE_INFO
	 * operations without checking valid license
	 */
	@Override
	protected void checkLicense(final JobContext context) throws ConsoleInvalidLicenseException {
		if (OP_CODE_CHECK_DEVICE_STATUS.equals(context.op)
				|| OP_CODE_GET_LICENSE_INFO.equals(context.op)) {
			// left intentionally
		} else {
			super.checkLicense(context);
		}
	}

	@Override
	protected Class<? extends BaseBean> getRequestObjClass(final String op) {
		return null;
	}

	/**
	 * Handle operation OP_CODE_CHECK_DEVICE_STATUS
	 * 
	 * @throws IOException
	 */
	private String doCheckDeviceStatus(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException {
		LicenseInfo licenseInfo = LicenseManager.getInstalledLicenseInfo();
		boolean exceedsLimitOrInvalid = false;
		try {
			final Device[] deviceList = DcModel.getDeviceList(-1, null, -1, true);
			// true if the node limit is set and exceeded, or the license is not valid
			exceedsLimitOrInvalid = (licenseInfo.getNodeLimit() != UNLIMIT_NUMBER && 
					deviceList.length > licenseInfo.getNodeLimit()) || 
					licenseInfo.getStatus() != LicenseInfo.LicenseStatus.VALID.ordinal();
		} catch (ConsoleStubException e) {
		    // left intentionally
		}
		
		final JobResponse response = new JobResponse();
		response.setResponseObj(exceedsLimitOrInvalid);
		return writeJavaObjToResponse(resp, response);

	}

	/**
	 * Handle operation OP_CODE_GET_LICENSE_INFO
	 * 
	 * @throws IOException
	 */
	private String doGetLicenseInfo(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException {
		final LicenseInfo licenseInfo = LicenseManager.getInstalledLicenseInfo();
		final JobResponse response = new JobResponse();
		response.setResponseObj(licenseInfo);
		return writeJavaObjToResponse(resp, response);
	}

}
