package cn.ixvito.android.yyk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a test; surefire's default pattern leaves it out): starts the
 * stand-in server, runs the app as Android does under Robolectric, prints the screen that shows and
 * its visible text, and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Before the Application starts: the app makes its services from ApiConfig.baseUrl then. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void start() throws Exception {
        Activity screen = AppDriver.launch();
        View root = screen.getWindow().getDecorView();
        System.out.println("Server: " + AppDriver.server().baseUrl());
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println(AppDriver.visibleText(root));
        Dialog dialog = AppDriver.latestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:\n" + AppDriver.visibleText(dialog.getWindow().getDecorView()));
            root = dialog.getWindow().getDecorView();
        }
        save(screen.getWindow().getDecorView(), root, new File(System.getProperty("yyk.picture", "target/screen.png")));
    }

    /** Draws the screen, and a dialog on it when one shows, into a PNG. */
    private static void save(View screen, View top, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (top != screen) {
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
