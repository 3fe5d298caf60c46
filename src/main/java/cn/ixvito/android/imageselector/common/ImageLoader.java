package cn.ixvito.android.imageselector.common;

import android.content.Context;
import android.widget.ImageView;

/**
 * Supplied by the app (ImagePicker.setImageLoader): draws the picture at path into imageView.
 */
public interface ImageLoader {
    void loadImage(Context context, String path, ImageView imageView);
}
