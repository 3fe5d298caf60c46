/*
 * Checks that ConnectException maps error codes to app string resources. 1001 gives the no-network
 * message and keeps the code, and 30008 gives the token-error message. An unmapped code, 999,
 * falls back to the unknown-error message.
 */
package xin.lance.android.mvp;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ixvito.android.yyk.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectExceptionTest {

    @Test
    public void messageComesFromPinnedStringIdOrFallsBackToUnknown() {
        Application app = RuntimeEnvironment.getApplication();

        // fromResCode sets both the exception's code and its message looked up from resources.
        ConnectException noNet = ConnectException.fromResCode(1001, app);
        assertEquals(1001, noNet.getErrorCode());
        assertEquals(app.getString(R.string.error_code_no_net), noNet.getMessage());
        assertEquals(app.getString(R.string.error_token_error), ConnectException.getErrorMessage(app, 30008));
        assertEquals(app.getString(R.string.error_code_unkonw), ConnectException.getErrorMessage(app, 999));
    }
}
