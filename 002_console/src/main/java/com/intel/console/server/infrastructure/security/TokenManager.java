package com.intel.console.server.infrastructure.security;

/**
 * Issues the API tokens SecurityServlet hands to admins: the issue time and a random nonce,
 * encrypted with this installation's key, so only this installation can read them.
 */
public class TokenManager {

    private TokenManager() {
    }

    public static String generate() throws Exception {
        byte[] nonce = new byte[16];
        SecurityUtility.RANDOM.nextBytes(nonce);
        return SecurityHandler.getInstance().getDatabasePasswordEncrypter()
                .encrypt(System.currentTimeMillis() + ":" + SecurityUtility.toHex(nonce));
    }
}
