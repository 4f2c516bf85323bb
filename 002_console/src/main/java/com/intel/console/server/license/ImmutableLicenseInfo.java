/*
 * Wraps one LicenseInfo and forwards most reads to it, so LicenseManager can hold and swap the
 * installed license as a single reference. The two mutators, setNodeLimit and
 * refreshRemainingDays, still change the wrapped object in place.
 */
package com.intel.console.server.license;

import com.intel.console.server.bean.license.LicenseInfo;

public class ImmutableLicenseInfo {

    private LicenseInfo licenseInfo ;


    public int getNodeLimit() {
        return licenseInfo.getNodeLimit();
    }

    public void setNodeLimit(int nodeLimit)
    {
        licenseInfo.setNodeLimit(nodeLimit);
    }

    public String getLicenseTypeString() {
        return licenseInfo.getLicenseTypeString();
    }

    public String getStatusString() {
        return licenseInfo.getStatusString();
    }

    /**
     * Converts the expiration Date to epoch milliseconds; a missing date gives 0, the same value
     * as new Date(0).
     */
    public long getExpirationTime() {
        if(licenseInfo.getExpirationDate()!=null)
        {
            return licenseInfo.getExpirationDate().getTime();
        }
        return 0;
    }

    public int getGracePeriodRemainingDays() {
        return licenseInfo.getGracePeriodRemainingDays();
    }

    public String getRequestId() {
        return licenseInfo.getRequestId();
    }

    public int getLicenseRemainingDays() {
        return licenseInfo.getLicenseRemainingDays();
    }

    public int getLicenseType() {
        return licenseInfo.getLicenseType();
    }

    public String getProductName() {
        return licenseInfo.getProductName();
    }

    public int getStatus() {
        return licenseInfo.getStatus();
    }


    public void refreshRemainingDays()
    {
        licenseInfo.refreshRemainingDays();
    }

    /**
     * Package-private, so only code in this package, such as LicenseManager, can wrap a license.
     */
    ImmutableLicenseInfo(LicenseInfo licenseInfo)
    {
        this.licenseInfo = licenseInfo;
    }

    public int getFeature() {
        return licenseInfo.getFeature();
    }

    /**
     * Returns licenseInfo.clone(), not the held reference; LicenseManager edits this result and
     * wraps it anew when a status changes.
     */
    public LicenseInfo getLicenseInfo()
    {
        return licenseInfo.clone();
    }
}
