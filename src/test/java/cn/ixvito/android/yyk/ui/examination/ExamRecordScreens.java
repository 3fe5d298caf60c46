package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.MainActivity;

import static org.junit.Assert.assertEquals;

/** What the recording and upload tests do as a user: log in, open the test exam's notice, start the recording. */
class ExamRecordScreens {

    /** Starts the app, accepts the agreement and logs student 1001 in with the ID login: the main screen. */
    static MainActivity login() throws Exception {
        return ExamTabUser.student1001().screen();
    }

    /** The exam tab's first test exam button (Piano, group 501) → its notice screen, loaded. */
    static ExamNoticeActivity testExamNotice(MainActivity main) throws Exception {
        AppDriver.waitUntil(() -> shown(main.findViewById(R.id.list), R.id.buttonTextExam) != null, "the test exam button");
        shown(main.findViewById(R.id.list), R.id.buttonTextExam).performClick();
        ExamNoticeActivity notice = (ExamNoticeActivity) AppDriver.next(main);
        AppDriver.waitUntil(() -> notice.findViewById(R.id.buttonStart).isShown(), "the exam notice");
        return notice;
    }

    /** The notice's start button (the device has charge and free space) → the recording screen. */
    static ExamRecordActivity startRecording(ExamNoticeActivity notice) throws Exception {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
        click(notice, R.id.buttonStart);
        Activity record = AppDriver.next(notice);
        assertEquals(ExamRecordActivity.class, record.getClass());
        return (ExamRecordActivity) record;
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppDriver.idle(100);
    }

    /** The first shown view with this id under root. */
    static View shown(View root, int id) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
