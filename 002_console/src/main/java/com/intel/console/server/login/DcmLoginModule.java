/*
 * Authenticates a name and password against rows of the "T_User" table by comparing a salted hash,
 * as a JAAS login module. The container calls initialize, then login, then commit, and the fields
 * login, id and userType carry the result from login to commit. On commit it adds a user principal
 * and a role principal to the subject; logout removes every principal of those two classes again.
 */
package com.intel.console.server.login;

import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.security.SecurityUtility;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class DcmLoginModule implements LoginModule {
    
    /**
     * Set only by a successful login() and read by commit() to build the user principal.
     */
    private int id;
    private String login;    
    
    // Refers to the role name of DCM GUI. 
    // For authorization check.
    public static final String DCM_ADMIN_ROLE      = "dcm_admin";
    public static final String DCM_GUEST_ROLE      = "dcm_guest";
    public static final String DCM_POWERUSER_ROLE  = "dcm_poweruser"; 
    public static final String DCM_TENANT_ROLE     = "dcm_tenantuser"; 
    
    // User types
    public static final int USER_TYPE_SUPER_ADMIN  = 0;
    /**
     * Values as stored in the "type" column; getRole maps both 0 and 1 to the admin role.
     */
    public static final int USER_TYPE_ADMIN      = 1;
    public static final int USER_TYPE_GUEST          = 2;
    public static final int USER_TYPE_POWERUSER      = 3;
    public static final int USER_TYPE_TENANTUSER  = 4;
    
    // Not in the list
    private static final int USER_TYPE_NOT_EXIST      = -1;
        
    /**
     * Stays USER_TYPE_NOT_EXIST until login finds a matching row; login throws in that case.
     */
    private int userType;
    
    private CallbackHandler handler;
    
    private Subject subject;
    
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {        
        this.handler = callbackHandler;
        this.subject = subject;
        // Reset on each initialize so that, until login succeeds, getRole maps the type to the
        // empty role.
        this.userType = USER_TYPE_NOT_EXIST;
    }

    @Override
    public boolean login() throws LoginException {
        
        // The handler fills index 0 with the user name and index 1 with the password, and the
        // casts below rely on that order.
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("login");
        callbacks[1] = new PasswordCallback("password", true);


        try {
            handler.handle(callbacks);
            
            String name = ((NameCallback) callbacks[0]).getName();
            // String.valueOf on a char[] copies its characters; a null array throws here, inside
            // the try, so it also ends as a LoginException.
            String password = String.valueOf(((PasswordCallback) callbacks[1]).getPassword());
            
            // The result is {type, id}; see validateUserPassword.
            int[] validateResult = validateUserPassword(name, password);
            userType = validateResult[0];
            id = validateResult[1];
            
            // Thrown inside the try, so the catch below wraps it again with the same message.
            if (userType == USER_TYPE_NOT_EXIST) {
                throw new LoginException("Authentication failed");
            }
            
            this.login = name;
        }  catch (Exception e) {
            // Handler, database, decryption and hashing failures all leave login() as a
            // LoginException carrying the original message.
            throw new LoginException(e.getMessage());
        }
        
        return true;
    }
    
    /**
     * For example, type 1 gives "dcm_admin", type 4 gives "dcm_tenantuser", and -1 or any unlisted
     * value gives "".
     */
    static String getRole(int userType) {
    	String role = "";
        switch (userType)
        {
            case USER_TYPE_SUPER_ADMIN:
            case USER_TYPE_ADMIN:
                role = DCM_ADMIN_ROLE;
                break;
            case USER_TYPE_TENANTUSER: 
            	role = DCM_TENANT_ROLE;
            	break;
            case USER_TYPE_GUEST:
                role = DCM_GUEST_ROLE;
                break;
            case USER_TYPE_POWERUSER: 
            	role = DCM_POWERUSER_ROLE;
            	break;
            default:
              // Unknown user type: no role
              break;
        }       
        
        return role;
    }

    @Override
    public boolean commit() throws LoginException {     
        
        try {
            // The principal gets the name and id saved by login; commit adds exactly two
            // principals, user then role.
            DcmUserPrincipal user = new DcmUserPrincipal(login, id, 0);
            subject.getPrincipals().add(user);
            subject.getPrincipals().add(new DcmRolePrincipal(getRole(userType)));
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        // Returns false and leaves login, id and userType as they are.
        return false;
    }

    @Override
    public boolean logout() throws LoginException {
        try {
            // Removes all principals of these classes from the subject, not only the ones this
            // module added.
            subject.getPrincipals().removeAll(subject.getPrincipals(DcmUserPrincipal.class));
            subject.getPrincipals().removeAll(subject.getPrincipals(DcmRolePrincipal.class));
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        
        return true;        
    }
    
    // Returns {type, id} of the matching user; type is USER_TYPE_NOT_EXIST if none matches.
    private static int[] validateUserPassword(String user, String password) throws ConsoleDbException,
                                                                                  SQLException,
                                                                                  ConsoleInternalException,
                                                                                  ConsoleSecurityException {
        
        // ret[1] stays 0 when no row matches.
        int[] ret = new int[2];
        ret[0] = USER_TYPE_NOT_EXIST;
        
        PreparedStatement statement = null;
        ResultSet res = null;
        // The connection is taken before the try and is released in finally together with the
        // statement and result set, even when hashing or decryption throws.
        Connection conn = ConnectionProvider.getConnection();
        
        
        try {            
            // Get the user 'salt' from DB
            String sql = "SELECT * FROM \"T_User\" WHERE \"name\"=?;";
            statement = conn.prepareStatement(sql);
            statement.setString(1, user);
            res = statement.executeQuery();
            
            // Rows with a null salt are skipped; the first row whose hash matches ends the loop.
            while (res.next()) {
                String saltEntrypt = res.getString("salt");
                if (saltEntrypt != null) {
                    // The salt is stored encrypted and must be decrypted before it can be used for
                    // hashing.
                    String salt = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(saltEntrypt);
                    // The password in database is the hashed one, 
                    // in order to compare with the hashed one,
                    // the inputed password should be hashed first.
                    String saltedPsw;
                    try {
                        // The typed password is hashed with this row's salt and compared by exact
                        // string equality with the stored "password" column.
                        saltedPsw = SecurityUtility.generateSaltHash(password, salt);
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                        // Hashing setup errors become a ConsoleSecurityException with reason
                        // KEY_INVALID, which login() turns into a LoginException.
                        throw new ConsoleSecurityException(
                            e.getMessage(),
                            ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID,
                            e, -1);
                    }
                    String pswInDB = res.getString("password");              
                    if (saltedPsw != null && saltedPsw.equals(pswInDB)) {
                        ret[0] = res.getInt("type");             
                        ret[1] = res.getInt("id");                  
                    break;
                    }
                }
            }
            
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        
        return ret;
    }
    
}
