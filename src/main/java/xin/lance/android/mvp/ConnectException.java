/*
 * Wraps a numeric error code and its message in an unchecked exception. One factory takes the
 * message as given, and the other looks the code up in a table of string resources through the
 * supplied Context. A code missing from the table falls back to the error_code_unkonw resource,
 * and showToast shows the stored message.
 */
package xin.lance.android.mvp;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import xin.lance.android.common.ResourceIds;
import xin.lance.android.utils.ToastUtil;

public class ConnectException extends RuntimeException{
    /**
     * Static table shared by every instance and filled once in the static block; getErrorMessage
     * only reads it.
     */
    public static final Map<Integer, Integer> errorResIds;
    private static final long serialVersionUID = 1L;

    private int mErrorCode;
    private String reason;

    static{
        errorResIds = new HashMap<Integer, Integer>();
        errorResIds.put(1001, ResourceIds.error_code_no_net);
        errorResIds.put(1002, ResourceIds.error_code_dns);
        errorResIds.put(1003, ResourceIds.error_code_socket);
        errorResIds.put(1004, ResourceIds.error_code_sockettimeout);
        errorResIds.put(1005, ResourceIds.error_code_io);
        errorResIds.put(1006, ResourceIds.error_code_unkonw);
        errorResIds.put(404, ResourceIds.error_code_404);
        errorResIds.put(500, ResourceIds.error_code_500);
        errorResIds.put(1007, ResourceIds.error_code_json_error);
        errorResIds.put(30008, ResourceIds.error_token_error);

    }
    
    /**
     * Needs a non-null Context, since getErrorMessage reads its Resources.
     */
    public static ConnectException fromResCode(int errorCode,Context mContext) {
		return new ConnectException(errorCode, getErrorMessage(mContext,errorCode));
	} 
    public static ConnectException fromMessage(int errorCode,String message) {
		return new ConnectException(errorCode, message);
	}
    
    public ConnectException(int errorCode, String message) {
        super(message);
        this.mErrorCode = errorCode;
        this.reason = message;
    }

    /**
     * Example: code 999 is not a key, so result falls back to error_code_unkonw and that string is
     * returned; code 1001 returns the string of ResourceIds.error_code_no_net.
     */
    public static final String getErrorMessage(Context mContext, int code) {
        String message = null;
        Integer result = errorResIds.get(code);
        if (result == null) {
            result = ResourceIds.error_code_unkonw;
        }
        message = mContext.getResources().getString(result);
        return message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * A null Context makes this a no-op rather than a failure.
     */
    public void showToast(Context mContext) {
        if (mContext == null)
            return;
        ToastUtil.showText(mContext, getMessage(), Toast.LENGTH_SHORT);
    }

}
