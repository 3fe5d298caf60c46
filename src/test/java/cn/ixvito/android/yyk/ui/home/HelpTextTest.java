/*
 * Runs the home tab against server data in which the help page's URL key is renamed, so the FAQ
 * button opens QuestionActivity with text instead of a browser. A renamed copy of the data file is
 * written to a temp file, and its path is set as a system property before AppDriver.server() is
 * called.
 */
package cn.ixvito.android.yyk.ui.home;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.MainActivity;

import static org.junit.Assert.assertEquals;

/** The home tab's FAQ as text: a school whose common info has the FAQ as text only shows it in QuestionActivity. */
@RunWith(RobolectricTestRunner.class)
public class HelpTextTest {

    /** The stand-in server's data without the help page's URL. */
    @BeforeClass
    public static void serverWithHelpTextOnly() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        File copy = File.createTempFile("data", ".json");
        copy.deleteOnExit();
        // Replacing "problemUrl" with its quotes matches only the key, so every other value stays
        // intact and the app gets no help URL.
        Files.write(copy.toPath(), data.replace("\"problemUrl\"", "\"unused\"").getBytes(StandardCharsets.UTF_8));
        // Set before AppDriver.server() just below, so the server is started with the edited copy.
        System.setProperty("stubserver.data", copy.getPath());
        AppDriver.server();
    }

    @Test
    public void faqTextOpensTheQuestionScreen() throws Exception {
        MainActivity main = UserLogin.asStudent1001();
        main.findViewById(R.id.navigation_home).performClick();
        // Half a second lets the tab switch settle before the shown fragment is read.
        AppDriver.idle(500);
        View home = MainTabsTest.shown(main).getView();
        AppDriver.waitUntil(() -> home.findViewById(R.id.list).isShown(), "the enrolments");

        home.findViewById(R.id.question).performClick();
        Activity question = AppDriver.next(main);
        assertEquals(QuestionActivity.class, question.getClass());
        // The FAQ text from the data file shows in the commitment view.
        assertEquals("Help: call the exam office.", ((TextView) question.findViewById(R.id.commitment)).getText().toString());
    }
}
