package com.intel.console.server.database;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.misc.DashboardComponentData;
import com.intel.console.server.bean.misc.DashboardConfigurationData;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseAccess {

    private Lock configure_lock = new ReentrantLock();

    private static HashSet<String> encryptedConfigurations = new HashSet<>();

    /**
     * Never returns null. With no row for the owner, it returns a fresh EmailGroupConfig. With
     * several rows, the last one read wins.
     */
    public EmailGroupConfig getEmailGroupConfig(int ownerId)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        EmailGroupConfig data = new EmailGroupConfig();
        try {
            int index = 1;
            String query = "select \"id\", \"ownerId\", \"enabled\", \"groupBy\",\"groupWait\", \"repeatInterval\" from \"T_Email_Group_Config\" where \"ownerId\"=?";
            statement = conn.prepareStatement(query);
            statement.setInt(index++, ownerId);
            res = statement.executeQuery();
            while (res.next()) {
                data = new EmailGroupConfig();
                data.setId(res.getInt("id"));
                data.setOwnerId(res.getInt("ownerId"));
                data.setEnabled(res.getBoolean("enabled"));
                data.setGroupBy(res.getString("groupBy"));
                data.setGroupWait(res.getLong("groupWait"));
                data.setRepeatInterval(res.getLong("repeatInterval"));
            }
            return data;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Upsert keyed by ownerId. A row found for the owner is updated by its id; otherwise a new row
     * is inserted.
     */
    public void editEmailGroupConfig(EmailGroupConfig input)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        EmailGroupConfig data = null;
        try {
            int index = 1;
            String query = "select \"id\", \"ownerId\", \"enabled\", \"groupBy\",\"groupWait\", \"repeatInterval\" from \"T_Email_Group_Config\" where \"ownerId\"=?";
            statement = conn.prepareStatement(query);
            statement.setInt(index++, input.getOwnerId());
            res = statement.executeQuery();

            while (res.next()) {
                data = new EmailGroupConfig();
                data.setId(res.getInt("id"));
                data.setOwnerId(res.getInt("ownerId"));
                data.setEnabled(res.getBoolean("enabled"));
                data.setGroupBy(res.getString("groupBy"));
                data.setGroupWait(res.getLong("groupWait"));
                data.setRepeatInterval(res.getLong("repeatInterval"));
            }
            // The first statement and result set are closed here because the variable is reused
            // for the write. The finally block only closes the last statement.
            res.close();
            statement.close();

            if (data == null) {
                String sql = "INSERT INTO \"T_Email_Group_Config\"(\"ownerId\", \"enabled\", \"groupBy\", \"groupWait\", \"repeatInterval\") VALUES (?, ?, ?, ?, ?);";
                statement = conn.prepareStatement(sql);

                index = 1;
                statement.setInt(index++, input.getOwnerId());
                statement.setBoolean(index++, input.isEnabled());
                statement.setString(index++, input.getGroupBy());
                statement.setLong(index++, input.getGroupWait());
                statement.setLong(index++, input.getRepeatInterval());

                statement.executeUpdate();
            } else {
                String sql = "update \"T_Email_Group_Config\"set \"ownerId\" = ?, \"enabled\" = ?, \"groupBy\" = ?, \"groupWait\" = ?, \"repeatInterval\" = ? where \"id\" = ?;";
                statement = conn.prepareStatement(sql);

                index = 1;
                statement.setInt(index++, input.getOwnerId());
                statement.setBoolean(index++, input.isEnabled());
                statement.setString(index++, input.getGroupBy());
                statement.setLong(index++, input.getGroupWait());
                statement.setLong(index++, input.getRepeatInterval());
                // The update targets the id of the existing row, not ownerId. If several rows
                // share the owner, the last one read is updated.
                statement.setInt(index++, data.getId());

                statement.executeUpdate();
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public void deleteEmailReceiver(int ReceiverId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "delete from \"T_Email_Receiver\" where receiver_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, ReceiverId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Returns every component ordered by id, or an empty list when the table is empty.
     */
    public LinkedList<DashboardComponentData> getDashboardComponents()
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<DashboardComponentData> ret = new LinkedList<DashboardComponentData>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        try {
            String query = "select \"id\", \"name\", \"page\",\"type\",\"setting\" ,\"goto_event\" from \"T_Dashboard_Component\" order by id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                DashboardComponentData data = new DashboardComponentData();
                data.setId(res.getInt("id"));
                data.setName(res.getString("name"));
                data.setPage(res.getString("page"));
                data.setType(res.getInt("type"));
                data.setSetting(res.getBoolean("setting"));
                data.setGotoEvent(res.getBoolean("goto_event"));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getDashboardComponents");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    /**
     * type 0 reads the console table and any other value reads the portal table, the same rule as
     * saveDashboardConfigurationData. Rows come back sorted by the stored order.
     */
    public DashboardConfigurationData[] getDashboardConfigurationData(int userId, int type)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<DashboardConfigurationData> ret = new LinkedList<DashboardConfigurationData>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        try {
            String query = "select a.order as order, a.component_id as id, b.name as name,b.page as page, b.type as type, b.setting as setting, b.goto_event as gotoEvent from" + (type == 0 ? "\"T_Dashboard_Configuration\" a, " : "\"T_Portal_Dashboard_Configuration\" a, ") + "\"T_Dashboard_Component\" b where a.component_id=b.id and a.user_id=" + userId + " order by a.order";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                DashboardConfigurationData data = new DashboardConfigurationData();
                data.setOrder(res.getInt("order"));
                data.setId(res.getInt("id"));
                data.setName(res.getString("name"));
                data.setPage(res.getString("page"));
                data.setType(res.getInt("type"));
                data.setSetting(res.getBoolean("setting"));
                data.setGotoEvent(res.getBoolean("gotoEvent"));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getDashboardComponents");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret.toArray(new DashboardConfigurationData[0]);
    }

    /**
     * Replaces a user's dashboard layout in one transaction: delete all of the user's rows, then
     * batch-insert the given ones. type 0 uses the console table; any other value uses the portal
     * table. An empty array leaves the user with no rows.
     */
    public void saveDashboardConfigurationData(int userId, int type, DashboardConfigurationData[] configurations)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);
            //Clear the old configuration
            String table = type == 0 ? "\"T_Dashboard_Configuration\"" : "\"T_Portal_Dashboard_Configuration\"";
            String sql = "delete from " + table + " where user_id=" + userId;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            statement.close();

            sql = "insert into " + table + "(\"user_id\",\"order\",\"component_id\") values (?, ?,?)";
            statement = conn.prepareStatement(sql);
            for (DashboardConfigurationData data : configurations) {
                int index = 1;
                statement.setInt(index++, userId);
                statement.setInt(index++, data.getOrder());
                statement.setInt(index++, data.getId());
                statement.addBatch();
            }

            statement.executeBatch();
            result = true;
        } catch (SQLException sqlException) {
            result = false;
            String msg = String.format("Error while trying to saveDashboardConfigurationData");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // finalizeOperation gets result, which is true only after the batch ran, so a failed
            // delete or insert is not committed as success.
            ConnectionProvider.finalizeOperation(conn, result, "save dashboard configuration");
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * A missing setting makes equalsIgnoreCase fail on null, which is caught and gives false. Only
     * "1" means Fahrenheit.
     */
    public boolean getDisplayFahrenheitConfiguration() {
        try {
            return getInstance().getConfiguration(0, "display_fahrenheit").equalsIgnoreCase("1");
        } catch (Exception e) {
            AppLogger.warn("Error: " + e.getMessage() + " while trying to get display_fahrenheit configuration");
            return false;
        }
    }

    /**
     * Returns null when the rate is unset or not a number.
     */
    public Double getElectricityRateConfiguration() {
        try {
            return Double.parseDouble(getInstance().getConfiguration(0, "electricity_rate"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty string only on error. An unset value returns null.
     */
    public String getElectricityRateCurrencyConfiguration() {
        try {
            return getInstance().getConfiguration(0, "electricity_rate_currency");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns 0 when the setting is unset or not an integer.
     */
    public int getReceiveSnmpAlertConfiguration() {
        try {
            return Integer.parseInt(getInstance().getConfiguration(0, "enable_snmp_alerts"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns -1 when the user has no entity stored or the value is not an integer.
     */
    public int getDashboardEntityConfiguration(int userId) {
        try {
            return Integer.parseInt(getInstance().getConfiguration(userId, "dashboard_entity"));
        } catch (Exception e) {
            AppLogger.debug("Error: " + e.getMessage() + " while trying to get dashboard_entity configuration");
            return -1;
        }
    }

    /**
     * Stored as the decimal text of entity, e.g. 7 becomes "7", which
     * getDashboardEntityConfiguration parses back.
     */
    public void setDashboardEntityConfiguration(int userId, int entity)
        throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        getInstance().setConfiguration(userId, "dashboard_entity", entity + "");
    }

    /**
     * Stores an acknowledgement as global setting "ACFS:<entityId>:<componentName>" = "1", e.g.
     * entity 12 and component "fan" give "ACFS:12:fan". A null name or an entityId of 0 or less
     * writes nothing and still returns true. false is returned only when the write fails.
     */
    public boolean ackComponentFault(int entityId, String componentName) {
        if (componentName != null && entityId > 0) {
            String confname = "ACFS:" + entityId + ":" + componentName;
            try {
                getInstance().setConfiguration(0, confname, "1");
            } catch (Exception e) {
                AppLogger.error("fail to set ackComponentFault " + entityId + "," + componentName + ","
                    + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the same key format as ackComponentFault. Only a value equal to "1", ignoring case,
     * counts as acknowledged. A missing row or a read error gives false.
     */
    public boolean ifComponentFaultAcked(int entityId, String compName) {
        try {
            String confname = "ACFS:" + entityId + ":" + compName;
            String conf = getInstance().getConfiguration(0, confname);
            if (conf == null) {
                return false;
            } else if (!conf.equalsIgnoreCase("1")) {
                return false;
            }

            return true;
        } catch (Exception e) {
            AppLogger.error("fail to check acknowledge conf " + entityId + "," + compName + ","
                + e.getMessage());
        }

        return false;
    }

    /**
     * Reads one value. userId 0 reads the global table; any other id reads that user's row in the
     * per-user table. Returns null when no row matches, and callers rely on that to mean "not
     * set".
     */
    public String getConfiguration(int userId, String configName)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        try {
            String table = userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"";
            String userFilter = userId == 0 ? "" : (" and \"user_id\"=" + userId);
            String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\"=?" + userFilter + ";";
            statement = conn.prepareStatement(query);
            statement.setString(1, configName);
            res = statement.executeQuery();
            if (!res.next()) {
                return null;
            }

            // The value is read by column position 2, which is "value" in the select list above.
            String valueString = res.getString(2);
            if (encryptedConfigurations.contains(configName)) {
                valueString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(valueString);
            }

            return valueString;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a Configuration: name=%1$s", configName);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Batch read that keeps the caller's order. Each result starts with a null value, so names
     * with no row come back with null rather than being left out.
     */
    public PropertyBean[] getConfiguration(int userId, PropertyBean[] configName)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ResultSet res = null;

        PropertyBean[] ret = new PropertyBean[configName.length];
        for (int i = 0; i < configName.length; i++) {
            ret[i] = new PropertyBean(configName[i].getName(), null);
        }

        try {
            // Builds one "?" per requested name, e.g. 3 names give "(?,?,?)". The binding loop
            // below must use the same count.
            String names = "(";
            for (int i = 0; i < configName.length; i++) {
                if (i > 0) {
                    names = names + ",";
                }
                names = names + "?";
            }
            names = names + ")";

            String table = userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"";
            String userFilter = userId == 0 ? "" : (" and \"user_id\"=" + userId);
            String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\" in " + names + userFilter;
            statement = conn.prepareStatement(query);
            for (int i = 0; i < configName.length; i++) {
                statement.setString(i + 1, configName[i].getName());
            }
            res = statement.executeQuery();
            while (res.next()) {
                String name = res.getString("name");
                String value = res.getString("value");
                // Matches each returned row to the first entry with that name. If the same name is
                // requested twice, only the first copy is filled.
                for (int i = 0; i < configName.length; i++) {
                    if (name.equals(ret[i].getName())) {
                        if (encryptedConfigurations.contains(name)) {
                            value = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(value);
                        }
                        ret[i].setValue(value);
                        break;
                    }
                }
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a Configuration: name=%1$s", configName.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    public int setConfiguration(int userId, String configName, String value)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        // The lock spans the existence check and the write, so two callers on this instance cannot
        // both see no row and both insert the same name. It is a per-instance lock, so separate
        // DatabaseAccess objects do not exclude each other.
        configure_lock.lock();

        try {
            // This read runs on its own connection, outside the one used for the write below. A
            // null result selects INSERT and a non-null result selects UPDATE.
            String existingConf = getConfiguration(userId, configName);

            String sql;
            if (userId == 0) {
                if (existingConf == null) {
                    sql = "INSERT INTO \"T_Configuration\" (value,name,modification_date)  VALUES (?,?,?);";
                } else {
                    sql = "UPDATE \"T_Configuration\" SET \"value\"=?, \"modification_date\"=?  WHERE \"name\"=?;";
                }
            } else {
                if (existingConf == null) {
                    sql = "INSERT INTO \"T_User_Configuration\" (user_id,value,name,modification_date)  VALUES (" + userId + ",?,?,?);";
                } else {
                    sql = "UPDATE \"T_User_Configuration\" SET \"value\"=?,\"modification_date\"=?  WHERE \"name\"=? and \"user_id\"=" + userId + ";";
                }
            }

            // Names in encryptedConfigurations are stored encrypted. getConfiguration decrypts the
            // same names, so both sides must test the same set.
            if (encryptedConfigurations.contains(configName)) {
                value = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(value);
            }

            // Placeholder positions differ by statement. INSERT binds value, name, date (1, 2, 3),
            // while UPDATE binds value, date, name (1, 2, 3). The two ternaries below swap the
            // name and timestamp indices to match. The user id is concatenated into the SQL rather
            // than bound.
            statement = conn.prepareStatement(sql);
            statement.setString(1, value);
            statement.setString(existingConf == null ? 2 : 3, configName);
            statement.setTimestamp(existingConf == null ? 3 : 2, new Timestamp(new Date().getTime()));

            // Returns the row count from executeUpdate, normally 1 whether the row was inserted or
            // updated.
            int res = statement.executeUpdate();
            return res;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update a Configuration: name=%1$s, value=%2$s", configName, value);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // Unlocking comes first so the lock is released even if closing the connection throws.
            configure_lock.unlock();
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Replaces the listed names in one transaction by deleting them and then inserting fresh rows.
     * Existing rows with other names are not touched.
     */
    public void setConfiguration(int userId, PropertyBean[] datas)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String names = "(";
            for (int i = 0; i < datas.length; i++) {
                if (i > 0) {
                    names = names + ",";
                }
                names = names + "?";
            }
            names = names + ")";
            //Clear the old configuration
            String sql;
            if (userId == 0) {
                sql = "delete from \"T_Configuration\" where name in " + names;
            } else {
                sql = "delete from \"T_User_Configuration\" where name in " + names + " and user_id=" + userId;
            }
            statement = conn.prepareStatement(sql);
            for (int i = 0; i < datas.length; i++) {
                statement.setString(i + 1, datas[i].getName());
            }
            statement.executeUpdate();
            statement.close();

            if (userId == 0) {
                sql = "insert into \"T_Configuration\"(\"name\",\"value\",\"modification_date\") values (?,?,?)";
            } else {
                sql = "insert into \"T_User_Configuration\"(\"user_id\",\"name\",\"value\",\"modification_date\") values (" + userId + ",?,?,?)";
            }
            statement = conn.prepareStatement(sql);
            for (PropertyBean data : datas) {
                int index = 1;
                String name = data.getName();
                String value = data.getValue();
                if (encryptedConfigurations.contains(name)) {
                    value = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(value);
                }
                statement.setString(index++, name);
                statement.setString(index++, value);
                statement.setTimestamp(index++, new Timestamp(new Date().getTime()));
                statement.addBatch();
            }

            // result becomes true only after the batch succeeds. finalizeOperation receives false
            // on any SQLException.
            statement.executeBatch();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update Configuration: %1$s", datas.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // The nested finally closes the connection even if finalizeOperation itself throws.
            try {
                ConnectionProvider.finalizeOperation(conn, result, "save configurations");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * userId 0 clears global names, userId -1 clears the names for every user, and any other id
     * clears only that user's rows.
     */
    public void removeConfigurations(int userId, PropertyBean[] datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;

        configure_lock.lock();

        try {
            ConnectionProvider.openTransaction(conn);

            String names = "(";
            for (int i = 0; i < datas.length; i++) {
                if (i > 0) {
                    names = names + ",";
                }
                names = names + "?";
            }
            names = names + ")";
            //Clear the old configuration; userId -1 removes the names for all users
            String sql;
            if (userId == 0) {
                sql = "delete from \"T_Configuration\" where name in " + names;
            } else if (userId == -1) {
                sql = "delete from \"T_User_Configuration\" where name in " + names;
            } else {
                sql = "delete from \"T_User_Configuration\" where name in " + names + " and user_id=" + userId;
            }
            statement = conn.prepareStatement(sql);
            for (int i = 0; i < datas.length; i++) {
                statement.setString(i + 1, datas[i].getName());
            }
            statement.executeUpdate();

            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to remove Configuration: %1$s", datas.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // The lock is released before finalizing so a failure there cannot leave it held.
            configure_lock.unlock();
            try {
                ConnectionProvider.finalizeOperation(conn, result, "remove configurations");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }
}
