package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;

import static org.robolectric.Shadows.shadowOf;

/** A student on the examination tab: logs in as a user does and finds the tab's rows (tests of the exam screens). */
public final class ExamTabUser {
    public final ActivityController<MainActivity> main;

    private ExamTabUser(ActivityController<MainActivity> main) {
        this.main = main;
    }

    /** The launcher, the agreement accepted (同意), "证件信息登录", the ID form filled and sent; the main screen opens on the exam tab. */
    public static ExamTabUser login(String certId, String name, String mobile) throws Exception {
        Activity mobileLogin = AppDriver.launch();
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        mobileLogin.findViewById(R.id.normalLogin).performClick();
        Activity login = AppDriver.next(mobileLogin);
        ((EditText) login.findViewById(R.id.credit_no)).setText(certId);
        ((EditText) login.findViewById(R.id.name)).setText(name);
        ((EditText) login.findViewById(R.id.mobile_phone)).setText(mobile);
        login.findViewById(R.id.login).performClick();
        AppDriver.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null, "the main screen");
        Intent intent = shadowOf(login).getNextStartedActivity();
        ExamTabUser user = new ExamTabUser(Robolectric.buildActivity(MainActivity.class, intent).setup());
        AppDriver.waitUntil(() -> user.row("报考学校") != null && user.tab().getView().findViewById(R.id.list).getVisibility() == View.VISIBLE, "the exam tab loaded");
        while (shadowOf(user.screen()).getNextStartedActivity() != null) {
            // the login screens' own starts are done with
        }
        return user;
    }

    public static ExamTabUser student1001() throws Exception {
        return login("110101200501011234", "Zhang Xiaoming", "13800000001");
    }

    public MainActivity screen() {
        return main.get();
    }

    public ExaminationFragment tab() {
        NavHostFragment host = (NavHostFragment) screen().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return (ExaminationFragment) host.getChildFragmentManager().getFragments().get(0);
    }

    /** The user comes back to the main screen from another one (its onPause, then onResume). */
    public void comeBack() throws Exception {
        main.pause().resume();
        AppDriver.idle(100);
        AppDriver.waitUntil(() -> tab().getView().findViewById(R.id.list).getVisibility() == View.VISIBLE, "the exam tab reloaded");
    }

    /** The shown row of the exam list (or the header) whose text holds `text`; null when none. */
    public View row(String text) {
        View root = tab().getView();
        if (root == null) {
            return null;
        }
        if (AppDriver.visibleText(root.findViewById(R.id.examHeadView)).contains(text)) {
            return root.findViewById(R.id.examHeadView);
        }
        for (View child : rows(root.findViewById(R.id.list))) {
            if (AppDriver.visibleText(child).contains(text)) {
                return child;
            }
        }
        return null;
    }

    /** The rows of a list, all laid out (as on a tall screen). */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Signs school 11's commitment (as the signature screen does) and comes back to the tab. */
    public void signed() throws Exception {
        if (!ApiClient.getInstance().getExamService().saveSign(11L, "data:image/png;base64,iVBORw0KGgo=").blockingFirst().isSuccess()) {
            throw new AssertionError("sign");
        }
        comeBack();
        AppDriver.waitUntil(() -> !row("First Arts School").findViewById(R.id.buttonSign).isShown(), "the school signed");
    }

    /** The subject row's exam button (buttonExam or buttonTextExam), its notice, then the notice's videos button: the record list. */
    public ActivityController<RecordListActivity> recordList(String subject, int examButton) throws Exception {
        row(subject).findViewById(examButton).performClick();
        ExamNoticeActivity notice = open(screen(), ExamNoticeActivity.class).get();
        AppDriver.waitUntil(() -> notice.findViewById(R.id.body).isShown(), "the exam details");
        View videos = notice.findViewById(R.id.buttonVideos);
        if (!videos.isShown()) {
            throw new AssertionError("the videos button is hidden");
        }
        videos.performClick();
        ActivityController<RecordListActivity> list = open(notice, RecordListActivity.class);
        TextView loading = list.get().findViewById(R.id.loading);
        AppDriver.waitUntil(() -> !loading.isShown() || !list.get().getString(R.string.loading).equals(loading.getText().toString()), "the records");
        return list;
    }

    /** What the recording screen leaves behind (it needs a camera): a record of the group on the server and its video in the app's files; returns the video's md5. */
    public static String recorded(long groupId, String type, byte[] video) throws Exception {
        ExamService exams = ApiClient.getInstance().getExamService();
        Long id = exams.saveVideoRecord(groupId, type, null, 0, null).execute().body().recordId;
        String md5 = Md5Util.md5(video);
        exams.updateVideoRecord(id, groupId, md5, (long) video.length, 12L, type, null, 0L, 0L, 0, null).execute();
        File file = FileManager.getInstance().getFile(Md5Util.md5(md5), "data");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), video);
        return md5;
    }

    /** The screen `from` started last, opened as Android would, with its controller. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    public static String text(View view) {
        return view == null ? "" : AppDriver.visibleText(view);
    }

    public static String text(Activity screen) {
        return AppDriver.visibleText(screen.getWindow().getDecorView());
    }

    public static ViewGroup content(Activity screen) {
        return screen.findViewById(android.R.id.content);
    }
}
