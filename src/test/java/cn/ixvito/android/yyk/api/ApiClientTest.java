/*
 * Checks how ApiClient attaches and drops the login against StubServer. startServer must run
 * before the Application builds the services from the base URL. login signs in through the user
 * service and installs the returned account as the session; failure runs a call and returns the
 * ConnectException it raised, however deeply wrapped. Other test classes reuse both helpers.
 */
package cn.ixvito.android.yyk.api;

import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import cn.ixvito.android.yyk.remote.entity.Account;
import cn.ixvito.android.yyk.remote.response.ExamStatResult;
import cn.ixvito.android.yyk.remote.response.LoginResult;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.AppDriver;
import stubserver.StubServer;
import xin.lance.android.mvp.ConnectException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppDriver.server();
    }

    /**
     * Public so tests in other packages can log in; it returns the very account it installed,
     * which tokenErrorForcesLogoutAndTellsListeners then changes.
     */
    public static Account login() {
        LoginResult result = ApiClient.getInstance().getUserService()
                .login("110101200501011234", "Zhang Xiaoming", "13800000001", "S1001").blockingFirst();
        assertTrue(result.isSuccess());
        ApiClient.getInstance().login(result.mAccountInfo, true, true);
        return result.mAccountInfo;
    }

    /**
     * Walks the cause chain because the blocking call may rethrow the error wrapped; the first
     * ConnectException found is returned.
     */
    static ConnectException failure(Runnable call) {
        try {
            call.run();
        } catch (Throwable t) {
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof ConnectException) {
                    return (ConnectException) c;
                }
            }
            // Any other failure fails the test with the original throwable kept as its cause.
            throw new AssertionError(t);
        }
        // A call that returns normally also fails the test.
        throw new AssertionError("no failure");
    }

    @Test
    public void examCallsCarryTheTokenOnceLoggedIn() {
        // Tests share one ApiClient in this JVM, so the session is cleared to make sure this call
        // goes out without a token.
        ApiClient.getInstance().clearSession();
        ConnectException e = failure(() -> ApiClient.getInstance().getExamService().getStatistics("S1001").blockingFirst());
        // The same error code as a revoked token gives in the next test.
        assertEquals(30008, e.getErrorCode());

        login();
        ExamStatResult stat = ApiClient.getInstance().getExamService().getStatistics("S1001").blockingFirst();
        assertTrue(stat.isSuccess());
        assertNotNull(stat.mEntityExamStat);
    }

    @Test
    public void tokenErrorForcesLogoutAndTellsListeners() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = login();
        assertNotNull(ConfigStore.getString(app.getContentResolver(), "account_info"));
        AtomicInteger logouts = new AtomicInteger();
        ApiClient.OnLogoutListener listener = logouts::incrementAndGet;
        ApiClient.getInstance().addLogoutListener(listener);

        // The session keeps this object, so the next call sends the changed token.
        account.accessToken = "revoked";
        ConnectException e = failure(() -> ApiClient.getInstance().getExamService().getStatistics("S1001").blockingFirst());

        assertEquals(30008, e.getErrorCode());
        // Exactly one logout, so the failed call notifies each listener once.
        assertEquals(1, logouts.get());
        assertNull(ApiClient.getInstance().getSession());
        assertNull(ConfigStore.getString(app.getContentResolver(), "account_info"));
        // Removed so later tests do not count their logouts here.
        ApiClient.getInstance().removeLogoutListener(listener);
    }
}
