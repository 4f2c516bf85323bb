package com.intel.console.server.license;

/**
 * The kinds of license; the ordinal is the licenseType the license info shows.
 */
public enum LicenseType {
    Trial, Perpetual
}
