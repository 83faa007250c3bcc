package com.velvilia.app.plugins;

import static com.velvilia.app.AppHarness.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.velvilia.app.AppHarness;
import com.velvilia.app.MainActivity;
import com.velvilia.app.RecordingWebView;
import com.velvilia.app.ShadowServiceWorkerController;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.*;
import com.yandex.mapkit.mapview.MapView;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, YandexMapKitPluginTest.FilledWebView.class})
public class YandexMapKitPluginTest {
    /** Robolectric's WebView measures 0x0; like a real one, this one fills what its parent offers. */
    @Implements(WebView.class)
    public static class FilledWebView extends RecordingWebView {
        @RealObject private WebView real;

        @Implementation
        protected void onMeasure(int w, int h) {
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(w)), ClassParameter.from(int.class, View.MeasureSpec.getSize(h)));
        }
    }

    private static int seq;
    private AppHarness app;
    private YandexMapKitPlugin plugin;
    private WebView web;

    @Before
    public void boot() {
        ReflectionHelpers.setStaticField(MapKitFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(MapKitFactory.class, "apiKey", null);
        ReflectionHelpers.setStaticField(YandexMapKitPlugin.class, "externalMapKitInitialized", false);
        MainActivity.mapKitInitialized = false;
        app = AppHarness.boot();
        web = app.activity.getBridge().getWebView();
        plugin = (YandexMapKitPlugin) app.activity.getBridge().getPlugin("YandexMapKit").getInstance();
    }

    // Posts a call without waiting, as the page does.
    private String send(String method, Object... kv) {
        String id = "y" + ++seq;
        handler().postMessage(json("callbackId", id, "pluginId", "YandexMapKit", "methodName", method,
                "options", json(kv), "type", "message").toString());
        return id;
    }

    // Runs the main looper while the plugin thread may be waiting on it.
    private JSONObject call(String method, Object... kv) {
        String id = send(method, kv);
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject r = AppHarness.reply(id);
            if (r != null) return r;
            SystemClock.sleep(10);
        }
        throw new AssertionError("no reply to " + method);
    }

    private static JSONObject ok(JSONObject r) {
        assertTrue(r.toString(), r.optBoolean("success"));
        return r.optJSONObject("data");
    }

    private static String err(JSONObject r) {
        assertFalse(r.toString(), r.optBoolean("success"));
        return r.optJSONObject("error").optString("message");
    }

    private MessageHandler handler() {
        return (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    }

    @Test
    public void initializeTakesTheKeyRejectsBlankAndReusesMapKit() {
        assertEquals("MapKit API key is missing or invalid", err(call("initialize")));
        assertEquals("MapKit not initialized. Call initialize() first.", err(call("createMap")));
        ok(call("initialize", "apiKey", " key "));
        assertNotNull(MapKitFactory.getInstance());
        ok(call("initialize"));
        // MapKit set up elsewhere without the flag: setApiKey asserts and the instance is reused.
        ReflectionHelpers.setField(plugin, "isMapKitInitialized", false);
        ok(call("initialize", "apiKey", "other"));
        assertEquals("Map not initialized", err(call("addPolyline", "points", "[[1,2],[3,4]]")));
        assertEquals("Map or router not initialized", err(call("buildRoute", "fromLatitude", 1, "fromLongitude", 2, "toLatitude", 3, "toLongitude", 4)));
        assertEquals("SearchManager not initialized", err(call("suggestAddresses", "query", "lenin")));
    }
}
