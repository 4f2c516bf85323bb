/*
 * Handles user accounts and logins for the console: it reads and changes rows in the T_User table
 * and authenticates console, AD and LDAP users through JAAS. A successful login stores a Subject
 * holding a user principal and a role principal in the HTTP session, under the standard subject
 * attribute, together with an anti-CSRF token. Every identity and role check later reads those
 * principals back from that session attribute. A shared in-memory map counts failed console logins
 * per name and locks a name for a configured number of seconds. A shared UserSessionList caps the
 * sessions per user, and login invalidates any sessions it pushes out. One lock object keeps the
 * duplicate-name check and the insert or update that follows it together.
 */
package com.intel.console.server.login;

import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.security.SecurityUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * All members are static, so the failure map, the session list and the user lock are shared by
 * every request in the process.
 */
public class UserMgmtHandler {

	/**
	 * Name of the JAAS configuration entry that loginConsole hands to LoginContext, which looks up
	 * its login modules by this name.
	 */
	private static final String DCM_LOGIN_MODULE_NAME = "DcmLogin";

	/**
	 * Kerberos entry name; loginAD passes the same text as a literal rather than through this
	 * constant.
	 */
	private static final String AD_LOGIN_MODULE_NAME = "Krb5Login";

	/**
	 * Account type codes, stored in T_User.account_type and carried by DcmUserPrincipal;
	 * isConsoleUser and fillSid branch on them.
	 */
	public final static int ACCOUNT_TYPE_CONSOLE = 0;

	public final static int ACCOUNT_TYPE_AD_USER = 1;

	public final static int ACCOUNT_TYPE_AD_GROUP = 2;

	public final static int ACCOUNT_TYPE_LDAP_USER = 3;

	public final static int ACCOUNT_TYPE_LDAP_GROUP = 4;

	/**
	 * Used when the MAX_LOGIN_FAILURE_COUNT setting is absent, unparsable or negative.
	 */
	private static final int DEFAULT_MAX_FAILURE_COUNT = 5;

	/**
	 * Lock period in seconds, used when MAX_LOCK_TIME is absent, unparsable or negative;
	 * checkUserLocked multiplies it by 1000 to get milliseconds.
	 */
	private static final int DEFAULT_LOCK_TIME = 120;

	/**
	 * Failure state for one login name. failedCount grows with each failed console login, and
	 * lockTime is set only when the count reaches the configured maximum.
	 */
	static class FailedInfo {
		public int failedCount;
		public Date lockTime;
	}

	/**
	 * Keyed by the login name exactly as typed. Every read and write synchronizes on the map
	 * itself, because logins run on concurrent request threads.
	 */
	private static HashMap<String, FailedInfo> faildRecords = new HashMap<String, FailedInfo>();

	/**
	 * Tracks sessions per user name and account kind. addUserSession returns the sessions that no
	 * longer fit under the per-user cap.
	 */
	private static final UserSessionList userSessionList;

	/**
	 * Held around the duplicate-name check and the following insert or update, so two concurrent
	 * creates in this process cannot both pass the check with the same name.
	 */
	private static final Object addUpdateUserLock;

	static {
		// Falls back to 3 sessions per user when the property is missing or not a number; the
		// exception is printed and class initialization goes on.
		int maxSessionPerUser = 3;
		try {
			maxSessionPerUser = Integer.parseInt(Configuration.getProperty(InternalProperty.MAX_SESSION_PER_USER.name()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		userSessionList = new UserSessionList(maxSessionPerUser);

		addUpdateUserLock = new Object();
	}

	/**
	 * Returns the first DcmUserPrincipal of the session's Subject, or null when the requested
	 * session id is not valid, no session or Subject exists, or the Subject has no such principal.
	 * getSession(false) never creates a session here.
	 */
	public static DcmUserPrincipal getAuthedDcmUserPrincipal(
			HttpServletRequest req) {
		if (req.isRequestedSessionIdValid()) {
			HttpSession session = req.getSession(false);
			if (session == null) {
				return null;
			}
			// The same attribute key that loginConsole, loginAD and loginLDAP set after a
			// successful login.
			Subject subject = (Subject) session
					.getAttribute("javax.security.auth.subject");

			if (subject != null) {
				Set<DcmUserPrincipal> userSet = subject
						.getPrincipals(DcmUserPrincipal.class);
				if (!userSet.isEmpty()) {
					// loginAD and loginLDAP each add exactly one DcmUserPrincipal to a fresh
					// Subject, so the first element is the logged-in identity.
					DcmUserPrincipal userPrincipal = userSet.iterator().next();
					try {
						// When the principal's id is not positive, its name is reloaded from
						// T_User by that id. A database error is swallowed and the principal is
						// returned with its current name.
						if ((!(userPrincipal.getId() > 0))) {
							UserInfo userInfo = getUserInfo(userPrincipal.getId());
							if (userInfo != null) {
								String userName = userInfo.getName();
								userPrincipal.setName(userName);
							}
						}
					} catch (ConsoleDbException e) {

					}
					return userPrincipal;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the first role principal and accepts only the exact role names dcm_admin and
	 * dcm_poweruser. A missing session, Subject or role gives false.
	 */
	public static boolean isAdminOrPowerUser(HttpServletRequest req) {
		if (req.isRequestedSessionIdValid()) {
			HttpSession session = req.getSession(false);
			if (session == null) {
				return false;
			}
			Subject subject = (Subject) session
					.getAttribute("javax.security.auth.subject");
			if (subject == null) {
				return false;
			}
			Set<DcmRolePrincipal> roleSet = subject
					.getPrincipals(DcmRolePrincipal.class);
			if (!roleSet.isEmpty()) {
				String role = roleSet.iterator().next().getName();
				return "dcm_admin".equals(role) || "dcm_poweruser".equals(role);
			}
		}
		return false;
	}

	/**
	 * Same lookup as isAdminOrPowerUser, but only the role name dcm_tenantuser is accepted.
	 */
	public static boolean isTenantUser(HttpServletRequest req) {
		if (req.isRequestedSessionIdValid()) {
			HttpSession session = req.getSession(false);
			if (session == null) {
				return false;
			}
			Subject subject = (Subject) session
					.getAttribute("javax.security.auth.subject");
			if (subject == null) {
				return false;
			}
			Set<DcmRolePrincipal> roleSet = subject
					.getPrincipals(DcmRolePrincipal.class);
			if (!roleSet.isEmpty()) {
				String role = roleSet.iterator().next().getName();
				return "dcm_tenantuser".equals(role);
			}
		}
		return false;
	}

	/**
	 * Decides by the principal's account type, not by its role. Only logins of account type 0
	 * count as console users.
	 */
	public static boolean isConsoleUser(HttpServletRequest req) {
		if (req.isRequestedSessionIdValid()) {
			HttpSession session = req.getSession(false);
			if (session == null) {
				return false;
			}
			Subject subject = (Subject) session
					.getAttribute("javax.security.auth.subject");
			if (subject == null) {
				return false;
			}
			Set<DcmUserPrincipal> userSet = subject
					.getPrincipals(DcmUserPrincipal.class);
			if (!userSet.isEmpty()) {
				// loginAD stores 1 or 2 here and loginLDAP stores 3 or 4, so directory logins
				// always give false.
				int accountType = userSet.iterator().next().getAccountType();
				return accountType == ACCOUNT_TYPE_CONSOLE;
			}
		}
		return false;
	}

	/**
	 * Gives -1 when there is no authenticated principal; callers can test for that value.
	 */
	public static int getCurrentUserId(HttpServletRequest req) {
		DcmUserPrincipal userPrincipal = getAuthedDcmUserPrincipal(req);
		if (userPrincipal != null) {
			return userPrincipal.getId();
		}
		return -1;
	}

	/**
	 * Gives an empty string rather than null when nobody is logged in.
	 */
	public static String getCurrentUserName(HttpServletRequest req) {
		DcmUserPrincipal userPrincipal = getAuthedDcmUserPrincipal(req);
		if (userPrincipal != null) {
			return userPrincipal.getName();
		}
		return "";
	}

	/**
	 * Unlike the is... checks, this does not test isRequestedSessionIdValid; it reads whatever
	 * session getSession(false) returns.
	 */
	public static String getCurrentUserRole(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		if (session == null) {
			return "";
		}
		Subject subject = (Subject) session
				.getAttribute("javax.security.auth.subject");
		if (subject == null) {
			return "";
		}
		Set<DcmRolePrincipal> roleSet = subject
				.getPrincipals(DcmRolePrincipal.class);
		if (!roleSet.isEmpty()) {
			String role = roleSet.iterator().next().getName();
			return role;
		}
		return "";
	}

	/**
	 * Builds the id and name from the session principal and the role from the session role, then
	 * copies type and account type from the matching T_User row. A database error is printed, and
	 * the object is returned without those two fields set.
	 */
	public static UserInfo getCurrentUserInfo(HttpServletRequest req) {
		DcmUserPrincipal userPrincipal = getAuthedDcmUserPrincipal(req);
		if (userPrincipal != null) {
			UserInfo userInfo = new UserInfo();
			userInfo.setId(userPrincipal.getId());
			userInfo.setName(userPrincipal.getName());
			userInfo.setRole(getCurrentUserRole(req));
			try {
				// The lookup is by the principal's id, which for directory group logins is the id
				// of the matched group row.
				UserInfo[] ui = getUsers(userInfo.getId());
				userInfo.setType(ui[0].getType());
				userInfo.setAccountType(ui[0].getAccountType());
			} catch (ConsoleDbException e) {
				e.printStackTrace();
			}
			return userInfo;
		}
		return null;
	}

	/**
	 * get user info from database using id
	 * 
	 * @param userId
	 * @return
	 */
	public static UserInfo getUserInfo(int userId) throws ConsoleDbException {
		// Returns the first matching row, or null when no row has this id.
		UserInfo[] userInfos = getUsers(userId);
		if (userInfos != null && userInfos.length > 0) {
			return userInfos[0];
		}
		return null;
	}

	/**
	 * get mutiple user info from database
	 * 
	 * @return
	 */
	public static UserInfo[] getUsers() throws ConsoleDbException {
		// -1 is the sentinel that getUsers(int) reads as "no id filter": all rows, ordered by id.
		return getUsers(-1);
	}

	/**
	 * get user info from database using id, or all users when id is -1
	 * 
	 * @param userId
	 * @return
	 */
	private static UserInfo[] getUsers(int userId) throws ConsoleDbException {
		// Fetches one user by id, or every user when userId is -1, and maps each row to a
		// UserInfo. The connection, statement and result set are released in finally on both
		// success and failure.
		List<UserInfo> userList = new LinkedList<UserInfo>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select \"id\", \"name\", \"description\",\"type\",\"domain\",\"account_type\",\"sid\",\"device_num_limit\" from \"T_User\"";

			// Any id other than -1 becomes a bound parameter. An id with no row gives an empty
			// array, not an error.
			if (userId != -1) {
				query += " where id=?";
				statement = conn.prepareStatement(query);
				statement.setInt(1, userId);
			} else {
				query += " order by id";
				statement = conn.prepareStatement(query);
			}

			res = statement.executeQuery();
			while (res.next()) {
				UserInfo userInfo = new UserInfo();
				userInfo.setId(res.getInt("id"));
				userInfo.setName(res.getString("name").trim());
				// A null description becomes an empty string, so callers never see null here;
				// names and descriptions are trimmed.
				String desc = res.getString("description");
				if (desc != null)
					userInfo.setDesc(desc.trim());
				else
					userInfo.setDesc("");

				int type = res.getInt("type");
				userInfo.setType(type);
				// The role set here is the localized display text from getRoleName, not the dcm_
				// role names kept in session principals.
				userInfo.setRole(getRoleName(type));
				userInfo.setDomain(res.getString("domain"));
				userInfo.setAccountType(res.getInt("account_type"));
				userInfo.setSid(res.getString("sid"));
				// Of the query methods here, only this overload selects device_num_limit; rows
				// from the other getUsers overloads leave it unset.
				userInfo.setDeviceNumberLimit(res.getInt("device_num_limit"));
				userList.add(userInfo);
			}

		} catch (SQLException sqlException) {
			// Every SQLException is wrapped in ConsoleDbException with the driver message appended
			// and the original as cause.
			String msg = String.format("Error while trying to get users");
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1911750649);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return userList.toArray(new UserInfo[userList.size()]);
	}

	/**
	 * Maps a stored type code to localized role text: 0 and 1 both give the admin label, 3 power
	 * user, 4 tenant user, and any other code, for example 2, falls to guest.
	 */
	private static String getRoleName(int type) {
		switch (type) {
		case 0:
		case 1:
			return ConsoleResource.getMessage("user_role_admin");
		case 3:
			return ConsoleResource.getMessage("user_role_poweruser");
		case 4:
			return ConsoleResource.getMessage("user_role_tenantuser");
		default:
			return ConsoleResource.getMessage("user_role_guest");
		}
	}

	/**
	 * Takes alternating column/value pairs and joins them with AND when isAnd is true, else with
	 * OR. An empty or odd-length list returns an empty array without touching the database. For
	 * example (true, "sid", "S1", "domain", "d.example") builds "where sid=? and domain=?" with S1
	 * and d.example bound in that order.
	 */
	private static UserInfo[] getUsers(boolean isAnd, String... conditionList)
			throws ConsoleDbException {

		if (conditionList.length == 0 || conditionList.length % 2 != 0) {
			return new UserInfo[0];
		}

		List<UserInfo> userList = new LinkedList<UserInfo>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select \"id\", \"name\", \"description\",\"type\",\"domain\",\"account_type\",\"sid\" from \"T_User\" where ";

			// Column names become part of the SQL text, and only the values are bound as
			// parameters.
			for (int i = 0; i < conditionList.length; i += 2) {
				if (i != 0) {
					query += isAnd ? " and " : " or ";
				}
				query += conditionList[i] + "=?";
			}
			statement = conn.prepareStatement(query);
			// The value at odd position i binds to parameter i/2+1, so i=1 goes to 1 and i=3 goes
			// to 2, matching the order of the placeholders.
			for (int i = 1; i < conditionList.length; i += 2) {
				statement.setString((i / 2) + 1, conditionList[i]);
			}

			res = statement.executeQuery();
			while (res.next()) {
				UserInfo userInfo = new UserInfo();
				userInfo.setId(res.getInt("id"));
				userInfo.setName(res.getString("name").trim());
				String desc = res.getString("description");
				if (desc != null)
					userInfo.setDesc(desc.trim());
				else
					userInfo.setDesc("");
				int type = res.getInt("type");
				userInfo.setType(type);
				userInfo.setRole(getRoleName(type));
				userInfo.setDomain(res.getString("domain"));
				userInfo.setAccountType(res.getInt("account_type"));
				userInfo.setSid(res.getString("sid"));
				userList.add(userInfo);
			}

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to get users");
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1911750649);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return userList.toArray(new UserInfo[userList.size()]);
	}

	/**
	 * Appends the given text as the entire WHERE clause and binds no parameters. It maps rows the
	 * same way as the other overloads.
	 */
	private static UserInfo[] getUsers(String condition)
			throws ConsoleDbException {

		List<UserInfo> userList = new LinkedList<UserInfo>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select \"id\", \"name\", \"description\",\"type\",\"domain\",\"account_type\",\"sid\" from \"T_User\" where "
					+ condition;

			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			while (res.next()) {
				UserInfo userInfo = new UserInfo();
				userInfo.setId(res.getInt("id"));
				userInfo.setName(res.getString("name").trim());
				String desc = res.getString("description");
				if (desc != null)
					userInfo.setDesc(desc.trim());
				else
					userInfo.setDesc("");
				int type = res.getInt("type");
				userInfo.setType(type);
				userInfo.setRole(getRoleName(type));
				userInfo.setDomain(res.getString("domain"));
				userInfo.setAccountType(res.getInt("account_type"));
				userInfo.setSid(res.getString("sid"));
				userList.add(userInfo);
			}

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to get users");
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1911750649);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return userList.toArray(new UserInfo[userList.size()]);
	}

	/**
	 * Checks in this order: non-blank name, known type, then for console accounts a non-empty
	 * password and an allowed name. After that it hashes the password and, under addUpdateUserLock
	 * and in one transaction, inserts the row and its default dashboard rows.
	 */
	public static void createUser(UserInfo data)
			throws ConsoleIllegalArgumentException, ConsoleDbException,
			ConsoleInternalException, ConsoleSecurityException {

		// A name of only spaces is rejected because the check trims before measuring its length.
		if (data.getName() == null || data.getName().trim().length() == 0) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("ERR_USER_EMPTY_NAME"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1911750653);
		}

		if (data.getType() != DcmLoginModule.USER_TYPE_ADMIN
				&& data.getType() != DcmLoginModule.USER_TYPE_GUEST
				&& data.getType() != DcmLoginModule.USER_TYPE_POWERUSER
				&& data.getType() != DcmLoginModule.USER_TYPE_TENANTUSER) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("ERR_USER_INVALID_TYPE"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1911750652);
		}

		// Only console accounts need a password; directory accounts authenticate against their
		// directory.
		if (data.getAccountType() == ACCOUNT_TYPE_CONSOLE
				&& (data.getPwd() == null || data.getPwd().length() == 0)) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("ERR_USER_EMPTY_PWD"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1911750651);
		}

		// The name fails if any character is outside the listed set. "bob smith" fails on the
		// space, while "admin_1" passes.
		if (data.getAccountType() == ACCOUNT_TYPE_CONSOLE
				&& data.getName().matches(".*[^a-zA-Z0-9!#&$%^*()_+|.:=-].*")) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("ERR_USER_INVALID_NAME"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1911750646);
		}

		// For non-console accounts the salt stays null and the password column receives
		// data.getPwd() unchanged, which may be null.
		String salt = null;
		String saltEntrypt = null;
		String saltedPsw = data.getPwd();
		if (data.getAccountType() == ACCOUNT_TYPE_CONSOLE) {
			// Each console user gets its own salt. It is stored encrypted and later decrypted by
			// getSalt, so password checks can rebuild the same hash.
			salt = SecurityUtility.generateSalt();
			saltEntrypt = SecurityHandler.getInstance()
					.getDatabasePasswordEncrypter().encrypt(salt);
			try {
				saltedPsw = SecurityUtility.generateSaltHash(data.getPwd(),
						salt);
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				throw new ConsoleSecurityException(e.getMessage(),
						ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID, e, -1);
			}
		}

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		boolean result = false;
		synchronized (addUpdateUserLock) {
			try {
				// One transaction covers the T_User insert and the dashboard rows.
				// finalizeOperation receives result, which is true only when every step ran.
				ConnectionProvider.openTransaction(conn);

				// -1 excludes no row, so any existing user with the same name and domain blocks
				// the insert.
				checkDuplicateUser(conn, data.getDomain(), data.getName(), -1);

				String sql = "INSERT INTO \"T_User\"(name, display_name, password, salt, type, description, domain, account_type, sid, device_num_limit) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,?);";
				int index = 1;

				statement = conn.prepareStatement(sql);
				// The trimmed name is written to both name and display_name.
				statement.setString(index++, data.getName().trim());
				statement.setString(index++, data.getName().trim());
				statement.setString(index++, saltedPsw);
				statement.setString(index++, saltEntrypt);
				statement.setInt(index++, data.getType());
				if (data.getDesc() != null) {
					statement.setString(index++, data.getDesc());
				} else {
					statement.setString(index++, "");
				}
				statement.setString(index++, data.getDomain());
				statement.setInt(index++, data.getAccountType());
				statement.setString(index++, data.getSid());
				statement.setInt(index++, data.getDeviceNumberLimit());
				statement.executeUpdate();
				// addUserDefaultConfigurations reads the latest generated id on this connection,
				// so it has to follow this insert directly on the same connection.
				addUserDefaultConfigurations(conn,
						data.getType() == DcmLoginModule.USER_TYPE_TENANTUSER);
				result = true;
			} catch (SQLException sqlException) {
				String msg = String.format("Error while trying to create user");
				throw new ConsoleDbException(String.format(
						"%1$s; sqlException: %2$s", msg,
						sqlException.getMessage()), sqlException,
						-1911750649);
			} finally {
				// The nested finally closes the connection even if finalizeOperation throws.
				try {
					ConnectionProvider.finalizeOperation(conn, result,
							"create user");
				} finally {
					ConnectionProvider.close(conn, statement, res);
				}
			}
		}
	}

	/**
	 * Deletes the user row and that id's configuration rows in one transaction.
	 */
	public static void removeUser(IdRequest data) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		boolean result = false;
		try {
			ConnectionProvider.openTransaction(conn);
			// The type!=0 condition means this method never deletes a row whose type is 0.
			String query = "DELETE FROM \"T_User\" WHERE id=? AND type!=0;";
			statement = conn.prepareStatement(query);
			statement.setInt(1, data.getId());

			statement.executeUpdate();
			// Runs on the same connection, so it shares the transaction that finalizeOperation
			// ends.
			removeUserDefaultConfigurations(conn, data.getId());
			result = true;

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to remove user");
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1911750648);
		} finally {
			try {
				ConnectionProvider.finalizeOperation(conn, result,
						"remove user");
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Applies the same name and type checks as createUser, but no account-type checks. The
	 * password changes only when a non-empty one is supplied; otherwise the existing password is
	 * kept.
	 */
	public static void updateUser(UserInfo data)
			throws ConsoleIllegalArgumentException, ConsoleDbException,
			ConsoleSecurityException {

		if (data.getName() == null || data.getName().trim().length() == 0) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("ERR_USER_EMPTY_NAME"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1911750653);
		}

		if (data.getType() != DcmLoginModule.USER_TYPE_ADMIN
				&& data.getType() != DcmLoginModule.USER_TYPE_GUEST
				&& data.getType() != DcmLoginModule.USER_TYPE_POWERUSER
				&& data.getType() != DcmLoginModule.USER_TYPE_TENANTUSER) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("ERR_USER_INVALID_TYPE"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1911750652);
		}

		boolean setPwd = (data.getPwd() != null && data.getPwd().length() > 0);
		String saltedOldPsw = data.getPwd();
		if (setPwd) {
			// When the user has a stored salt, the new password is hashed with it. When getSalt
			// returns null, the plain value is written as given.
			String salt = getSalt(data.getId());
			if (salt != null) {
				try {
					saltedOldPsw = SecurityUtility.generateSaltHash(
							data.getPwd(), salt);
				} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
					throw new ConsoleSecurityException(e.getMessage(),
							ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID, e, -1);
				}
			}
		}

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		synchronized (addUpdateUserLock) {
			try {
				// Passing the user's own id excludes its own row, so saving a user under its
				// current name passes.
				checkDuplicateUser(conn, data.getDomain(), data.getName(),
						data.getId());

				// The placeholder order is name, display_name, description, type,
				// device_num_limit, then an optional password and finally the id, and the
				// index-based binding below follows it.
				String sql = "UPDATE \"T_User\" SET name=?, display_name=?, description=?, type=?, device_num_limit=?";
				if (setPwd) {
					sql += ", password=?" + " WHERE id=?;";
				} else {
					sql += " WHERE id=?;";
				}

				int index = 1;
				statement = conn.prepareStatement(sql);
				statement.setString(index++, data.getName().trim());
				statement.setString(index++, data.getName().trim());
				statement.setString(index++, data.getDesc() != null ? data.getDesc().trim() : "");
				statement.setInt(index++, data.getType());
				statement.setInt(index++, data.getDeviceNumberLimit());
				if (setPwd) {
					statement.setString(index++, saltedOldPsw);
					statement.setInt(index++, data.getId());
				} else {
					statement.setInt(index++, data.getId());
				}
				statement.executeUpdate();

			} catch (SQLException sqlException) {
				String msg = String.format("Error while trying to update user");
				throw new ConsoleDbException(String.format(
						"%1$s; sqlException: %2$s", msg,
						sqlException.getMessage()), sqlException,
						-1911750647);
			} finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	/**
	 * Scans every T_User row, comparing trimmed names without regard to case. Domains match when
	 * both are null, or when the stored domain, trimmed, equals the argument without regard to
	 * case. For example, a stored "Bob" with no domain conflicts with a new " bob" with no domain.
	 * The name must not be null; both callers check this first.
	 */
	private static void checkDuplicateUser(Connection conn, String domain,
			String name, int excludeUserId) throws SQLException,
			ConsoleIllegalArgumentException {
		String query = "SELECT id, name, domain FROM \"T_User\"";
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();

			while (res.next()) {
				int idFromDb = res.getInt("id");
				String nameFromDb = res.getString("name");
				String domainFromDb = res.getString("domain");
				if (idFromDb != excludeUserId
						&& nameFromDb != null
						&& nameFromDb.trim().equalsIgnoreCase(name.trim())
						&& ((domainFromDb == null && domain == null) || (domainFromDb != null && domainFromDb
								.trim().equalsIgnoreCase(domain)))) {
					throw new ConsoleIllegalArgumentException(
							ConsoleResource.getMessage("ERR_USER_NAME_EXISTS"),
							ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
							-1911750650);
				}
			}

		} finally {
			// Closes only the statement and result set; the connection belongs to the caller and
			// is still needed for the write that follows.
			ConnectionProvider.close(null, statement, res);
		}
	}

	/**
	 * 
	 * @param userId
	 * @param oldPassword
	 * @param newPassword
	 */
	public static void setUserPassword(int userId, String oldPassword,
			String newPassword) throws ConsoleDbException,
			ConsoleAuthCheckException, ConsoleInternalException,
			ConsoleSecurityException {
		// Hashes both passwords with the user's stored salt. When there is no salt, both are used
		// as plain text, so the comparison matches how the row was written.
		String salt = getSalt(userId);
		String saltedOldPsw = oldPassword;
		String saltedNewPsw = newPassword;
		if (salt != null) {
			try {
				saltedOldPsw = SecurityUtility.generateSaltHash(oldPassword,
						salt);
				saltedNewPsw = SecurityUtility.generateSaltHash(newPassword,
						salt);
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				throw new ConsoleSecurityException(e.getMessage(),
						ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID, e, -1);
			}
		}

		PreparedStatement statement = null;
		Connection conn = ConnectionProvider.getConnection();
		try {
			// Matching the old password in the WHERE clause checks it and replaces it in one
			// statement.
			String sql = "UPDATE \"T_User\" SET \"password\"=? WHERE \"id\"=? AND \"password\"=?;";
			statement = conn.prepareStatement(sql);
			statement.setString(1, saltedNewPsw);
			statement.setInt(2, userId);
			statement.setString(3, saltedOldPsw);
			int affectedRow = statement.executeUpdate();
			// Zero rows means a wrong old password or an unknown id. The resulting
			// ConsoleAuthCheckException is not a SQLException, so it passes straight through the
			// catch below.
			if (affectedRow < 1) {
				throw new ConsoleAuthCheckException(ConsoleResource.getMessage(
						"settings_invalid_superuser_pwd"),
						-1911750655);
			}
		} catch (SQLException e) {
			String msg = String.format("Error while trying to setUserPassword");
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, e.getMessage()), e,
					-1911750654);
		} finally {
			ConnectionProvider.close(conn, statement, null);
		}
	}

	/**
	 * JAAS login entry, it will decide what to do with login based on login
	 * type
	 * 
	 * @param request
	 * @param type
	 * @param name
	 * @param password
	 * @param domain
	 * @param anticsrf
	 * @throws ConsoleAuthCheckException
	 */
	public static void login(HttpServletRequest request, int type, String name,
			String password, String domain, String anticsrf)
			throws ConsoleAuthCheckException {

		// Type 0 means console, 1 AD and 2 LDAP. Any other type does nothing and leaves the
		// current session as it was.
		List<HttpSession> exceededSessions = null;

		if (0 == type) { //console user login
			// Logging out first invalidates the current session, so the getSession(true) call in
			// each login method creates a new session rather than reusing the old one.
			logout(request); // clear original session first
			exceededSessions = loginConsole(request, name, password, anticsrf);
		} else if (1 == type) { // AD user login
			logout(request); // clear original session first
			exceededSessions = loginAD(request, name, password, domain,
					anticsrf);
		} else if (2 == type) { // LDAP user login
			logout(request); // clear original session first
			exceededSessions = loginLDAP(request, name, password, anticsrf);
		}

		// Sessions that the session list reports as over the per-user cap are cleared only after
		// the new session has been registered.
		if (exceededSessions != null) {
			for (HttpSession session : exceededSessions) {
				clearSession(session);
			}
		}
	}

	/**
	 * Removes the login attributes and invalidates the session. Any exception is ignored, for
	 * example invalidating a session that is already invalid.
	 */
	private static void clearSession(HttpSession session) {
		try {
            session.removeAttribute("javax.security.auth.subject");
            session.removeAttribute("anticsrfid");
			session.invalidate();
		} catch (Exception e) {
		} finally {
			// Runs even when invalidation throws, so the session list never keeps a session that
			// has been cleared here.
			userSessionList.removeUserSession(session);
		}
	}
	
	/**
	 * login for console user
	 * 
	 * @param request
	 * @param name
	 * @param password
	 * @param anticsrf
	 * @return
	 * @throws ConsoleAuthCheckException
	 */
	public static List<HttpSession> loginConsole(HttpServletRequest request,
			String name, String password, String anticsrf)
			throws ConsoleAuthCheckException {
		// Throws before any session is created if the name is still locked.
		checkUserLocked(name);

		HttpSession session = request.getSession(true);
		Subject subject = new Subject();
		List<HttpSession> exceededSessions = null;
		try {
			LoginContext lc = new LoginContext(DCM_LOGIN_MODULE_NAME, subject,
					new DcmLoginCallbackHandler(name, password));
			lc.login();
			// Console sessions are registered under account kind 0; loginAD uses 1 and loginLDAP
			// uses 3.
			exceededSessions = userSessionList.addUserSession(
					0, name, session);
		} catch (LoginException le) {
			// The result is the number of attempts left (> 0), 0 when the name is now locked, or
			// -1 when locking is off. With a maximum of 5, the first failure gives 4 and the fifth
			// gives 0 and starts the lock.
			int remainCounts = increaseFailedRecord(name);
			AppLogger.error(le.getMessage(), le);
			if (remainCounts > 0) {
				throw new ConsoleAuthCheckException(String.format(
						ConsoleResource.getMessage("to_be_locked_user"),
						remainCounts),
						le,
						-1895890938);
			} else if (remainCounts == 0) {
				throw new ConsoleAuthCheckException(String.format(
						ConsoleResource.getMessage("locked_user"),
						getLockTime()),
						-1895890939);
			} else {
				throw new ConsoleAuthCheckException(
						ConsoleResource.getMessage("authentication_failed"),
						le, -1895890942);
			}
		}

		// A successful login removes the failure record, so the count starts again from zero.
		cleanLoginRecord(name);

		// The attributes are set only after authentication succeeded, and the checks above rely on
		// this to treat the session as logged in.
		session.setAttribute("javax.security.auth.subject", subject);
		session.setAttribute("anticsrfid", anticsrf);

		return exceededSessions;
	}

	/**
	 * Resolves a short domain name through DNS and extracts the full domain from the canonical
	 * host name. For "corp" resolving to "dc1.corp.example.com.", ".corp." is found at position 3,
	 * so the result is "corp.example.com". It returns null when the lookup fails or the canonical
	 * name lacks ".domain.".
	 */
	public static String findFullDomainName(String domain) {
		try {
			String domainHost = domain;
			InetAddress address = InetAddress.getByName(domain);
			domainHost = address.getCanonicalHostName();
			int pos = domainHost.indexOf("." + domain + ".");
			if (pos < 0) {
				return null;
			}
			String domainName = domainHost.substring(pos + 1,
					domainHost.length());
			pos = domainName.lastIndexOf(".");
			// Removes a trailing dot left on a fully qualified DNS name.
			if (pos == domainName.length() - 1) {
				domainName = domainName.substring(0, domainName.length() - 1);
			}
			return domainName;
		} catch (UnknownHostException e) {
			AppLogger.warn(
					"Failed to find domain dns:" + e.getMessage(),
					e);
			return null;
		}
	}

	public static String getFullDomain(String user, String domain) {
		String fullDomain = domain;
		if (domain == null || domain.trim().length() == 0) {
			int index = user.indexOf('\\');
			if (index > 0) {
				fullDomain = user.substring(0, index);
			} else {
				index = user.lastIndexOf('@');
				if (index > 0) {
					fullDomain = user.substring(index + 1, user.length());
				}
			}
		}

		if (fullDomain != null && fullDomain.indexOf(".") < 0) {
			fullDomain = findFullDomainName(fullDomain);
		}

		return fullDomain;
	}

	public static String getPureUser(String user) {
		String pureUser = user;
		int pos = pureUser.indexOf("\\");
		if (pos >= 0) {
			pureUser = pureUser.substring(pos + 1);
		} else {
			pos = pureUser.indexOf("@");
			if (pos >= 0) {
				pureUser = pureUser.substring(0, pos);
			}
		}

		return pureUser;
	}

	public static String getDomainUser(String user, String fullDomain) {
		String domain = null;
		String pureUser = user;
		int index = user.indexOf('\\');
		if (index > 0) {
			domain = user.substring(0, index);
			pureUser = user.substring(index + 1);
		} else {
			index = user.lastIndexOf('@');
			if (index > 0) {
				domain = user.substring(index + 1, user.length());
				pureUser = user.substring(0, index);
			}
		}

		if (domain != null && domain.indexOf(".") < 0) {
			return domain + "\\" + pureUser;
		} else {
			return parseNetBiosNameFromDomain(fullDomain) + "\\" + pureUser;
		}
	}

	/**
	 * login for AD user
	 * 
	 * @param request
	 * @param name
	 * @param password
	 * @param domain
	 * @param anticsrf
	 * @return
	 * @throws ConsoleAuthCheckException
	 */
	public static List<HttpSession> loginAD(HttpServletRequest request,
			String name, String password, String domain, String anticsrf)
			throws ConsoleAuthCheckException {
		// The session is created before any check, and the Subject is attached to it only after
		// every step below succeeds.
		HttpSession session = request.getSession(true);

		Subject subject = new Subject();
		String fullDomain = getFullDomain(name, domain);
		String pureUser = getPureUser(name);
		// handleAuthenticationException always throws, so fullDomain is not null past this point.
		if (fullDomain == null) {
			handleAuthenticationException(null);
		}

		// These are JVM-wide system properties, so each AD login resets the Kerberos KDC and realm
		// for the whole process. Both are set to the upper-cased full domain.
		System.setProperty("java.security.krb5.kdc", fullDomain.toUpperCase(Locale.ENGLISH));
		System.setProperty("java.security.krb5.realm", fullDomain.toUpperCase(Locale.ENGLISH));

		LoginContext lc = null;
		try {
			// The Kerberos login checks the password for the user name without its domain. A
			// LoginException ends the login as a failure.
			lc = new LoginContext("Krb5Login", subject,
					new DcmLoginCallbackHandler(pureUser, password));
			lc.login();
		} catch (LoginException le) {
			handleAuthenticationException(le);
		}

		ADHelper adHelper = null;
		List<HttpSession> exceededSessions = null;
		try {
			int userType = DcmLoginModule.USER_TYPE_GUEST;
			int groupId = 0;
			String domainUserName = getDomainUser(name, fullDomain);

			Boolean enbaleTls = Boolean.parseBoolean(Configuration
					.getProperty(InternalProperty.ENABLE_AD_TLS.name()));
			int adPort = Integer.parseInt(Configuration
					.getProperty(InternalProperty.AD_PORT.name()));
			// The TLS flag and port come from internal configuration. The port must parse as an
			// integer, or NumberFormatException leaves this method.
			adHelper = new ADHelper(fullDomain, adPort, domainUserName,
					password, enbaleTls);
			adHelper.init();
			String userSid = adHelper.getUserSid(pureUser);

			// A direct user row must match both the SID and the full domain.
			UserInfo[] users = getUsers(true, "sid", userSid, "domain",
					fullDomain);
			if (users.length > 0) {
				userType = users[0].getType();
			} else {
				UserInfo[] groupInfo = null;
				// Without a direct row, the SIDs of the user's groups are matched, joined with OR,
				// against group rows.
				String[] groups = adHelper.getUserGroupSid(userSid);
				if (groups != null && groups.length != 0) {
					groupInfo = getUsers(false, toSidConditions(groups));
				}

				if ((groupInfo == null || groupInfo.length == 0)
						&& users.length == 0) {
					// Fails when neither the user nor any of its groups has a row.
					handleAuthenticationException(null);
				}

				// An admin group wins at once and stops the loop. Otherwise later power-user or
				// tenant groups overwrite earlier ones, and groupId ends as the id of the last
				// group seen. Groups [tenant id 7, power id 9] give power user with id 9. The
				// query has no ORDER BY, so the database order decides ties.
				if (groupInfo != null) {
					for (UserInfo group : groupInfo) {
						groupId = group.getId();
						if (group.getType() == DcmLoginModule.USER_TYPE_ADMIN) {
							userType = DcmLoginModule.USER_TYPE_ADMIN;
							break;
						} else if (group.getType() == DcmLoginModule.USER_TYPE_POWERUSER) {
							userType = DcmLoginModule.USER_TYPE_POWERUSER;
						} else if (group.getType() == DcmLoginModule.USER_TYPE_TENANTUSER) {
							userType = DcmLoginModule.USER_TYPE_TENANTUSER;
						}
					}
				}
			}

			// The principal's id is the user's own row id when one exists, else the matched
			// group's id. The account type records which of the two it is.
			subject.getPrincipals().add(
					new DcmUserPrincipal(domainUserName,
							users.length > 0 ? users[0].getId() : groupId,
							users.length > 0 ? ACCOUNT_TYPE_AD_USER
									: ACCOUNT_TYPE_AD_GROUP));
			subject.getPrincipals().add(
					new DcmRolePrincipal(DcmLoginModule.getRole(userType)));
			exceededSessions = userSessionList.addUserSession(
					1, domainUserName, session);
		} catch (ConsoleDbException e) {
			handleAuthenticationException(e);
		} catch (NamingException e) {
			handleAuthenticationException(e);
		} finally {
			// Runs whether the directory work succeeds or throws, and releases the Kerberos login
			// context and the directory connection.
			if (lc != null) {
				try {
					lc.logout();
				} catch (LoginException e) {
					AppLogger.error(e.getMessage(), e);
				}
			}
			if (adHelper != null)
				adHelper.close();
		}

		// Stores the same attributes as loginConsole, so all the session checks work alike for AD
		// users.
		session.setAttribute("javax.security.auth.subject", subject);
		session.setAttribute("anticsrfid", anticsrf);

		return exceededSessions;
	}

	/**
	 * login for LDAP user
	 * 
	 * @param request
	 * @param name
	 * @param password
	 * @param anticsrf
	 * @return
	 * @throws ConsoleAuthCheckException
	 */
	public static List<HttpSession> loginLDAP(HttpServletRequest request,
			String name, String password, String anticsrf)
			throws ConsoleAuthCheckException {
		// The AD flow against a configured LDAP directory, minus Kerberos: the password is checked
		// by tryConnect, and the user row is matched by the directory user id stored in the sid
		// column, with no domain.
		HttpSession session = request.getSession(true);

		Subject subject = new Subject();

		LDAPHelper ldapHelper = null;
		int userType = DcmLoginModule.USER_TYPE_GUEST;
		int groupId = 0;
		List<HttpSession> exceededSessions = null;
		try {
			ldapHelper = new LDAPHelper();
			ldapHelper.init();
			// An unknown user fails before any bind with the password is tried.
			String userId = ldapHelper.getUserId(name);

			if (userId == null) {
				handleAuthenticationException(null);
			}

			if (!ldapHelper.tryConnect(name, password)) {
				handleAuthenticationException(null);
			}

			// Unlike loginAD, the lookup uses only the sid column, since LDAP rows are matched
			// without a domain.
			UserInfo[] users = getUsers(true, "sid", userId);
			if (users.length > 0) {
				userType = users[0].getType();
			} else {
				UserInfo[] groupInfo = null;

				// Group rows are consulted only when group support is enabled in the LDAP
				// settings; otherwise a user without its own row is refused.
				if (ldapHelper.isGroupEnable()) {
					String userDN = ldapHelper.getUserDN(name);
					String[] groups = ldapHelper.getUserGroups(userDN);
					if (groups != null && groups.length != 0) {
						groupInfo = getUsers(false, toSidConditions(groups));
					}
				}

				if ((groupInfo == null || groupInfo.length == 0)
						&& users.length == 0) {
					handleAuthenticationException(null);
				}

				if (groupInfo != null) {
					for (UserInfo group : groupInfo) {
						groupId = group.getId();
						if (group.getType() == DcmLoginModule.USER_TYPE_ADMIN) {
							userType = DcmLoginModule.USER_TYPE_ADMIN;
							break;
						} else if (group.getType() == DcmLoginModule.USER_TYPE_POWERUSER) {
							userType = DcmLoginModule.USER_TYPE_POWERUSER;
						} else if (group.getType() == DcmLoginModule.USER_TYPE_TENANTUSER) {
							userType = DcmLoginModule.USER_TYPE_TENANTUSER;
						}
					}
				}
			}

			// Uses the name as typed, with account type 3 for a user row and 4 for a group match,
			// following the same rule as loginAD.
			subject.getPrincipals().add(
					new DcmUserPrincipal(name,
							users.length > 0 ? users[0].getId() : groupId,
							users.length > 0 ? ACCOUNT_TYPE_LDAP_USER
									: ACCOUNT_TYPE_LDAP_GROUP));
			subject.getPrincipals().add(
					new DcmRolePrincipal(DcmLoginModule.getRole(userType)));
			exceededSessions = userSessionList.addUserSession(
					3, name, session);
		} catch (Exception e) {
			handleAuthenticationException(e);
		} finally {
			if (ldapHelper != null)
				ldapHelper.close();
		}

		session.setAttribute("javax.security.auth.subject", subject);
		session.setAttribute("anticsrfid", anticsrf);

		return exceededSessions;
	}

	/**
	 * Turns SIDs into column/value pairs for getUsers(boolean, ...): ["S1", "S2"] becomes ["sid",
	 * "S1", "sid", "S2"]. Used with OR, this gives "sid=? or sid=?".
	 */
	private static String[] toSidConditions(String[] sids) {
		String[] conditionList = new String[sids.length * 2];
		for (int i = 0; i < sids.length; i++) {
			conditionList[2 * i] = "sid";
			conditionList[2 * i + 1] = String.valueOf(sids[i]);
		}
		return conditionList;
	}

	/**
	 * Always throws, so callers can treat the call as the end of the login path. With a null
	 * argument nothing is logged and no cause is attached.
	 */
	private static void handleAuthenticationException(Exception e)
			throws ConsoleAuthCheckException {
		if (e != null) {
			AppLogger.error(e.getMessage(), e);
			throw new ConsoleAuthCheckException(
					ConsoleResource.getMessage("authentication_failed"), e,
					-1895890942);
		} else {
			throw new ConsoleAuthCheckException(
					ConsoleResource.getMessage("authentication_failed"),
					-1895890942);
		}
	}

	/**
	 * remove session for correct user and session id
	 * 
	 * @param request
	 */
	public static void logout(HttpServletRequest request) {
		// getSession(false) means logout never creates a session just to clear it.
		HttpSession session = request.getSession(false);
		if (session != null) {
			clearSession(session);
		}
	}

	/**
	 * Inserts the default dashboard layout for the user row most recently inserted on this
	 * connection: 4 rows for a tenant user, 11 for others. It must run on the connection and in
	 * the transaction of the T_User insert, or it may read another row's id.
	 */
	public static void addUserDefaultConfigurations(Connection conn,
			boolean isTenant) throws SQLException, ConsoleDbException {
		// The id is taken from the database and put into the SQL text as a number; no parameters
		// are bound.
		int userId = DatabaseAccess.getInstance().getLatestGeneratedId(conn,
				"T_User", "id");
		String sql;
		// Each row pairs an order position with a component id. Tenant users get positions 1 to 4;
		// others get 1 to 9, 11 and 13.
		if (isTenant) {
			sql = "insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 1, 20);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 2, 8);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 3, 24);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId + ", 4, 26);";

		} else {
			sql = "insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 1, 1);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 2, 2);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 3, 4);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 4, 3);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 5, 10);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 6, 8);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 7, 6);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 8, 7);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 9, 9);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId
					+ ", 11, 20);"
					+

					"insert into \"T_Dashboard_Configuration\"(\"user_id\", \"order\",\"component_id\") values("
					+ userId + ", 13, 5);";
		}
		PreparedStatement statement = null;
		try {
			// All the INSERT statements run as one SQL string through a single executeUpdate.
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
		} finally {
			ConnectionProvider.close(null, statement, null);
		}
	}

	/**
	 * Deletes the user's T_User_Configuration and T_Dashboard_Configuration rows. It runs in the
	 * caller's transaction and leaves the connection open.
	 */
	public static void removeUserDefaultConfigurations(Connection conn,
			int userId) throws SQLException {
		String sql = "delete from \"T_User_Configuration\" where \"user_id\"="
				+ userId
				+ ";"
				+

				"delete from \"T_Dashboard_Configuration\" where \"user_id\"="
				+ userId + ";";

		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
		} finally {
			ConnectionProvider.close(null, statement, null);
		}
	}

	public static void checkAuthorization(HttpServletRequest req, String target)
			throws ConsoleAuthCheckException {
		// The pattern must match the whole target, so only targets ending in "/vgtw" need admin or
		// power-user rights. "/x/vgtw" is checked; "/x/vgtw/y" and null pass.
		if (target != null && target.matches(".*/vgtw")) {
			if (!isAdminOrPowerUser(req)) {
				throw new ConsoleAuthCheckException(
						ConsoleResource.getMessage("insufficient_privilege"),
						-1895890943);
			}
		}
	}

	public static String[] parseDomainFromName(String name) {
		int index = name.lastIndexOf('\\');
		if (index > 0) {
			return new String[] { name.substring(0, index),
					name.substring(index + 1, name.length()) };
		}

		index = name.lastIndexOf('@');
		if (index > 0) {
			return new String[] { name.substring(index + 1, name.length()),
					name.substring(0, index) };
		}

		return new String[] { null, name };
	}

	/**
	 * Returns the first label: "corp.example.com" gives "corp". A value without a dot, or with a
	 * dot only at position 0, is returned unchanged.
	 */
	public static String parseNetBiosNameFromDomain(String domain) {
		int index = domain.indexOf('.');
		if (index > 0) {
			return domain.substring(0, index);
		}

		return domain;
	}

	/**
	 * Finds the directory SID or user id for an AD or LDAP user or group being saved and stores it
	 * in the sid field. For AD it also replaces the domain with its full name. Console accounts
	 * pass through unchanged.
	 */
	public static void fillSid(UserInfo userInfo)
			throws ConsoleAuthCheckException {
		if (userInfo.getAccountType() == ACCOUNT_TYPE_AD_USER
				|| userInfo.getAccountType() == ACCOUNT_TYPE_AD_GROUP) {
			// If DNS cannot expand the domain, the value as entered is used for both the directory
			// connection and the stored domain.
			String fullDomain = findFullDomainName(userInfo.getDomain());
			fullDomain = (fullDomain == null ? userInfo.getDomain() : fullDomain);
			Boolean enbaleTls = Boolean.parseBoolean(Configuration
					.getProperty(InternalProperty.ENABLE_AD_TLS.name()));
			int adPort = Integer.parseInt(Configuration
					.getProperty(InternalProperty.AD_PORT.name()));
			ADHelper adHelper = new ADHelper(fullDomain, adPort,
					userInfo.getAdUser(), userInfo.getAdPsw(), enbaleTls);
			try {
				adHelper.init();
				// AD accounts bind with the AD user and password entered alongside the account,
				// rather than with the logged-in user's credentials.
				String sid = (userInfo.getAccountType() == ACCOUNT_TYPE_AD_USER ? adHelper
						.getUserSid(userInfo.getName()) : adHelper
						.getGroupSid(userInfo.getName()));

				if (sid == null) {
					throw new ConsoleAuthCheckException(
							ConsoleResource
									.getMessage("authentication_user_not_exist"),
							-1895890942);
				}

				userInfo.setSid(sid);
				userInfo.setDomain(fullDomain);
			} catch (NamingException e) {
				throw new ConsoleAuthCheckException(
						ConsoleResource.getMessage("authentication_failed"), e,
						-1895890942);
			} finally {
				if (adHelper != null) {
					adHelper.close();
				}
			}
		} else if (userInfo.getAccountType() == ACCOUNT_TYPE_LDAP_USER
				|| userInfo.getAccountType() == ACCOUNT_TYPE_LDAP_GROUP) {
			// LDAP lookups use the configured LDAP settings, and the domain field is left as it
			// is.
			LDAPHelper ldapHelper = new LDAPHelper();
			try {
				ldapHelper.init();
				String sid;
				if (userInfo.getAccountType() == ACCOUNT_TYPE_LDAP_USER) {
					sid = ldapHelper.getUserId(userInfo.getName());
				} else {
					sid = ldapHelper.getGroupId(userInfo.getName());
				}

				if (sid == null) {
					throw new ConsoleAuthCheckException(
							ConsoleResource
									.getMessage("authentication_user_not_exist"),
							-1895890942);
				}
				userInfo.setSid(sid);
			} catch (NamingException e) {
				throw new ConsoleAuthCheckException(
						ConsoleResource
								.getMessage("authentication_error_ldap_settings"),
						e, -1895890940);
			} catch (ConsoleAuthCheckException e) {
				throw e;
			} catch (Exception e) {
				throw new ConsoleAuthCheckException(
						ConsoleResource.getMessage("authentication_failed"), e,
						-1895890942);
			} finally {
				if (ldapHelper != null) {
					ldapHelper.close();
				}
			}
		}
	}

	/**
	 * Records one failed console login and returns the attempts left. It returns 0 when the name
	 * becomes or already is locked, and -1 when locking is turned off.
	 */
	private static int increaseFailedRecord(String name) {
		int maxLoginTry = getMaxFailureCount();
		// A configured maximum of 0 turns off counting and locking entirely.
		if (0 == maxLoginTry) {
			return -1;
		}

		synchronized (faildRecords) {
			FailedInfo failedInfo = faildRecords.get(name);
			if (failedInfo == null) {
				failedInfo = new FailedInfo();
				faildRecords.put(name, failedInfo);
			}

			// A record already at the limit returns 0 and keeps its first lock time, so further
			// failures do not extend the lock.
			if (failedInfo.failedCount == maxLoginTry) {
				return 0;
			}

			// With a maximum of 5, failures 1 to 4 return 4, 3, 2 and 1. The fifth returns 0 and
			// stamps lockTime.
			if (++failedInfo.failedCount == maxLoginTry) {
				failedInfo.lockTime = new Date();
				return 0;
			} else {
				return maxLoginTry - failedInfo.failedCount;
			}
		}
	}

	/**
	 * Called only after a successful console login.
	 */
	private static void cleanLoginRecord(String name) {
		synchronized (faildRecords) {
			faildRecords.remove(name);
		}
	}

	/**
	 * @param name
	 * @throws ConsoleAuthCheckException
	 */
	public static void checkUserLocked(String name)
			throws ConsoleAuthCheckException {
		// Does nothing when locking is off, when the name has no record, or when it has failures
		// but is not yet locked.
		if (0 == getMaxFailureCount()) {
			return;
		}

		synchronized (faildRecords) {
			FailedInfo failedInfo = faildRecords.get(name);
			if (failedInfo == null) {
				return;
			}

			if (failedInfo.lockTime == null) {
				return;
			}

			int lockTime = getLockTime();
			// latestTime is now minus the lock period, and the name is locked while lockTime is
			// later than that.
			Date latestTime = new Date(new Date().getTime() - lockTime * 1000);
			if (failedInfo.lockTime.after(latestTime)) {
				// The division is on long milliseconds, so the seconds are truncated before
				// Math.ceil. With a 120-second lock set 30.5 seconds ago, 89500 ms gives 89, and 0
				// is shown as 1.
				int timeToLock = (int) Math
						.ceil((failedInfo.lockTime.getTime() - latestTime
								.getTime()) / 1000);
				throw new ConsoleAuthCheckException(String.format(
						ConsoleResource.getMessage("locked_user"),
						timeToLock == 0 ? 1 : timeToLock),
						-1895890939);
			} else {
				// After the lock has expired the record is dropped, so the next failure starts
				// counting from 1 again.
				faildRecords.remove(name);
			}
		}
	}

	/**
	 * Read from the database on every call, so a change applies to the next login. A missing,
	 * unparsable or negative value gives 5, while 0 is kept and turns locking off.
	 */
	public static int getMaxFailureCount() {
		try {
			String maxFailureCount = DatabaseAccess.getInstance()
					.getConfiguration(
							0,
							"MAX_LOGIN_FAILURE_COUNT");
			if (maxFailureCount == null) {
				return DEFAULT_MAX_FAILURE_COUNT;
			}
			int intMaxCount = Integer.parseInt(maxFailureCount);
			return (intMaxCount < 0) ? DEFAULT_MAX_FAILURE_COUNT : intMaxCount;
		} catch (Exception e) {
			AppLogger.warn("Failed to getMaxFailureCount ", e);
			return DEFAULT_MAX_FAILURE_COUNT;
		}
	}

	/**
	 * Lock length in seconds, read on every call; a missing, unparsable or negative value gives
	 * 120.
	 */
	public static int getLockTime() {
		try {
			String maxLockTime = DatabaseAccess.getInstance().getConfiguration(
					0,
					"MAX_LOCK_TIME");
			if (maxLockTime == null) {
				return DEFAULT_LOCK_TIME;
			}
			int intLockTime = Integer.parseInt(maxLockTime);
			return (intLockTime < 0) ? DEFAULT_LOCK_TIME : intLockTime;
		} catch (Exception e) {
			AppLogger.warn("Failed to getLockTime ", e);
			return DEFAULT_LOCK_TIME;
		}
	}

	/**
	 * Returns the decrypted salt, or null when the row or its salt is missing. Callers treat null
	 * as a password stored without a salt.
	 */
	private static String getSalt(int userId) throws ConsoleDbException,
			ConsoleInternalException, ConsoleSecurityException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select \"salt\" from \"T_User\" where id=?";
			statement = conn.prepareStatement(query);
			statement.setInt(1, userId);
			res = statement.executeQuery();
			// An unknown id gives null instead of an error, so setUserPassword goes on with plain
			// text and fails only at its own update.
			if (!res.next()) {
				return null;
			}
			String saltEntrypt = res.getString("salt");
			if (saltEntrypt == null) {
				return null;
			}
			// The salt was encrypted by createUser and must be decrypted before it can be used for
			// hashing.
			return SecurityHandler.getInstance()
					.getDatabasePasswordDecrypter().decrypt(saltEntrypt);

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to get salt");
			throw new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1911750655);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
	}
}
