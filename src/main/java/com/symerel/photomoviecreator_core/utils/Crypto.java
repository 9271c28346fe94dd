package com.symerel.photomoviecreator_core.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    public static final String TAG = "Crypto";

    private static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static String CIPHER_ALGORITHM = "AES";
    private static String MESSAGEDIGEST_ALGORITHM = "MD5";

    private Cipher aesCipher;
    private SecretKey secretKey;
    private IvParameterSpec ivParameterSpec;

    /**
     * Builds the AES cipher from a Base64 encoded key and initialization vector.
     *
     * @param passphrase  the Base64 encoded AES key
     * @param initVector  the Base64 encoded initialization vector for use with the cipher
     *
     * @throws Exception if the key or the initialization vector cannot be decoded
     */
    public Crypto(String passphrase, String initVector) throws Exception {

        byte[] passPhraseInBytes = Base64.decode(passphrase);
        byte[] initVectorInBytes = Base64.decode(initVector);

        try {
            aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
            CommonUtils.logError(TAG, "No such algorithm " + CIPHER_ALGORITHM);
        } catch (NoSuchPaddingException e) {
            CommonUtils.logError(TAG, "No such padding PKCS5");
        }

        // AES takes 16, 24 or 32 key bytes. Any other length fails only at init, and encrypt or
        // decrypt then return null.
        secretKey = new SecretKeySpec(passPhraseInBytes, CIPHER_ALGORITHM);

        // CBC needs a 16-byte IV. Every call restarts from this same IV, so equal plaintexts give
        // equal ciphertexts.
        ivParameterSpec = new IvParameterSpec(initVectorInBytes);
    }

    /**
     * PKCS7 always adds 1 to 16 padding bytes. For example, 20 input bytes give 32 ciphertext
     * bytes, 16 bytes also give 32, and 32 bytes encode to 44 Base64 characters.
     */
    public String encryptAsBase64(String data) {
        // getBytes() here and new String in decrypt both use the platform default charset, so text
        // round-trips only where both ends share that charset.
        byte[] encrypted = encrypt(data.getBytes());
        return Base64.encodeBytes(encrypted);
    }

    public String encryptAsBase64(byte[] data) {
        byte[] encrypted = encrypt(data);
        return Base64.encodeBytes(encrypted);
    }

    public byte[] encryptAsBytesBase64(byte[] data) {
        byte[] encrypted = encrypt(data);
        byte[] resultData = Base64.encodeBytesAsBuffer(encrypted, 0, encrypted.length, 0);
        return resultData;
    }

    /**
     * encrypt and decrypt share one Cipher, so each call re-initialises it and holds the lock from
     * init through doFinal. Without the lock, a concurrent init could reset the cipher in the
     * middle of another call. Any init or doFinal failure is logged and gives null.
     */
    private synchronized byte[] encrypt(byte[] data) {
        byte[] returnValue = null;
        try {
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        } catch (InvalidKeyException e) {
            CommonUtils.logError(TAG, "Invalid key");
            return returnValue;
        } catch (InvalidAlgorithmParameterException e) {
            CommonUtils.logError(TAG, "Invalid algorithm " + CIPHER_ALGORITHM);
            return returnValue;
        }
        try {
            returnValue = aesCipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            CommonUtils.logError(TAG, "Illegal block size");
        } catch (BadPaddingException e) {
            CommonUtils.logError(TAG, "Bad padding");
        }

        return returnValue;
    }

    /**
     * Decrypts a Base64 encoded AES String
     * 
     * @param data a Base64 encoded representation of the encrypted data
     * 
     * @return	the decrypted string, or null if the decryption fails
     * 
     * @throws Exception if the data cannot be Base64 decoded
     */
    @SuppressWarnings("unused")
	public String decryptAsBase64(String data) throws Exception {
        byte[] value = Base64.decode(data);
        return decrypt(value);
    }

    /**
     * @param data an encrypted byte array
     * @return a string containing the decrypted data, or null if the decryption fails
     */
    private synchronized String decrypt(byte[] data) {
        String returnValue = null;
        try {
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        } catch (InvalidKeyException e) {
            CommonUtils.logError(TAG, "Invalid key");
            return returnValue;
        } catch (InvalidAlgorithmParameterException e) {
            CommonUtils.logError(TAG, "Invalid algorithm " + CIPHER_ALGORITHM);
            return returnValue;
        }

        byte[] decrypted;
        try {
            // Input whose length is not a multiple of 16 raises IllegalBlockSizeException. A wrong
            // key or IV, or altered data, usually raises BadPaddingException.
            decrypted = aesCipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            CommonUtils.logError(TAG, "Illegal block size");
            return returnValue;
        } catch (BadPaddingException e) {
            CommonUtils.logError(TAG, "Bad padding");
            return returnValue;
        }

        returnValue = new String(decrypted);
        return returnValue;
    }

    /**
     * Creates an encoded MessageDigest
     *
     * @param text the string to digest
     * @return a byte array of the digested string, or null if the MessageDigest algorithm cannot be defined
     * @throws Exception when the text cannot be encoded as UTF-8
     */
    private byte[] encodeDigest(String text) throws Exception {
        byte[] digest = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
            // Unlike the cipher paths, the text is encoded explicitly as UTF-8. The MD5 digest is
            // always 16 bytes.
            digest = messageDigest.digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            CommonUtils.logError(TAG, "No such algorithm " + MESSAGEDIGEST_ALGORITHM);
        }
        return digest;
    }
}
