package com.intel.console.server.infrastructure.security;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes: T_User keeps a console user's password only as its hash under the
 * user's own random salt.
 */
public class SecurityUtility {

    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int HASH_ITERATIONS = 10000;
    private static final int HASH_BITS = 256;
    private static final int SALT_BYTES = 16;

    static final SecureRandom RANDOM = new SecureRandom();

    private SecurityUtility() {
    }

    /**
     * A new random salt, as hex.
     */
    public static String generateSalt() {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        return toHex(salt);
    }

    /**
     * The hash of password under salt, as hex; equal passwords and salts give equal hashes.
     */
    public static String generateSaltHash(String password, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), HASH_ITERATIONS, HASH_BITS);
        try {
            return toHex(SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded());
        } finally {
            spec.clearPassword();
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
