/*
 * Holds the PostgreSQL connection settings as one shared instance and builds the JDBC URL from
 * them. The first call to getInstance loads the driver, applies any values from Configuration over
 * the built-in defaults, and creates the Jv tables if they are missing. Every later caller gets
 * the same instance and uses getConn to open its own connection.
 */
package com.intel.dcm.jonesview.server.db;

import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.config.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBManager {
	private final static String POSTGRESQL_DRIVER = "org.postgresql.Driver";
	
	/**
	 * These defaults apply only when Configuration.getInstance() returns null; dbName is never
	 * overridden.
	 */
	private static String host = "127.0.0.1";
	private static int port = 6443;
	private static String user = "dcmdba";
	private static String pwd = "<db-password>";
	private static String dbName = "dcm_console";
	
	private static String dbPath = null;
	
	private static DBManager instance = null;
	
	/**
	 * Writes into the static fields, so the values read from Configuration hold for the whole
	 * process.
	 */
	private DBManager(){
		Configuration conf = Configuration.getInstance();
		
		if ( conf != null){
			host = conf.getDbHost();
			port = conf.getDbPort();
			user = conf.getDbUser();
			pwd = conf.getDbUserPwd();
		}
		
		dbPath = new StringBuilder("jdbc:postgresql://").append(host)
		.append(":").append(port).append("/").append(dbName).toString();
	}
	
	// Creates all Jv tables when the Jv_Device table does not exist yet
	private void createTb(){
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try{
			conn = this.getConn();
			
			// Only Jv_Device is checked: if it exists, none of the other six tables are looked for
			// or created.
			String sql = "SELECT true FROM pg_tables WHERE tablename = 'Jv_Device';";
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			
			// An empty result means Jv_Device is absent, so every table is created.
			if (false == rs.next()) {
				// The lookup statement is closed here because the variable is reused for the
				// create statement below.
				st.close();
				
				// All seven CREATE TABLE statements are joined into one string and run by a single
				// executeUpdate. The names are quoted, so PostgreSQL keeps their mixed case, which
				// is why the lookup above matches 'Jv_Device' exactly as written.
				sql = "create table \"Jv_Device\" (" +
						" \"id\" int PRIMARY KEY," +
						" \"ip\" varchar(32) not null," +
						" \"service\" int not null," +
						" \"autoevent\" int not null" +
						" );" + 
						
						"create table \"Jv_Event\" (" +
						" \"id\" serial PRIMARY KEY," +
						" \"device_id\" int not null," +
						" \"device_other\" int not null," +
						" \"type\" varchar(32) not null," +
						" \"operator\" varchar(32) not null," +
						" \"threshold\" int not null," +
						" \"mode\" int not null" +
						" );" + 
						
						"create table \"Jv_Property\" (" +
						" \"id\" serial PRIMARY KEY," + 
						" \"name\" varchar(50) not null," +
						" \"value\" varchar(255) not null," + 
						" \"timestamp\" timestamp with time zone" +
						" );" + 
						
						"create table \"Jv_Event_Data\" (" +
						" \"id\" serial PRIMARY KEY," + 
						" \"device_id\" int not null," +
						" \"device_other\" int not null," +
						" \"type\" varchar(32) not null," +
						" \"operator\" varchar(32) not null," +
						" \"threshold\" int not null," +
						" \"value\" int not null," +
						" \"timestamp\" timestamp with time zone" +
						" );" + 
						
						"create table \"Jv_Performance_Data\" (" +
						" \"id\" serial PRIMARY KEY," + 
						" \"device_id\" int not null," +
						" \"client_id\" int not null," +
						" \"port\" int not null," +
						" \"timestamp\" timestamp with time zone null," +
						" \"avg\" int," +
						" \"percentile\" int not null," +
						" \"throughput\" varchar(255) not null" +
				         " );" +
						
						"create table \"Jv_Node_Data\" (" +
						" \"id\" serial PRIMARY KEY," + 
						" \"device_id\" int not null," +
						" \"value\" int not null," +
						" \"timestamp\" timestamp with time zone null" + 
						");" +
						
						"create table \"Jv_Edge_Data\" (" +
						" \"id\" serial PRIMARY KEY," + 
						" \"device_start\" int not null," +
						" \"device_end\" int not null," +
						" \"value\" int not null," +
						" \"timestamp\" timestamp with time zone null" +
						");";
				st = conn.prepareStatement(sql);

				st.executeUpdate();
			}
			
		}catch (SQLException e) {
			// The error is only logged, so getInstance still returns the instance even if table
			// creation failed.
			Logger.error("fail to create jv tables", e);
		}finally{
			try{
				if (conn != null){
					conn.close();
				}
				if (rs != null){
					rs.close();
				}
				if (st != null){
					st.close();
				}
			}catch (SQLException e) {
				Logger.error("fail to close resource after create jv tables", e);
			}
		}
	}
	
	/**
	 * Synchronized, so threads making the first call at the same moment still create a single
	 * instance. If the driver class cannot be loaded, instance stays null, null is returned, and
	 * the next call tries again.
	 */
	public static synchronized DBManager getInstance(){
		if (null == instance){
			try {
				Class.forName(POSTGRESQL_DRIVER);
				instance = new DBManager();
				instance.createTb();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return instance;
	}
	
	/**
	 * Opens a new connection on each call through DriverManager; the caller owns it and must close
	 * it.
	 */
	public Connection getConn() throws SQLException{
		return DriverManager.getConnection(dbPath, user, pwd);
	}

	
}
