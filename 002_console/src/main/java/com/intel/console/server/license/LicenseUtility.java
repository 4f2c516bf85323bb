/*
 * Turns raw license bytes into a LicenseInfo bean and applies acceptance checks, stores and loads
 * the installed license in the T_License table, builds trial licenses and derives this machine's
 * request ID. validateLicense runs parseLicense, which uses LicenseParser and rejects anything it
 * marks invalid, then checkExpiryTime and checkNodeLimit, and only then stamps the result VALID.
 * loadLicenseFromDatabase reuses parseLicense but skips the expiry and node-limit checks, so a
 * loaded license may be expired. getRequestId produces the ID that LicenseParser compares with a
 * perpetual license's RequestId, which binds such licenses to the host name.
 */
package com.intel.console.server.license;

import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleFileFormatException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.EntityType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LicenseUtility {

    /**
     * Bit flags for the feature value; the trial value 3 equals FEATURE_DCM | FEATURE_VGTW.
     */
    protected static final int FEATURE_DCM = 1;    // Just DCM features
    protected static final int FEATURE_VGTW = 1 << 1;    // VGW features

    /**
     * Upper-case hex characters indexed by nibble value, used by getRequestId.
     */
    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6',
                                              '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Throws ConsoleInvalidLicenseException at the first failing check, in the order parse,
     * expiry, node limit; the status text comes from the resource key license_status_valid.
     */
    public static LicenseInfo validateLicense(byte[] licenseBytes) throws ConsoleInvalidLicenseException {
        LicenseInfo licenseInfo = parseLicense(licenseBytes);

        checkExpiryTime(licenseInfo.getExpirationDate().getTime());

        checkNodeLimit(licenseInfo.getNodeLimit());

        licenseInfo.setStatus(LicenseInfo.LicenseStatus.VALID.ordinal());
        licenseInfo.setStatusString(ConsoleResource.getMessage("license_status_" +
                                                               LicenseInfo.LicenseStatus.VALID.name().toLowerCase(Locale.ENGLISH)));
        return licenseInfo;
    }

    /**
     * Counts the devices under all racks; stub errors are ignored and the
     * count gathered so far is returned.
     *
     * @return total count of devices in rack hierarchy
     */
    static int getDeviceInHierarchyCount() {
        int totalDeviceCount = 0;
        try {
            // Each rack adds the length of its recursive entity enumeration; for example, racks
            // holding 4 and 6 entities give 10.
            int[] rackIds = DcmStub.enumerateEntities(-1, EntityType.RACK);
            for (int rackId: rackIds) {
                totalDeviceCount += DcmStub.enumerateEntitiesRecursively(rackId, null).length;
            }
        } catch (ConsoleStubException e) {
            // do nothing
        }

        return totalDeviceCount;
    }

    /**
     * A limit of zero or less means unlimited and skips the stub query; parseLicense stores -1 for
     * any non-positive limit. Equal counts pass: limit 10 with 10 devices is accepted, 11 devices
     * throws.
     */
    private static void checkNodeLimit(int nodeLimit) throws ConsoleInvalidLicenseException {
        if (nodeLimit > 0) {
            if (getDeviceInHierarchyCount() > nodeLimit) {
                throw new ConsoleInvalidLicenseException(
                        ConsoleResource.getMessage("license_error_node_limit_exceeded"),
                                                                  -1911881467);
            }
        }
    }

    /**
     * Copies parser output into LicenseInfo with defaults for absent values: empty strings for
     * request ID and product name, -1 for node limit and license type, and epoch 0 for expiry. The
     * type string comes from the key license_type_ plus the lower-cased enum name, for example
     * license_type_trial.
     */
    private static LicenseInfo parseLicense(byte[] licenseBytes) throws ConsoleInvalidLicenseException {
        LicenseParser parser = new LicenseParser();
        parser.parse(licenseBytes);

        if (!parser.isValid()) {
            throw new ConsoleInvalidLicenseException(
                    ConsoleResource.getMessage("license_error_parse_failed"),
                    -1911816444);
        }

        LicenseInfo licenseInfo = new LicenseInfo();

        // Epoch 0 is always earlier than the current time, so checkExpiryTime rejects a license
        // carrying this default.
        if (parser.getExpiryDate() != null) {
            licenseInfo.setExpirationDate(parser.getExpiryDate());
        } else {
            // Assign an invalid expiration date if the license has none
            licenseInfo.setExpirationDate(new Date(0));
        }

        if (parser.getRequestId() != null) {
            licenseInfo.setRequestId(parser.getRequestId());
        } else {
            licenseInfo.setRequestId("");
        }

        if (parser.getNodeLimit() > 0) {
            licenseInfo.setNodeLimit(parser.getNodeLimit());
        } else {
            licenseInfo.setNodeLimit(-1);
        }

        if (parser.getType() != null) {
            licenseInfo.setLicenseType(parser.getType().ordinal());

            licenseInfo.setLicenseTypeString(
                    ConsoleResource.getMessage("license_type_" + parser.getType().name().toLowerCase(Locale.ENGLISH)));
        } else {
            licenseInfo.setLicenseType(-1);
            licenseInfo.setLicenseTypeString("");
        }

        if (parser.getProductName() != null) {
            licenseInfo.setProductName(parser.getProductName());
        } else {
            licenseInfo.setProductName("");
        }

        // Passed through unchanged, including 0 when the Feature text was not a number.
        licenseInfo.setFeature(parser.getFeature());

        return licenseInfo;
    }

    /**
     * Because ExpiryDate is parsed as midnight at the start of that day, a license stops passing
     * at the beginning of its ExpiryDate, not at its end.
     */
    static void checkExpiryTime(long expirationTime) throws ConsoleInvalidLicenseException {
        if (System.currentTimeMillis() > expirationTime) {
            throw new ConsoleInvalidLicenseException(
                    ConsoleResource.getMessage("license_error_expired"),
                    -1911816443);
        }
    }

    /**
     * Persist the specified license bytes into database
     * @param licenseBytes license bytes
     * @param conn connection
     * @throws IOException IO error happened during copying bytes
     * @throws SQLException Failed to update database
     */
    public static void saveLicenseToDatabase(byte[] licenseBytes, Connection conn) throws IOException, SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(licenseBytes);
        try {
            String sql = "SELECT count(*) from \"T_License\";";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            // When any row exists, every row is overwritten because the UPDATE has no WHERE
            // clause; otherwise one row is inserted. In both cases install_time is set to now.
            if (rs.next() && rs.getInt(1) > 0) {
                sql = "UPDATE \"T_License\" SET installed_license=?, install_time=?;";
            } else {
                sql = "INSERT INTO \"T_License\"(installed_license, install_time) VALUES (?, ?);";
            }

            // The count query's result set and statement are closed here because st is reassigned
            // below and the finally block sees only the last statement.
            rs.close();
            st.close();

            st = conn.prepareStatement(sql);
            // The length tells the driver to read exactly licenseBytes.length bytes from the
            // stream.
            st.setBinaryStream(1, bais, licenseBytes.length);
            st.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            st.executeUpdate();
        } finally {
            ConnectionProvider.close(null, st, rs);
            if (bais != null) {
                bais.close();
            }
        }
    }

    /**
     * Load and parse the installed license
     * @param conn connection
     * @return {@link com.intel.console.server.bean.license.LicenseInfo} if no error happened during loading and parsing
     * @throws SQLException failed to load license from database
     */
    public static LicenseInfo loadLicenseFromDatabase(Connection conn) throws SQLException, IOException {
        LicenseInfo licenseInfo = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT installed_license FROM \"T_License\";";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            // Only the first row is read; a license that fails parsing is logged and null is
            // returned, as for an empty table, so callers must handle null.
            if (rs.next()) {
                try {
                    licenseInfo = parseLicense(getLicenseBytes(rs.getBinaryStream(1)));
                } catch (ConsoleInvalidLicenseException e) {
                    AppLogger.warn("Cannot parse license", e);
                }
            } else {
                AppLogger.warn("Cannot get license from database");
            }
        } finally {
            // Close errors are swallowed so they cannot hide an exception from the try block or
            // replace the result.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlE) {
                    // ignore
                }
            }

            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlE) {
                    // ignore
                }
            }
        }
        return licenseInfo;
    }

    /**
     * Generate and return a trial license, the license will be valid for 30 days.
     *
     * @param productVersion Build version
     * @return license bytes representing a trial license
     * @throws ConsoleFileFormatException license generation failed
     * @throws ConsoleIoException license generation failed
     * @throws UnsupportedEncodingException failed to write license string to byte array
     */
    public static byte[] getTrialLicense(String productVersion)
            throws ConsoleFileFormatException, ConsoleIoException, UnsupportedEncodingException {
        // The expiry is the date 30 days ahead with the time of day dropped, so after parsing the
        // trial ends at midnight starting that day, between 29 and 30 days from now.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar expirationDate = Calendar.getInstance();
        expirationDate.add(Calendar.DATE, 30);

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // No RequestId element is written, so LicenseParser classifies the result as Trial and
        // accepts it without a signature; Feature 3 sets both feature bits.
        sb.append("<License>\n");
        sb.append("\t<ProductName>Intel(R) Data Center Manager</ProductName>\n");
        sb.append("\t<ExpiryDate>");
        sb.append(dateFormat.format(expirationDate.getTime()));
        sb.append("</ExpiryDate>\n");
        sb.append("\t<Feature>3</Feature>\n");
        sb.append("</License>");
        return sb.toString().getBytes("UTF-8");
    }

    /**
     * Get the request ID hashed from the computer name of the local machine.
     *
     * @return request ID string
     */
    public static String getRequestId() {
        String hostName = null;
        try {
            // The resolved host name is lower-cased before hashing; if lookup throws, the
            // COMPUTERNAME and then HOSTNAME environment variables are tried.
            hostName = InetAddress.getLocalHost().getHostName().toLowerCase(Locale.ENGLISH);
        } catch (Exception ex) {
            hostName = System.getenv("COMPUTERNAME");
            if (hostName == null) {
                hostName = System.getenv("HOSTNAME");
            }
        }

        if (hostName == null) {
            AppLogger.error("Still fail to get request id");
            // A fixed placeholder is returned instead of null, so LicenseParser's equalsIgnoreCase
            // call never receives a null ID.
            return "------";
        }

        try {
            // SHA names SHA-1 in the standard providers, giving 20 bytes and so a 40-character
            // upper-case hex ID.
            MessageDigest alg = MessageDigest.getInstance("SHA");
            byte[] digest = alg.digest(hostName.getBytes("UTF-8"));

            // Convert to hex string
            char[] digestChars = new char[digest.length << 1];
            int j = 0;
            for (int i = 0; i < digest.length; i++) {
                // Masking before the shift avoids sign extension: for byte -1 (0xFF), 0xF0 & -1
                // shifted right by 4 is 15 and 0x0F & -1 is 15, so both characters are F rather
                // than a negative index.
                digestChars[j++] = HEX_DIGITS[(0xF0 & digest[i]) >>> 4];
                digestChars[j++] = HEX_DIGITS[0x0F & digest[i]];
            }

            return new String(digestChars);
        } catch (Exception ex) {
            AppLogger.error("Fail to calculate request id");
            return "------";
        }
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1; the stream is not closed here, so
     * the caller keeps ownership of it.
     */
    public static byte[] getLicenseBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) > -1 ) {
            baos.write(buffer, 0, len);
        }
        baos.flush();

        return baos.toByteArray();
    }

    public static void main(String[] args) {
    }

}
