/*
 * Computes MD5 digests of bytes or strings and renders them as 32 lowercase hex characters. It
 * returns null when hashing fails or when the string is null.
 */
package xin.lance.android.utils;

import java.security.MessageDigest;

/**
 * MD5加密工具
 */
public class Md5Util {
    private static final char HEX_DIGITS[] = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };

    /**
     * 转16进制字符串工具
     * @param bytes 字节
     * @return 字符串
     */
    private static String toHex(byte[] bytes) {
        // Sized for the 16-byte MD5 digest: each byte becomes two characters, giving 32 in total.
        char[] chars = new char[32];

        for (int i = 0, k = 0; i < 16; i++) {
            byte b = bytes[i];
            // Masking after the shift discards the sign bits that a negative byte brings when
            // widened to int, so byte 0xAB gives 'a' and then 'b'.
            chars[k++] = HEX_DIGITS[b >>> 4 & 0x0f];
            chars[k++] = HEX_DIGITS[b & 0x0f];
        }

        return new String(chars);
    }

    /**
     * MD5加密
     * 
     * @param bytes 待加密的byte数据
     * @return 加密结果
     */
    public static String md5(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MD5加密
     *
     * @param s 待加密数据
     * @return 加密结果
     */
    public static String md5(String s) {
        if (s == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Bytes come from the platform default charset, so non-ASCII strings can hash
            // differently on runtimes with different defaults.
            digest.update(s.getBytes());
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
