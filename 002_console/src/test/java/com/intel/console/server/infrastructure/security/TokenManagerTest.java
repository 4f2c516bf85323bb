package com.intel.console.server.infrastructure.security;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A token holds its issue time and a fresh nonce, encrypted with this installation's key.
 */
public class TokenManagerTest {

    @Test
    public void tokenCarriesItsTimeUnderTheInstallationKey() throws Exception {
        long before = System.currentTimeMillis();
        String token = TokenManager.generate();
        String[] content = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(token).split(":");
        assertTrue(Long.parseLong(content[0]) >= before);
        assertTrue(content[1].matches("[0-9a-f]{32}"));
        assertNotEquals(token, TokenManager.generate());
    }
}
