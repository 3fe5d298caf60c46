package cn.ixvito.android.yyk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.ixvito.android.yyk.api.ApiConfig;
import cn.ixvito.android.yyk.ui.login.LaunchActivity;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does, under Robolectric, against the stand-in server (tests and the start command). */
public class AppDriver {
    private static StubServer server;

    /**
     * Gives the device an Android ID, as every phone has (Robolectric's has none), and starts the
     * stand-in server once a JVM and points the app at it; the setting yyk.baseUrl points it
     * elsewhere. Call it in @BeforeClass: the Application reads the ID and makes the app's services
     * at its start.
     */
    public static StubServer server() throws IOException {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        if (server == null) {
            server = StubServer.start(Integer.getInteger("yyk.port", 0));
            String setting = System.getProperty("yyk.baseUrl", "");
            ApiConfig.baseUrl = setting.isEmpty() ? server.baseUrl() : setting;
        }
        return server;
    }

    /** Runs the main thread's work that is due within the next millis (the app's delays). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until cond holds (background threads and the server answer meanwhile), at most 20 s. */
    public static void waitUntil(BooleanSupplier cond, String what) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle(50);
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Opens the screen that `from` started last, as Android would; null when it started none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for `from` to start a screen and opens it. */
    public static Activity waitForNext(Activity from) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, "a screen after " + from.getClass().getSimpleName());
        return next(from);
    }

    /** Starts the app as the launcher does (the Application first, then LaunchActivity) and follows the screens it opens. */
    public static Activity launch() throws Exception {
        server();
        // the user grants what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        for (Activity next = screen; next != null; ) {
            screen = next;
            idle(1500);
            next = next(screen);
        }
        return screen;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, …) of the latest dialog. */
    public static void clickDialog(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle(100);
    }

    /** The text a user sees under root: shown TextViews (buttons and inputs too), one a line. */
    public static String visibleText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
