/*
 * Reply carrying a cached value: Gson reads the JSON "map" object into a CacheEntry holding a
 * remain Long and a string value.
 */
package cn.ixvito.android.yyk.remote.response;

import com.google.gson.annotations.SerializedName;

/**
 * 缓存值结果
 */
public class CacheResult extends BaseResult {

    @SerializedName("map")
    public CacheEntry cache;

    @Override
    public String toString() {
        // Labelled ResultCache. It prints cache through Object's default toString, because
        // CacheEntry does not override it.
        return "ResultCache{" +
                "cache=" + cache +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }

    public static class CacheEntry {
        @SerializedName("remain")
        public Long remain;

        @SerializedName("value")
        public String value;

    }

}
