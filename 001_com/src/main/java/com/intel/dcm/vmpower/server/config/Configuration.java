/*
 * Loads one XML properties file and serves the database settings and the node sampling interval
 * from it. getInstance builds the shared instance lazily while holding the class lock, and returns
 * null if loading fails. The path comes from the sdk.config.file system property, or else from
 * conf/user.config.xml relative to the working directory. The password getter base64-decodes a
 * stored key and a stored ciphertext, then decrypts the ciphertext with AES in CBC mode.
 */
package com.intel.dcm.vmpower.server.config;

import com.intel.dcm.vmpower.server.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Configuration {

    private final static String CONFIG_FILE_NAME = "user.config.xml";

    private final static String CONFIG_FILE_PROPERTY = "sdk.config.file";

    private final static String CONFIG_FILE_FOLDER = "conf";

    private Properties sdkProperties;

    /**
     * Shared instance; it stays null until a load succeeds.
     */
    private static Configuration instance = null;

    /**
     * Get the instance of Configuration.
     *
     * @return the instance of Configuration
     */
    public static synchronized Configuration getInstance() {
        // After a failed load, instance is still null, so the next call tries to load the file
        // again, for example once the file exists.
        if (instance == null) {
            try {
                instance = new Configuration();
            } catch (IOException e) {
                instance = null;
                return null;
            }
        }
        return instance;
    }

    /**
     * Load configuration.
     *
     * @throws IOException if fails to read the configuration file
     */
    private Configuration() throws IOException {
        String configFile = System.getProperty(CONFIG_FILE_PROPERTY);
        if (configFile == null) {
            // Fallback path built with the platform separator, e.g. conf/user.config.xml on Unix.
            configFile = new StringBuilder(CONFIG_FILE_FOLDER).append(File.separator)
                            .append(CONFIG_FILE_NAME)
                            .toString();
        }
        try {
            FileInputStream is = new FileInputStream(configFile);
            sdkProperties = new Properties();
            // loadFromXML expects the java.util.Properties XML format; a malformed file raises an
            // IOException, which is caught below.
            sdkProperties.loadFromXML(is);
        } catch (FileNotFoundException e) {
            // The exception is rethrown after logging so the constructor fails and getInstance
            // returns null.
            Logger.error(new StringBuilder("fail to open file ").append(configFile).append(": ")
                            .append(e.getMessage())
                            .toString());
            sdkProperties = null;
            throw e;
        } catch (IOException e) {
            Logger.error(new StringBuilder("fail to load property: ").append(e.getMessage())
                            .toString());
            sdkProperties = null;
            throw e;
        }
    }

    /**
     * Get the database user name.
     *
     * @return the database user name
     */
    public String getDbUser() {
        String user = null;
        if (sdkProperties != null) {
            user = sdkProperties.getProperty("DB_USER_NAME");
        }
        return user;
    }

    /**
     * Get the database user password.
     *
     * @return the database user password
     */
    public String getDbUserPwd() {
        if (sdkProperties == null) {
            return null;
        }
        // Both values are stored base64-encoded; if the decoded key is not 16, 24 or 32 bytes
        // long, cipher init throws and the method returns null.
        String rootKey = sdkProperties.getProperty("DB_USER_PASSWD_KEY");
        String encryptedPwd = sdkProperties.getProperty("DB_USER_PASSWD");
        // first base64 decode the root key
        byte[] rawKey = Base64Utils.base64Decode(rootKey);
        SecretKey key = new SecretKeySpec(rawKey, "AES");
        AlgorithmParameterSpec keySpec = new IvParameterSpec(key.getEncoded());
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, keySpec);
            // doFinal strips the PKCS5 padding; a wrong key or damaged ciphertext usually fails
            // here and is logged and turned into null.
            byte[] original = cipher.doFinal(Base64Utils.base64Decode(encryptedPwd));
            // Bytes are turned into text with the platform default charset.
            return new String(original);

        } catch (Exception e) {
            Logger.error(new StringBuilder("fail to get db user password: ").append(e.getMessage())
                            .toString());
            return null;
        }
    }

    /**
     * Get the host name of the database server.
     *
     * @return the host name
     */
    public String getDbHost() {
        String host = null;
        if (sdkProperties != null) {
            host = sdkProperties.getProperty("DB_SERVER_NAME");
        }
        return host;
    }

    /**
     * Get the port number of the database server.
     *
     * @return the port number
     */
    public int getDbPort() {
        int port = -1;
        if (sdkProperties != null) {
            // parseInt throws NumberFormatException when the property is missing or not numeric,
            // and nothing here catches it.
            port = Integer.parseInt(sdkProperties.getProperty("DB_SERVER_PORT"));
        }
        return port;
    }

    /**
     * Get the node power sampling interval.
     *
     * @return the sampling interval
     */
    public int getSamplingInterval() {
        int samplingInterval = -1;
        if (sdkProperties != null) {
            // Same parsing rule as the port: a missing or non-numeric value throws
            // NumberFormatException.
            samplingInterval = Integer
                            .parseInt(sdkProperties.getProperty("NODE_POWER_SAMPLING_FREQUENCY"));
        }
        return samplingInterval;
    }
}
