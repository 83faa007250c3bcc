/*
 * Lets the web layer put the activity into picture-in-picture either at once, through enter, or
 * later, when the user leaves the app, through prepareExternalNavigation. Both paths first check
 * the device feature and the user's per-app PiP setting. The deferred path stores the aspect ratio
 * and auto-enter choice in static volatile fields and sets pendingPipOnLeave.
 * enterPipOnLeaveHintIfNeeded, which is public and static so it can be called from outside the
 * plugin, uses up that flag once and enters PiP on the UI thread. Most outcomes resolve with a
 * reason field; only a missing activity rejects.
 */
package com.velvilia.app.plugins;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Rational;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PipMode")
public class PipModePlugin extends Plugin {
    /**
     * The fields are static so the static leave hook can read values set by plugin calls; volatile
     * because the writes and reads may happen on different threads.
     */
    private static volatile boolean pendingPipOnLeave = false;
    /**
     * The default ratio of 9:16 matches the default used by enter.
     */
    private static volatile int pendingRatioWidth = 9;
    private static volatile int pendingRatioHeight = 16;
    /**
     * Stays true unless prepareExternalNavigation is given autoEnter set to false.
     */
    private static volatile boolean pendingAutoEnter = true;

    /**
     * Applies the stored pending parameters. Exceptions are swallowed because there is no plugin
     * call left to report them to.
     */
    static void enterPipOnLeave(Activity activity) {
        try {
            if (activity.isInPictureInPictureMode()) {
                return;
            }

            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // Zero or negative values skip setAspectRatio and leave the system default in place.
            if (pendingRatioWidth > 0 && pendingRatioHeight > 0) {
                builder.setAspectRatio(new Rational(pendingRatioWidth, pendingRatioHeight));
            }

            // The visible bounds of the whole decor view serve as the source hint for the
            // transition animation; the hint is skipped when the view is not visible or its bounds
            // are empty.
            Rect sourceRectHint = new Rect();
            if (activity.getWindow()
                .getDecorView()
                .getGlobalVisibleRect(sourceRectHint) && !sourceRectHint.isEmpty()) {
                builder.setSourceRectHint(sourceRectHint);
            }

            // setAutoEnterEnabled exists only from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(pendingAutoEnter);
            }

            activity.enterPictureInPictureMode(builder.build());
        } catch (Exception ignored) {
        }
    }

    public static void cancelPendingPipOnLeave() {
        pendingPipOnLeave = false;
    }

    /**
     * Runs on the UI thread and resolves the call on every path, reporting errors through the
     * reason field instead of rejecting.
     */
    static void enterPip(Activity activity, PluginCall call) {
        try {
            // Already being in PiP counts as success, with alreadyInPip set.
            if (activity.isInPictureInPictureMode()) {
                JSObject result = new JSObject();
                result.put("entered", true);
                result.put("alreadyInPip", true);
                call.resolve(result);
                return;
            }

            int ratioWidth = call.getInt("aspectRatioWidth", 9);
            int ratioHeight = call.getInt("aspectRatioHeight", 16);

            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            if (ratioWidth > 0 && ratioHeight > 0) {
                builder.setAspectRatio(new Rational(ratioWidth, ratioHeight));
            }

            Rect sourceRectHint = new Rect();
            if (activity.getWindow()
                .getDecorView()
                .getGlobalVisibleRect(sourceRectHint) && !sourceRectHint.isEmpty()) {
                builder.setSourceRectHint(sourceRectHint);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Unlike the deferred path, auto-enter is set only when the caller passes it
                // explicitly; otherwise the builder's default is kept.
                Boolean autoEnter = call.getBoolean("autoEnter");
                if (autoEnter != null) {
                    builder.setAutoEnterEnabled(autoEnter);
                }
            }

            // Returns false when the system declines to enter PiP, which is reported as
            // "enter_failed".
            boolean entered = activity.enterPictureInPictureMode(builder.build());
            JSObject result = new JSObject();
            result.put("entered", entered);
            if (!entered) {
                result.put("reason", "enter_failed");
            }
            call.resolve(result);
        } catch (Exception error) {
            JSObject result = new JSObject();
            result.put("entered", false);
            result.put("reason", "error");
            result.put("message", error.getMessage());
            call.resolve(result);
        }
    }

    /**
     * Tries the PiP settings screen for this package first; if no activity handles that action, it
     * falls back to the app details screen.
     */
    static void openPipSettings(Activity activity, PluginCall call) {
        try {
            Intent intent = new Intent(
                "android.settings.PICTURE_IN_PICTURE_SETTINGS",
                Uri.parse("package:" + activity.getPackageName())
            );

            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())
                );
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (Exception error) {
            JSObject result = new JSObject();
            result.put("opened", false);
            result.put("message", error.getMessage());
            call.resolve(result);
        }
    }

    /**
     * Works once per prepare: the flag is cleared before the checks, so one prepare leads to at
     * most one attempt, even if the feature or permission checks fail.
     */
    public static void enterPipOnLeaveHintIfNeeded(Activity activity) {
        if (!pendingPipOnLeave || activity == null) return;
        pendingPipOnLeave = false;

        if (hasPipFeatureStatic(activity) && isPipAllowedByUserStatic(activity)) {
            // Entering PiP has to happen on the UI thread.
            activity.runOnUiThread(() -> enterPipOnLeave(activity));
        }
    }

    private boolean hasPipFeature(Activity activity) {
        if (activity == null) return false;
        return activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private static boolean hasPipFeatureStatic(Activity activity) {
        if (activity == null) return false;
        return activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private boolean isPipAllowedByUser(Activity activity) {
        if (activity == null) return false;
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE);
        // A missing AppOpsManager is treated as allowed.
        if (appOps == null) return true;

        int mode;
        // unsafeCheckOpNoThrow is used from API 29 and checkOpNoThrow below that; both calls use
        // the same op, uid and package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    activity.getPackageName()
            );
        } else {
            mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    activity.getPackageName()
            );
        }
        // MODE_DEFAULT counts as allowed; MODE_IGNORED or MODE_ERRORED means the user has turned
        // PiP off for this app.
        return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT;
    }

    private static boolean isPipAllowedByUserStatic(Activity activity) {
        if (activity == null) return false;
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE);
        if (appOps == null) return true;

        int mode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    activity.getPackageName()
            );
        } else {
            mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    activity.getPackageName()
            );
        }
        return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT;
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        AppCompatActivity activity = getActivity();
        JSObject result = new JSObject();
        // A null activity gives supported false and enabledByUser false instead of a rejection.
        boolean supported = hasPipFeature(activity);
        result.put("supported", supported);
        result.put("enabledByUser", supported && isPipAllowedByUser(activity));
        call.resolve(result);
    }

    @PluginMethod
    public void prepareExternalNavigation(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is not available");
            return;
        }

        if (!hasPipFeature(activity)) {
            JSObject result = new JSObject();
            result.put("prepared", false);
            result.put("reason", "pip_not_supported");
            call.resolve(result);
            return;
        }

        if (!isPipAllowedByUser(activity)) {
            JSObject result = new JSObject();
            result.put("prepared", false);
            result.put("reason", "disabled_by_user");
            call.resolve(result);
            return;
        }

        pendingRatioWidth = call.getInt("aspectRatioWidth", 9);
        pendingRatioHeight = call.getInt("aspectRatioHeight", 16);
        Boolean autoEnter = call.getBoolean("autoEnter");
        // An absent value means true here; for example, {} stores true while {autoEnter: false}
        // stores false.
        pendingAutoEnter = autoEnter == null || autoEnter;
        // The flag is written last, so code that reads it and then the fields sees the ratio and
        // auto-enter values written just before.
        pendingPipOnLeave = true;

        JSObject result = new JSObject();
        result.put("prepared", true);
        call.resolve(result);
    }

    @PluginMethod
    public void cancelExternalNavigation(PluginCall call) {
        cancelPendingPipOnLeave();
        JSObject result = new JSObject();
        result.put("cancelled", true);
        call.resolve(result);
    }

    @PluginMethod
    public void enter(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is not available");
            return;
        }

        if (!hasPipFeature(activity)) {
            JSObject result = new JSObject();
            result.put("entered", false);
            result.put("reason", "pip_not_supported");
            call.resolve(result);
            return;
        }

        if (!isPipAllowedByUser(activity)) {
            JSObject result = new JSObject();
            result.put("entered", false);
            result.put("reason", "disabled_by_user");
            call.resolve(result);
            return;
        }

        // The call is resolved later by enterPip on the UI thread.
        activity.runOnUiThread(() -> enterPip(activity, call));
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is not available");
            return;
        }

        activity.runOnUiThread(() -> openPipSettings(activity, call));
    }
}
