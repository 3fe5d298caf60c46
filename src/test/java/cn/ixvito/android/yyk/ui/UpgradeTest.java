/*
 * Walks the login screen's upgrade flow. The launcher opens, the agreement is accepted and the
 * upgrade dialog appears, and accepting that dialog enqueues one DownloadManager request. The test
 * then moves that request by hand, setting sizes and status on the shadow request and notifying
 * BaseActivity.downloadsUri. After each change it idles the looper so the app's observer can
 * re-query through the Downloads shadow and update the dialog or start the install. upgradeOffered
 * is static so other tests in the package, such as UpgradeDeclinedTest, can reach the same point.
 */
package cn.ixvito.android.yyk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen checks for a newer version; upgrading downloads the APK, shows the progress and installs it when done. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpgradeTest.Downloads.class)
public class UpgradeTest {

    /** Robolectric's download rows answer getInt only for the status; the system's (SQLite) rows answer it for the sizes too. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Copies every row of the shadow's cursor into a MatrixCursor, so getInt and getLong
         * answer for all four columns as they would on a device. For example, a request at 500 of
         * 1000 bytes reads back 500 and 1000 through either getter.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The order of this array fixes the copy's column positions: id, status, total size,
            // bytes so far.
            String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            // Values are read from the source by column name, so the copy does not depend on how
            // the shadow orders its own columns.
            Cursor rows = super.query(query);
            MatrixCursor copy = new MatrixCursor(columns);
            // With no downloads the loop adds nothing, and an empty cursor that still has the four
            // columns is returned.
            while (rows.moveToNext()) {
                copy.addRow(new Object[]{rows.getLong(rows.getColumnIndex(columns[0])), rows.getInt(rows.getColumnIndex(columns[1])),
                        rows.getLong(rows.getColumnIndex(columns[2])), rows.getLong(rows.getColumnIndex(columns[3]))});
            }
            return copy;
        }
    }

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    /** The launcher, the agreement accepted: the upgrade dialog shows. */
    static Activity upgradeOffered() throws Exception {
        // The first dialog after launch is the agreement; it is kept so the wait below can tell
        // the upgrade dialog apart from it.
        Activity login = AppDriver.launch();
        Dialog agreement = AppDriver.latestDialog();
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The upgrade check answers asynchronously, so this polls until a different dialog is the
        // latest one and is showing.
        AppDriver.waitUntil(() -> AppDriver.latestDialog() != agreement && AppDriver.latestDialog().isShowing(), "the upgrade dialog");
        return login;
    }

    /** The download the app enqueued. */
    private static ShadowDownloadManager.ShadowRequest enqueued(DownloadManager manager) {
        // An unfiltered query lists every enqueued download; the first row's id is used to fetch
        // the shadow's request for that download.
        Cursor enqueued = manager.query(new DownloadManager.Query());
        enqueued.moveToFirst();
        return shadowOf(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(enqueued.getLong(enqueued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        Activity login = upgradeOffered();
        String text = AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView());
        // The dialog has to carry the server's version name and release notes, not only a heading.
        assertTrue(text, text.contains("发现新版本") && text.contains("2.0.0") && text.contains("Stand-in release notes"));

        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        DownloadManager manager = (DownloadManager) login.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is expected per accept, so enqueued() below takes the app's request.
        assertEquals(1, ((ShadowDownloadManager) Shadow.extract(manager)).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = enqueued(manager);
        // The download URL is the mock server's host followed by the APK path, so the app must
        // build it from the configured base URL.
        assertEquals(AppDriver.server().host() + "/ump/app/update/yyk-2.0.0.apk", request.getUri().toString());

        // A running download at 500 of 1000 bytes must show as 50% in the dialog; nothing changes
        // until notifyChange reaches the app's observer and idle lets it run.
        request.setTotalSize(1000);
        request.setBytesSoFar(500);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        login.getContentResolver().notifyChange(BaseActivity.downloadsUri, null);
        AppDriver.idle(100);
        assertTrue(AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView()).contains("50%"));

        // Reaching 1000 of 1000 with a successful status is what triggers the install.
        request.setBytesSoFar(1000);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        login.getContentResolver().notifyChange(BaseActivity.downloadsUri, null);
        AppDriver.idle(100);
        // The install must be an ACTION_VIEW of the APK type on the app's file provider URI, with
        // a read grant so the installer can open the file.
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://cn.ixvito.android.yyk.fileprovider/downloads/2.0.0.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFailedDownloadSaysSo() throws Exception {
        Activity login = upgradeOffered();
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        DownloadManager manager = (DownloadManager) login.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = enqueued(manager);

        request.setTotalSize(1000);
        request.setBytesSoFar(500);
        // A failure halfway must surface as the socket error string in the dialog rather than a
        // percentage.
        request.setStatus(DownloadManager.STATUS_FAILED); // the network dropped
        login.getContentResolver().notifyChange(BaseActivity.downloadsUri, null);
        AppDriver.idle(100);
        assertTrue(AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView()).contains(login.getString(R.string.error_code_socket)));
    }
}
