/*
 * Starts MainActivity under Robolectric and talks to its Capacitor bridge the way the page does.
 * boot prepares a WebView package, launches the activity and gives the window focus. send and post
 * wrap a plugin call in a bridge message, and messages, reply and await read the answers back from
 * the scripts captured in RecordingWebView.EVALUATED. The callback counter and that script list
 * are static, so they are shared by every harness in the JVM. idle is the only place loopers are
 * advanced, and every waiting method goes through it.
 */
package com.velvilia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import com.getcapacitor.MessageHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Boots MainActivity as Android would and plays the web layer: a call goes through the bridge's
 * message handler exactly as native-bridge.js posts it. Tests use it with
 * {@code @Config(shadows = {ShadowServiceWorkerController.class, RecordingWebView.class})}.
 */
public final class AppHarness {
    /**
     * The counter is never reset, so callback ids stay unique across boots; the first call gets
     * "1".
     */
    private static int nextCallbackId = 1;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static AppHarness boot() {
        // Bridge.isMinimumWebViewInstalled() reads the WebView package's versionName
        PackageInfo webViewPkg = new PackageInfo();
        webViewPkg.packageName = "com.google.android.webview";
        webViewPkg.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPkg);
        // The script list is static, so it is cleared before each boot and messages sees only this
        // run's scripts.
        RecordingWebView.EVALUATED.clear();
        // the device has picture-in-picture, and the window gains focus after its first layout
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // setup drives the activity through creation and resume, so the bridge and its WebView
        // exist before the first idle.
        AppHarness app = new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
        idle();
        app.controller.windowFocusChanged(true);
        idle();
        return app;
    }

    /**
     * Runs the main looper until it and the background loopers (Capacitor's plugin thread runs on its
     * own thread) stay idle; a plugin method may wait there for the main thread, so those are not
     * idled from here.
     */
    public static void idle() {
        Looper main = Looper.getMainLooper();
        // Stops after three rounds in a row in which every looper is idle, with a cap of 1000
        // rounds; any busy round resets the quiet count to 0.
        for (int round = 0, quiet = 0; round < 1000 && quiet < 3; round++) {
            // bounded: a view may re-post itself until it is laid out
            for (int task = 0; task < 100 && !shadowOf(main).isIdle(); task++) shadowOf(main).runOneTask();
            boolean busy = false;
            // Background loopers are only checked, never run from here; they drain on their own
            // threads.
            for (Looper l : ShadowLooper.getAllLoopers()) busy |= !shadowOf(l).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                // The 5 ms pause gives those threads time to work, so the cap is at least about 5
                // s.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts a plugin call and returns its callback id; replies and events land in RecordingWebView. */
    public String post(String pluginId, String method, JSONObject options) {
        String callbackId = send(pluginId, method, options);
        idle();
        return callbackId;
    }

    /** Posts a plugin call without running any looper, as the page does, and returns its callback id. */
    public String send(String pluginId, String method, JSONObject options) {
        // Ids are the decimal strings of the counter, matched later against each reply's
        // callbackId.
        String callbackId = String.valueOf(nextCallbackId++);
        try {
            JSONObject message = new JSONObject()
                    .put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", method)
                    .put("options", options == null ? new JSONObject() : options).put("type", "message");
            handler().postMessage(message.toString());
        } catch (Exception e) {
            // Wraps checked failures so that a test fails without having to declare exceptions.
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** A touch on the WebView at (x, y), as the screen delivers it; true when a view consumed it. */
    public boolean touch(int action, float x, float y) {
        // Down time and event time are 0 and no meta keys are set.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean consumed = activity.getBridge().getWebView().dispatchTouchEvent(e);
        // The event goes back to the pool once it has been dispatched, and it must not be used
        // afterwards.
        e.recycle();
        return consumed;
    }

    /** The user's answer to the app's latest permission request: granted if allowed, then delivered. */
    public void answerPermissions(boolean allow) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without an outstanding request, nothing is delivered.
        if (asked == null) return;
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The grant is made before the callback, so permission checks inside the callback already
        // read granted.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** The bridge's message handler, which native-bridge.js posts to. */
    public MessageHandler handler() {
        return (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Calls a plugin method and returns the reply's JSON ({success, data} or {success:false, error}). */
    public JSONObject call(String pluginId, String method, JSONObject options) {
        return await(post(pluginId, method, options));
    }

    /** Runs the loopers until the reply to this callback id arrives (a plugin may answer later). */
    public static JSONObject await(String callbackId) {
        // The check comes before each idle, so a reply that is already recorded returns at once;
        // the loop gives up after 2000 rounds.
        for (int i = 0; i < 2000; i++) {
            JSONObject reply = reply(callbackId);
            if (reply != null) return reply;
            idle();
        }
        throw new AssertionError("no reply to " + callbackId);
    }

    /** The latest reply or event carrying this callback id, or null. */
    public static JSONObject reply(String callbackId) {
        List<JSONObject> all = messages();
        // Scans from the end, so with repeated events for one id the newest one wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (callbackId.equals(all.get(i).optString("callbackId"))) return all.get(i);
        }
        return null;
    }

    /** Every message the app sent to the page through window.Capacitor.fromNative, in order. */
    public static List<JSONObject> messages() {
        List<JSONObject> out = new ArrayList<>();
        for (String js : RecordingWebView.EVALUATED) {
            String prefix = "window.Capacitor.fromNative(";
            int start = js.indexOf(prefix);
            if (start < 0) continue;
            try {
                // Takes the text between the prefix and the last ')', so
                // "window.Capacitor.fromNative({...})" yields "{...}". Text that fails to parse is
                // skipped without notice.
                out.add(new JSONObject(js.substring(start + prefix.length(), js.lastIndexOf(')'))));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Builds an object from alternating keys and values, so json("a", 1) gives {"a":1». An odd
     * count or a key that is not a String ends in an AssertionError.
     */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return o;
    }
}
