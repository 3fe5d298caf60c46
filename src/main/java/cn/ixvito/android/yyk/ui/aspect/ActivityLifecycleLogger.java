/*
 * Reports Android activity lifecycle transitions to CollectorService as "VIEW" category events.
 * One shared callbacks object turns each created, resumed, paused, save-state and destroyed
 * notification into a small JSON payload naming the activity's class, then passes it to
 * CollectorService.sendLog. Started and stopped notifications send nothing. The object has no
 * effect until an Application registers it, and it keeps no state between calls, so one instance
 * can serve every activity.
 */
package cn.ixvito.android.yyk.ui.aspect;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.collector.CollectorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifecycleLogger {

    /**
     * Shared by every activity; each reporting method builds a fresh JSONObject, so interleaved
     * callbacks never see each other's payload.
     */
    public static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            JSONObject result = new JSONObject();
            try {
                // Only the simple class name is sent, so two activities with the same simple name
                // in different packages report identically.
                result.put("activity", activity.getClass().getSimpleName());
                CollectorService.sendLog("VIEW", "VIEW_CREATE", result);
            } catch (JSONException e) {
                // A JSONException here skips sendLog, so that transition is not reported at all.
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            JSONObject result = new JSONObject();
            try {
                result.put("activity", activity.getClass().getSimpleName());
                CollectorService.sendLog("VIEW", "VIEW_DESTORY", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            JSONObject result = new JSONObject();
            try {
                result.put("activity", activity.getClass().getSimpleName());
                CollectorService.sendLog("VIEW", "VIEW_PAUSE", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            JSONObject result = new JSONObject();
            try {
                result.put("activity", activity.getClass().getSimpleName());
                CollectorService.sendLog("VIEW", "VIEW_RESUME", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            JSONObject result = new JSONObject();
            try {
                result.put("activity", activity.getClass().getSimpleName());
                CollectorService.sendLog("VIEW", "VIEW_SAVE_STATE", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Start and stop are left empty, so only the other five transitions reach the collector.
        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }
    };

    static {
        // Any Throwable from init is swallowed, so loading the class, and with it the callbacks
        // field, is never blocked.
        try {
            init();
        } catch (Throwable t) {
            // initialization errors are ignored
        }
    }

    private static void init() {
    }
}
