package xin.lance.android.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 存储编码: reversible encoding of TEXT values kept in the config provider (Base64 of UTF-8).
 * null stays null.
 */
public class StringCodec {

    public static String encode(String s) {
        return s == null ? null : Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String s) {
        return s == null ? null : new String(Base64.decode(s, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
