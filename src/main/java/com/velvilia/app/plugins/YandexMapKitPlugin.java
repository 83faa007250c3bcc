/*
 * Embeds a Yandex MapKit map in a Capacitor app on Android: a native MapView is inserted behind a
 * transparent WebView, and JS calls place markers, polylines and driving routes, fetch address
 * suggestions and stream location updates. Most plugin methods check their arguments on the
 * calling thread and then post the work to the UI thread, where the *OnUi methods change the
 * shared map state (mapView, mapObjects, the marker and polyline maps, route lines and pending
 * sessions). MapKit must be set up by initialize, or by createMap's own attempt, before createMap
 * builds the view; later calls reject or do nothing while mapView or mapObjects is null. Touches
 * that begin inside a configurable vertical band of the WebView are forwarded to the map, and map
 * taps and location fixes go back to JS as mapTap and locationUpdate events.
 */
package com.velvilia.app.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.RequestPoint;
import com.yandex.mapkit.RequestPointType;
import com.yandex.mapkit.directions.DirectionsFactory;
import com.yandex.mapkit.directions.driving.DrivingOptions;
import com.yandex.mapkit.directions.driving.DrivingRoute;
import com.yandex.mapkit.directions.driving.DrivingRouter;
import com.yandex.mapkit.directions.driving.DrivingRouterType;
import com.yandex.mapkit.directions.driving.DrivingSession;
import com.yandex.mapkit.directions.driving.VehicleOptions;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.location.Location;
import com.yandex.mapkit.location.LocationListener;
import com.yandex.mapkit.location.LocationManager;
import com.yandex.mapkit.location.LocationStatus;
import com.yandex.mapkit.location.Purpose;
import com.yandex.mapkit.location.SubscriptionSettings;
import com.yandex.mapkit.location.UseInBackground;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.search.SearchFactory;
import com.yandex.mapkit.search.SearchManager;
import com.yandex.mapkit.search.SearchManagerType;
import com.yandex.mapkit.search.SuggestOptions;
import com.yandex.mapkit.search.SuggestSession;
import com.yandex.mapkit.search.SuggestType;
import com.yandex.mapkit.user_location.UserLocationLayer;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers the plugin under the JS name YandexMapKit and declares one permission alias,
 * "location", covering fine and coarse location; enableUserLocation checks and requests it under
 * that alias.
 */
@CapacitorPlugin(
    name = "YandexMapKit",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class YandexMapKitPlugin extends Plugin {
    private static final String TAG = "YandexMapKit";
    // Application meta-data key that resolveApiKey reads from the manifest when the call gives no
    // usable apiKey.
    private static final String MAPKIT_API_KEY_METADATA = "com.yandex.mobile.maps.apikey";

    // The single live map view; createMapOnUi replaces it and destroyOnUi sets it to null, so
    // UI-thread methods test it for null before use.
    private MapView mapView;
    // Child collection created under the map's root objects in createMapOnUi; markers, polylines
    // and route lines are all added to it, and removing them from it is what takes them off the
    // map.
    private MapObjectCollection mapObjects;
    // Markers by caller-supplied id; adding a marker with an id already present removes the old
    // placemark first, so each id maps to at most one placemark.
    private Map<String, PlacemarkMapObject> markers = new HashMap<>();
    // Polylines added through addPolyline, keyed by id ("polyline" when the call gives none);
    // removeRoute also clears this map.
    private Map<String, PolylineMapObject> polylines = new HashMap<>();
    // Wider, darker copy of the route geometry drawn under currentRoutePolyline; the two are
    // always added and removed together.
    private PolylineMapObject currentRouteOutline;
    private PolylineMapObject currentRoutePolyline;
    // Non-null only while a route request is in flight: buildRouteOnUi sets it, and both listener
    // callbacks and every cancel path set it back to null.
    private DrivingSession drivingSession;
    // The buildRoute call that the pending drivingSession answers; cancelling the session rejects it.
    private PluginCall drivingCall;
    // Created in createMapOnUi and cleared in destroyOnUi; buildRoute rejects while it is null.
    private DrivingRouter drivingRouter;
    private LocationManager locationManager;
    private UserLocationLayer userLocationLayer;
    // Last position delivered by the location listener; getCurrentLocation answers only from this
    // value.
    private Point lastKnownLocation;
    // True once this plugin has initialized MapKit or confirmed that an existing instance answers
    // getInstance.
    private boolean isMapKitInitialized = false;

    private SearchManager searchManager;
    private SuggestSession suggestSession;
    // The run of the latest suggestion request; a newer request resets the session and settles it.
    private PassRunner suggestRunner;
    // Incremented once per suggestAddresses call on the calling thread; the UI-thread side
    // compares its own id with the current value so only the newest query runs.
    private final AtomicInteger suggestRequestCounter = new AtomicInteger(0);
    // Rejection message shared by every suggestion call that a newer query replaces.
    static final String SUGGEST_SUPERSEDED = "Superseded by a newer query";

    // Kept in a field so the same listener instance can later be removed from the map in
    // createMapOnUi and destroyOnUi.
    private InputListener inputListener;

    // The WebView's parent that the map was inserted into; buildMapLayoutParams picks the
    // layout-param type from it and syncMapSurfaceInteractionState brings the WebView to front
    // inside it.
    private ViewGroup mapContainerParent;
    // The three zone values are screen-pixel y coordinates written by setTouchRoutingConfig on the
    // calling thread and read by the touch listener on the UI thread, hence volatile. -1 means
    // unset for the legacy boundary.
    private volatile float uiZoneStartYPx = -1f;
    private volatile float mapZoneStartYPx = 0f;
    // Band end; a value of 0 or less switches touch routing from the band test to the legacy
    // uiZoneStartYPx test.
    private volatile float mapZoneEndYPx = -1f;
    // Static so the flag set by markExternalMapKitInitialized is seen by every plugin instance.
    private static volatile boolean externalMapKitInitialized = false;

    // Lets code outside the plugin report that MapKit is already set up, so
    // ensureMapKitInitialized first tries getInstance instead of initializing again.
    public static void markExternalMapKitInitialized() {
        externalMapKitInitialized = true;
    }

    // Accessors used by PassRunner
    public static AtomicInteger getSuggestRequestCounter(YandexMapKitPlugin plugin) {
        // Hands the shared counter to the suggestion runner so it can tell whether its request is
        // still the newest.
        return plugin.suggestRequestCounter;
    }

    public static SuggestSession getSuggestSession(YandexMapKitPlugin plugin) {
        return plugin.suggestSession;
    }

    // Accessors used by the *Runnable classes and TaskDispatcher: each runs the code of the lambda
    // that the runnable mirrors.
    public static void runClearMarkers(YandexMapKitPlugin plugin, PluginCall call) {
        plugin.clearMarkersOnUi(call);
    }

    public static void runHideMap(YandexMapKitPlugin plugin, PluginCall call) {
        plugin.hideMapOnUi(call);
    }

    public static void runEnableUserLocation(YandexMapKitPlugin plugin, PluginCall call) {
        plugin.enableUserLocationOnUi(call);
    }

    // The retry of createMap posted once the parent is measured.
    public static void runCreateMap(YandexMapKitPlugin plugin, PluginCall call) {
        // Re-enters the public createMap, so arguments are read and the MapKit check runs again
        // before the map is built.
        plugin.createMap(call);
    }

    public static void runShowMap(YandexMapKitPlugin plugin, PluginCall call) {
        plugin.showMapOnUi(call);
    }

    public static void runRemoveRoute(YandexMapKitPlugin plugin, PluginCall call) {
        plugin.removeRouteOnUi(call);
    }

    public static void runSetTouchRoutingConfig(YandexMapKitPlugin plugin, PluginCall call) {
        plugin.setTouchRoutingConfigOnUi(call);
    }

    public static void runDestroy(YandexMapKitPlugin plugin, PluginCall call) {
        plugin.destroyOnUi(call);
    }

    public static void runAddMarker(YandexMapKitPlugin plugin, String id, Double latitude, Double longitude, String type, Float rotation, PluginCall call) {
        plugin.addMarkerOnUi(id, latitude, longitude, type, rotation, call);
    }

    public static void runSetMapViewport(YandexMapKitPlugin plugin, PluginCall call, Boolean fullscreen, Double left, Double top, Double width, Double height) {
        plugin.setMapViewportOnUi(call, fullscreen, left, top, width, height);
    }

    public static void runAddPolyline(YandexMapKitPlugin plugin, String polylineId, String points, PluginCall call, String color, Float width) {
        plugin.addPolylineOnUi(polylineId, points, call, color, width);
    }

    public static void runBuildRoute(YandexMapKitPlugin plugin, Double fromLat, Double fromLon, Double toLat, Double toLon, PluginCall call) {
        plugin.buildRouteOnUi(fromLat, fromLon, toLat, toLon, call);
    }

    public static void runMoveCamera(YandexMapKitPlugin plugin, Float zoom, Boolean animated, Double latitude, Double longitude, PluginCall call) {
        plugin.moveCameraOnUi(zoom, animated, latitude, longitude, call);
    }

    public static void runDelayedSurfaceSetup(YandexMapKitPlugin plugin) {
        plugin.applyDelayedSurfaceSetup();
    }

    // Static overload of the private instance method; it takes the plugin as an explicit argument
    // so callers outside the class can reach it.
    public static void logMapDiagnostics(YandexMapKitPlugin plugin, WebView webView) {
        plugin.logMapDiagnostics(webView);
    }

    // Synchronized so concurrent initialize and createMap calls cannot run initialization twice.
    // The key comes from the argument, else from the manifest; a blank key returns false. On the
    // main thread MapKit is initialized directly; elsewhere the work is posted to the UI thread
    // and this thread waits on a latch for up to 5 seconds. An AssertionError whose message
    // mentions setApiKey or initialize counts as success because MapKit already exists; every
    // other failure is logged and returns false.
    private synchronized boolean ensureMapKitInitialized(String apiKey) {
        if (isMapKitAlreadyInitialized()) {
            Log.d(TAG, "Reusing existing MapKit instance");
            return true;
        }

        String resolvedApiKey = apiKey;
        // A null or whitespace-only argument falls back to the manifest; resolveApiKey(null) skips
        // the call lookup and reads only the meta-data.
        if (resolvedApiKey == null || resolvedApiKey.trim().isEmpty()) {
            resolvedApiKey = resolveApiKey(null);
        }

        if (resolvedApiKey == null || resolvedApiKey.trim().isEmpty()) {
            Log.e(TAG, "YANDEX_MAPKIT_API_KEY is missing. Native map will stay unavailable.");
            return false;
        }

        try {
            final String apiKeyToUse = resolvedApiKey.trim();
            // Running inline here is required: if the main thread posted to itself and then waited
            // on the latch, the posted task could never run and the wait would only end by
            // timeout.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    initializeMapKitOnCurrentThread(apiKeyToUse);
                    isMapKitInitialized = true;
                    Log.d(TAG, "MapKit initialized successfully in plugin");
                    return true;
                } catch (Throwable error) {
                    if (!isAlreadyInitializedAssertion(error)) {
                        throw error;
                    }
                    isMapKitInitialized = true;
                    externalMapKitInitialized = true;
                    Log.w(TAG, "MapKit already initialized on main thread, reusing instance");
                    return true;
                }
            }

            if (getActivity() == null) {
                Log.e(TAG, "MapKit initialization failed: activity is null");
                return false;
            }

            // The latch signals completion and the one-element array carries any Throwable back
            // from the UI thread, because the posted lambda cannot return a value or throw to this
            // thread.
            final CountDownLatch latch = new CountDownLatch(1);
            final Throwable[] errorHolder = new Throwable[1];

            getActivity().runOnUiThread(() -> initializeMapKitOnUi(apiKeyToUse, errorHolder, latch));

            // On timeout this returns false, yet the posted task may still finish later and set
            // isMapKitInitialized, so a later call can succeed through the reuse check.
            boolean completed = latch.await(5, TimeUnit.SECONDS);
            if (!completed) {
                Log.e(TAG, "MapKit initialization timed out on UI thread");
                return false;
            }

            if (errorHolder[0] != null) {
                Throwable error = errorHolder[0];
                if (isAlreadyInitializedAssertion(error)) {
                    isMapKitInitialized = true;
                    externalMapKitInitialized = true;
                    Log.w(TAG, "MapKit already initialized elsewhere, reusing instance");
                    return true;
                }
                if (error instanceof AssertionError) {
                    Log.e(TAG, "MapKit initialization assertion failed: " + error.getMessage());
                } else {
                    Log.e(TAG, "MapKit initialization failed in plugin: " + error.getMessage());
                }
                return false;
            }

            Log.d(TAG, "MapKit initialized successfully in plugin");
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up the stack can still see it.
            Thread.currentThread().interrupt();
            Log.e(TAG, "MapKit initialization interrupted: " + e.getMessage());
            return false;
        } catch (AssertionError e) {
            if (isAlreadyInitializedAssertion(e)) {
                isMapKitInitialized = true;
                externalMapKitInitialized = true;
                Log.w(TAG, "MapKit already initialized, reusing instance after assertion");
                return true;
            }
            Log.e(TAG, "MapKit initialization assertion failed: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, "MapKit initialization failed in plugin: " + e.getMessage());
            return false;
        }
    }

    // Runs on the UI thread for ensureMapKitInitialized. The error is stored rather than thrown so
    // the waiting thread can classify it, and the finally block counts the latch down even on
    // failure so the waiter wakes at once instead of timing out.
    private void initializeMapKitOnUi(String apiKey, Throwable[] errorHolder, CountDownLatch latch) {
        try {
            initializeMapKitOnCurrentThread(apiKey);
            isMapKitInitialized = true;
        } catch (Throwable error) {
            errorHolder[0] = error;
        } finally {
            latch.countDown();
        }
    }

    // The key is set before initialize is called. The activity is preferred and the plugin context
    // is the fallback; with neither available it throws, and the caller turns that into false.
    private void initializeMapKitOnCurrentThread(String apiKey) {
        com.yandex.mapkit.MapKitFactory.setApiKey(apiKey);
        if (getActivity() != null) {
            com.yandex.mapkit.MapKitFactory.initialize(getActivity());
            return;
        }
        if (getContext() != null) {
            com.yandex.mapkit.MapKitFactory.initialize(getContext());
            return;
        }
        throw new IllegalStateException("MapKit initialization failed: activity and context are null");
    }

    // Only AssertionErrors qualify, and only when the message contains "setApiKey" or
    // "initialize"; an AssertionError with a null message returns false and is treated as a real
    // failure.
    private boolean isAlreadyInitializedAssertion(Throwable error) {
        if (!(error instanceof AssertionError)) {
            return false;
        }
        String message = error.getMessage();
        return message != null && (message.contains("setApiKey") || message.contains("initialize"));
    }

    // The flags alone are not trusted: MapKitFactory.getInstance must also succeed. If it throws,
    // this returns false and the caller attempts a full initialization; on success both flags are
    // set.
    private boolean isMapKitAlreadyInitialized() {
        if (!isMapKitInitialized && !externalMapKitInitialized) {
            return false;
        }

        try {
            com.yandex.mapkit.MapKitFactory.getInstance();
            isMapKitInitialized = true;
            externalMapKitInitialized = true;
            return true;
        } catch (Throwable error) {
            Log.w(TAG, "MapKit reuse check failed: " + error.getMessage());
            return false;
        }
    }

    // MapKit is not touched here; setup waits until initialize or createMap is called.
    @Override
    public void load() {
        super.load();
        Log.d(TAG, "YandexMapKit plugin loaded - waiting for initialization");
    }

    // Precedence is the trimmed "apiKey" call argument, then the trimmed manifest meta-data value.
    // Blank values count as missing, and any failure during the PackageManager lookup is logged
    // and yields null.
    private String resolveApiKey(PluginCall call) {
        String apiKey = call != null ? call.getString("apiKey") : null;
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            return apiKey.trim();
        }

        try {
            Context context = getContext();
            if (context == null) {
                return null;
            }

            ApplicationInfo applicationInfo = context
                .getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo.metaData == null) {
                return null;
            }

            String manifestApiKey = applicationInfo.metaData.getString(MAPKIT_API_KEY_METADATA);
            if (manifestApiKey == null || manifestApiKey.trim().isEmpty()) {
                return null;
            }

            return manifestApiKey.trim();
        } catch (Exception e) {
            Log.w(TAG, "Failed to resolve MapKit API key from manifest: " + e.getMessage());
            return null;
        }
    }
    
    // A null view runs the action at once on the current thread. A view that already has a
    // positive size gets the action posted, so it runs after the current UI work. Otherwise a
    // global-layout listener waits for the first pass in which both dimensions are positive,
    // removes itself and posts the action, so it fires once. Example: a parent at 0x0 during
    // startup stays pending until a later layout gives it, say, 1080x2400.
    private void runWhenMeasured(final View view, final Runnable action) {
        if (view == null) {
            action.run();
            return;
        }

        if (view.getWidth() > 0 && view.getHeight() > 0) {
            view.post(action);
            return;
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    // Removing a listener from a ViewTreeObserver that is no longer alive throws
                    // IllegalStateException, so the removal is skipped in that case.
                    if (view.getViewTreeObserver().isAlive()) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    view.post(action);
                }
            }
        });
    }

    // Missing latitude, longitude and zoom fall back to fixed defaults (zoom 13). The MapKit check
    // runs on the calling thread, and the view is built in createMapOnUi on the UI thread.
    @PluginMethod
    @SuppressLint("ClickableViewAccessibility")
    public void createMap(final PluginCall call) {
        final Double latitude = call.getDouble("latitude", 48.0196);
        final Double longitude = call.getDouble("longitude", 37.8029);
        final Float zoom = call.getFloat("zoom", 13f);
        
        Log.d(TAG, "createMap called: lat=" + latitude + ", lon=" + longitude + ", zoom=" + zoom);
        Log.d(TAG, "isMapKitInitialized=" + isMapKitInitialized);
        
        // Check if MapKit is initialized
        if (!isMapKitInitialized && !ensureMapKitInitialized(null)) {
            Log.e(TAG, "MapKit not initialized! Call initialize() first.");
            call.reject("MapKit not initialized. Call initialize() first.");
            return;
        }
        
        // Create the MapView on the UI thread
        getActivity().runOnUiThread(() -> createMapOnUi(call, latitude, longitude, zoom));
    }
    
    // Builds the map under the WebView and resolves the call. An earlier map is removed, the new
    // MapView is added at index 0 of the WebView's parent, the WebView and up to five ancestors
    // are made transparent, touch routing is set up, and the camera, object collection, tap
    // listener, search manager and driving router are created before MapKit and the view are
    // started. Any exception rejects the call with its message.
    private void createMapOnUi(PluginCall call, Double latitude, Double longitude, Float zoom) {
        try {
            Log.d(TAG, "Creating map on UI thread...");
            
            // Only one MapView may sit under the WebView, so the previous one is detached and
            // stopped, and mapContainerParent is cleared until the new parent is found.
            if (mapView != null) {
                Log.d(TAG, "Removing existing map view");
                ViewGroup parent = (ViewGroup) mapView.getParent();
                if (parent != null) {
                    parent.removeView(mapView);
                }
                mapView.onStop();
                mapView = null;
                mapContainerParent = null;
            }
            
            WebView webView;
            ViewGroup parent;
            
            Log.d(TAG, "Creating new MapView...");
            mapView = new MapView(getContext());
            // Physical screen height in pixels, used below for the default touch zone.
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            Log.d(TAG, "MAP_SIZE: FULLSCREEN " + screenHeight);

            Log.d(TAG, "Getting WebView parent...");
            webView = getBridge().getWebView();
            parent = (ViewGroup) webView.getParent();

            if (parent == null) {
                Log.e(TAG, "WebView parent is null!");
                call.reject("WebView parent is null");
                return;
            }
            mapContainerParent = parent;

            final WebView finalWebView = webView;
            final ViewGroup finalParent = parent;
            final int finalScreenHeight = screenHeight;

            // If the parent or the WebView has not been laid out yet, the whole createMap is
            // retried once the parent has a size. This pass returns without settling the call; the
            // retry resolves or rejects the same call and, since mapView is now set, removes and
            // stops the view created here.
            if (parent.getWidth() <= 0 || parent.getHeight() <= 0 || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
                Log.d(TAG, "LAYOUT_PENDING: parent=" + parent.getWidth() + "x" + parent.getHeight() + " webView=" + webView.getWidth() + "x" + webView.getHeight());
                runWhenMeasured(parent, () -> createMap(call));
                return;
            }

            Log.d(TAG, "Adding map to view hierarchy (BELOW WebView at index 0)...");
            // Applied before addView because a fresh MapView has no layout params; with
            // mapContainerParent already set, buildMapLayoutParams picks the param type that
            // matches the parent.
            applyFullscreenLayout();
            // Index 0 makes the map the first child, so it is drawn beneath every sibling, the
            // WebView included.
            parent.addView(mapView, 0, mapView.getLayoutParams());
            Log.d(TAG, "MAP_BELOW_WEBVIEW: fullscreen map under WebView");

            try {
                // If MapKit has already created its SurfaceView, a translucent pixel format is
                // requested and the interaction state is applied now; otherwise the same setup is
                // retried once from a task posted to the map view.
                SurfaceView surfaceView = findSurfaceView(mapView);
                if (surfaceView != null) {
                    try {
                        surfaceView.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
                    } catch (Exception ignored) {}
                    syncMapSurfaceInteractionState();
                    Log.d(TAG, "MAP_SURFACE: interaction state applied (immediate)");
                } else {
                    Log.d(TAG, "MAP_SURFACE: SurfaceView not found yet, will apply delayed");
                    mapView.post(() -> applyDelayedSurfaceSetup());
                }
            } catch (Exception e) {
                Log.d(TAG, "MAP_SURFACE: failed to apply media overlay: " + e.getMessage());
            }
            
            // Both calls are needed: setBackground(null) drops any drawable, and
            // setBackgroundColor(Color.TRANSPARENT) makes the WebView fully transparent. Otherwise
            // it would paint over the map.
            webView.setBackground(null);
            webView.setBackgroundColor(Color.TRANSPARENT);

            finalWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            Log.d(TAG, "WEBVIEW_LAYER: LAYER_TYPE_HARDWARE set");
            // bringToFront moves the WebView to the end of the parent's child list so it is drawn
            // last, above the map.
            finalWebView.bringToFront();
            
            logViewComposition("WEBVIEW", finalWebView);
            logViewComposition("MAPVIEW", mapView);
            logViewComposition("PARENT", finalParent);
            
            finalParent.setBackgroundColor(Color.TRANSPARENT);
            finalParent.setBackground(null);

            // Clears backgrounds on the parent and up to four more ancestors, stopping early when
            // an ancestor is not a ViewGroup. Example: parent, then its parent and so on, at most
            // five levels in all, so any opaque layer above the map is removed.
            int levelIndex = 0;
            ViewGroup current = finalParent;
            while (current != null && levelIndex < 5) {
                current.setBackgroundColor(Color.TRANSPARENT);
                current.setBackground(null);
                Log.d(TAG, "PARENT_LEVEL_" + levelIndex + ": " + current.getClass().getSimpleName() + " bg=null set");
                ViewParent next = current.getParent();
                current = (next instanceof ViewGroup) ? (ViewGroup) next : null;
                levelIndex++;
            }

            // Default zones apply only when nothing was configured, so values from an earlier
            // setTouchRoutingConfig survive map recreation. Example: heightPixels 2400 gives
            // uiZoneStartYPx 1440 and a map band from 0 up to 1440.
            if (uiZoneStartYPx <= 0f) {
                uiZoneStartYPx = finalScreenHeight * 0.6f;
            }
            if (mapZoneEndYPx <= 0f) {
                mapZoneStartYPx = 0f;
                mapZoneEndYPx = uiZoneStartYPx;
            }
            Log.d(TAG, "TOUCH_ROUTING_DEFAULT: mapZoneStartYPx=" + mapZoneStartYPx + " mapZoneEndYPx=" + mapZoneEndYPx + " legacyUiZoneStartYPx=" + uiZoneStartYPx);
            applyViewportFromTouchConfig();
            syncMapSurfaceInteractionState();
            
            mapView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            syncMapSurfaceInteractionState();
            Log.d(TAG, "VIEW_HIERARCHY_V3: mapIndex=" + parent.indexOfChild(mapView) + " webViewIndex=" + parent.indexOfChild(webView) + " totalChildren=" + parent.getChildCount());
            Log.d(TAG, "MAPVIEW_PROPS: clickable=" + mapView.isClickable() + " focusable=" + mapView.isFocusable() + " focusableInTouchMode=" + mapView.isFocusableInTouchMode());
            Log.d(TAG, "MAPVIEW_BOUNDS: width=" + mapView.getLayoutParams().width + " height=" + mapView.getLayoutParams().height);

            // Touches inside the map zone (decided on ACTION_DOWN) are forwarded to the map
            final boolean[] touchRoutingToMapHolder = new boolean[1];
            // Listener on the WebView; returning true means the event went to the map and the
            // WebView does not handle it, while false leaves it to the WebView as usual.
            finalWebView.setOnTouchListener((v, motionEvent) -> {
                // getRawY is measured in screen pixels, the same coordinates as the zone fields.
                float y = motionEvent.getRawY();
                int action = motionEvent.getActionMasked();
                // Each volatile field is read once into a local so every test in this event uses
                // the same values, even if setTouchRoutingConfig writes meanwhile.
                float currentUiZoneStart = uiZoneStartYPx;
                float currentMapZoneStart = mapZoneStartYPx;
                float currentMapZoneEnd = mapZoneEndYPx;

                if (action == MotionEvent.ACTION_DOWN) {
                    // Band mode: the start is inclusive and the end exclusive. Example: band 0 to
                    // 1440, y = 100 goes to the map and y = 1440 stays with the WebView. Legacy
                    // mode sends the touch to the map when y is above uiZoneStartYPx, or every
                    // touch when that value is 0 or less.
                    if (currentMapZoneEnd > 0f) {
                        touchRoutingToMapHolder[0] = y >= currentMapZoneStart && y < currentMapZoneEnd;
                    } else {
                        touchRoutingToMapHolder[0] = currentUiZoneStart <= 0f || y < currentUiZoneStart;
                    }
                    Log.d(TAG, "TOUCH_WEBVIEW: y=" + y + " mapZoneStart=" + currentMapZoneStart + " mapZoneEnd=" + currentMapZoneEnd + " legacyUiZone=" + currentUiZoneStart + " routingToMap=" + touchRoutingToMapHolder[0]);
                }

                // MOVE and UP events reuse the verdict of their DOWN, so a gesture that starts on
                // the map stays with the map even after the finger leaves the band.
                if (touchRoutingToMapHolder[0] && mapView != null) {
                    mapView.dispatchTouchEvent(motionEvent);
                    return true;
                }

                return false;
            });

            Log.d(TAG, "Moving camera to position...");
            Point point = new Point(latitude, longitude);
            CameraPosition cameraPosition = new CameraPosition(point, zoom, 0, 0);
            // Smooth 0.3-second move to the requested centre with tilt and azimuth 0.
            mapView.getMapWindow().getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.3f), null);
            
            Log.d(TAG, "Creating map objects collection...");
            // A fresh child collection for the new map; all later markers, polylines and route
            // lines are added here.
            mapObjects = mapView.getMapWindow().getMap().getMapObjects().addCollection();

            // Register tap handler once per map instance.
            if (inputListener != null) {
                // The old listener belongs to the previous map instance; a failed removal is only
                // logged, and a new listener is then registered on the new map.
                try {
                    mapView.getMapWindow().getMap().removeInputListener(inputListener);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to remove previous input listener: " + e.getMessage());
                }
            }

            inputListener = new InputListener() {
                @Override
                public void onMapTap(@NonNull com.yandex.mapkit.map.Map map, @NonNull Point point) {
                    // A tap reaches JS as a "mapTap" event with the tapped coordinates.
                    JSObject ret = new JSObject();
                    ret.put("latitude", point.getLatitude());
                    ret.put("longitude", point.getLongitude());
                    notifyListeners("mapTap", ret);
                }

                @Override
                public void onMapLongTap(@NonNull com.yandex.mapkit.map.Map map, @NonNull Point point) {
                    // No-op.
                }
            };
            mapView.getMapWindow().getMap().addInputListener(inputListener);

            Log.d(TAG, "Initializing SearchManager...");
            // Created here rather than at load time, so suggestAddresses rejects until a map has
            // been created.
            searchManager = SearchFactory.getInstance().createSearchManager(SearchManagerType.COMBINED);
            Log.d(TAG, "\u0432\u045a\u2026 SearchManager initialized");
            
            Log.d(TAG, "Initializing DrivingRouter...");
            drivingRouter = DirectionsFactory.getInstance().createDrivingRouter(DrivingRouterType.COMBINED);
            Log.d(TAG, "\u0432\u045a\u2026 DrivingRouter initialized");
            
            Log.d(TAG, "Starting MapKit and MapView...");
            // MapKit and the view must both be started before the map renders; handleOnStart and
            // handleOnStop repeat this pairing on lifecycle changes.
            MapKitFactory.getInstance().onStart();
            mapView.onStart();
            
            Log.d(TAG, "\u0432\u045a\u2026 Map created successfully!");
            
            // Posted so the sizes are logged after the new view has been laid out.
            mapView.post(() -> logMapDiagnostics(finalWebView));
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
            
        } catch (Exception e) {
            logError("createMap", e);
            call.reject("Failed to create map: " + e.getMessage());
        }
    }

    // The single retry scheduled by createMapOnUi; if the SurfaceView is still missing it only
    // logs, and the surface flags are set again whenever syncMapSurfaceInteractionState runs
    // later.
    private void applyDelayedSurfaceSetup() {
        SurfaceView surfaceView = findSurfaceView(mapView);
        if (surfaceView == null) {
            Log.d(TAG, "MAP_SURFACE: SurfaceView still not found (delayed)");
            return;
        }
        try {
            surfaceView.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
        } catch (Exception ignored) {}
        syncMapSurfaceInteractionState();
        Log.d(TAG, "MAP_SURFACE: interaction state applied (delayed)");
    }

    // Logging only; it reads sizes, visibility, alpha, background and child order of the map and
    // WebView, and expects mapView to be non-null.
    private void logMapDiagnostics(WebView webView) {
        Log.d(TAG, "MAPVIEW_ACTUAL_SIZE: width=" + mapView.getWidth() + " height=" + mapView.getHeight());
        Log.d(TAG, "WEBVIEW_ACTUAL_SIZE: width=" + webView.getWidth() + " height=" + webView.getHeight());
        Log.d(TAG, "MAPVIEW_VISIBILITY: " + (mapView.getVisibility() == View.VISIBLE ? "VISIBLE" : "NOT_VISIBLE"));
        Log.d(TAG, "MAPVIEW_ALPHA: " + mapView.getAlpha());
        Log.d(TAG, "WEBVIEW_ALPHA: " + webView.getAlpha());
        Drawable background = webView.getBackground();
        Log.d(TAG, "WEBVIEW_BACKGROUND: " + (background == null ? "null" : background.getClass().getSimpleName()));
        ViewGroup parent = (ViewGroup) mapView.getParent();
        if (parent != null) {
            Log.d(TAG, "Z_ORDER: mapView=" + parent.indexOfChild(mapView) + " webView=" + parent.indexOfChild(webView) + " (map should be lower)");
            StringBuilder children = new StringBuilder();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                children.append(i);
                children.append(":");
                children.append(child.getClass().getSimpleName());
                children.append(" ");
            }
            Log.d(TAG, "PARENT_CHILDREN: " + children.toString());
        }
    }
    
    // Depth-first search in child order; the first SurfaceView found wins, and null comes back
    // when there is none.
    private SurfaceView findSurfaceView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof SurfaceView) {
                return (SurfaceView) child;
            }
            if (child instanceof ViewGroup) {
                SurfaceView found = findSurfaceView((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }
    
    // Same depth-first search for a TextureView; used only by logViewComposition.
    private TextureView findTextureView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextureView) {
                return (TextureView) child;
            }
            if (child instanceof ViewGroup) {
                TextureView found = findTextureView((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    // MATCH_PARENT on both axes with zero margins, so the map covers the whole parent.
    private void applyFullscreenLayout() {
        applyMapLayout(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // Negative margins are clamped to 0 and the right and bottom margins are always 0; gravity
    // START|TOP makes Frame and Coordinator layouts place the map by its top-left margins.
    // Example: left -20, top 300 gives leftMargin 0 and topMargin 300. Does nothing when no map
    // exists.
    private void applyMapLayout(int left, int top, int width, int height) {
        if (mapView == null) {
            return;
        }

        ViewGroup.MarginLayoutParams layoutParams = buildMapLayoutParams(width, height);
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.leftMargin = Math.max(0, left);
        layoutParams.topMargin = Math.max(0, top);
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;

        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.START | Gravity.TOP;
        } else if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) layoutParams).gravity = Gravity.START | Gravity.TOP;
        }

        mapView.setLayoutParams(layoutParams);
        mapView.requestLayout();
    }

    // Sizes below 1 become 1, which also keeps a computed -1 or -2 from being read as MATCH_PARENT
    // or WRAP_CONTENT. Example: width 0 becomes 1 pixel.
    private void applyViewportLayout(int left, int top, int width, int height) {
        applyMapLayout(left, top, Math.max(1, width), Math.max(1, height));
    }

    // Order of preference: first the map's current params if they are CoordinatorLayout.LayoutParams,
    // FrameLayout params or any MarginLayoutParams; then new params chosen by the parent's type;
    // plain MarginLayoutParams as the last resort. Checking the more specific types first keeps
    // gravity settable in applyMapLayout.
    private ViewGroup.MarginLayoutParams buildMapLayoutParams(int width, int height) {
        ViewGroup parent = mapContainerParent;
        ViewGroup.LayoutParams currentLayoutParams = mapView != null ? mapView.getLayoutParams() : null;

        if (currentLayoutParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) currentLayoutParams;
            coordinatorParams.width = width;
            coordinatorParams.height = height;
            return coordinatorParams;
        }

        if (currentLayoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) currentLayoutParams;
            frameLayoutParams.width = width;
            frameLayoutParams.height = height;
            return frameLayoutParams;
        }

        if (currentLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) currentLayoutParams;
            marginLayoutParams.width = width;
            marginLayoutParams.height = height;
            return marginLayoutParams;
        }

        // Reached only while the map has no layout params yet, as on its first
        // applyFullscreenLayout inside createMapOnUi.
        if (parent instanceof CoordinatorLayout) {
            return new CoordinatorLayout.LayoutParams(width, height);
        }

        if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(width, height);
        }

        return new ViewGroup.MarginLayoutParams(width, height);
    }

    // The touch configuration never shrinks the map: it stays fullscreen, and the zones only
    // decide where touches are routed.
    private void applyViewportFromTouchConfig() {
        if (mapView == null) {
            return;
        }

        applyFullscreenLayout();
        Log.d(TAG, "MAP_VIEWPORT_FROM_TOUCH: preserve fullscreen map; mapZoneStartYPx=" + mapZoneStartYPx + " mapZoneEndYPx=" + mapZoneEndYPx + " legacyUiZoneStartYPx=" + uiZoneStartYPx);
    }

    // Band mode (end above 0) needs end greater than start, start above the screen's bottom edge,
    // and a band taller than 2 pixels; legacy mode needs uiZoneStartYPx above 1. Example: on a
    // 2400-pixel screen, band 0 to 1440 gives true and band 1000 to 1001 gives false.
    private boolean isMapTouchRoutingEnabled() {
        int fullHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        if (mapZoneEndYPx > 0f) {
            return mapZoneEndYPx > mapZoneStartYPx && mapZoneStartYPx < fullHeight && mapZoneEndYPx > 0f && (mapZoneEndYPx - mapZoneStartYPx) > 2f;
        }
        return uiZoneStartYPx > 1f;
    }

    // Applies isMapTouchRoutingEnabled to the MapView and its SurfaceView. The surface is kept out
    // of top and media-overlay Z-order so the window, and therefore the transparent WebView, draws
    // over it, and the WebView is brought to front again in the map's parent. Failures are only
    // logged.
    private void syncMapSurfaceInteractionState() {
        if (mapView == null) {
            return;
        }

        boolean enableMapTouches = isMapTouchRoutingEnabled();
        mapView.setClickable(enableMapTouches);
        mapView.setFocusable(enableMapTouches);
        mapView.setFocusableInTouchMode(enableMapTouches);

        try {
            SurfaceView surfaceView = findSurfaceView(mapView);
            if (surfaceView != null) {
                surfaceView.setZOrderMediaOverlay(false);
                surfaceView.setZOrderOnTop(false);
                surfaceView.setClickable(enableMapTouches);
                surfaceView.setFocusable(enableMapTouches);
                surfaceView.setFocusableInTouchMode(enableMapTouches);
            }

            if (mapContainerParent != null) {
                WebView webView = getBridge().getWebView();
                if (webView != null) {
                    mapContainerParent.bringChildToFront(webView);
                    mapContainerParent.invalidate();
                }
            }

            Log.d(TAG, "MAP_SURFACE_INTERACTION: enabled=" + enableMapTouches + " mapZoneStartYPx=" + mapZoneStartYPx + " mapZoneEndYPx=" + mapZoneEndYPx + " legacyUiZoneStartYPx=" + uiZoneStartYPx);
        } catch (Exception e) {
            Log.d(TAG, "MAP_SURFACE_INTERACTION: failed - " + e.getMessage());
        }
    }
    
    // Logging helper that tolerates a null view, reporting class "null" and layer type -1, and
    // never throws.
    private void logViewComposition(String label, View view) {
        try {
            String className = view == null ? "null" : view.getClass().getSimpleName();
            int layerType = view == null ? -1 : view.getLayerType();
            boolean isGroup = view instanceof ViewGroup;
            boolean hasSurface = false;
            boolean hasTexture = false;

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                hasSurface = findSurfaceView(group) != null;
                hasTexture = findTextureView(group) != null;
            }

            Log.d(
                TAG,
                "COMPOSITION_" + label +
                    ": root=" + className +
                    " layerType=" + layerType +
                    " isGroup=" + isGroup +
                    " hasSurfaceView=" + hasSurface +
                    " hasTextureView=" + hasTexture
            );
        } catch (Exception e) {
            Log.d(TAG, "COMPOSITION_" + label + ": error=" + e.getMessage());
        }
    }

    // Logs the message under the plugin tag and prints the stack trace.
    private void logError(String operation, Exception e) {
        Log.e(TAG, operation + " error: " + e.getMessage());
        e.printStackTrace();
    }
    
    // Latitude and longitude are required; zoom is optional and animated defaults to true.
    @PluginMethod
    public void moveCamera(PluginCall call) {
        Double latitude = call.getDouble("latitude");
        Double longitude = call.getDouble("longitude");
        final Float zoom = call.getFloat("zoom", null);
        final Boolean animated = call.getBoolean("animated", true);
        
        if (latitude == null || longitude == null) {
            call.reject("Latitude and longitude are required");
            return;
        }
        
        getActivity().runOnUiThread(() -> moveCameraOnUi(zoom, animated, latitude, longitude, call));
    }
    
    // Without a zoom the current camera zoom is kept. Tilt and azimuth are reset to 0; the
    // animated move is a 0.5-second smooth transition. With no map the call still resolves without
    // moving anything.
    private void moveCameraOnUi(Float zoom, Boolean animated, Double latitude, Double longitude, PluginCall call) {
        if (mapView != null) {
            float z = zoom != null ? zoom : mapView.getMapWindow().getMap().getCameraPosition().getZoom();
            if (animated) {
                CameraPosition newPosition = new CameraPosition(
                    new Point(latitude, longitude), z, 0, 0
                );
                mapView.getMapWindow().getMap().move(newPosition, new Animation(Animation.Type.SMOOTH, 0.5f), null);
            } else {
                mapView.getMapWindow().getMap().move(new CameraPosition(new Point(latitude, longitude), z, 0, 0));
            }
        }
        call.resolve();
    }
    
    // The type defaults to "default" and the rotation to 0; the id and both coordinates are
    // required.
    @PluginMethod
    public void addMarker(PluginCall call) {
        final String id = call.getString("id");
        Double latitude = call.getDouble("latitude");
        Double longitude = call.getDouble("longitude");
        final String type = call.getString("type", "default");
        final Float rotation = call.getFloat("rotation", 0f);
        
        if (id == null || latitude == null || longitude == null) {
            call.reject("ID, latitude and longitude are required");
            return;
        }
        
        getActivity().runOnUiThread(() -> addMarkerOnUi(id, latitude, longitude, type, rotation, call));
    }
    
    // Rejects when no map collection exists. Otherwise it replaces any marker with the same id,
    // draws a bitmap chosen by type, sets anchor, z-index and optional direction, stores the
    // placemark under the id and resolves with the id.
    private void addMarkerOnUi(String id, Double latitude, Double longitude, String type, Float rotation, PluginCall call) {
        if (mapObjects == null) {
            call.reject("Map not initialized");
            return;
        }
        
        // Remove existing marker with same ID
        if (markers.containsKey(id)) {
            try {
                PlacemarkMapObject existing = markers.get(id);
                if (existing != null) {
                    mapObjects.remove(existing);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to remove existing marker " + id + ": " + e.getMessage());
            }
            markers.remove(id);
        }
        Point point = new Point(latitude, longitude);
        PlacemarkMapObject placemark = mapObjects.addPlacemark(point);
        
        // Set custom icon based on type
        Bitmap markerBitmap = null;
        
        // The position of a case label inside a switch does not matter, so any unlisted type falls
        // into the default branch. Example: type "taxi" gives the yellow round marker with no
        // text.
        switch (type) {
            case "driver":
                markerBitmap = createDriverMarker(72);
                break;
            case "waiting":
                markerBitmap = createWaitingDriverMarker(72);
                break;
            case "default":
            default:
                markerBitmap = createCustomMarker("", 
                    Color.parseColor("#fbbd28"), Color.WHITE, 100);
                break;
            case "passenger":
                markerBitmap = createPinMarkerWithDrawable("ic_home", 112);
                break;
            case "pickup":
                markerBitmap = createPinMarkerWithDrawable("ic_home", 120);
                break;
            case "dropoff":
                markerBitmap = createPinMarkerWithDrawable("ic_dropoff_marker", 120);
                break;
            case "user":
                markerBitmap = createUserLocationMarker(120);
                break;
        }
        
        // Apply icon and styling
        if (markerBitmap != null) {
            placemark.setIcon(ImageProvider.fromBitmap(markerBitmap));
            IconStyle style = new IconStyle();

            // Anchor (0.5, 1.0) is the bottom centre of the bitmap, where the tails of the pickup,
            // dropoff and passenger pins end; driver and default icons are centred on the
            // coordinate instead.
            if ("pickup".equals(type) || "dropoff".equals(type) || "user".equals(type) || "passenger".equals(type)) {
                // Bottom anchor for pin markers
                style.setAnchor(new PointF(0.5f, 1.0f));
            } else {
                style.setAnchor(new PointF(0.5f, 0.5f));
            }

            // Higher z-index draws on top: driver 15, waiting 16, user 22, every other type 20.
            // Route and addPolyline lines use 9 and 10, so all markers sit above them.
            style.setZIndex(
                "driver".equals(type) ? 15f :
                "waiting".equals(type) ? 16f :
                "user".equals(type) ? 22f :
                20f
            );
            placemark.setIconStyle(style);
        }

        // Rotate driver markers to the movement direction.
        if (rotation != null && rotation != 0f && ("driver".equals(type) || "waiting".equals(type))) {
            // Only driver and waiting markers turn, and only for a non-zero rotation; a rotation
            // of 0 leaves the placemark's direction unchanged.
            placemark.setDirection(rotation);
        }

        placemark.setOpacity(1f);
        markers.put(id, placemark);
        
        JSObject ret = new JSObject();
        ret.put("success", true);
        ret.put("id", id);
        call.resolve(ret);
    }
    
    // Round badge with a tail, drawn on a bitmap 1.4 times taller than wide. Example for size 100
    // (the default marker): a 100x140 bitmap, a circle centred at (50, 50) with radius 46, a tail
    // from y 77.6 down to 138, and a shadow offset by 1 right and 2 down that reaches y 140. Text
    // is drawn only when priceText is non-empty, and addMarkerOnUi passes "".
    private Bitmap createCustomMarker(String priceText, int backgroundColor, int textColor, int size) {
        // Make marker taller to accommodate pin tail
        int height = (int)(size * 1.4f);
        Bitmap bitmap = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        // Define circle parameters
        float centerX = size / 2f;
        float circleRadius = size / 2f - 4;
        
        // Draw main shadow
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.argb(60, 0, 0, 0));
        shadowPaint.setStyle(Paint.Style.FILL);
        
        // Create combined shape path for shadow
        Path shadowPath = new Path();
        // Circle part
        shadowPath.addCircle(centerX + 1, centerX + 2, circleRadius + 1, Path.Direction.CW);
        // Triangle part (shadowed)
        float tailTop = centerX + circleRadius * 0.6f;
        // Shadow tail is 6 pixels to each side of centre, narrower than the 8-pixel fill tail, and
        // shifted by the same offset as the shadow circle.
        shadowPath.moveTo(centerX - 6 + 1, tailTop + 2);
        shadowPath.lineTo(centerX + 1, height);
        shadowPath.lineTo(centerX + 6 + 1, tailTop + 2);
        shadowPath.close();
        canvas.drawPath(shadowPath, shadowPaint);
        
        // Draw main circle
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(backgroundColor);
        circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerX, circleRadius, circlePaint);
        
        // Draw pin tail (triangle pointing down)
        Path tailPath = new Path();
        // Half the tail's top width; the tail runs from centre minus 8 to centre plus 8 and ends 2
        // pixels above the bottom edge.
        float tailWidth = 8f;
        tailPath.moveTo(centerX - tailWidth, tailTop);
        tailPath.lineTo(centerX, height - 2);
        tailPath.lineTo(centerX + tailWidth, tailTop);
        tailPath.close();
        canvas.drawPath(tailPath, circlePaint);
        
        // White border effect (stroke outline for whole marker)
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        
        // Draw border circle
        canvas.drawCircle(centerX, centerX, circleRadius, borderPaint);
        
        // Draw border for tail
        Path borderPath = new Path();
        // The tail border is left open at the top so no line is stroked across the circle where
        // the tail joins it.
        borderPath.moveTo(centerX - tailWidth, tailTop);
        borderPath.lineTo(centerX, height - 2);
        borderPath.lineTo(centerX + tailWidth, tailTop);
        canvas.drawPath(borderPath, borderPaint);
        
        // Draw text if provided
        if (priceText != null && !priceText.isEmpty()) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            textPaint.setTextSize(size * 0.45f);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            
            // Centres the text vertically: ascent is negative, so subtracting half of descent plus
            // ascent from the centre places the baseline about half the text's height below it.
            float textY = centerX - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(priceText, centerX, textY, textPaint);
        }
        
        return bitmap;
    }
    
    /**
     * Create a driver marker with a clock badge for waiting drivers
     */
    private Bitmap createWaitingDriverMarker(int baseSize) {
        // Create the regular driver marker first
        Bitmap driverMarker = createDriverMarker(baseSize);
        
        // Create new bitmap with extra space for clock
        int padding = (int)(driverMarker.getWidth() * 0.3f);
        // Example for baseSize 72: the driver bitmap is 37x75, so padding = 11 and topPadding =
        // 11, giving a 48x86 canvas with the truck drawn 11 pixels down and 11 pixels of free
        // space on the right for the badge.
        int topPadding = (int)(driverMarker.getHeight() * 0.15f);
        Bitmap finalBitmap = Bitmap.createBitmap(
            driverMarker.getWidth() + padding,
            driverMarker.getHeight() + topPadding,
            Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(finalBitmap);
        
        // Draw driver marker lower to leave room for the clock
        canvas.drawBitmap(driverMarker, 0, topPadding, null);
        // The truck bitmap has been copied onto the new canvas and is not used again, so its
        // memory is released now.
        driverMarker.recycle();
        
        // Calculate clock position (top right)
        float clockCenterX = finalBitmap.getWidth() * 0.76f;
        // Positions scale with the final bitmap; for 48x86 the clock is centred near (36.5, 12.0)
        // with radius about 7.7.
        float clockCenterY = finalBitmap.getHeight() * 0.14f;
        float clockRadius = finalBitmap.getWidth() * 0.16f;
        
        // Draw clock background circle
        Paint clockBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clockBgPaint.setColor(Color.parseColor("#FFC107")); // Yellow
        canvas.drawCircle(clockCenterX, clockCenterY, clockRadius, clockBgPaint);
        
        // Draw clock border
        Paint clockBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clockBorderPaint.setColor(Color.parseColor("#1A1A2E")); // Dark
        clockBorderPaint.setStyle(Paint.Style.STROKE);
        clockBorderPaint.setStrokeWidth(2.5f);
        canvas.drawCircle(clockCenterX, clockCenterY, clockRadius, clockBorderPaint);
        
        // Draw clock hands
        Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handPaint.setColor(Color.parseColor("#1A1A2E"));
        handPaint.setStrokeCap(Paint.Cap.ROUND);
        handPaint.setStrokeWidth(2.5f);
        
        // Hand pointing up
        canvas.drawLine(clockCenterX, clockCenterY, clockCenterX, clockCenterY - clockRadius * 0.45f, handPaint);
        
        // Hand pointing right and down
        canvas.drawLine(clockCenterX, clockCenterY, clockCenterX + clockRadius * 0.38f, clockCenterY + clockRadius * 0.22f, handPaint);
        
        return finalBitmap;
    }
    
    /**
     * Create a truck driver marker
     */
    private Bitmap createDriverMarker(int baseSize) {
        // Example for baseSize 72: width 30, bodyWidth 37 and height 75 give a 37x75 bitmap; the
        // 30-pixel body starts at bodyLeft 3.5, leaving room on both sides for headlights about 3
        // pixels wide. Every detail below is placed as a fraction of the body's width or height,
        // so the drawing scales with baseSize.
        int width = (int)(baseSize * 0.42f);
        int bodyWidth = (int)(width * 1.25f); // Body+cab combined
        int height = (int)(baseSize * 1.05f);
        Bitmap bitmap = Bitmap.createBitmap(bodyWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        float centerX = bodyWidth / 2f;
        float topMargin = height * 0.02f;
        // Body height is 94 percent of baseSize (67.68 for 72), leaving the bottom rows of the
        // 75-pixel bitmap for the shadow oval.
        float bodyHeight = baseSize * 0.94f;
        float bodyLeft = centerX - width / 2f;
        float bodyCorner = width * 0.28f;
        
        // ── Shadow ──
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.argb(25, 0, 0, 0));
        canvas.drawOval(
            new RectF(centerX - width * 0.3f, topMargin + bodyHeight - 2, centerX + width * 0.3f, height - 1),
            shadowPaint
        );
        
        // ── Yellow truck body (solid, whole thing) ──
        Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bodyPaint.setColor(Color.parseColor("#FFC107"));
        RectF bodyRect = new RectF(bodyLeft, topMargin, bodyLeft + width, topMargin + bodyHeight);
        canvas.drawRoundRect(bodyRect, bodyCorner, bodyCorner, bodyPaint);
        
        // Body border
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.parseColor("#D4A000"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1f);
        canvas.drawRoundRect(bodyRect, bodyCorner, bodyCorner, borderPaint);
        
        // ── Dark windshield trapezoid (cab silhouette) ──
        Paint cabindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cabindowPaint.setColor(Color.parseColor("#455A64")); // blue-gray
        cabindowPaint.setAlpha(200);
        Path trapezoidPath = new Path();
        float trapTop = topMargin + bodyHeight * 0.08f;
        float trapBot = topMargin + bodyHeight * 0.24f;
        float trapTopH = bodyLeft + width * 0.26f;
        float trapTopW = bodyLeft + width * 0.74f;
        float trapBotH = bodyLeft + width * 0.16f;
        float trapBotW = bodyLeft + width * 0.84f;
        trapezoidPath.moveTo(trapBotH, trapBot);
        trapezoidPath.lineTo(trapBotW, trapBot);
        trapezoidPath.lineTo(trapTopW, trapTop);
        // The top edge bulges upward through a quadratic curve to bodyHeight * 0.04 instead of
        // running straight between the top corners.
        trapezoidPath.quadTo(centerX, topMargin + bodyHeight * 0.04f, trapTopH, trapTop);
        trapezoidPath.close();
        canvas.drawPath(trapezoidPath, cabindowPaint);
        
        // ── Dark grille/front face at bottom ──
        Path grillePath = new Path();
        float frontTop = topMargin + bodyHeight * 0.76f;
        float frontBot = topMargin + bodyHeight * 0.92f;
        float frontTopH = bodyLeft + width * 0.16f;
        float frontTopW = bodyLeft + width * 0.84f;
        float frontBotH = bodyLeft + width * 0.26f;
        float frontBotW = bodyLeft + width * 0.74f;
        grillePath.moveTo(frontTopH, frontTop);
        grillePath.lineTo(frontTopW, frontTop);
        grillePath.lineTo(frontBotW, frontBot);
        // Mirror image of the windshield: wide at the top, narrow at the bottom, with the bottom
        // edge curving down to bodyHeight * 0.96.
        grillePath.quadTo(centerX, topMargin + bodyHeight * 0.96f, frontBotH, frontBot);
        grillePath.close();
        canvas.drawPath(grillePath, cabindowPaint);
        
        // ── Chrome strips at the top ──
        Paint chromePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chromePaint.setColor(Color.parseColor("#FFFDE7"));
        float stripWidth = width * 0.18f;
        float bumperH = bodyHeight * 0.03f;
        float bumperTop = topMargin + bodyHeight * 0.04f;
        float leftStripLeft = bodyLeft + width * 0.12f;
        float leftStripRight = leftStripLeft + stripWidth;
        float rightStripLeft = bodyLeft + width * 0.70f;
        float rightStripRight = rightStripLeft + stripWidth;
        // Left strip
        RectF leftBumper = new RectF(leftStripLeft, bumperTop, leftStripRight, bumperTop + bumperH);
        canvas.drawRoundRect(leftBumper, 1.5f, 1.5f, chromePaint);
        // Right strip
        RectF rightBumper = new RectF(rightStripLeft, bumperTop, rightStripRight, bumperTop + bumperH);
        canvas.drawRoundRect(rightBumper, 1.5f, 1.5f, chromePaint);
        
        // ── Red tail lights ──
        Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(Color.parseColor("#E53935"));
        // Rear lights reuse the chrome strips' horizontal positions and height, placed at 93
        // percent of the body height.
        float tailTop = topMargin + bodyHeight * 0.93f;
        float tailBot = tailTop + bumperH;
        RectF tailLeft = new RectF(leftStripLeft, tailTop, leftStripRight, tailBot);
        canvas.drawRoundRect(tailLeft, 1.5f, 1.5f, redPaint);
        RectF tailRight = new RectF(rightStripLeft, tailTop, rightStripRight, tailBot);
        canvas.drawRoundRect(tailRight, 1.5f, 1.5f, redPaint);
        
        // ── Headlights (amber dots on the sides) ──
        Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightPaint.setColor(Color.parseColor("#FFB300"));
        float lightY = topMargin + bodyHeight * 0.24f;
        float lightSize = width * 0.10f;
        // Left headlight
        canvas.drawOval(new RectF(bodyLeft - lightSize, lightY - 1.25f, bodyLeft + 1, lightY + 1.25f), lightPaint);
        // Right headlight
        canvas.drawOval(new RectF(bodyLeft + width - 1, lightY - 1.25f, bodyLeft + width + lightSize, lightY + 1.25f), lightPaint);
        
        // ── Roof/cab panel ──
        Paint roofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        roofPaint.setColor(Color.parseColor("#FFD54F"));
        float roofMargin = width * 0.20f;
        RectF roofRect = new RectF(
            bodyLeft + roofMargin, topMargin + bodyHeight * 0.30f,
            bodyLeft + width * 0.80f, topMargin + bodyHeight * 0.68f
        );
        float roofR = width * 0.08f;
        canvas.drawRoundRect(roofRect, roofR, roofR, roofPaint);
        
        return bitmap;
    }
    
    /**
     * Create a pin marker; drawableName selects the style of the inner icon
     */
    private Bitmap createPinMarkerWithDrawable(String drawableName, int size) {
        // Pin marker: circle head + tail pointing down
        int height = (int)(size * 1.4f);
        // No drawable resource is loaded; drawableName is only compared with "ic_dropoff_marker"
        // to pick the dropoff inner style, and every other name gets the start-point style.
        // Example for size 120: a 120x168 bitmap, a circle of radius 56 centred at (60, 60), and a
        // tail 18 pixels to each side of centre from y 90.8 down to 165.
        Bitmap bitmap = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        float centerX = size / 2f;
        float circleRadius = size / 2f - 4;
        
        // Same dark blue background for every pin
        int bgColor = Color.parseColor("#1A1A2E");
        int borderColor = Color.parseColor("#2D2D44");
        
        // Draw dark background shape
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.FILL);
        
        // Circle + tail combined
        Path pinPath = new Path();
        pinPath.addCircle(centerX, centerX, circleRadius, Path.Direction.CW);
        
        float tailWidth = size * 0.15f;
        Path tailPath = new Path();
        float tailStartY = centerX + circleRadius * 0.55f;
        tailPath.moveTo(centerX - tailWidth, tailStartY);
        tailPath.lineTo(centerX, height - 3);
        tailPath.lineTo(centerX + tailWidth, tailStartY);
        tailPath.close();
        
        canvas.drawPath(pinPath, bgPaint);
        canvas.drawPath(tailPath, bgPaint);
        
        // Border stroke
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2.5f);
        // The border is inset by 1 pixel so the 2.5-pixel stroke stays inside the filled circle.
        canvas.drawCircle(centerX, centerX, circleRadius - 1, borderPaint);
        
        // Inner circle for the icon
        float innerRadius = circleRadius * 0.58f;
        // Inner disc radius is 58 percent of the head radius, about 32.5 for size 120.
        Paint innerBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        if ("ic_dropoff_marker".equals(drawableName)) {
            // Dropoff: flag pin style on a yellowish background
            innerBgPaint.setColor(Color.parseColor("#FFF3CD"));
            canvas.drawCircle(centerX, centerX, innerRadius, innerBgPaint);
            
            // Draw dark yellow pin
            Paint flagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            flagPaint.setColor(Color.parseColor("#FFC107"));  // Darker yellow
            // The miniature pin scales with the inner disc; for size 120 its head radius is about
            // 9.8, centred about 2.7 pixels above the disc centre.
            float pinSize = innerRadius * 0.55f;
            float pinOffset = pinSize * 0.15f;
            float pinCenterY = centerX - pinOffset;
            float pinTailWidth = pinSize * 0.3f;
            Path darkPinPath = new Path();
            darkPinPath.addCircle(centerX, pinCenterY, pinSize * 0.55f, Path.Direction.CW);
            Path darkTailPath = new Path();
            darkTailPath.moveTo(centerX - pinTailWidth, centerX + pinOffset);
            darkTailPath.lineTo(centerX, centerX + pinSize * 0.8f);
            darkTailPath.lineTo(centerX + pinTailWidth, centerX + pinOffset);
            darkTailPath.close();
            canvas.drawPath(darkPinPath, flagPaint);
            canvas.drawPath(darkTailPath, flagPaint);
            
            // White center dot
            Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            checkPaint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, pinCenterY, pinSize * 0.2f, checkPaint);
        } else {
            // Startpoint: yellow filled circle with dark center dot
            innerBgPaint.setColor(Color.parseColor("#FFC107"));
            canvas.drawCircle(centerX, centerX, innerRadius, innerBgPaint);
            
            Paint startDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            startDotPaint.setColor(Color.parseColor("#1A1A2E"));
            canvas.drawCircle(centerX, centerX, innerRadius * 0.35f, startDotPaint);
        }
        
        return bitmap;
    }
    
    /**
     * Create user location marker: a pin on a pole with a ring at its base
     */
    private Bitmap createUserLocationMarker(int size) {
        // Create bitmap
        int finalSize = Math.max(80, (int)(size * 1.2f));
        // The bitmap is square and at least 80 pixels. Example: size 120 gives 144 (halo radius
        // 46, pole from y 50.4 to about 85, head of radius 21.6 at y 36); size 50 gives 60, raised
        // to 80.
        Bitmap bitmap = Bitmap.createBitmap(finalSize, finalSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        float centerX = finalSize / 2f;
        // Base of the pole at 65% from the top
        float baseY = finalSize * 0.65f;
        
        // Shadow circle
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.parseColor("#FFC107"));
        shadowPaint.setAlpha(33);
        // The halo and ring are centred on the pole's base at 65 percent height, not on the bitmap
        // centre.
        canvas.drawCircle(centerX, baseY, finalSize * 0.32f, shadowPaint);
        
        // Shadow ring
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.parseColor("#FFC107"));
        ringPaint.setAlpha(115);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2f);
        canvas.drawCircle(centerX, baseY, finalSize * 0.09f, ringPaint);
        
        // Pole (stick)
        float stickTop = finalSize * 0.25f;
        float stickBottom = baseY - finalSize * 0.06f;
        Paint stickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stickPaint.setColor(Color.parseColor("#333333"));
        stickPaint.setStrokeWidth(2.5f);
        stickPaint.setStrokeCap(Paint.Cap.ROUND);
        // The pole starts 10 percent of the size below the head centre, so its top end is covered
        // by the head circle drawn afterwards.
        canvas.drawLine(centerX, stickTop + finalSize * 0.10f, centerX, stickBottom, stickPaint);
        
        // Pin head circle
        float headCenterY = stickTop;
        float headRadius = finalSize * 0.15f;
        Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headPaint.setColor(Color.parseColor("#FFC107"));
        canvas.drawCircle(centerX, headCenterY, headRadius, headPaint);
        
        // Head border
        Paint headBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headBorderPaint.setColor(Color.parseColor("#D4A000"));
        headBorderPaint.setStyle(Paint.Style.STROKE);
        headBorderPaint.setStrokeWidth(2f);
        canvas.drawCircle(centerX, headCenterY, headRadius, headBorderPaint);
        
        // Inner white dot
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, headCenterY, finalSize * 0.055f, dotPaint);
        
        return bitmap;
    }
    
    // Only the id is required; an id that is unknown still resolves successfully.
    @PluginMethod
    public void removeMarker(PluginCall call) {
        String id = call.getString("id");
        
        if (id == null) {
            call.reject("Marker ID is required");
            return;
        }
        
        getActivity().runOnUiThread(() -> removeMarkerOnUi(id, call));
    }
    
    // Succeeds whether or not the marker exists; a failed removal from the map is only logged, and
    // the id is dropped from the map of markers either way.
    private void removeMarkerOnUi(String id, PluginCall call) {
        if (mapObjects != null && markers.containsKey(id)) {
            try {
                PlacemarkMapObject marker = markers.get(id);
                if (marker != null) {
                    mapObjects.remove(marker);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to remove marker " + id + ": " + e.getMessage());
            }
            markers.remove(id);
        }
        call.resolve();
    }
    
    // Marker bookkeeping is cleared only when a map collection exists; the call always resolves.
    @PluginMethod
    public void clearMarkers(PluginCall call) {
        getActivity().runOnUiThread(() -> clearMarkersOnUi(call));
    }
    
    private void clearMarkersOnUi(PluginCall call) {
        if (mapObjects != null) {
            for (PlacemarkMapObject marker : markers.values()) {
                try {
                    mapObjects.remove(marker);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to remove marker during clear: " + e.getMessage());
                }
            }
            markers.clear();
        }
        call.resolve();
    }
    
    // Points must be a JSON string of [latitude, longitude] pairs; color defaults to "#3B82F6",
    // width to 5 and id to "polyline", so calls without an id replace one another.
    @PluginMethod
    public void addPolyline(PluginCall call) {
        final String points = call.getString("points");
        String color = call.getString("color", "#3B82F6");
        Float width = call.getFloat("width", 5f);
        
        String polylineId = call.getString("id", "polyline");
        
        if (points == null || points.isEmpty()) {
            call.reject("Points are required");
            return;
        }
        
        if (mapObjects == null) {
            call.reject("Map not initialized");
            return;
        }
        
        getActivity().runOnUiThread(() -> addPolylineOnUi(polylineId, points, call, color, width));
    }
    
    // The earlier line under the same id is removed before the new points are parsed, so a parse
    // error or fewer than two points leaves that id with no line.
    private void addPolylineOnUi(String polylineId, String points, PluginCall call, String color, Float width) {
        try {
            // Remove existing polyline with same ID
            PolylineMapObject existing = polylines.get(polylineId);
            if (existing != null && mapObjects != null) {
                try {
                    mapObjects.remove(existing);
                } catch (Exception e) {
                    // Ignore removal errors
                }
                polylines.remove(polylineId);
            }
            
            JSONArray jsonPoints = new JSONArray(points);
            List<Point> pointsList = new ArrayList<>();
            
            // Each entry must be an array whose first two numbers are latitude and longitude;
            // extra elements are ignored. Example: "[[55.7,37.6],[55.8,37.7]]" yields two points,
            // while a bare number entry throws JSONException and the call is rejected below.
            for (int i = 0; i < jsonPoints.length(); i++) {
                JSONArray point = jsonPoints.getJSONArray(i);
                double lat = point.getDouble(0);
                double lon = point.getDouble(1);
                pointsList.add(new Point(lat, lon));
            }
            
            if (pointsList.size() < 2) {
                call.reject("At least 2 points are required");
                return;
            }
            
            // parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException on
            // anything else, which the catch below turns into a rejection.
            int strokeColor = Color.parseColor(color);
            Polyline polyline = new Polyline(pointsList);
            PolylineMapObject polylineObject = mapObjects.addPolyline(polyline);
            polylineObject.setStrokeColor(strokeColor);
            polylineObject.setStrokeWidth(width);
            // Same z-index as the main route line, under every marker.
            polylineObject.setZIndex(10f);
            
            // Store polyline with ID
            polylines.put(polylineId, polylineObject);
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("id", polylineId);
            call.resolve(ret);
            
        } catch (Exception e) {
            logError("addPolyline", e);
            call.reject("Failed to add polyline: " + e.getMessage());
        }
    }
    
    // All four coordinates are required, and a map with its router must already exist.
    @PluginMethod
    public void buildRoute(PluginCall call) {
        Double fromLat = call.getDouble("fromLatitude");
        Double fromLon = call.getDouble("fromLongitude");
        Double toLat = call.getDouble("toLatitude");
        Double toLon = call.getDouble("toLongitude");
        
        if (fromLat == null || fromLon == null || toLat == null || toLon == null) {
            call.reject("All coordinates are required");
            return;
        }
        
        if (mapObjects == null || drivingRouter == null) {
            call.reject("Map or router not initialized");
            return;
        }
        
        Log.d(TAG, "buildRoute: from=(" + fromLat + "," + fromLon + ") to=(" + toLat + "," + toLon + ")");
        
        getActivity().runOnUiThread(() -> buildRouteOnUi(fromLat, fromLon, toLat, toLon, call));
    }
    
    // A new request first cancels any pending one, rejecting its call, and removes the current
    // route lines. It then asks the driving router for routes between two waypoints with default
    // driving and vehicle options. The listener draws only the first route returned and resolves
    // with its distance, duration and points; errors reject with one of three fixed messages.
    private void buildRouteOnUi(Double fromLat, Double fromLon, Double toLat, Double toLon, PluginCall call) {
        try {
            // Cancel existing route if any
            if (drivingSession != null) {
                drivingSession.cancel();
                drivingSession = null;
                drivingCall.reject("Route request cancelled");
            }
            
            if (currentRouteOutline != null) {
                try {
                    mapObjects.remove(currentRouteOutline);
                } catch (Exception e) {
                    // Ignore removal errors
                }
                currentRouteOutline = null;
            }
            if (currentRoutePolyline != null) {
                try {
                    mapObjects.remove(currentRoutePolyline);
                } catch (Exception e) {
                    // Ignore removal errors
                }
                currentRoutePolyline = null;
            }
            
            Point fromPoint = new Point(fromLat, fromLon);
            Point toPoint = new Point(toLat, toLon);
            
            DrivingOptions drivingOptions = new DrivingOptions();
            VehicleOptions vehicleOptions = new VehicleOptions();
            
            List<RequestPoint> points = new ArrayList<>();
            points.add(new RequestPoint(fromPoint, RequestPointType.WAYPOINT, null, null, null));
            points.add(new RequestPoint(toPoint, RequestPointType.WAYPOINT, null, null, null));
            
            // The call is recorded before the request starts so a later cancel in buildRouteOnUi,
            // removeRouteOnUi or destroyOnUi can reject it.
            drivingCall = call;
            drivingSession = drivingRouter.requestRoutes(
                points,
                drivingOptions,
                vehicleOptions,
                new DrivingSession.DrivingRouteListener() {
                    @Override
                    public void onDrivingRoutes(List<DrivingRoute> routes) {
                        // Cleared first so later cancel paths do not reject a call that this
                        // callback is about to settle.
                        drivingSession = null;
                        if (routes == null || routes.isEmpty()) {
                            Log.w(TAG, "No routes returned");
                            call.reject("No route found");
                            return;
                        }
                        
                        DrivingRoute route = routes.get(0);
                        
                        // Display route with outline
                        Polyline routeGeometry = route.getGeometry();
                        Log.d(TAG, "\u0432\u045a\u2026 Route built with " + routeGeometry.getPoints().size() + " points");
                        
                        if (mapObjects != null) {
                            // Add outline (darker border)
                            currentRouteOutline = mapObjects.addPolyline(routeGeometry);
                            // The outline is 12 wide at z 9 under an 8-wide line at z 10, so 2
                            // pixels of the darker colour show on each side of the yellow route.
                            currentRouteOutline.setStrokeColor(Color.parseColor("#B8860B")); // Darker goldenrod
                            currentRouteOutline.setStrokeWidth(12f);
                            currentRouteOutline.setZIndex(9f);
                            
                            // Add main route line (bright yellow on top)
                            currentRoutePolyline = mapObjects.addPolyline(routeGeometry);
                            currentRoutePolyline.setStrokeColor(Color.parseColor("#FFD600")); // Bright yellow
                            currentRoutePolyline.setStrokeWidth(8f);
                            currentRoutePolyline.setZIndex(10f);
                            
                            // Return route info
                            JSObject ret = new JSObject();
                            ret.put("success", true);
                            // Distance and duration are the numeric values of the route's weight
                            // metadata.
                            ret.put("distance", route.getMetadata().getWeight().getDistance().getValue());
                            ret.put("duration", route.getMetadata().getWeight().getTime().getValue());
                            
                            // Return geometry points as a JSON string of [lat, lon] pairs
                            try {
                                // Serialized as [[lat, lon], ...], the same format addPolyline
                                // parses, so JS can pass the result straight back.
                                JSONArray jsonPoints = new JSONArray();
                                for (Point p : routeGeometry.getPoints()) {
                                    JSONArray jsonPoint = new JSONArray();
                                    jsonPoint.put(p.getLatitude());
                                    jsonPoint.put(p.getLongitude());
                                    jsonPoints.put(jsonPoint);
                                }
                                ret.put("points", jsonPoints.toString());
                            } catch (JSONException e) {
                                Log.e(TAG, "Error serializing route points", e);
                                ret.put("points", "[]");
                            }
                            
                            call.resolve(ret);
                        }
                    }
                    
                    @Override
                    public void onDrivingRoutesError(@NonNull com.yandex.runtime.Error error) {
                        // The message is chosen by substring of error.toString(): "network" or
                        // "timeout" picks the first, "not found" or "no route" the second, and
                        // anything else gets a generic text followed by the raw error string.
                        drivingSession = null;
                        Log.e(TAG, "\u0432\u045c\u040a Route building error: " + error.toString());
                        String errorMessage = error.toString();
                        String userFriendlyMessage;
                        
                        if (errorMessage.contains("network") || errorMessage.contains("timeout")) {
                            userFriendlyMessage = "\u0420\u045b\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0421\u0403\u0420\u00b5\u0421\u201a\u0420\u0451. \u0420\u045f\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u040a\u0421\u201a\u0420\u00b5 \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0454 \u0420\u0451\u0420\u0405\u0421\u201a\u0420\u00b5\u0421\u0402\u0420\u0405\u0420\u00b5\u0421\u201a\u0421\u0453";
                        } else if (errorMessage.contains("not found") || errorMessage.contains("no route")) {
                            userFriendlyMessage = "\u0420\u045a\u0420\u00b0\u0421\u0402\u0421\u20ac\u0421\u0402\u0421\u0453\u0421\u201a \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405. \u0420\u045f\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u040a\u0421\u201a\u0420\u00b5 \u0421\u201a\u0420\u0455\u0421\u2021\u0420\u0454\u0420\u0451 \u0420\u0455\u0421\u201a\u0420\u0457\u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0451 \u0420\u0405\u0420\u00b0\u0420\u00b7\u0420\u0405\u0420\u00b0\u0421\u2021\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f";
                        } else {
                            userFriendlyMessage = "\u0420\u045b\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0420\u0457\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u0402\u0420\u0455\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0458\u0420\u00b0\u0421\u0402\u0421\u20ac\u0421\u0402\u0421\u0453\u0421\u201a\u0420\u00b0: " + errorMessage;
                        }
                        
                        call.reject(userFriendlyMessage);
                    }
                }
            );
            
        } catch (Exception e) {
            logError("buildRoute", e);
            call.reject("Failed to build route: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void removeRoute(PluginCall call) {
        // Besides the route lines, every line added through addPolyline is removed too.
        getActivity().runOnUiThread(() -> removeRouteOnUi(call));
    }
    
    private void removeRouteOnUi(PluginCall call) {
        try {
            // Cancel active driving session
            if (drivingSession != null) {
                // A pending route request is cancelled and its call rejected before the lines are
                // removed.
                drivingSession.cancel();
                drivingSession = null;
                drivingCall.reject("Route request cancelled");
            }
            
            if (mapObjects != null) {
                if (currentRouteOutline != null) {
                    try {
                        mapObjects.remove(currentRouteOutline);
                    } catch (Exception e) {
                        // Ignore removal errors
                    }
                    currentRouteOutline = null;
                }
                if (currentRoutePolyline != null) {
                    try {
                        mapObjects.remove(currentRoutePolyline);
                    } catch (Exception e) {
                        // Ignore removal errors
                    }
                    currentRoutePolyline = null;
                }
                
                // Also remove all other polylines
                if (!polylines.isEmpty()) {
                    for (PolylineMapObject polyline : polylines.values()) {
                        try {
                            mapObjects.remove(polyline);
                        } catch (Exception e) {
                            // Ignore removal errors
                        }
                    }
                    polylines.clear();
                }
            }
            
            call.resolve();
        } catch (Exception e) {
            logError("removeRoute", e);
            call.reject("Failed to remove route: " + e.getMessage());
        }
    }

    // The query must be at least 2 characters; coordinates are optional and only narrow the first
    // search areas. The request id is taken here, before posting, so arrival order on this thread
    // decides which query is newest.
    @PluginMethod
    public void suggestAddresses(PluginCall call) {
        String query = call.getString("query");
        Double latitude = call.getDouble("latitude", null);
        Double longitude = call.getDouble("longitude", null);

        if (query == null || query.length() < 2) {
            call.reject("Query is too short");
            return;
        }

        if (searchManager == null) {
            call.reject("SearchManager not initialized");
            return;
        }

        int requestId = suggestRequestCounter.incrementAndGet();
        Log.d(TAG, "suggestAddresses: query=" + query + " requestId=" + requestId);
        getActivity().runOnUiThread(() -> suggestAddressesOnUi(requestId, latitude, longitude, call, query));
    }

    private void suggestAddressesOnUi(int requestId, Double latitude, Double longitude, PluginCall call, String query) {
        try {
            // A request superseded by a newer one is rejected without a search
            if (requestId != suggestRequestCounter.get()) {
                call.reject(SUGGEST_SUPERSEDED);
                return;
            }

            SuggestOptions options = new SuggestOptions();
            // Suggestion types are bit flags, so OR combines geographic and business results.
            options.setSuggestTypes(SuggestType.GEO.value | SuggestType.BIZ.value);

            // Search areas from narrow to wide, ending with the whole world
            ArrayList<BoundingBox> searchAreas = new ArrayList<>();
            // With coordinates the areas widen in three steps, clamped to valid ranges. Example:
            // latitude 55, longitude 37 give 54.8 to 55.2 by 36.8 to 37.2, then 54 to 56 by 36 to
            // 38, then the whole world; at latitude 89.9 the upper bound is clamped to 90.
            if (latitude != null && longitude != null) {
                searchAreas.add(new BoundingBox(
                    new Point(Math.max(-90.0, latitude - 0.2), Math.max(-180.0, longitude - 0.2)),
                    new Point(Math.min(90.0, latitude + 0.2), Math.min(180.0, longitude + 0.2))
                ));
                searchAreas.add(new BoundingBox(
                    new Point(Math.max(-90.0, latitude - 1.0), Math.max(-180.0, longitude - 1.0)),
                    new Point(Math.min(90.0, latitude + 1.0), Math.min(180.0, longitude + 1.0))
                ));
                searchAreas.add(new BoundingBox(new Point(-90.0, -180.0), new Point(90.0, 180.0)));
            } else {
                searchAreas.add(new BoundingBox(new Point(-90.0, -180.0), new Point(90.0, 180.0)));
            }

            if (suggestSession != null) {
                try {
                    suggestSession.reset();
                } catch (Exception e) {
                    Log.w(TAG, "suggestSession.reset failed: " + e.getMessage());
                }
                // The reset drops the older request's pending answer, so its call is settled here.
                if (suggestRunner != null) {
                    suggestRunner.reject(SUGGEST_SUPERSEDED);
                }
            }
            // Each query gets a fresh session; the previous one was reset above.
            suggestSession = searchManager.createSuggestSession();

            JSONArray results = new JSONArray();
            HashSet<String> seen = new HashSet<>();
            // The runner is stored before run() so a newer query can reject it while it is still
            // searching; it gets this plugin, a fresh results array and seen set, the call, the
            // request id, the ordered areas, the query and the options, and 7 and 5 are passed
            // through unchanged.
            suggestRunner = new PassRunner(this, results, call, requestId, searchAreas, 7, query, options, seen, 5);
            suggestRunner.run();
        } catch (Exception e) {
            logError("suggestAddresses", e);
            call.reject("Failed to suggest addresses: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void enableUserLocation(PluginCall call) {
        // Without the grant Capacitor asks the user and later calls handleLocationPermission with
        // the same call; the callback is found by this method name, so the string must match it.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "handleLocationPermission");
            return;
        }
        enableUserLocationInternal(call);
    }

    @PermissionCallback
    private void handleLocationPermission(PluginCall call) {
        // Called by Capacitor after the permission prompt; only a grant proceeds, anything else
        // rejects.
        if (getPermissionState("location") == PermissionState.GRANTED) {
            enableUserLocationInternal(call);
            return;
        }
        call.reject("Location permission denied");
    }

    private void enableUserLocationInternal(PluginCall call) {
        Log.d(TAG, "enableUserLocationInternal called");
        getActivity().runOnUiThread(() -> enableUserLocationOnUi(call));
    }

    // Each call creates a new user location layer, hidden and without heading mode, when a map
    // exists, and replaces the location manager after suspending the old one. The new subscription
    // does not allow background use; each fix is cached in lastKnownLocation and sent to JS as
    // "locationUpdate" with accuracy. The call resolves once subscribed, before any fix arrives.
    private void enableUserLocationOnUi(PluginCall call) {
        try {
            if (mapView != null) {
                Log.d(TAG, "Creating UserLocationLayer...");
                userLocationLayer = MapKitFactory.getInstance().createUserLocationLayer(mapView.getMapWindow());
                userLocationLayer.setVisible(false);
                userLocationLayer.setHeadingModeActive(false);
                Log.d(TAG, "\u0432\u045a\u2026 UserLocationLayer created and visible");
            } else {
                Log.w(TAG, "mapView is null, skipping UserLocationLayer");
            }

            // The previous manager's subscription ends before a new one starts.
            if (locationManager != null) {
                // Suspends the previous manager's updates before it is replaced.
                locationManager.suspend();
            }
            Log.d(TAG, "Creating LocationManager...");
            locationManager = MapKitFactory.getInstance().createLocationManager();
            Log.d(TAG, "Subscribing for location updates...");
            locationManager.subscribeForLocationUpdates(
                new SubscriptionSettings(UseInBackground.DISALLOW, Purpose.GENERAL),
                new LocationListener() {
                    @Override
                    public void onLocationStatusUpdated(@NonNull LocationStatus status) {
                        Log.d(TAG, "Location status changed: " + status);
                    }

                    @Override
                    public void onLocationUpdated(@NonNull Location location) {
                        Log.d(TAG, "\u0440\u045f\u201c\u040c Location update: " + location.getPosition().getLatitude() + ", " + location.getPosition().getLongitude());
                        lastKnownLocation = location.getPosition();
                        JSObject ret = new JSObject();
                        ret.put("latitude", location.getPosition().getLatitude());
                        ret.put("longitude", location.getPosition().getLongitude());
                        ret.put("accuracy", location.getAccuracy());
                        notifyListeners("locationUpdate", ret);
                    }
                }
            );
            Log.d(TAG, "\u0432\u045a\u2026 Location updates subscribed");

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            logError("enableUserLocationInternal", e);
            call.reject("Failed to enable user location: " + e.getMessage());
        }
    }
    
    // Answers only from the cached fix and starts no new request; it rejects until
    // enableUserLocation has delivered a first update.
    @PluginMethod
    public void getCurrentLocation(PluginCall call) {
        if (lastKnownLocation != null) {
            JSObject ret = new JSObject();
            ret.put("latitude", lastKnownLocation.getLatitude());
            ret.put("longitude", lastKnownLocation.getLongitude());
            call.resolve(ret);
        } else {
            call.reject("Location not available yet");
        }
    }
    
    // Runs on the calling thread; the key comes from the "apiKey" argument, else from the
    // manifest.
    @PluginMethod
    public void initialize(PluginCall call) {
        try {
            String apiKey = resolveApiKey(call);
            boolean initialized = ensureMapKitInitialized(apiKey);
            if (!initialized) {
                call.reject("MapKit API key is missing or invalid");
                return;
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            logError("initialize", e);
            call.reject("Failed to initialize MapKit: " + e.getMessage());
        }
    }
    
    @Override
    public void handleOnStart() {
        // MapKit and the view are restarted only when a map exists; start order is MapKit first,
        // then the view, and handleOnStop stops them in the reverse order.
        super.handleOnStart();
        if (mapView != null) {
            MapKitFactory.getInstance().onStart();
            mapView.onStart();
        }
    }
    
    @Override
    public void handleOnStop() {
        if (mapView != null) {
            mapView.onStop();
            MapKitFactory.getInstance().onStop();
        }
        super.handleOnStop();
    }
    
    @PluginMethod
    public void destroy(PluginCall call) {
        getActivity().runOnUiThread(() -> destroyOnUi(call));
    }
    
    // Tears down in order: the tap listener is removed, the view and MapKit are stopped, the view
    // is detached, a pending route request is cancelled and rejected, location updates are
    // suspended, and all map bookkeeping is cleared. The call always resolves, even when no map
    // existed.
    private void destroyOnUi(PluginCall call) {
        if (mapView != null) {
            if (inputListener != null) {
                try {
                    mapView.getMapWindow().getMap().removeInputListener(inputListener);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to remove input listener on destroy: " + e.getMessage());
                }
                inputListener = null;
            }
            mapView.onStop();
            MapKitFactory.getInstance().onStop();
            
            ViewGroup parent = (ViewGroup) mapView.getParent();
            if (parent != null) {
                parent.removeView(mapView);
            }
            mapView = null;
        }
        
        if (drivingSession != null) {
            drivingSession.cancel();
            drivingSession = null;
            drivingCall.reject("Route request cancelled");
        }
        
        if (locationManager != null) {
            locationManager.suspend();
            locationManager = null;
        }
        
        markers.clear();
        polylines.clear();
        currentRouteOutline = null;
        currentRoutePolyline = null;
        mapObjects = null;
        drivingRouter = null;
        
        call.resolve();
    }
    
    @PluginMethod
    public void hideMap(PluginCall call) {
        getActivity().runOnUiThread(() -> hideMapOnUi(call));
    }
    
    // The map is set to GONE and the WebView gets an opaque white background so the area the map
    // occupied is not left see-through.
    private void hideMapOnUi(PluginCall call) {
        if (mapView != null) {
            mapView.setVisibility(View.GONE);
            // Give the WebView an opaque white background
            WebView webView = getBridge().getWebView();
            webView.setBackgroundColor(Color.WHITE);
        }
        call.resolve();
    }
    
    @PluginMethod
    public void showMap(PluginCall call) {
        Log.d(TAG, "showMap called, mapView=" + (mapView != null ? "exists" : "null"));
        getActivity().runOnUiThread(() -> showMapOnUi(call));
    }
    
    // Undoes hideMap: the map becomes visible again and the WebView and its direct parent are made
    // transparent; higher ancestors keep whatever createMapOnUi left.
    private void showMapOnUi(PluginCall call) {
        if (mapView != null) {
            Log.d(TAG, "Making map visible...");
            mapView.setVisibility(View.VISIBLE);
            WebView webView = getBridge().getWebView();
            webView.setBackground(null);
            webView.setBackgroundColor(Color.TRANSPARENT);
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
            Log.d(TAG, "WEBVIEW_BG_COLOR_SET: 0x" + Integer.toHexString(Color.TRANSPARENT));
            Log.d(TAG, "WEBVIEW_DRAWABLE: " + (webView.getBackground() == null ? "null" : webView.getBackground().getClass().getSimpleName()));
            Log.d(TAG, "\u0432\u045a\u2026 Map is now visible");
        } else {
            Log.w(TAG, "showMap called but mapView is null");
        }
        call.resolve();
    }
    
    // Three forms: only uiZoneStartY sets a band from 0 to that value; mapZoneStartY or
    // mapZoneEndY set the band directly, and a positive end also becomes the legacy boundary; with
    // neither it rejects. Example: start 200 and end 1200 give band 200 to 1200 and uiZoneStartYPx
    // 1200. Giving only a start sets the end to -1, so routing falls back to the legacy boundary.
    @PluginMethod
    public void setTouchRoutingConfig(PluginCall call) {
        Double mapZoneStart = call.getDouble("mapZoneStartY");
        Double mapZoneEnd = call.getDouble("mapZoneEndY");
        Double uiZoneStart = call.getDouble("uiZoneStartY");

        if (mapZoneStart == null && mapZoneEnd == null && uiZoneStart == null) {
            call.reject("Missing touch routing config");
            return;
        }

        if (mapZoneStart == null && mapZoneEnd == null) {
            this.uiZoneStartYPx = uiZoneStart.floatValue();
            this.mapZoneStartYPx = 0f;
            this.mapZoneEndYPx = this.uiZoneStartYPx;
        } else {
            this.mapZoneStartYPx = mapZoneStart != null ? mapZoneStart.floatValue() : 0f;
            this.mapZoneEndYPx = mapZoneEnd != null ? mapZoneEnd.floatValue() : -1f;
            if (this.mapZoneEndYPx > 0f) {
                this.uiZoneStartYPx = this.mapZoneEndYPx;
            }
        }
        Log.d(TAG, "TOUCH_ROUTING_CONFIG: mapZoneStartYPx=" + this.mapZoneStartYPx + " mapZoneEndYPx=" + this.mapZoneEndYPx + " legacyUiZoneStartYPx=" + this.uiZoneStartYPx);
        // The fields are written on the calling thread before posting, so the touch listener uses
        // the new zones even before the UI-thread sync runs.
        getActivity().runOnUiThread(() -> setTouchRoutingConfigOnUi(call));
    }

    private void setTouchRoutingConfigOnUi(PluginCall call) {
        applyViewportFromTouchConfig();
        syncMapSurfaceInteractionState();
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    // fullscreen defaults to false, in which case left, top, width and height are all required;
    // with fullscreen true they are ignored.
    @PluginMethod
    public void setMapViewport(PluginCall call) {
        Boolean fullscreen = call.getBoolean("fullscreen", false);
        Double left = call.getDouble("left");
        Double top = call.getDouble("top");
        Double width = call.getDouble("width");
        Double height = call.getDouble("height");

        if (!fullscreen && (left == null || top == null || width == null || height == null)) {
            call.reject("left, top, width and height are required when fullscreen=false");
            return;
        }

        getActivity().runOnUiThread(() -> setMapViewportOnUi(call, fullscreen, left, top, width, height));
    }

    // With no map the call resolves with success false instead of rejecting. Otherwise values are
    // rounded to whole pixels, for example left 10.6 becomes 11, and pass through the clamping in
    // applyViewportLayout.
    private void setMapViewportOnUi(PluginCall call, Boolean fullscreen, Double left, Double top, Double width, Double height) {
        if (mapView == null) {
            JSObject result = new JSObject();
            result.put("success", false);
            call.resolve(result);
            return;
        }

        if (fullscreen) {
            applyFullscreenLayout();
            Log.d(TAG, "MAP_VIEWPORT: fullscreen");
        } else {
            applyViewportLayout(
                (int) Math.round(left),
                (int) Math.round(top),
                (int) Math.round(width),
                (int) Math.round(height)
            );
            Log.d(TAG, "MAP_VIEWPORT: left=" + left + " top=" + top + " width=" + width + " height=" + height);
        }

        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }
}
