/*
 * Decrypts Base64 text with a javax.crypto Cipher in decrypt mode, chosen from the key's algorithm
 * name through EncryptionMethod, and returns the plaintext as a String. Each step mirrors
 * Encrypter in reverse: decode the Base64, run doFinal, then build a String with the platform
 * default charset. The cipher is built in the constructor and rebuilt inside decrypt after a
 * failed doFinal clears initDone. initCipher and decrypt are synchronized on the instance, so
 * these two methods never use the shared Cipher at the same time.
 */
package com.intel.console.server.infrastructure.security;

import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.dcm.vmpower.server.config.Base64Utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class OldDecrypter
{
    private Cipher decripter;
    private SecretKey key;
    private boolean initDone = false;

    public OldDecrypter(SecretKey key) throws ConsoleSecurityException
    {
        this.key = key;
        initCipher();
    }

    private synchronized void initCipher() throws ConsoleSecurityException
    {
        EncryptionMethod method = null;
        try
        {
            // The algorithm name must equal an EncryptionMethod constant name exactly, or valueOf
            // throws and the failure is reported as ILLEGAL_METHOD.
            method = EncryptionMethod.valueOf(key.getAlgorithm());
        }
        catch (IllegalArgumentException e)
        {
            throw new ConsoleSecurityException("Encryption method is not supported", ConsoleSecurityException.ConsoleSecurityExceptionReason.ILLEGAL_METHOD, e, -1911160831);
        }

        try
        {
            // The IV comes from the key's encoded bytes, the same derivation Encrypter uses, so
            // the same key yields the same IV on both sides.
            AlgorithmParameterSpec keySpec = new IvParameterSpec(key.getEncoded());
            decripter = Cipher.getInstance(method.getTransformation());
            decripter.init(Cipher.DECRYPT_MODE, key, keySpec);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new ConsoleSecurityException("NoSuchAlgorithmException", ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, -1911160830);
        }
        catch (NoSuchPaddingException e)
        {
            throw new ConsoleSecurityException("NoSuchPaddingException", ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, -1911160829);
        }
        catch (InvalidKeyException e)
        {
            throw new ConsoleSecurityException("InvalidKeyException", ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, -1911160828);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new ConsoleSecurityException("InvalidAlgorithmParameterException", ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, -1911160827);
        }
        
        // Set last, so an initialization that fails during decrypt leaves the flag false and the
        // next call retries it.
        initDone = true;
    }

    public void close()
    {
        decripter = null;
    }

    public synchronized String decrypt(String value) throws ConsoleInternalException
    {
        if (! initDone)
        {
            try
            {
                initCipher();
            }
            catch (ConsoleSecurityException e)
            {
                // The specific initialization error code is carried into the
                // ConsoleInternalException.
                throw new ConsoleInternalException("Security error", e, e.getErrorCode());
            }
        }
        
        byte[] deced = null;
        try
        {
            byte[] data;
            // The input must be the Base64 text Encrypter produces; a null value is handed
            // straight to Base64Utils.
            data = Base64Utils.base64Decode(value);
            deced = decripter.doFinal(data);
        }
        catch (IllegalBlockSizeException e)
        {
            // Clearing the flag makes the next decrypt rebuild the cipher before it is used again.
            initDone = false;
            throw new ConsoleInternalException("Security error", e, -1911160826);
        }
        catch (BadPaddingException e)
        {
            initDone = false;
            throw new ConsoleInternalException("Security error", e, -1911160825);
        }
        
        // Uses the platform default charset, which matches the getBytes call in Encrypter only
        // when both run under the same default.
        return new String(deced);
    }
}
