/*
 * Supplies pooled PostgreSQL connections to the console server and the JDBC housekeeping around
 * them. As a DBCP data source factory, getObjectInstance lets the parent factory build a
 * BasicDataSource and then overwrites its URL, user name and password with values from
 * Configuration, decrypting the password first. init looks the data source up under a fixed JNDI
 * name and keeps it in a static field that getConnection draws from, so init must succeed before
 * any connection is requested. openTransaction and finalizeOperation bracket a unit of work, and
 * the close overloads release resources quietly.
 */
package com.intel.console.server.database;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInitializationException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.security.SecurityHandler;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.apache.tomcat.dbcp.dbcp.BasicDataSourceFactory;

public class ConnectionProvider extends BasicDataSourceFactory {

    /**
     * Set by init and cleared by init and shutdown; getConnection reads it, so it stays null until
     * init has found the JNDI resource.
     */
    private static DataSource dataSource = null;
    private static final String JDBC_DRIVER_PATH = "jdbc:postgresql:";
    private static final String MACHINE_PREFIX = "//";
    private static final String MACHINE_POSTFIX = "/";
    private static final String PORT_SEPARATOR = ":";
    private static final String DATASOURCE_JNDI_NAME = "java:/comp/env/jdbc/dcmdb";
    /**
     * Filled in as a side effect of getObjectInstance and read by getDatabaseDetailsString.
     */
    private static String serverUrl;
    private static String username;
    private static String password;

    public static void close(Connection con) {
        try {
            con.close();
        } catch (SQLException ex) {
        }
    }

    /**
     * Closes in reverse order of acquisition (result set, statement, connection), each in its own
     * try block so a failure on one does not skip the rest; any argument may be null.
     */
    public static void close(Connection con, Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException ex) {
        }

        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException ex) {
        }
    }

    public static void close(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException ex) {
        }
    }

    public static void close(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Ends a transaction begun with openTransaction: commits when success is true, otherwise rolls
     * back, logging either outcome with the server URL. A failing commit or rollback is wrapped in
     * a ConsoleDbException, and the connection is left open for the caller to close.
     */
    public static void finalizeOperation(Connection con, boolean success, String operation) throws ConsoleDbException {
        try {
            if (success) {
                con.commit();
                AppLogger.trace("Successfully executed " + operation
                        + " on database: " + getDatabaseDetailsString());
            } else {
                con.rollback();
                AppLogger.trace("Failed to execute " + operation
                        + " on database: " + getDatabaseDetailsString()
                        + ". Operation aborted!");
            }
        } catch (SQLException e) {
            String msg = String.format(
                "Error while trying commit/roll back the %1$s", operation);
            throw new ConsoleDbException(sqlExceptionToString(msg, e), e,
                -1912537083);
        }
    }

    /**
     * Adds getNextException because JDBC can chain further errors there, which the primary
     * exception's text does not show.
     */
    private static String sqlExceptionToString(String msg, SQLException e) {
        return String
            .format(
                "%s, SQLException: %s, Next Exception: %s",
                msg, e, e.getNextException());
    }

    /**
     * Each call borrows a connection from the data source set by init; the caller must release it,
     * for example with one of the close methods.
     */
    public static Connection getConnection() throws ConsoleDbException {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            throw new ConsoleDbException(sqlExceptionToString(
                "Error while trying to get db connection", e), e, -1912537087);
        }
    }

    /**
     * The connection comes back with auto-commit off, so nothing is stored until finalizeOperation
     * commits it.
     */
    public static Connection getTransationalConnection()
        throws ConsoleDbException {

        return openTransaction(getConnection());
    }

    /**
     * Reports only the URL, never the user name or password; before the factory has run the text
     * ends in "serverUrl:null".
     */
    public static String getDatabaseDetailsString() {
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("PostgreSQL Data Base: ");
        strBuff.append("serverUrl:");
        strBuff.append(serverUrl);
        return strBuff.toString();
    }

    /**
     * The configured password is stored encrypted and is decrypted through the SecurityHandler
     * singleton before it reaches the data source.
     */
    private static String getPassword() throws ConsoleSecurityException {
        String password = Configuration.getProperty(InternalProperty
            .DB_USER_PASSWD.toString());

        SecurityHandler sh = SecurityHandler.getInstance();

        return sh
            .getDatabasePasswordDecrypter().decrypt(
                password);
    }

    private static String getServerUrl() {
        String serverName =
            Configuration.getProperty(InternalProperty
                .DB_SERVER_NAME.toString());
        String databaseName =
            Configuration.getProperty(InternalProperty
                .DB_DATABASE_NAME.toString());
        String port =
            Configuration.getProperty(InternalProperty
                .DB_SERVER_PORT.toString());

        String serverPath = JDBC_DRIVER_PATH;

        if (serverName.length() != 0) {
            serverPath = serverPath + MACHINE_PREFIX;
            serverPath = serverPath + serverName;

            if (port.length() != 0) {
                // if port is not specified then the variable PORT_SEPARATOR
                // won't
                // be added
                serverPath = serverPath + PORT_SEPARATOR;
                serverPath = serverPath + port;
            }
            serverPath = serverPath + MACHINE_POSTFIX;
        }
        serverPath = serverPath + databaseName;

        return serverPath;
    }

    private static String getUserName() {
        return Configuration.getProperty(InternalProperty
            .DB_USER_NAME.toString());
    }

    /**
     * Clears the field first so a failed lookup leaves it null rather than keeping an older data
     * source; a NamingException is ignored here and surfaces instead through the null check below,
     * and the context is closed either way.
     */
    public synchronized static void init() throws
        ConsoleDbException,
        ConsoleInitializationException {

        dataSource = null;

        InitialContext cxt = null;
        try {
            cxt = new InitialContext();

            dataSource = (DataSource) cxt.lookup(DATASOURCE_JNDI_NAME);
        } catch (NamingException e) {
        } finally {
            try {
                if (cxt != null) {
                    cxt.close();
                }
            } catch (NamingException e) {
                e.printStackTrace();
            }
        }

        if (dataSource == null) {
            throw new ConsoleInitializationException(
                "Failed to get data source",
                ConsoleInitializationException.ConsoleInitializationExceptionReason.INIT_NOT_COMPLETED,
                ConnectionProvider.class.getSimpleName(),
                -1912537082);
        }
    }

    /**
     * With auto-commit off, the following statements form one transaction that only a commit or
     * rollback, as in finalizeOperation, will end; the same connection object is returned.
     */
    public static Connection openTransaction(Connection con)
        throws ConsoleDbException {

        try {
            con.setAutoCommit(false);
            return con;
        } catch (SQLException e) {
            throw new ConsoleDbException(sqlExceptionToString(
                    "could not lock the database", e), e, -1912537084);
        }
    }

    /**
     * After this, getConnection has no data source until init runs again; each driver
     * DriverManager reports is deregistered, and any error on the way is ignored.
     */
    public synchronized static void shutdown() {
        dataSource = null;

        Enumeration<Driver> drivers = null;

        try {
            drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                DriverManager.deregisterDriver(drivers.nextElement());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called by the JNDI naming service to create the resource: the parent factory builds the pool
     * from its configured reference, then the location and credentials are replaced by the
     * console's own settings.
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                    Hashtable environment)
        throws Exception {

        final Object o = super.getObjectInstance(obj, name, nameCtx,
            environment);

        if (o != null) {
            BasicDataSource ds;

            ds = (BasicDataSource) o;

            /*
             * Obtain server-related configuration parameters.
             */
            serverUrl = getServerUrl();
            // These and the URL above also land in static fields; a ConsoleSecurityException from
            // getPassword propagates out of this method.
            username = getUserName();
            password = getPassword();

            /*
             * Propagate server-related configuration parameters into
             * the data source instance.
             */
            ds.setUsername(username);
            ds.setPassword(password);
            ds.setUrl(serverUrl);

            /*
             * This instance will be returned to calling code.
             */
            return ds;
        }

        return null;
    }
}
