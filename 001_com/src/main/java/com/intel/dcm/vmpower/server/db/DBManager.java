/*
 * Keeps one lazily created instance that builds a PostgreSQL JDBC URL from configuration, or from
 * built-in defaults when none exists, and opens a new connection on every getConn call. The first
 * getInstance call loads the driver, builds the instance and creates the host and power tables if
 * the host table is missing. Callers open a connection, run their statement, then pass the
 * connection, statement and result set to closeResource.
 */
package com.intel.dcm.vmpower.server.db;

import com.intel.dcm.vmpower.server.config.Configuration;
import com.intel.dcm.vmpower.server.logger.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBManager {
    /**postgreSQL driver**/
    private static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
    /**
     * These defaults apply only when Configuration.getInstance() returns null; otherwise the
     * constructor replaces host, port, user and pwd with configured values.
     */
    private static String host = "127.0.0.1";
    private static int port = 6443;
    private static String user = "dcmdba";
    private static String pwd = "<db-password>";
    private static String dbName = "dcm_console";
    private static String dbPath = null;
    private static DBManager instance = null;
    
    private DBManager() {
        Configuration conf = Configuration.getInstance();
        
        if (conf != null)
        {
            host = conf.getDbHost();
            port = conf.getDbPort();
            user = conf.getDbUser();
            pwd = conf.getDbUserPwd();
        }
        
        dbPath = new StringBuilder("jdbc:postgresql://").append(host).
                append(":").append(port).append("/").append(dbName).toString();
    }
    
    /**
     * Looks up Vm_Host in pg_tables, and only when no row comes back runs one statement holding
     * both CREATE TABLE commands. Vm_Host comes first because Vm_Power.host_id references it with
     * cascading update and delete. Failures are logged rather than thrown, so getInstance still
     * returns the instance.
     */
    private void createTb()
    {
        PreparedStatement st = null;
        Connection conn = null;
        ResultSet rs = null;

        try
        {
            conn = getConn();

            String sql = "SELECT true FROM pg_tables WHERE tablename = 'Vm_Host';";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            
            if (!rs.next()) //create table
            {
                // Closing the first statement also closes its result set under JDBC rules; the
                // finally block sees only the second statement.
                st.close();
                sql = "create table \"Vm_Host\" ( \"id\" int PRIMARY KEY, \"ip\" varchar(32) not null);" +
                        "create table \"Vm_Power\" ( \"id\" serial PRIMARY KEY, \"host_id\" int not null REFERENCES \"Vm_Host\" (\"id\") ON UPDATE CASCADE ON DELETE CASCADE, " +
                        "\"vm_id\" int not null, \"power\" int not null, \"timestamp\" timestamp with time zone null);";
                st = conn.prepareStatement(sql);
                st.executeUpdate();
            }
            
        }
        catch(SQLException e)
        {
            Logger.error("fail to create tables for vm power monitor", e);
        }
        finally
        {
            closeResource(conn, st, rs);
        }
        
    }
    
    /**
     * Any argument may be null and is skipped. One catch surrounds all three closes, so a failing
     * close stops the later ones and the error is only logged.
     */
    public static void closeResource(Connection conn, PreparedStatement st, ResultSet rs)
    {
        try
        {
            if (conn != null)
            {
                conn.close();
            }
            
            if (st != null)
            {
                st.close();
            }
            
            if (rs != null)
            {
                rs.close();
            }
        }
        catch(SQLException e)
        {
            Logger.error("fail to close resource", e);
        }
    }
    
    /**
     * The method is synchronized so concurrent first callers build a single instance. If the
     * driver class is missing, the stack trace is printed and null is returned; instance stays
     * null, so the next call tries again.
     */
    public synchronized static DBManager getInstance()
    {
        if (instance == null)
        {
            try {
                Class.forName(POSTGRESQL_DRIVER);
                instance = new DBManager();
                instance.createTb();
            } 
            catch (ClassNotFoundException e) 
            {
                e.printStackTrace();
            }
        }
        
        return instance;
    }
    
    /**
     * Each call returns a fresh connection owned by the caller, who must close it, for example
     * through closeResource.
     */
    public Connection getConn() throws SQLException
    {
        return DriverManager.getConnection(dbPath, user, pwd);
    }
}
