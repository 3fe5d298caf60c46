/*
 * Drives the signature screen from a logged-in student's exam tab, drawing on the pad with
 * synthetic touch events and checking that the save and clear buttons follow whether the pad holds
 * a stroke. One test saves a signature, waits for the screen to finish, then comes back to the
 * exam tab and waits until the school's sign button is hidden. The other destroys the screen right
 * after save and expects the sign button still shown.
 */
package cn.ixvito.android.yyk.ui.signature;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.examination.ExamTabUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The student signs the school's commitment from the exam tab; the server keeps it and the tab shows the school signed. */
@RunWith(RobolectricTestRunner.class)
public class SignatureActivityTest {
    /**
     * Runs before the Application is created, so the app's services are built against the server's
     * address.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** A stroke of the finger across the pad. */
    private static void draw(View pad) {
        // All events share down time t and step 20 ms per move, ending at t + 300, so the pad sees
        // a single continuous stroke.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            // At i = 10 the point is (20 + 150, 20 + 80) = (170, 100), the same point the
            // ACTION_UP lands on.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 8, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 170, 100, 0));
    }

    @Test
    public void drawClearDrawAndSaveMarksTheSchoolSigned() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        // The row's sign button starts the signature screen, and ExamTabUser.open brings it up
        // from the exam tab's screen.
        user.row("First Arts School").findViewById(R.id.buttonSign).performClick();
        ActivityController<SignatureActivity> controller = ExamTabUser.open(user.screen(), SignatureActivity.class);
        SignatureActivity screen = controller.get();
        assertTrue(ExamTabUser.text(screen).contains("First Arts School考试承诺书\nI promise the performance is my own."));
        SignaturePad pad = screen.findViewById(R.id.signature_pad);
        Button save = screen.findViewById(R.id.save_button), clear = screen.findViewById(R.id.clear_button);

        assertFalse(save.isEnabled() || clear.isEnabled()); // nothing to save before the student signs
        draw(pad);
        assertTrue(save.isEnabled() && clear.isEnabled());
        // Clearing must empty the pad and disable both buttons again, so the buttons track the
        // pad's contents and not merely whether a stroke was ever drawn.
        clear.performClick();
        assertTrue(pad.isEmpty());
        assertFalse(save.isEnabled() || clear.isEnabled());

        draw(pad);
        save.performClick();
        // Saving finishes the screen asynchronously, and waitUntil keeps the main thread running
        // until it does.
        AppDriver.waitUntil(screen::isFinishing, "the signature saved");
        assertEquals(screen.getString(R.string.sign_success), ShadowToast.getTextOfLatestToast());
        // The controller takes the finished screen through to destroyed before the exam tab is
        // shown again.
        controller.pause().stop().destroy();

        user.comeBack();
        // The row updates only after the tab reloads, hence the wait rather than an immediate
        // check.
        AppDriver.waitUntil(() -> !user.row("First Arts School").findViewById(R.id.buttonSign).isShown(), "the school shown signed");
    }

    @Test
    public void leavingBeforeTheSignatureIsEncodedSavesNothing() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        user.row("First Arts School").findViewById(R.id.buttonSign).performClick();
        ActivityController<SignatureActivity> controller = ExamTabUser.open(user.screen(), SignatureActivity.class);
        draw(controller.get().findViewById(R.id.signature_pad));
        controller.get().findViewById(R.id.save_button).performClick();
        controller.pause().stop().destroy(); // the student leaves at once
        Thread.sleep(500); // the queue encodes the signature meanwhile
        AppDriver.idle(100); // and hands it back on the main thread

        user.comeBack();
        // The check is made at once: the save never took effect, so the row still offers signing.
        assertTrue(user.row("First Arts School").findViewById(R.id.buttonSign).isShown());
    }
}
