/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and exchanges the
 * ciphertext as Base64 text without line wraps. encrypt turns UTF-8 text into cipher bytes and
 * then into Base64; decrypt reverses the path, decoding Base64 first and then running the cipher.
 * Both build the 16-character key the same way through getKeyBytes and padKey, so a password only
 * round-trips when both sides derive the key through these helpers.
 */
package xin.lance.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密/解密类<br>
 */
public class AesUtil {
    /**
     * 解密字符串
     * 
     * @param strRaw 加密字符串
     * @param password 密码
     * @return 明文
     */
    public static String decrypt(String strRaw, String password) {
        // Empty or null input skips decoding and falls through to return null. Any failure in
        // decoding or decryption, such as a padding error, is printed and also yields null.
        try {
            if (!StringUtils.isEmpty(strRaw)) {
                byte[] raw = base64Decode(strRaw);
                return decryptBytes(raw, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptBytes(byte[] strRaw, String password) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the password left-padded with '0' or cut to 16 characters, which gives a
        // 128-bit AES key when those characters encode to single bytes.
        byte[] enCodeFormat = getKeyBytes(password, 16);
        SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] result = cipher.doFinal(strRaw);
        return new String(result);
    }

    /**
     * 加密字符串
     * 
     * @param text 明文
     * @param password 密码
     * @return 密文
     */
    public static String encrypt(String text, String password) {
        try {
            // Any exception from encoding or the cipher, including one caused by a null text, is
            // printed and null is returned instead of being thrown.
            return base64Encode(encryptBytes(text, password));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] encryptBytes(String text, String password) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] enCodeFormat = getKeyBytes(password, 16);
        SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(text.getBytes("utf-8"));
    }

    public static byte[] base64Decode(String s) {
        byte[] byte_array_data = null;
        try {
            if (!StringUtils.isEmpty(s)) {
                byte_array_data = Base64.decode(s, Base64.NO_WRAP);
            }
        } catch (Exception e) {
        }
        return byte_array_data;
    }

    public static String base64Encode(byte[] b) {
        return new String(Base64.encode(b, Base64.NO_WRAP));
    }

    public static byte[] getKeyBytes(String securityCode, int length) {
        return padKey(securityCode, length).getBytes();
    }

    /**
     * Worked example: key "abc" with length 16 gets 13 '0' characters prepended, giving
     * "0000000000000abc"; a 20-character key keeps only its first 16 characters; a null or empty
     * key is first replaced by a fixed default.
     */
    public static String padKey(String key, int length) {
        if (StringUtils.isEmpty(key)) {
            key = "00000000";
        }
        if (key.length() > length) {
            key = key.substring(0, length);
        } else {
            int keyLength = key.length();
            for (int i = 0; i < length - keyLength; i++) {
                key = "0" + key;
            }
        }

        return key;
    }
}
