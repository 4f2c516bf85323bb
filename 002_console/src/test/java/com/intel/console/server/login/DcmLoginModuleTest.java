package com.intel.console.server.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.security.SecurityUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A console user logs in through JAAS and DcmLoginModule only with the password whose salted hash
 * T_User keeps.
 */
public class DcmLoginModuleTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.init();
        // what the container's JAAS configuration file names for the console
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Map<String, ?> none = Collections.emptyMap();
                return new AppConfigurationEntry[] { new AppConfigurationEntry(DcmLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, none) };
            }
        });
    }

    private static Subject login(String name, String password) throws LoginException {
        Subject subject = new Subject();
        new LoginContext("DcmLogin", subject, new DcmLoginCallbackHandler(name, password)).login();
        return subject;
    }

    @Test
    public void onlyTheRightPasswordLogsIn() throws Exception {
        // stored as UserMgmtHandler.createUser stores a console user: the salted hash, the salt encrypted
        String name = "issue6_tenant_" + System.nanoTime();
        String salt = SecurityUtility.generateSalt();
        try (Connection conn = ConnectionProvider.getConnection();
                PreparedStatement insert = conn.prepareStatement(
                        "INSERT INTO \"T_User\"(name, password, salt, type, account_type) VALUES (?, ?, ?, 4, 0)")) {
            insert.setString(1, name);
            insert.setString(2, SecurityUtility.generateSaltHash("Right#pw1", salt));
            insert.setString(3, SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(salt));
            insert.executeUpdate();
        }
        try {
            Subject subject = login(name, "Right#pw1");
            assertEquals(name, subject.getPrincipals(DcmUserPrincipal.class).iterator().next().getName());
            assertEquals("dcm_tenantuser", subject.getPrincipals(DcmRolePrincipal.class).iterator().next().getName());
            try {
                login(name, "Wrong#pw1");
                fail("a wrong password logged in");
            } catch (LoginException expected) {
                // refused
            }
        } finally {
            try (Connection conn = ConnectionProvider.getConnection();
                    PreparedStatement delete = conn.prepareStatement("DELETE FROM \"T_User\" WHERE name=?")) {
                delete.setString(1, name);
                delete.executeUpdate();
            }
        }
    }
}
