/*
 * Logs in as student 1001 and opens the log viewer from the info tab. It picks today's date and
 * checks the list against LogProvider's rows for today, then taps a row to filter by its type.
 * Finally it uploads and checks that every one of today's logs is flagged as uploaded in the
 * provider and reaches the server's log endpoint under student 1001's topic.
 */
package cn.ixvito.android.yyk.ui.collector;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import app.collector.TestLogs;
import app.collector.data.LogItem;
import app.collector.data.LogProvider;
import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.MainActivity;
import cn.ixvito.android.yyk.ui.home.UserLogin;
import xin.lance.android.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The log viewer shows a day's logs, filters them by type, and uploads them now to the log service. */
@RunWith(RobolectricTestRunner.class)
public class CollectorShowTest {

    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    /** What the stand-in log service has received (GET /log/<project>/<logstore>). */
    static String received() {
        // Returns the endpoint's whole body as one string.
        try (InputStream in = new URL(AppDriver.server().host() + "/log/yyk-app/app-log").openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as a single token.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        } catch (IOException e) {
            // Wrapped unchecked so the lambdas in waitUntil can call this, and a failed read fails
            // the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void dayTypeFilterAndUploadNow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = UserLogin.asStudent1001();
        main.findViewById(R.id.navigation_info).performClick();
        // Lets the tab switch finish before collectLog is looked up and clicked.
        AppDriver.idle(500);
        main.findViewById(R.id.collectLog).performClick();
        Activity viewer = AppDriver.next(main);
        assertEquals(CollectorShowActivity.class, viewer.getClass());

        // Computed before the picker, which opens on today, so OK should put exactly this value in
        // the date field.
        String today = DateUtils.formatNow(DateUtils.dateCompactFormat);
        viewer.findViewById(R.id.date).performClick();
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE); // the picker opens on today
        EditText date = viewer.findViewById(R.id.date);
        RecyclerView list = viewer.findViewById(R.id.list);
        assertEquals(today, date.getText().toString());
        // This snapshot of today's logs, taken before the upload, is what the upload checks below
        // compare against.
        List<LogItem> logs = LogProvider.readLogs(app.getContentResolver(), today);
        assertEquals(logs.size(), list.getAdapter().getItemCount());

        TextView first = list.getChildAt(0).findViewById(R.id.text);
        // Row text is split on " | "; its second field is the log type used as the filter.
        String type = first.getText().toString().split(" \\| ")[1];
        first.performClick(); // a row's type filters the list
        AppDriver.idle(100);
        // Filtering writes the date and the type into the date field, joined by a semicolon.
        assertEquals(today + ";" + type, date.getText().toString());
        assertEquals(TestLogs.of(app, type).size(), list.getAdapter().getItemCount());
        // Only rows currently laid out are children, so this checks the visible rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(type, ((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().split(" \\| ")[1]);
        }

        viewer.findViewById(R.id.submit).performClick();
        AppDriver.waitUntil(() -> "日志上传成功".equals(ShadowToast.getTextOfLatestToast()), "the upload");
        Set<String> uploaded = new HashSet<>();
        for (LogItem item : LogProvider.readLogs(app.getContentResolver(), today)) {
            // An upload value of 1 marks rows the viewer has sent.
            if (item.upload == 1) {
                uploaded.add(item.id);
            }
        }
        for (LogItem item : logs) {
            assertTrue(item.id, uploaded.contains(item.id));
        }
        // the producer sends them on its own thread
        AppDriver.waitUntil(() -> logs.stream().allMatch(item -> received().contains("\"id\":\"" + item.id + "\"")), "the logs at the log service");
        // The topic names the logged-in student, 1001.
        assertTrue(received().contains("\"__topic__\":\"std_1001\""));
    }
}
