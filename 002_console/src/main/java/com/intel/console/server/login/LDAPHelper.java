/*
 * Loads LDAP settings from the database configuration, binds a service context to the first
 * reachable server in a semicolon-separated server list, and then uses that context to look up
 * users and groups by the configured attribute names. init must run before any lookup, because it
 * fills every field through loadConfigurations and sets ctx; close releases that context.
 * getUserDN and getUserGroups together resolve a user's entry and every group reached through
 * nested membership. tryConnect checks a password by opening its own bind under the resolved DN,
 * leaving the shared context untouched.
 */
package com.intel.console.server.login;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * LDAP methods
 */

public class LDAPHelper {

    // Whether authenticate LDAP server certificate
    private boolean authenticate = false;

    // LDAP server(s), separated by ';'
    private String server;

    // LDAP port
    private String port = "389";

    // User account to bind to the directory
    private String user;

    // Password for user account
    private String password;

    // JNDI's DirContext interface
    private DirContext ctx;

    // Base DN schema to lookup for user
    private String userBaseDN;

    // User name attribute name to lookup for user
    private String userNameAttr;

    // User id attribute name to lookup for user.
    // If empty, the user name attribute is used.
    private String userIdAttr;

    // Base DN schema to lookup for group
    private String groupBaseDN;

    // Group name attribute name to lookup for group
    private String groupNameAttr;

    // Group id attribute name to lookup for group.
    // If empty, the group name attribute is used.
    private String groupIdAttr;

    // Member attribute used to get all direct and indirect groups for user.
    private String memberAttr;

    /**
     * JNDI socket factory class names; init and tryConnect pick the first when ldap_authenticate
     * was "1" and the second otherwise.
     */
    private static final String AUTH_SOCKET_FACTORY = "com.intel.console.server.infrastructure.security.CustomSSLSocketFactory";
    private static final String DUMMY_SOCKET_FACTORY = "com.intel.console.server.infrastructure.security.DummySSLSocketFactory";

    /**
     * Everything is configured later, when init calls loadConfigurations.
     */
    public LDAPHelper() {
    }

    /**
     * Initializes the LDAP context and connects to the directory service.
     */
    public void init() throws NamingException, ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.SECURITY_AUTHENTICATION, "simple");

        // Must come before the principal, credentials and server list are read below, since those
        // fields stay unset until configuration is loaded.
        loadConfigurations();

        if (this.user != null) {
            env.put(Context.SECURITY_PRINCIPAL, user);
        }

        if (this.password != null) {
            env.put(Context.SECURITY_CREDENTIALS, password);
        }

        env.put(
            Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.ldap.LdapCtxFactory");

        // create a socket factory instance
        env.put(
            "java.naming.ldap.factory.socket",
            authenticate ? AUTH_SOCKET_FACTORY : DUMMY_SOCKET_FACTORY);
        // Both timeouts are in milliseconds, so a silent server in the list holds things up for
        // about 3 seconds before the next one is tried.
        env.put("com.sun.jndi.ldap.connect.timeout", "3000");
        env.put("com.sun.jndi.ldap.read.timeout", "3000");

        // Use the first server that accepts the connection
        NamingException ex = null;
        for (String subServer : server.split(";")) {
            try {
                // build the url
                env.put(Context.PROVIDER_URL, "ldap://" + subServer + ":" + port);

                // create LDAPContext
                ctx = new InitialDirContext(env);
                // Clearing the earlier failure lets a later server's success count even after
                // previous servers threw.
                ex = null;
                break;
            } catch (NamingException e) {
                ex = e;
                AppLogger.warn("connect to ldap server:" + subServer + " with exception:" + e.getMessage());
            }
        }

        // When no server accepted the bind, the last server's exception reaches the caller and ctx
        // is not replaced.
        if (ex != null)
            throw ex;
    }

    /**
     * Closes the LDAP context and connection to the directory service.
     */
    public void close() {
        // Close failures are only logged, so callers can call close during cleanup without
        // handling exceptions.
        try {
            if (this.ctx != null) {
                this.ctx.close();
            }
        } catch (NamingException exception) {
            AppLogger.warn("Failed to close LDAP:" + exception.getMessage());
        }
    }

    /**
     * Group lookups need a group base DN, a group name attribute and a member attribute;
     * groupIdAttr is not checked because loadConfigurations falls back to groupNameAttr.
     */
    public boolean isGroupEnable() {
        return groupBaseDN != null && groupBaseDN.length() > 0 &&
                groupNameAttr != null && groupNameAttr.length() > 0 &&
                memberAttr != null && memberAttr.length() > 0;
    }

    /**
     * Searches userBaseDN and its subtree for entries whose userNameAttr equals userName, passed
     * as a filter argument instead of being pasted into the filter text. Returns the first value
     * of userIdAttr, or null when nothing matches or the entry lacks that attribute.
     */
    public String getUserId(String userName) throws NamingException, ConsoleAuthCheckException {
        String searchFilter = "(" + userNameAttr + "={0})";

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = ctx.search(userBaseDN, searchFilter, new Object[] { userName }, searchControls);

        // TODO: Expose if user not found
        if (results.hasMoreElements()) {
            SearchResult result = results.nextElement();

            // Throw exception if duplicated entries
            if (results.hasMoreElements()) {
                // Two entries with the same name would make the id ambiguous, so a second match is
                // rejected rather than picking one.
                throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("authentication_multi_ldap_entries"),
                    -1895890942);
            }

            // With no id attribute configured this is the name attribute, so the result is the
            // matched name value itself.
            Attribute at = result.getAttributes().get(userIdAttr);
            if (at != null) {
                return at.get().toString();
            }
        }

        return null;
    }

    /**
     * Same as getUserId, but for groups: it uses groupBaseDN, groupNameAttr and groupIdAttr and
     * rejects duplicate matches the same way.
     */
    public String getGroupId(String groupName) throws NamingException, ConsoleAuthCheckException {

        String searchFilter = "(" + groupNameAttr + "={0})";

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = ctx.search(groupBaseDN, searchFilter, new Object[] { groupName }, searchControls);

        // TODO: Expose if group not found
        if (results.hasMoreElements()) {
            SearchResult result = results.nextElement();

            // Throw exception if duplicated entries
            if (results.hasMoreElements()) {
                throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("authentication_multi_ldap_entries"),
                    -1895890942);
            }

            Attribute at = result.getAttributes().get(groupIdAttr);
            if (at != null) {
                return at.get().toString();
            }
        }

        return null;
    }

    /**
     * Object scope reads only the entry named by groupDN, so no name search is needed; the result
     * is its groupIdAttr value, or null when that attribute is absent.
     */
    public String getGroupIdByDN(String groupDN) throws NamingException {        
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);

        NamingEnumeration<SearchResult> results = ctx.search(groupDN, "", searchControls);

        // TODO: Expose if group not found
        if (results.hasMoreElements()) {
            SearchResult result = results.nextElement();

            Attribute at = result.getAttributes().get(groupIdAttr);
            if (at != null) {
                return at.get().toString();
            }
        }

        return null;
    }

    /**
     * Unlike getUserId, duplicates are not rejected here: the first match's full DN is returned.
     */
    public String getUserDN(String userName) throws NamingException {
        String searchFilter = "(" + userNameAttr + "={0})";

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = ctx.search(userBaseDN, searchFilter, new Object[] { userName }, searchControls);

        // TODO: Expose if user not found
        if (results.hasMoreElements()) {
            SearchResult result = results.nextElement();
            
            return result.getNameInNamespace();
        }

        return null;
    }

    /**
     * Starts the nested-group walk with an empty visited set for this call.
     */
    public String[] getUserGroups(String userDN) throws NamingException {
        return getUserGroups(userDN, new HashSet<String>());
    }

    /**
     * Finds every group under groupBaseDN whose memberAttr holds the given DN and collects their
     * ids, then repeats with each found group's DN to climb nesting. Example: the user is in G1
     * and G1 is in G2; the first call finds G1, recursion on G1's DN finds G2, and recursion on G2
     * finds nothing, giving both ids.
     */
    private String[] getUserGroups(String userDN, Set<String> visited) throws NamingException {
        String searchFilter = "(" + memberAttr + "={0})";

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = ctx.search(groupBaseDN, searchFilter, new Object[] { userDN }, searchControls);

        // A set, so an id reached through several paths appears once in the result.
        Set<String> ret = new HashSet<String>();
        while (results.hasMoreElements()) {
            SearchResult result = results.nextElement();

            Attribute at = result.getAttributes().get(groupIdAttr);
            if (at != null) {
                ret.add(at.get().toString());
            }

            // Groups containing this group
            String groupDN = result.getNameInNamespace();
            // add is false for a DN already walked, which stops endless recursion when groups
            // contain each other and avoids searching the same group twice.
            if (visited.add(groupDN)) {
                String[] parents = getUserGroups(groupDN, visited);
                ret.addAll(Arrays.asList(parents));
            }
        }

        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Resolves the user's DN through the service context, so init must have run, then tries a
     * simple bind as that DN on each server in turn. Returns true on the first server that accepts
     * the bind; returns false for an unknown user, an empty password, or any NamingException,
     * including failures of the DN lookup itself.
     */
    public boolean tryConnect(String userName, String password) {

        try {
            String userDN = getUserDN(userName);
            if (userDN == null)
                return false;

            // An empty password would make an unauthenticated bind succeed
            if (password == null || password.isEmpty())
                return false;

            Hashtable<String, Object> env = new Hashtable<String, Object>();
            env.put(Context.SECURITY_AUTHENTICATION, "simple");

            env.put(Context.SECURITY_PRINCIPAL, userDN);
            env.put(Context.SECURITY_CREDENTIALS, password);

            env.put(
                Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");

            // create a socket factory instance
            env.put(
                "java.naming.ldap.factory.socket",
                authenticate ? AUTH_SOCKET_FACTORY : DUMMY_SOCKET_FACTORY);
            env.put("com.sun.jndi.ldap.connect.timeout", "3000");
            env.put("com.sun.jndi.ldap.read.timeout", "3000");

            // Succeed on the first server that accepts the credentials
            NamingException ex = null;
            for (String subServer : server.split(";")) {
                try {
                    // build the url
                    env.put(Context.PROVIDER_URL, "ldap://" + subServer + ":" + port);

                    // create LDAPContext
                    DirContext ctx = new InitialDirContext(env);
                    // Only whether the bind succeeds matters, so the test context is closed at
                    // once; this local variable hides the ctx field.
                    ctx.close();
                    ex = null;
                    break;
                } catch (NamingException e) {
                    ex = e;
                    AppLogger.warn("try connect to ldap server:" + subServer + " with exception:" + e.getMessage());
                }
            }

            // Rethrowing sends the last server's failure to the outer catch, which turns it into
            // false.
            if (ex != null)
                throw ex;

        } catch (NamingException exception) {
            AppLogger.warn("Fail to connect to LDAP:" + exception.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Asks the database for the listed property names under configuration id 0 and copies each
     * returned value into the field whose name matches, ignoring case. Names missing from the
     * returned array leave their fields as they were, so port stays "389" in that case.
     */
    private void loadConfigurations() throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        PropertyBean[] allConf = new PropertyBean[] {
            new PropertyBean("ldap_server", null),
            new PropertyBean("ldap_port", null),
            new PropertyBean("ldap_bind_dn", null),
            new PropertyBean("ldap_bind_psw", null),
            new PropertyBean("ldap_user_base_dn", null),
            new PropertyBean("ldap_user_name_attr", null),
            new PropertyBean("ldap_user_id_attr", null),
            new PropertyBean("ldap_group_base_dn", null),
            new PropertyBean("ldap_group_name_attr", null),
            new PropertyBean("ldap_group_id_attr", null),
            new PropertyBean("ldap_group_member_attr", null),
            new PropertyBean("ldap_authenticate", null),
            
        };

        allConf = DatabaseAccess.getInstance().getConfiguration(0, allConf);

        for (PropertyBean conf : allConf) {
            String confName = conf.getName();
            if (confName.equalsIgnoreCase("ldap_server")) {
                server = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_port")) {
                port = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_bind_dn")) {
                user = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_bind_psw")) {
                password = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_user_base_dn")) {
                userBaseDN = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_user_name_attr")) {
                userNameAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_user_id_attr")) {
                userIdAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_group_base_dn")) {
                groupBaseDN = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_group_name_attr")) {
                groupNameAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_group_id_attr")) {
                groupIdAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_group_member_attr")) {
                memberAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_authenticate")) {
                // Only a value of "1" turns certificate checking on; any other text, such as
                // "true", leaves it off.
                authenticate = conf.getValue().equalsIgnoreCase("1");
            }
        }

        // Empty or missing id attributes fall back to the name attributes, so lookups then return
        // the name values as ids.
        if (userIdAttr == null || userIdAttr.length() == 0) {
            userIdAttr = userNameAttr;
        }
        if (groupIdAttr == null || groupIdAttr.length() == 0) {
            groupIdAttr = groupNameAttr;
        }
    }

}
