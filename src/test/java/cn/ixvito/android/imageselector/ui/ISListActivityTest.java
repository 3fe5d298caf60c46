/*
 * Opens ISListActivity as the app does and clicks its rows. open asks ImagePicker to start the
 * selector from a host activity, takes the intent Robolectric records instead of launching, and
 * builds the picker from it; result reads the picker's result code and path list. The test expects
 * the list rows in the order install returned the images.
 */
package cn.ixvito.android.imageselector.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.picker.ImagePicker;
import cn.ixvito.android.imageselector.config.ISListConfig;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.examination.UploadConfirmImages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upload confirm's photo picker: it lists the device's images and returns the ticked ones, at most maxNum. */
@RunWith(RobolectricTestRunner.class)
public class ISListActivityTest {

    @Test
    public void untickingFreesAPlaceAndASingleSelectReturnsAtOnce() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Three images, so every row below maps to one index of this list.
        List<String> images = UploadConfirmImages.install(host.getFilesDir(), 3);

        ISListActivity picker = open(host, new ISListConfig.Builder().maxNum(2).multiSelect(true).rememberSelected(false).build());
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // All three rows must be laid out for getChildAt to reach each one.
        assertEquals(3, list.getChildCount());
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick(); // refused: two already
        list.getChildAt(0).performClick(); // unticked
        // Only after the untick does this tick fit under maxNum 2, so the result holds images 1
        // and 2 and not image 0.
        list.getChildAt(2).performClick();
        picker.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(Arrays.asList(images.get(1), images.get(2)), result(picker));

        // With multiSelect off, maxNum no longer matters: the first tick ends the picker without
        // the confirm button.
        picker = open(host, new ISListConfig.Builder().maxNum(2).multiSelect(false).rememberSelected(false).build());
        ((RecyclerView) picker.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList(images.get(0)), result(picker));
    }

    private static ISListActivity open(Activity host, ISListConfig config) {
        ImagePicker.getInstance().startSelector(host, config, 0);
        // The picker is built from the recorded intent, so it carries the config that
        // startSelector put in it.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ISListActivity.class, intent).setup().get();
    }

    private static List<String> result(ISListActivity picker) {
        // The result code is checked first, since a cancelled picker has no path list to read.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getStringArrayListExtra(ISListActivity.INTENT_RESULT);
    }
}
