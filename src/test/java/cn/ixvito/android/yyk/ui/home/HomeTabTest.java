/*
 * Walks the home tab. It waits for the enrolment list to hold three rows and compares its whole
 * visible text. It opens a subject's details through its row, then checks the intent started by
 * the FAQ button. row() is package-visible, and the tab's fragment is reached through
 * MainTabsTest.shown.
 */
package cn.ixvito.android.yyk.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab lists the enrolled schools and subjects; a subject opens its details; FAQ opens the help page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * Started before any activity so the api services use this server's URL.
     */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    /** The list row (a direct child of the list) that shows text. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Adding a newline means the text must end a line of the row: "Voice" matches a row
            // showing "Voice\n" but not one showing "Voices\n".
            if (AppDriver.visibleText(list.getChildAt(i)).contains(text + "\n")) {
                return list.getChildAt(i);
            }
        }
        // On no match, the error carries the whole list's visible text so the failure shows what
        // was there.
        throw new AssertionError("no row " + text + " in\n" + AppDriver.visibleText(list));
    }

    @Test
    public void schoolsAndSubjectsThenDetailsAndHelpPage() throws Exception {
        MainActivity main = UserLogin.asStudent1001();
        main.findViewById(R.id.navigation_home).performClick();
        AppDriver.idle(500);
        View home = MainTabsTest.shown(main).getView();
        ViewGroup list = home.findViewById(R.id.list);
        // Three children are the school header and the two subjects, matching the text compared
        // next.
        AppDriver.waitUntil(() -> list.isShown() && list.getChildCount() == 3, "the enrolments");
        assertEquals("First Arts School\nPiano\nVoice\n", AppDriver.visibleText(list));
        // The logo's drawable is null until it loads, so it gets a wait of its own.
        AppDriver.waitUntil(() -> ((ImageView) home.findViewById(R.id.school_logo)).getDrawable() != null, "the school's logo");

        row(list, "Voice").performClick();
        Activity detail = AppDriver.waitForNext(main);
        assertEquals(AspectDetailActivity.class, detail.getClass());
        // The clicked subject reaches the details screen as a serialized SubjectItem extra that
        // carries its school name.
        assertEquals("First Arts School", ((EnrolAdapter.SubjectItem) detail.getIntent().getSerializableExtra("SubjectItem")).school_name);
        View content = detail.findViewById(android.R.id.content);
        AppDriver.waitUntil(() -> detail.findViewById(R.id.list).isShown(), "the subject's details");
        String text = AppDriver.visibleText(content);
        // The dates come from the server data: the start 01-01 00:00 and the end 12-31 23:59,
        // joined by 至.
        assertTrue(text, text.contains("01-01 00:00 至 12-31 23:59\n"));
        assertTrue(text, text.contains("Song\nOne song, unaccompanied\n"));

        home.findViewById(R.id.question).performClick();
        // With a help URL in the data, the FAQ button starts BrowserActivity, unlike in
        // HelpTextTest.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), help.getComponent().getClassName());
        // The expected URL is the server's host followed by the help page's path.
        assertEquals(AppDriver.server().host() + "/ump/res/help.html", help.getStringExtra("url"));
    }
}
