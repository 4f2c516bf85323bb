/*
 * Encrypts strings with a javax.crypto Cipher in encrypt mode, whose transformation comes from the
 * EncryptionMethod constant named by the key's algorithm, and returns the ciphertext
 * Base64-encoded. The cipher is built in the constructor. After a failed doFinal, initDone is
 * cleared so the next encrypt call rebuilds the cipher first. initCipher and encrypt are
 * synchronized on the instance, so these two methods never run on the shared Cipher at the same
 * time.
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

public class Encrypter
{
    private Cipher encripter;
    private SecretKey key;
    private boolean initDone = false;

    public Encrypter (SecretKey key) throws ConsoleSecurityException
    {
        this.key = key;
        initCipher();
    }

    private synchronized void initCipher() throws ConsoleSecurityException
    {
        EncryptionMethod method = null;
        try
        {
            // The key's getAlgorithm text must equal an EncryptionMethod constant name exactly;
            // any other name makes valueOf throw, which is reported as ILLEGAL_METHOD.
            method = EncryptionMethod.valueOf(key.getAlgorithm());
        }
        catch (IllegalArgumentException e)
        {
            throw new ConsoleSecurityException("Encryption method is not supported", ConsoleSecurityException.ConsoleSecurityExceptionReason.ILLEGAL_METHOD, e, -1911160816);
        }

        try
        {
            // The IV is built from the key's own encoded bytes, so the key length must be one the
            // transformation accepts as an IV, or init fails with
            // InvalidAlgorithmParameterException.
            AlgorithmParameterSpec keySpec = new IvParameterSpec(key.getEncoded());
            encripter = Cipher.getInstance(method.getTransformation());
            encripter.init(Cipher.ENCRYPT_MODE, key, keySpec);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new ConsoleSecurityException("NoSuchAlgorithmException", ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, -1911160815);
        }
        catch (NoSuchPaddingException e)
        {
            throw new ConsoleSecurityException("NoSuchPaddingException", ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, -1911160814);
        }
        catch (InvalidKeyException e)
        {
            throw new ConsoleSecurityException("InvalidKeyException", ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, -1911160813);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new ConsoleSecurityException("InvalidAlgorithmParameterException", ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, -1911160812);
        }

        // Set only after init succeeds, so a rebuild that fails inside encrypt leaves the flag
        // false and the following call tries again.
        initDone = true;
    }

    public void close()
    {
        encripter = null;
    }

    public synchronized String encrypt(String value) throws ConsoleInternalException
    {
        if (! initDone)
        {
            try
            {
                // The initialization error code is carried over into the ConsoleInternalException
                // so the caller sees the specific failure.
                initCipher();
            }
            catch (ConsoleSecurityException e)
            {
                throw new ConsoleInternalException("Security error", e, e.getErrorCode());
            }
        }
        
        byte[] enced = null;
        try
        {
            // value.getBytes() uses the platform default charset, so decoding must use the same
            // charset to get the text back; a null value throws NullPointerException here.
            enced = encripter.doFinal(value.getBytes());
        }
        catch (IllegalBlockSizeException e)
        {
            // Clearing the flag forces a fresh cipher on the next call instead of reusing one that
            // just failed.
            initDone = false;
            throw new ConsoleInternalException("Security error", e, -1911160811);
        }
        catch (BadPaddingException e)
        {
            initDone = false;
            throw new ConsoleInternalException("Security error", e, -1911160810);
        }

        // The raw ciphertext bytes are passed to Base64Utils, and the resulting text is what the
        // caller stores or sends.
        return Base64Utils.base64Encode(enced);
    }
}
