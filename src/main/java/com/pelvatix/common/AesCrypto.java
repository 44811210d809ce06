/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, using a raw key from the
 * caller and a zero-filled 16-byte IV, with the ciphertext carried as Base64 text. encrypt and
 * decrypt both hand off to crypt, which rebuilds the IV, initializes the shared Cipher in the
 * chosen mode and runs doFinal. sha256 hashes a UTF-8 string to 32 bytes, a length AES takes as a
 * key. Every call reinitializes the one Cipher field, so an instance must not be used by two
 * threads at once.
 */
package com.pelvatix.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private enum CipherMode {
        ENCRYPT,
        DECRYPT
    };

    /**
     * Created once in the constructor and initialized again by each crypt call, so no mode or key
     * carries over between calls.
     */
    Cipher cipher;
    byte[] iv = new byte[16];;

    public AesCrypto() throws NoSuchAlgorithmException, NoSuchPaddingException{

        // This fails with NoSuchAlgorithmException or NoSuchPaddingException if the provider lacks
        // this transformation, so that check happens at construction.
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    }

    private String crypt(String input,
                         byte[] secretKey,
                         CipherMode mode,
                         String algorithm)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {
        String result = "";

        // IV:  16 bytes blank
        iv = new byte[16];
        for (int ii = 0; ii < 16; ii++) {
            iv[ii] = 0;
        }

        //Get the raw key from byte array
        SecretKeySpec skeySpec = new SecretKeySpec(secretKey, "AES");

        //Get the IVSpec
        IvParameterSpec ivSpec = new IvParameterSpec(iv);


        if (mode.equals(CipherMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            // Padding rounds the output up to the next full 16-byte block: 5 input bytes give 16
            // bytes and 24 Base64 characters, while 16 bytes give 32 bytes and 44 characters.
            result = Base64.encodeToString(cipher.doFinal(input.getBytes("UTF-8")), Base64.NO_WRAP);
        }

        if (mode.equals(CipherMode.DECRYPT)) {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            // DEFAULT decoding accepts both the unwrapped output of encrypt and wrapped Base64. A
            // wrong key or damaged data usually surfaces as BadPaddingException from doFinal.
            byte[] encrypted = Base64.decode(input.getBytes(), Base64.DEFAULT);
            byte[] decrypted = cipher.doFinal(encrypted);
            result = new String(decrypted);
        }

        return result;
    }

    /**
     * The result is always 32 bytes, whatever the input length, and an empty string still yields a
     * full digest.
     */
    public static byte[] sha256(String base) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(base.getBytes("UTF-8"));
        return digest.digest();
    }

    public String decrypt(String stringToDecrypt,
                                 byte[] secretKey,
                                 String algorithm)
            throws UnsupportedEncodingException,
                   InvalidAlgorithmParameterException,
                   InvalidKeyException,
                   BadPaddingException,
                   IllegalBlockSizeException {

        return crypt(stringToDecrypt, secretKey, CipherMode.DECRYPT, algorithm);
    }

    public String encrypt(String stringToEncrypt,
                                 byte[] secretKey,
                                 String algorithm)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {

        return crypt(stringToEncrypt, secretKey, CipherMode.ENCRYPT, algorithm);
    }

}
