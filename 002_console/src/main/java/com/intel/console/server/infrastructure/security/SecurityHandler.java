package com.intel.console.server.infrastructure.security;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.vmpower.server.config.Base64Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds this installation's own key, which encrypts the values the console stores encrypted (the
 * database password in console.config.xml, user salts, stored credentials). The key is made on
 * first use and kept in console.key, beside the file named by -Dconsole.config.file or else in
 * ./conf; its creation time goes to CREATE_TIME, from which the isKeyExpired op tells whether
 * KEY_LIFE_CYCLE days have passed.
 */
public class SecurityHandler {

    private static final String KEY_FILE_NAME = "console.key";
    private static final String KEY_ALGORITHM = "AES";
    /** the key is also the cipher's IV, so it is one AES block long */
    private static final int KEY_BYTES = 16;

    private static SecurityHandler instance;

    private final Encrypter encrypter;
    private final OldDecrypter decrypter;

    private SecurityHandler(SecretKey key) throws ConsoleSecurityException {
        encrypter = new Encrypter(key);
        decrypter = new OldDecrypter(key);
    }

    public static synchronized SecurityHandler getInstance() throws ConsoleSecurityException {
        if (instance == null) {
            instance = new SecurityHandler(loadKey());
        }
        return instance;
    }

    public Encrypter getDatabasePasswordEncrypter() {
        return encrypter;
    }

    public OldDecrypter getDatabasePasswordDecrypter() {
        return decrypter;
    }

    private static File getKeyFile() {
        String configFile = System.getProperty("console.config.file");
        File folder = configFile != null ? new File(configFile).getAbsoluteFile().getParentFile() : new File("conf");
        return new File(folder, KEY_FILE_NAME);
    }

    private static SecretKey loadKey() throws ConsoleSecurityException {
        File keyFile = getKeyFile();
        try {
            if (keyFile.exists()) {
                byte[] encoded = Base64Utils.base64Decode(
                        new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
                if (encoded.length != KEY_BYTES) {
                    throw new ConsoleSecurityException("Invalid key in " + keyFile,
                            ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID, -1911160832);
                }
                return new SecretKeySpec(encoded, KEY_ALGORITHM);
            }
            KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
            generator.init(KEY_BYTES * 8);
            SecretKey key = generator.generateKey();
            keyFile.getParentFile().mkdirs();
            Files.write(keyFile.toPath(), Base64Utils.base64Encode(key.getEncoded()).getBytes(StandardCharsets.US_ASCII));
            try {
                Configuration.setProperty(InternalProperty.CREATE_TIME.toString(),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            } catch (Exception e) {
                AppLogger.warn("Could not store the key creation time", e);
            }
            AppLogger.info("Created the encryption key " + keyFile);
            return key;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new ConsoleSecurityException("Cannot load the key " + keyFile + ": " + e.getMessage(),
                    ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, -1911160833);
        }
    }
}
