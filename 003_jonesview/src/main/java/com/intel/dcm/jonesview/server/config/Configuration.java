package com.intel.dcm.jonesview.server.config;

import com.intel.dcm.jonesview.logger.Logger;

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

/* This class parses the configuration file called user.config.xml, which is
 * by default under the directory of "conf". User can change the file location by setting
 * the system property called sdk.config.file. This class will retrieve those values
 * and pass them to other classes.
 */
public class Configuration
{
	/**
	 * The file is read with Properties.loadFromXML, so it must use the Java properties XML format.
	 */
	private static final String CONFIG_FILE_NAME = "user.config.xml";
	private static final String CONFIG_FILE_PROPERTY = "sdk.config.file";
	private static final String CONFIG_FILE_FOLDER = "conf";

	private Properties sdkProperties;
	private static Configuration instance = null;

	/**
	 * Returns null when the file cannot be read, and retries on the next call because instance
	 * stays null.
	 */
	public static synchronized Configuration getInstance()
	{
		if(null == instance)
		{
			try
			{
				instance = new Configuration();
			}
			catch(IOException e)
			{
				instance = null;
				return null;
			}
		}

		return instance;
	}

	/* This method is private so that no one can create an obj out of this
	 * class. This will guarantee there is only one instance at most for
	 * this class.
	 */
	private Configuration() throws IOException
	{
		// The sdk.config.file system property overrides the default conf/user.config.xml, which is
		// resolved against the working directory.
		String configFile = System.getProperty(CONFIG_FILE_PROPERTY);

		if(null == configFile)
		{
			// use the default configuration file if the user don't specify one.
			configFile = new StringBuilder(CONFIG_FILE_FOLDER).append(File.separator).append(CONFIG_FILE_NAME).toString();
		}

		try
		{
			// The stream is never closed here.
			FileInputStream is = new FileInputStream(configFile);
			sdkProperties = new Properties();
			sdkProperties.loadFromXML(is);
		}
		catch(FileNotFoundException e)
		{
			Logger.error(new StringBuilder("fail to open file ").append(configFile).append(": ").append(e.getMessage()).toString());

			sdkProperties = null;

			throw e;
		}
		catch(IOException e)
		{
			Logger.error(new StringBuilder("fail to load property: ").append(e.getMessage()).toString());

			sdkProperties = null;

			throw e;
		}
	}

	public String getDbUser()
	{
		String user = null;

		if(null != sdkProperties)
		{
			user = sdkProperties.getProperty("DB_USER_NAME");
		}

		return user;
	}

	/**
	 * Decrypts DB_USER_PASSWD with AES-CBC; the key bytes from DB_USER_PASSWD_KEY are also used as
	 * the IV, so the key must be 16 bytes for the IV to be valid.
	 */
	public String getDbUserPwd()
	{
		if(null == sdkProperties)
		{
			return null;
		}

		String rootKey = sdkProperties.getProperty("DB_USER_PASSWD_KEY");
		String encryptedPwd = sdkProperties.getProperty("DB_USER_PASSWD");
		byte[] rawKey = Base64Utils.base64Decode(rootKey);
		SecretKey key = new SecretKeySpec(rawKey, "AES");
		AlgorithmParameterSpec keySpec = new IvParameterSpec(key.getEncoded());

		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, keySpec);
			byte[] original = cipher.doFinal(Base64Utils.base64Decode(encryptedPwd));

			// Uses the platform default charset for the decrypted bytes.
			return new String(original);
		}
		catch(Exception e)
		{
			Logger.error(new StringBuilder("fail to get db user password: ").append(e.getMessage()).toString());

			return null;
		}
	}

	public String getDbHost()
	{
		String host = null;

		if(null != sdkProperties)
		{
			host = sdkProperties.getProperty("DB_SERVER_NAME");
		}

		return host;
	}

	/**
	 * Returns -1 without a configuration; a missing or non-numeric value throws
	 * NumberFormatException.
	 */
	public int getDbPort()
	{
		int port = -1;

		if(null != sdkProperties)
		{
			port = Integer.parseInt(sdkProperties.getProperty("DB_SERVER_PORT"));
		}

		return port;
	}

	public int getSamplingInterval()
	{
		int samplingInterval = -1;

		if(null != sdkProperties)
		{
			samplingInterval = Integer.parseInt(sdkProperties.getProperty("NODE_POWER_SAMPLING_FREQUENCY"));
		}

		return samplingInterval;
	}

	/**
	 * A null instance from getInstance makes this throw NullPointerException.
	 */
	public static void main(String[] argv)
	{
		Configuration conf = Configuration.getInstance();

		System.out.println(conf.getDbHost());
		System.out.println(conf.getDbPort());
		System.out.println(conf.getDbUser());
		System.out.println(conf.getDbUserPwd());
		System.out.println(conf.getSamplingInterval());
	}
}
