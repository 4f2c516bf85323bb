/*
 * Answers a JAAS login module's callbacks with the name and password given at construction,
 * filling each NameCallback and PasswordCallback in the order the module passes them.
 */
package com.intel.console.server.login;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Hands the name and password a user logged in with to the JAAS login module.
 */
public class DcmLoginCallbackHandler implements CallbackHandler {

    private final String name;
    private final String password;

    public DcmLoginCallbackHandler(String name, String password) {
        this.name = name;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // A null password reaches the PasswordCallback as null, not as an empty array.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else {
                // Any other callback type aborts the call, and callbacks earlier in the array stay
                // filled.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
