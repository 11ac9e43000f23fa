/*
 * Encrypts and decrypts strings with a password, returning hex text. Encrypt draws 16 random
 * bytes, derives an AES-128 key from the password with PBKDF2 (HMAC-SHA1) over those bytes, uses
 * the same bytes as the GCM IV, and returns the hex of the bytes followed by the cipher output.
 * Decrypt reads the first 16 bytes back as salt and IV, derives the same key, and decrypts the
 * rest. Hex conversion helpers are public and shared by both paths.
 */
package com.melnevan.vxmobility.vxobjects.encrypt;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

    private static final String GENERATOR_ALGORITHM = "SHA1PRNG";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ENCRYPTION_ALGORITHM = "AES";
    private static final String KEY_DERIVATION_FUNCTION = "PBKDF2WithHmacSHA1";

    /**
     * Every encrypt or decrypt call repeats this many PBKDF2 rounds, so each call costs a full key
     * derivation.
     */
    private static final int ITERATION_COUNT = 200000;
    private static final int KEY_SIZE_IN_BITS = 128;
    private static final int IV_SIZE_IN_BITS = 128;
    private static final int TAG_SIZE_IN_BITS = 128;

    // Encrypt
    public static String encrypt(String Key, String message) throws Exception {
        SecureRandom generator = SecureRandom.getInstance(GENERATOR_ALGORITHM);
        // 128 / 8 gives 16 bytes, which serves both as the PBKDF2 salt and as the IV.
        byte[] salt = new byte[KEY_SIZE_IN_BITS / 8];
        generator.nextBytes(salt);
        IvParameterSpec Iv = new IvParameterSpec(salt);
        // The message is encoded with the platform default charset, and decrypt decodes with the
        // same default, so both ends must agree on it.
        byte[] cipherText = encrypt(getRawKey(Key, salt), message.getBytes(), Iv);
        // Layout is the 16 salt bytes followed by the cipher output; a cipher output of n bytes
        // gives 16 + n bytes, which is 2 × (16 + n) hex characters.
        byte[] output = new byte[salt.length + cipherText.length];
        System.arraycopy(salt, 0, output, 0, salt.length);
        System.arraycopy(cipherText, 0, output, salt.length, cipherText.length);
        String enc = toHex(output);
        return enc;
    }

    // Decrypt
    public static String decrypt(String key, String encrMsg) throws Exception {
        byte[] input = toByte(encrMsg);
        int saltLength = KEY_SIZE_IN_BITS / 8;
        // Input under 16 bytes (32 hex characters) cannot even hold the salt. A wrong password or
        // altered text passes this check but makes GCM's doFinal throw.
        if (input.length < saltLength) {
            throw new IllegalArgumentException("Encrypted message is too short");
        }
        byte[] salt = Arrays.copyOfRange(input, 0, saltLength);
        byte[] cipherText = Arrays.copyOfRange(input, saltLength, input.length);
        IvParameterSpec Iv = new IvParameterSpec(salt);
        byte[] decrypted = decrypt(getRawKey(key, salt), cipherText, Iv);
        return new String(decrypted);
    }

    // Get Key
    private static byte[] getRawKey(String password, byte[] salt) throws Exception {
        // Asks for 128 bits, so the derived key is 16 bytes, giving AES-128.
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_SIZE_IN_BITS);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_FUNCTION);
        byte[] rawKey = factory.generateSecret(keySpec).getEncoded();
        return rawKey;
    }

    // Encrypt
    private static byte[] encrypt(byte[] rawKey, byte[] message, IvParameterSpec Iv) throws Exception {
        SecretKeySpec keys = new SecretKeySpec(rawKey, ENCRYPTION_ALGORITHM);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keys , Iv);
        byte[] encrypted = cipher.doFinal(message);
        return encrypted;
    }

    // Decrypt
    private static byte[] decrypt(byte[] rawKey, byte[] encrypted, IvParameterSpec Iv) throws Exception {
        SecretKeySpec keys = new SecretKeySpec(rawKey, ENCRYPTION_ALGORITHM);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keys, Iv);
        byte[] cipheredBytes = cipher.doFinal(encrypted);
        return cipheredBytes;
    }

    // Generate Iv
    private static byte[] generateIV() {
        try {
            SecureRandom randomSecureRandom = SecureRandom.getInstance(GENERATOR_ALGORITHM);
            byte[] iv = new byte[16];
            randomSecureRandom.nextBytes(iv);
            return iv;
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    ///////////////////////
    // Decoder functions //
    ///////////////////////

    private final static String HEX = "0123456789ABCDEF";

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Reads two characters per byte, so an odd trailing character is ignored: "0A1" gives the
     * single byte 0x0A. "FF" parses to 255, which byteValue turns into -1, and non-hex text throws
     * NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    /**
     * Null gives an empty string; otherwise each byte becomes two uppercase digits, so the result
     * is twice the input length.
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Shifting a negative byte copies its sign bit, so the mask keeps only 4 bits: for -1
        // (0xFF), b >> 4 is -1, masked to 15, and the output is "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
