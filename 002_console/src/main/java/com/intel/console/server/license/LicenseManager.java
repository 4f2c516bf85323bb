/*
 * Keeps the installed license as one static ImmutableLicenseInfo reference, starting from a
 * MISSING placeholder, and answers license questions from it. init starts a background checker
 * thread, loads the stored license from the database and runs one check at once. installLicense
 * validates and saves a new license before swapping it in. Every minute the checker downgrades a
 * valid license to REQUESTID_MISMATCH or EXPIRED by wrapping an edited clone. Public mutators
 * synchronize on the class and then take licenseCheckLock, while the thread takes only
 * licenseCheckLock. toCheckLicense lets install and init pause the thread's checks while they swap
 * the license.
 */
package com.intel.console.server.license;

import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleFileFormatException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleThread;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.servlet.AppContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

public class LicenseManager {


    /**
     * A thread used to check the license periodically.
     */
    private static class LicenseCheckTask extends ConsoleThread
    {
        /**
         * The state of the license checking task.
         */
        private volatile boolean     running     = true;

        /**
         * @see ConsoleThread#run()
         */
        @Override public void run()
        {
            // Loops until end() clears running. Each pass waits up to LICENSE_CHECK_PERIOD, then
            // checks, and logs any exception without leaving the loop.
            Thread.currentThread().setName("Console License Checker");

            while (running)
            {
                try
                {
                    // wait needs this object's monitor; end() takes the same monitor to notify,
                    // which cuts the wait short.
                    synchronized (this)
                    {
                        try
                        {
                            // An interrupt is swallowed, so it only shortens one wait and does not
                            // stop the thread.
                            wait(LICENSE_CHECK_PERIOD);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }

                    // Re-checked after waking, so a thread woken by end() returns without running
                    // one more check.
                    if (running)
                    {
                        periodicalCheck();
                    }
                }
                catch (Exception e)
                {
                    AppLogger.warn("Exception in license check: " + e.getMessage(), e);
                }
            }

            Thread.currentThread().setName("Console License Checker - Ended");
        }

        /**
         * This method should be quick.
         */
        public void end()
        {
            // Cleared before notifyAll, so the woken thread sees false at its next test of
            // running.
            running = false;

            synchronized (this)
            {
                notifyAll();
            }
        }
    }

    /**
     * Placeholder with status MISSING, whose status string comes from the key
     * license_status_missing; it is used until a license is loaded or installed.
     */
    private static final ImmutableLicenseInfo LICENSE_INFO_MISSING = new ImmutableLicenseInfo( new LicenseInfo(new Date(0),
            0, "",
            0, -1, "",
            "", "",
            LicenseInfo.LicenseStatus.MISSING.ordinal(), ConsoleResource.getMessage("license_status_" +
            LicenseInfo.LicenseStatus.MISSING.name().toLowerCase(Locale.ENGLISH)), -1,0));

    /**
     * Replaced as a whole and never edited through a setter here, apart from refreshRemainingDays.
     * Readers copy it to a local first, so a single call sees one license even if another thread
     * swaps it.
     */
    private static ImmutableLicenseInfo installedLicenseInfo = LICENSE_INFO_MISSING;

    // Protect the license and the task.
    private static final Object              licenseCheckLock      = new Object();

    private static final long                LICENSE_CHECK_PERIOD  = 60 * 1000; // Once per minute.

    /**
     * Read and written only under licenseCheckLock; while it is false, periodicalCheck does
     * nothing.
     */
    private static boolean toCheckLicense = true;

    private static LicenseCheckTask checkLicenseTask = null;


    /**
     * Passes only when the installed license has status VALID; MISSING, EXPIRED or
     * REQUESTID_MISMATCH all throw.
     */
    public static synchronized void checkInstalledLicense() throws ConsoleInvalidLicenseException
    {
        ImmutableLicenseInfo licenseInfo = installedLicenseInfo;

        if (licenseInfo == null || !isValidLicense(licenseInfo))
        {
            throw new ConsoleInvalidLicenseException(ConsoleResource.getMessage("license_error_no_valid_license_installed"),
                    -1911816447);
        }
    }

    /**
     * Return the installed license information to the client.
     *
     * @return The installed license information.
     */
    public static synchronized LicenseInfo getInstalledLicenseInfo()
    {
        ImmutableLicenseInfo internalLicenseInfo = installedLicenseInfo;
        if (internalLicenseInfo == null)
        {
            internalLicenseInfo = LICENSE_INFO_MISSING;
        }

        // Decorates the clone() result rather than the held instance. The status string key is
        // built from the status ordinal, e.g. EXPIRED gives license_status_expired; Locale.ENGLISH
        // keeps the lowercasing independent of the default locale. The stored status must be a
        // valid ordinal, or values()[...] throws.
        LicenseInfo licenseInfo = internalLicenseInfo.getLicenseInfo();
        licenseInfo.setRequestId(LicenseUtility.getRequestId());
        licenseInfo.setStatusString(ConsoleResource.getMessage("license_status_" +
                LicenseInfo.LicenseStatus.values()[licenseInfo.getStatus()].name().toLowerCase(
                        Locale.ENGLISH)));
        licenseInfo.setVersion(AppContextListener.getConsoleVersion());
        return licenseInfo;
    }

    public static synchronized void init()
    {
        // Pauses background checks so the thread cannot act on the placeholder while the stored
        // license is being loaded; the finally block re-enables them even if loading throws.
        switchPeriodicalCheck(false);
        try
        {
            initPeriodicalCheckTask();

            // Load the license from database.
            LicenseInfo licenseToLoad = loadLicenseFromDatabase();
            // A failed or empty load returns null, which leaves the current license, at first the
            // MISSING placeholder, in place.
            if (licenseToLoad != null)
            {
                installedLicenseInfo = new ImmutableLicenseInfo(licenseToLoad);
            }

            doPeriodicalCheckNow();
        }finally {
            switchPeriodicalCheck(true); // allow periodical check
        }
    }

    public static boolean isDcmEnabled()
    {
        ImmutableLicenseInfo licenseInfo = installedLicenseInfo;
        // Bit 0x01 of the feature mask; e.g. feature 3 enables both features, while feature 2
        // enables only vgtw.
        return (licenseInfo.getFeature() & 0x01) != 0;
    }

    public static boolean isVgtwEnabled()
    {
        ImmutableLicenseInfo licenseInfo = installedLicenseInfo;
        return (licenseInfo.getFeature() & 0x02) != 0;
    }
    private static void stopLicenseChecker()
    {
        if (checkLicenseTask != null)
        {
            checkLicenseTask.end();
            try
            {
                // Waits at most 2500 ms for the thread to finish; after that the reference is
                // dropped anyway.
                checkLicenseTask.safeJoin(2500L);
            }
            catch (Exception e)
            {
                AppLogger.warn(e.getMessage());
            }
            checkLicenseTask = null;
        }
    }
    public static synchronized void close()
    {
        AppLogger.info("Closing LicenseManager...");
        stopLicenseChecker();
        AppLogger.info("LicenseManager is Closed.");
    }


    private static void initPeriodicalCheckTask()
    {
        synchronized (licenseCheckLock)
        {
            // Ends any earlier checker before starting a new one, so repeated init calls leave at
            // most one thread.
            stopLicenseChecker();

            checkLicenseTask = new LicenseCheckTask();
            checkLicenseTask.start();

        }
    }

    public static synchronized void installLicense(InputStream licenseStream) throws ConsoleFileFormatException, ConsoleIoException,
            ConsoleInvalidLicenseException, ConsoleDbException, ConsoleSecurityException, IOException {
        byte[] licenseBytes = LicenseUtility.getLicenseBytes(licenseStream);
        // Validation runs before any state changes, so a rejected stream leaves the installed
        // license and the database untouched.
        LicenseInfo licenseInfo = LicenseUtility.validateLicense(licenseBytes);

        // The installing license must be a perpetual license
        if (licenseInfo.getLicenseType() != LicenseType.Perpetual.ordinal()) {
            throw new ConsoleInvalidLicenseException(ConsoleResource.getMessage("license_error_parse_failed"),
                    -1911816444);
        }
        switchPeriodicalCheck(false);
        try {
            // Saved before the swap; if saving throws, the in-memory license stays as it was and
            // the exception reaches the caller.
            saveLicenseToDatabase(licenseBytes);
            installedLicenseInfo = new ImmutableLicenseInfo(licenseInfo);
            doPeriodicalCheckNow();
        }finally {
            switchPeriodicalCheck(true); // allow periodical check
        }
    }

    private static boolean isValidLicense(ImmutableLicenseInfo licenseInfo)
    {
        return licenseInfo.getStatus() == LicenseInfo.LicenseStatus.VALID.ordinal();
    }

    private static LicenseInfo loadLicenseFromDatabase()
    {
        Connection conn = null;

        try
        {
            conn = ConnectionProvider.getConnection();

            return LicenseUtility.loadLicenseFromDatabase(conn);
        }
        catch (Exception ex)
        {
            // Any failure, including a missing row or a broken connection, yields null rather than
            // an exception.
            AppLogger.debug("Met exception when loading license from database: " + ex); // Ignore the exception to return null
            return null;
        }
        finally
        {
            ConnectionProvider.close(conn);
        }
    }

    private static void switchPeriodicalCheck(boolean toCheck)
    {
        synchronized (licenseCheckLock){
            toCheckLicense = toCheck;
        }
    }
    /**
     * Runs a check at once under the lock, forcing toCheckLicense on for that call only and then
     * restoring it. Errors are dropped, and nothing runs when no checker thread exists, e.g. after
     * close().
     */
    private static void doPeriodicalCheckNow()
    {
        synchronized (licenseCheckLock)
        {
            if (checkLicenseTask != null)
            {
                // save old switcher
                boolean oldSwitch = toCheckLicense;
                toCheckLicense = true;

                try
                {
                    periodicalCheck();
                }
                catch (Exception e)
                {

                }
                finally
                {
                    // restore old switcher
                    toCheckLicense = oldSwitch;
                }
            }
        }
    }
    private static void saveLicenseToDatabase(byte[] xmlBytes) throws ConsoleDbException, ConsoleSecurityException, ConsoleIoException
    {
        boolean successful = false;
        Connection conn = null;
        try
        {
            // The successful flag tells finalizeOperation whether the save finished; the nested
            // finally closes the connection even if finalizing throws.
            conn = ConnectionProvider.getTransationalConnection();
            LicenseUtility.saveLicenseToDatabase(xmlBytes, conn);
            successful = true;
        }
        catch (IOException ex)
        {
            throw new ConsoleIoException("IO exception occurred when saving license to database", ex,
                    -1911816440);
        }
        catch (SQLException e)
        {
            throw new ConsoleDbException("Database exception occurred when saving license to database", e,
                    -1911881468);
        }
        finally
        {
            try
            {
                ConnectionProvider.finalizeOperation(conn, successful, "saveLicenseToDatabase");
            }
            finally
            {
                ConnectionProvider.close(conn);
            }
        }
    }
    private static void periodicalCheck() throws ConsoleDbException, ConsoleSecurityException, IOException,
            ConsoleStubException, NoSuchAlgorithmException
    {
        synchronized (licenseCheckLock)
        {
            if (toCheckLicense )
            {
                ImmutableLicenseInfo licenseToCheck = installedLicenseInfo;
                boolean valid = true;

                // A license that is null or already not VALID is never re-evaluated; only its
                // remaining days are refreshed.
                if (licenseToCheck == null || !isValidLicense(licenseToCheck))
                {
                    valid = false;
                }

                // Update remaining days.
                if (licenseToCheck != null)
                {
                    licenseToCheck.refreshRemainingDays();
                }

                // Check request ID.
                LicenseInfo.LicenseStatus newLicenseStatus = null;
                // Only perpetual licenses are bound to this machine's request ID, compared without
                // regard to case; a mismatch skips the expiry test below.
                if (valid && licenseToCheck.getLicenseType() == LicenseType.Perpetual.ordinal()
                        && !LicenseUtility.getRequestId().equalsIgnoreCase(licenseToCheck.getRequestId()))
                {
                    valid = false;
                    newLicenseStatus = LicenseInfo.LicenseStatus.REQUESTID_MISMATCH;
                }

                // Check expiration date.
                if (valid)
                {
                    try
                    {
                        LicenseUtility.checkExpiryTime(licenseToCheck.getExpirationTime());
                    }
                    catch (ConsoleInvalidLicenseException ex)
                    {
                        valid = false;
                        newLicenseStatus = LicenseInfo.LicenseStatus.EXPIRED;
                    }
                }

                // If there's change in the license state, update the license.
                if (newLicenseStatus != null)
                {
                    // The license is replaced only when the status changes, so an unchanged check
                    // leaves the same reference in place.
                    LicenseInfo newLicenseInfo = licenseToCheck.getLicenseInfo();
                    newLicenseInfo.setStatus(newLicenseStatus.ordinal());
                    newLicenseInfo.setStatusString(ConsoleResource.getMessage("license_status_" +
                            newLicenseStatus.name().toLowerCase(Locale.ENGLISH)));
                    installedLicenseInfo = new ImmutableLicenseInfo(newLicenseInfo);
                    AppLogger.info("License state changed to: " + newLicenseStatus);
                }
            }
        }
    }

    /**
     * Check whether add device or not.
     *
     * @param numberToAdd
     *            How many parent-less devices are to add.
     * @throws ConsoleInvalidLicenseException
     */
    public static void checkAddDevice(int numberToAdd)  throws ConsoleInvalidLicenseException
    {
        ImmutableLicenseInfo licenseToCheck = installedLicenseInfo;
        // A node limit of 0 or less means no limit; e.g. with limit 10 and 8 devices, adding 2
        // passes (10) but adding 3 throws (11 > 10).
        if (licenseToCheck.getNodeLimit() > 0
                && LicenseUtility.getDeviceInHierarchyCount() + numberToAdd > licenseToCheck.getNodeLimit())
        {
            throw new ConsoleInvalidLicenseException(ConsoleResource.getMessage("license_error_node_limit_exceeded"),
                    -1911881467);
        }
    }
}
