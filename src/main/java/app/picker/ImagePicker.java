/*
 * Offers a single shared entry point for showing images and for opening the image selection
 * screen. getInstance lazily creates the one object. Image display is handed to whatever
 * ImageLoader was last set. Selection is routed to one of three ISListActivity start methods,
 * chosen by what kind of caller object is passed in. Nothing is shown until setImageLoader has
 * been called on the shared instance.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.ixvito.android.imageselector.common.ImageLoader;
import cn.ixvito.android.imageselector.config.ISListConfig;
import cn.ixvito.android.imageselector.ui.ISListActivity;

/**
 * 图片选择器
 */
public class ImagePicker {

    private static ImagePicker instance;
    private ImageLoader imageLoader;

    /**
     * Checks for null before locking, so most calls skip the lock. The second check inside the
     * lock stops a thread that waited there from making another instance after one was already
     * created.
     */
    public static ImagePicker getInstance() {
        if (instance == null) {
            synchronized (ImagePicker.class) {
                if (instance == null) {
                    instance = new ImagePicker();
                }
            }
        }
        return instance;
    }

    /**
     * Quietly does nothing when no loader has been set, so the image view keeps whatever it showed
     * before.
     */
    public void displayImage(Context context, String path, ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.loadImage(context, path, imageView);
        }
    }

    /**
     * 图片加载
     * @param imageLoader 加载图片展示方式
     */
    public void setImageLoader(@NonNull ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * 图片选择
     * @param object activity or Fragment or android.app.Fragment
     * @param config config
     * @param code requestCode
     */
    public void startSelector(final Object object, ISListConfig config, int code) {
        // Checked in this order, with the support Fragment tested before the framework Fragment.
        // Any other object type, including null, matches no branch, so no screen opens and no
        // error is raised.
        if (object instanceof Activity) {
            ISListActivity.startFromActivity((Activity) object, config, code);
        } else if (object instanceof Fragment) {
            ISListActivity.startFromSupportFragment((Fragment) object, config, code);
        } else if (object instanceof android.app.Fragment) {
            ISListActivity.startFromFragment((android.app.Fragment) object, config, code);
        }
    }
}
