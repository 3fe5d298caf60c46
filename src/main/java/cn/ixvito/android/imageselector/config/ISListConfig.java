package cn.ixvito.android.imageselector.config;

import java.io.Serializable;

/**
 * Options of one picker opening; travels to ISListActivity in its intent.
 */
public class ISListConfig implements Serializable {
    public int maxNum = 9;
    public boolean multiSelect = true;
    public boolean rememberSelected = true;
    /** 0 leaves the theme's status bar colour. */
    public int statusBarColor;

    public static class Builder {
        private final ISListConfig config = new ISListConfig();

        public Builder maxNum(int maxNum) {
            config.maxNum = maxNum;
            return this;
        }

        /** false: one tap picks one image and closes the picker. */
        public Builder multiSelect(boolean multiSelect) {
            config.multiSelect = multiSelect;
            return this;
        }

        /** true: images ticked at an earlier opening (Constant.imageList) start ticked. */
        public Builder rememberSelected(boolean rememberSelected) {
            config.rememberSelected = rememberSelected;
            return this;
        }

        public Builder statusBarColor(int statusBarColor) {
            config.statusBarColor = statusBarColor;
            return this;
        }

        public ISListConfig build() {
            return config;
        }
    }
}
