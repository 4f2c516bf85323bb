package com.intel.console.server.login;

import com.intel.console.server.infrastructure.AppLogger;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * LDAP methods
 */

public class ADHelper {
    
    // LDAP server
    private String adServer;
    
    // LDAP port
    private int port = 389;
    
    // User account with which to bind to the directory
    private String domainUser;
    
    // Password for user account
    private String password;
    
    // JNDI's DirContext interface
    private DirContext ctx;
    
    private Boolean enableTLS;
    
    private final String DUMMY_SOCKET_FACTORY = "com.intel.console.server.infrastructure.security.DummySSLSocketFactory";
    
    /**
     * Sets the AD host, port and credentials.
     * 
     * @param adServer
     *            base AD host. For example: ad-server.example
     * @param port
     *            LDAP port
     * @param domainUser
     *            domain and user name. For example: DOMAIN\\User
     * @param password
     *            password for authentication
     * @param enableTLS
     *            flag indicating whether to enable TLS encryption
     */
    public ADHelper(
        String adServer, int port, String domainUser, String password,
        Boolean enableTLS) {
        
        this.adServer = adServer;
        this.domainUser = domainUser;
        this.password = password;
        this.port = port;
        this.enableTLS = enableTLS;
    }
    
    /**
     * Initializes the LDAP context and connects to the directory service.
     */
    public void init()
        throws NamingException {

        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        
        if (this.domainUser != null) {
            env.put(Context.SECURITY_PRINCIPAL, domainUser);
        }
        
        if (this.password != null) {
            env.put(Context.SECURITY_CREDENTIALS, password);
        }

        env.put(
            Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.ldap.LdapCtxFactory");

        // use SSL with the default socket factory
        if (this.enableTLS) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        
        // Create URL
        String urlStr = "ldap://" + adServer + ":" + port;
        
        // build the url
        env.put(Context.PROVIDER_URL, urlStr);
        
        env.put("java.naming.ldap.attributes.binary",
            "objectSID tokenGroupsGlobalAndUniversal");
        
        // create LdapContext
        ctx = new InitialDirContext(env);
    }
    
    /**
     * Closes the LDAP context and connection to the directory service.
     */
    public void close() {
        try {
            if (this.ctx != null) {
                this.ctx.close();
            }
        } catch (NamingException exception) {
            AppLogger.info(exception.getMessage());
        }
    }
    
    /**
     * Gets a string representation of SID (Windows uses string representation of
     * SID for user permission)
     * 
     * @param userName
     *            user name in a valid format
     * @return
     *         string form of the SID (S-1-5-...) or null if it does not find any object (or a
     *         SID)
     * @throws javax.naming.NamingException
     */
    public String getUserSid(String userName)
        throws NamingException {

        String searchBase = makeRootBase();
        String searchFilter =
            "(&(objectClass=user)(sAMAccountName={0}))";
        
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
        String returnedAtts[] = { "objectSID" };
        searchControls.setReturningAttributes(returnedAtts);
        
        NamingEnumeration<SearchResult> results =
            ctx.search(searchBase, searchFilter, new Object[] { userName }, searchControls);
        
        SearchResult result = null;
        // TODO: Expose if user not found
        if (results.hasMoreElements()) {
            result = results.nextElement();
            
            return buildSid((byte[]) result.getAttributes().get("objectSID")
                .get());
        }
        
        return null;
    }
    
    /**
     * Gets a string representation of SID (Windows uses string representation of
     * SID for group permission)
     * 
     * @param groupName
     *            group name in a valid format
     * @return
     *         string form of the SID (S-1-5-...) or null if it does not find any object (or a
     *         SID)
     * @throws javax.naming.NamingException
     */
    public String getGroupSid(String groupName)
        throws NamingException {

        String searchBase = makeRootBase();
        String searchFilter =
            "(&(objectCategory=group)" + "(cn={0}))";
        
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
        String returnedAtts[] = { "objectSID" };
        searchControls.setReturningAttributes(returnedAtts);
        
        NamingEnumeration<SearchResult> results =
            ctx.search(searchBase, searchFilter, new Object[] { groupName }, searchControls);
        
        SearchResult result = null;
        // TODO: Expose if group not found
        if (results.hasMoreElements()) {
            result = results.nextElement();
            
            return buildSid(((byte[]) result.getAttributes().get("objectSID")
                .get()));
        }
        
        return null;
    }
    
    /**
     * Gets the string representations of the SIDs of all groups of a user
     * (tokenGroupsGlobalAndUniversal).
     * 
     * @param userSid
     *            string SID of the user
     * @return
     *         the group SIDs in string form, or null if it does not find the user
     * @throws javax.naming.NamingException
     */
    public String[] getUserGroupSid(String userSid)
        throws NamingException {

        String searchBase = makeRootBase();
        String searchFilter = "(&(objectClass=user)" + "(objectSid={0}))";
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String returnedAtts[] = { "distinguishedName"};
        searchControls.setReturningAttributes(returnedAtts);


        NamingEnumeration<SearchResult> results =
                ctx.search(searchBase, searchFilter, new Object[] { userSid }, searchControls);


        // Step I: Get user DN
        SearchResult result = null;
        if (results.hasMoreElements()) {
            result = results.nextElement();

            String dn = (String) result.getAttributes().get("distinguishedName").get();

            SearchControls mySearchControls = new SearchControls(
                    SearchControls.OBJECT_SCOPE,
                    0,
                    0,
                    new String[] { "tokenGroupsGlobalAndUniversal" },
                    false,
                    false);
            results = ctx.search(dn, "(&(objectClass=user))", mySearchControls);

            if (results.hasMoreElements()) {
                SearchResult usr = results.next(); // "usr" stands for "user"
                Attributes usrAttrs = usr.getAttributes();
                Attribute tokenGroups =
                        usrAttrs.get("tokenGroupsGlobalAndUniversal");
                NamingEnumeration<?> itemEnum = tokenGroups.getAll();

                List<String> ret = new LinkedList<String>();
                while (itemEnum.hasMore()) {
                    byte[] sid = (byte[]) itemEnum.next();
                    ret.add(buildSid(sid));
                }

                return ret.toArray(new String[ret.size()]);
            }
        }


        return null;
    }
    
    /**
     * The binary Sid looks like this :
     * 
     * revision (1 byte)
     * subAuthoritiesCount(1 byte); "the number of 32 bit sub authorities,
     * present in the array subAuthorities".
     * identifierAuthority (6 bytes); most significant byte first => big
     * endian. NT_AUTHORITY typically has value {0x00,0x00,0x00,0x00,0x00,
     * 0x05} (hex) => 5 (decimal)
     * subAuthority (4 bytes each); least significant byte first => little
     * endian.
     *
     * SID {
     *   Revision
     *   Sub-Authority Count
     *   Authority
     *   Sub-Authority 1,
     *   [2]
     *   [3]
     * }
     */
     public static String buildSid(byte[] szSid) {
        // Add the 'S' prefix
        StringBuilder stringSid = new StringBuilder();
        stringSid.append("S-");
        
        // Get version
        int version = szSid[0];
        
        stringSid.append(Integer.toString(version));
        
        // Get the number of sub-authorities in the sid
        int subAuthorityCount = szSid[1] & 0xFF;
        
        // Get the identifier authority
        long authority = 0;
        for (int i = 2; i <= 7; i++) {
            authority |= ((long) szSid[i]) << (8 * (5 - (i - 2)));
        }
        stringSid.append("-");
        stringSid.append(Long.toHexString(authority));
        
        int offset = 8;
        int size = 4; // 4 bytes for each subAuthority
        for (int j = 0; j < subAuthorityCount; j++) {
            long subAuthority = 0;
            for (int k = 0; k < size; k++) {
                // Need to cast to long to make bit-shift work
                subAuthority |= (long) (szSid[offset + k] & 0xFF) << (8 * k); // little endian => 8 * k
            }
            
            stringSid.append("-");
            stringSid.append(subAuthority);
            
            offset += size;
        }
        
        return stringSid.toString();
    }
    
    private String makeRootBase() {

        String searchBase = "";
        String[] domainParts = adServer.split("\\.");
        
        for (int i = 0; i < domainParts.length; i++) {
            if (i > 0) {
                searchBase += ",";
            }
            searchBase += "dc=" + domainParts[i];
        }
        
        return searchBase;
    }
    
}
