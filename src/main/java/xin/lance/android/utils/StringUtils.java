package xin.lance.android.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
