package xin.lance.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast工具
 */
@SuppressWarnings("unused")
public class ToastUtil {
    public static boolean centered = false;//是否显示在中央

    private static Toast toast;

    /**
     * 显示短时间Toast
     * 
     * @param context 上下文，不可为null
     * @param resId 字符串资源
     */
    public static void showShortRes(Context context, int resId) {
        showRes(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     * 
     * @param context 上下文，不可为null 
     * @param resId 字符串资源
     * @param length <br>
     * <ul>
     *  <li>{@link Toast#LENGTH_LONG}</li>
     *  <li>{@link Toast#LENGTH_SHORT}</li>
     * </ul>
     */
    public static void showRes(Context context, int resId, int length) {
        String text = context.getResources().getString(resId);
        showText(context, text, length);
    }

    /**
     * 显示短时间Toast
     * 
     * @param context 上下文，不可为null
     * @param text 显示内容
     */
    public static void showShort(Context context, CharSequence text) {
        showText(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     * 
     * @param context 上下文，不可为null 
     * @param text 提示内容
     * @param length <br>
     * <ul>
     *  <li>{@link Toast#LENGTH_LONG}</li>
     *  <li>{@link Toast#LENGTH_SHORT}</li>
     * </ul>
     */
    public static void showText(Context context, CharSequence text, int length) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), text, length);
        } else {
            toast.setText(text);
            toast.setDuration(length);
        }
        if (centered) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
        }

        toast.show();
    }
}
