/*
 * Holds license details: expiry date, remaining and grace days, request id, type, product, node
 * limit, feature and a numeric status with its display text. Callers read them through getters.
 * getExpirationDateString formats the expiry date, and refreshRemainingDays recomputes
 * licenseRemainingDays from the expiry date and the current clock. clone gives a copy whose Date
 * is independent of the original. LicenseStatus names the possible license outcomes; its
 * lower-cased names build message keys.
 */
package com.intel.console.server.bean.license;

import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseInfo implements Cloneable {
	/**
	 * One formatter shared by every instance; SimpleDateFormat is not thread-safe, so all use of
	 * it is synchronized on the formatter itself.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	public enum LicenseStatus {
		/**
		 * license verification was successful
		 */
		VALID,

		/**
		 * built-in license is not found
		 */
		MISSING,

		/**
		 * license is expired
		 */
		EXPIRED,

		/**
		 * request ID was changed and does not match the one associated with the
		 * existing license
		 */
		REQUESTID_MISMATCH;
	}

	private Date expirationDate;
	private int gracePeriodRemainingDays;
	private String requestId;
	private int licenseRemainingDays;

	private String licenseTypeString;
	private String productName;
	private int status;
	private String statusString;

	private int licenseType;
	private int nodeLimit;
	private int feature;
	private String version;

	public LicenseInfo(Date expirationDate, int gracePeriodRemainingDays,
			String requestId, int licenseRemainingDays, int licenseType,
			String licenseTypeString, String productName, String productVersion,
			int status, String statusString, int nodeLimit, int feature) {
		this.expirationDate = expirationDate;
		this.gracePeriodRemainingDays = gracePeriodRemainingDays;
		this.requestId = requestId;
		this.licenseRemainingDays = licenseRemainingDays;
		this.licenseType = licenseType;
		this.licenseTypeString = licenseTypeString;
		this.productName = productName;
		this.status = status;
		this.statusString = statusString;
		this.nodeLimit = nodeLimit;
		setFeature(feature);

	}

	public String getLicenseTypeString() {
		return licenseTypeString;
	}

	public String getExpirationDateString() {
		// A null expiry date gives an empty string instead of a formatted value.
		if (expirationDate == null)
			return "";
		// The lock stops concurrent callers from corrupting the formatter's internal calendar. The
		// date is rendered in the JVM default time zone.
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(expirationDate);
		}
	}

	public void setLicenseTypeString(String licenseTypeString) {
		this.licenseTypeString = licenseTypeString;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}

	public void setLicenseType(int licenseType) {
		this.licenseType = licenseType;
	}

	public LicenseInfo() {
		// Status 0 is paired with the VALID message so that a new object starts out describing a
		// valid license.
		this.status = 0; // LICENSE_VALID
		// Lower-casing with Locale.ENGLISH keeps the key as license_status_valid whatever the JVM
		// default locale is, so the message lookup does not vary by locale.
		statusString = ConsoleResource.getMessage("license_status_"
				+ LicenseStatus.VALID.name().toLowerCase(Locale.ENGLISH));
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public int getGracePeriodRemainingDays() {
		return gracePeriodRemainingDays;
	}

	public String getRequestId() {
		return requestId;
	}

	public int getLicenseRemainingDays() {
		return licenseRemainingDays;
	}

	public int getLicenseType() {
		return licenseType;
	}

	public String getProductName() {
		return productName;
	}

	public int getStatus() {
		return status;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setGracePeriodRemainingDays(int gracePeriodRemainingDays) {
		this.gracePeriodRemainingDays = gracePeriodRemainingDays;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setLicenseRemainingDays(int licenseRemainingDays) {
		this.licenseRemainingDays = licenseRemainingDays;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNodeLimit() {
		return nodeLimit;
	}

	public void setNodeLimit(int nodeLimit) {
		this.nodeLimit = nodeLimit;
	}

	@Override
	public String toString() {
		return "LicenseInfo [expirationDate=" + expirationDate
				+ ", gracePeriodRemainingDays=" + gracePeriodRemainingDays
				+ ", requestId=" + requestId + ", licenseRemainingDays="
				+ licenseRemainingDays + ", licenseTypeString="
				+ licenseTypeString + ", productName=" + productName
				+ ", status=" + status + ", statusString=" + statusString
				+ ", licenseType=" + licenseType + ", nodeLimit=" + nodeLimit
				+ "]";
	}

	@Override
	public LicenseInfo clone() {
		// Starts from the no-argument constructor, which looks up the VALID message; the copied
		// statusString below then overwrites that text.
		LicenseInfo newLicenseInfo = new LicenseInfo();
		// Copies the Date by its millisecond value, so changing the clone's date never changes the
		// original. A null date stays null in the clone.
		if (expirationDate != null)
			newLicenseInfo.expirationDate = new Date(expirationDate.getTime());
		newLicenseInfo.gracePeriodRemainingDays = gracePeriodRemainingDays;
		newLicenseInfo.requestId = requestId;
		newLicenseInfo.licenseRemainingDays = licenseRemainingDays;
		newLicenseInfo.licenseType = licenseType;
		newLicenseInfo.productName = productName;
		newLicenseInfo.status = status;
		newLicenseInfo.statusString = statusString;
		newLicenseInfo.licenseTypeString = licenseTypeString;
		newLicenseInfo.nodeLimit = nodeLimit;
		newLicenseInfo.feature = feature;

		return newLicenseInfo;
	}

	public void refreshRemainingDays() {
		if (expirationDate != null) {
			// Truncates the current time to the start of the current UTC day in milliseconds. For
			// example, 1.5 days after the epoch (129,600,000 ms) gives 36 hours, integer-divided
			// by 24 to 1 day, which becomes 86,400,000 ms.
			long now = System.currentTimeMillis() / 1000 / 3600 / 24 * 24 * 3600 * 1000;
			// Integer division counts whole days left and truncates toward zero. An expiry at
			// 864,000,000 ms minus 86,400,000 ms gives 9. A past expiry gives a negative count or
			// 0.
			licenseRemainingDays = (int) ((expirationDate.getTime() - now)
					/ 1000 / 3600 / 24);
		} else {
			// With no expiry date, the remaining days are reported as 0.
			licenseRemainingDays = 0;
		}
	}

	public int getFeature() {
		return feature;
	}

	public void setFeature(int feature) {
		this.feature = feature;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
