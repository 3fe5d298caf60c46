/*
 * Works as a picker screen started for a result. A start method puts an ISListConfig into the
 * intent, and onCreate reads it back. onCreate then queries MediaStore for image paths into images
 * and shows them in a three-column grid. The ticked set lives in the static Constant.imageList,
 * not in the activity: each tap changes it through toggle, and updateButton counts it. The confirm
 * button, or in single-select mode the first accepted tick, calls finishWithResult.
 */
package cn.ixvito.android.imageselector.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.picker.ImagePicker;
import cn.ixvito.android.imageselector.common.Constant;
import cn.ixvito.android.imageselector.config.ISListConfig;
import cn.ixvito.android.yyk.R;

/**
 * Lists the device's images, newest first, lets the user tick up to config.maxNum of them and
 * returns their paths in the "result" extra (ArrayList<String>) with RESULT_OK.
 */
public class ISListActivity extends AppCompatActivity {
    public static final String INTENT_RESULT = "result";
    private static final String EXTRA_CONFIG = "config";

    private ISListConfig config;
    private final List<String> images = new ArrayList<>();
    private Button buttonConfirm;

    public static void startFromActivity(Activity activity, ISListConfig config, int requestCode) {
        activity.startActivityForResult(createIntent(activity, config), requestCode);
    }

    /**
     * The fragment's host activity builds the intent, but the result goes to the fragment's own
     * onActivityResult.
     */
    public static void startFromSupportFragment(Fragment fragment, ISListConfig config, int requestCode) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(), config), requestCode);
    }

    public static void startFromFragment(android.app.Fragment fragment, ISListConfig config, int requestCode) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(), config), requestCode);
    }

    private static Intent createIntent(Context context, ISListConfig config) {
        return new Intent(context, ISListActivity.class).putExtra(EXTRA_CONFIG, config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ISListConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        // Zero means no colour was set. Window.setStatusBarColor exists only from API 21, so older
        // devices keep the theme colour.
        if (config.statusBarColor != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(config.statusBarColor);
        }
        // Clearing here, before any cell binds, makes every cell start unticked. With
        // rememberSelected the earlier ticks stay and show as checked.
        if (!config.rememberSelected) {
            Constant.imageList.clear();
        }
        setContentView(R.layout.activity_image_list);
        buttonConfirm = findViewById(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(v -> finishWithResult());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The list is filled before the adapter is attached, so its first getItemCount already
        // counts every path. Nothing notifies the adapter of later changes.
        loadImages();
        recyclerView.setAdapter(new ImageAdapter());
        updateButton();
    }

    private void loadImages() {
        // Only the DATA column is requested, so column 0 below is the file path. DATE_ADDED DESC
        // puts the newest image first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            images.add(cursor.getString(0));
        }
        cursor.close();
    }

    /** Ticks or unticks path; false when the maximum is already reached. */
    private boolean toggle(String path) {
        // Unticking a ticked path is always allowed, even at the maximum. With maxNum 3 and three
        // ticked, tapping a ticked cell drops the count to two. Tapping a new cell shows the toast
        // and adds nothing.
        if (Constant.imageList.remove(path)) {
            return true;
        }
        if (Constant.imageList.size() >= config.maxNum) {
            Toast.makeText(this, "最多选择" + config.maxNum + "张图片", Toast.LENGTH_SHORT).show();
            return false;
        }
        Constant.imageList.add(path);
        // In single-select mode the first successful tick closes the screen at once. The click
        // handler in onBindViewHolder still updates the box and the button afterwards.
        if (!config.multiSelect) {
            finishWithResult();
        }
        return true;
    }

    private void updateButton() {
        // Shows the confirm label followed by the count and the limit, e.g. "(2/9)" with two
        // ticked and maxNum 9.
        buttonConfirm.setText(getString(R.string.image_confirm) + "(" + Constant.imageList.size() + "/" + config.maxNum + ")");
    }

    private void finishWithResult() {
        // The extra is a new ArrayList copied from Constant.imageList, so later changes to the
        // shared list do not reach the returned result.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(INTENT_RESULT, new ArrayList<>(Constant.imageList)));
        finish();
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final String path = images.get(position);
            ImageView image = holder.itemView.findViewById(R.id.image);
            final CheckBox check = holder.itemView.findViewById(R.id.check);
            ImagePicker.getInstance().displayImage(ISListActivity.this, path, image);
            // Cells are recycled, so each bind sets the box from the shared list instead of
            // keeping the state in the view.
            check.setChecked(Constant.imageList.contains(path));
            // The whole cell toggles; the box only shows the state.
            check.setClickable(false);
            holder.itemView.setOnClickListener(v -> {
                toggle(path);
                // Re-reads the list instead of flipping the box, so a tick refused at the maximum
                // leaves the box unticked.
                check.setChecked(Constant.imageList.contains(path));
                updateButton();
            });
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
