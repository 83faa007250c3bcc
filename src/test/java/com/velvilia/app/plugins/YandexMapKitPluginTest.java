/*
 * Robolectric tests drive YandexMapKitPlugin through the Capacitor bridge the way the page would.
 * Each test sends plugin calls as JSON and checks the reply's success flag, data or error message.
 * Helpers wrap those replies, read the plugin's private mapView and mapObjects by reflection, and
 * feed touches in through the harness. MapKitFactory and the plugin keep their setup in static
 * fields, so boot clears them before every test. The last test runs the plugin's helper runnables
 * directly and expects the same effects as the bridged calls.
 */
package com.velvilia.app.plugins;

import static com.velvilia.app.AppHarness.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.getcapacitor.JSObject;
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
import java.util.concurrent.locks.LockSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingWebView.class})
public class YandexMapKitPluginTest {
    private AppHarness app;
    // Taken from the bridge's registered instance, so calls sent through the harness and the
    // reflective reads below act on this same object.
    private YandexMapKitPlugin plugin;
    private WebView web;

    @Before
    public void boot() {
        // Static MapKit state outlives a test in the same JVM. Left set, a later setApiKey would
        // meet an existing instance and assert, and initialize would keep an earlier key.
        ReflectionHelpers.setStaticField(MapKitFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(MapKitFactory.class, "apiKey", null);
        // Both flags are static and survive between tests, so they are cleared before the harness
        // boots the activity.
        ReflectionHelpers.setStaticField(YandexMapKitPlugin.class, "externalMapKitInitialized", false);
        MainActivity.mapKitInitialized = false;
        app = AppHarness.boot();
        web = app.activity.getBridge().getWebView();
        // Looked up by the registered name YandexMapKit, the same name every send and call below
        // uses.
        plugin = (YandexMapKitPlugin) app.activity.getBridge().getPlugin("YandexMapKit").getInstance();
    }

    // Returns the callback id without waiting. The reply is read later with AppHarness.reply,
    // which is null while the call is pending, or with AppHarness.await.
    private String send(String method, Object... kv) {
        return app.send("YandexMapKit", method, json(kv));
    }

    // Waits for the finished reply, a JSON object with success and then either data or
    // error.message.
    private JSONObject call(String method, Object... kv) {
        return app.call("YandexMapKit", method, json(kv));
    }

    // Every map test starts from an initialized MapKit and a map centred on 55, 37 at zoom 12.
    // Only the reply's data field is returned.
    private JSONObject createMap() {
        ok(call("initialize", "apiKey", "k"));
        return ok(call("createMap", "latitude", 55.0, "longitude", 37.0, "zoom", 12));
    }

    // Reads the private field by name, so renaming it in the plugin breaks these helpers.
    private MapView map() {
        return ReflectionHelpers.getField(plugin, "mapView");
    }

    private MapObjectCollection objects() {
        return ReflectionHelpers.getField(plugin, "mapObjects");
    }

    // A listener call as the page's addListener makes it; events come back under its id.
    private String listen(String event) {
        String id = send("addListener", "eventName", event);
        // Idling lets the main looper handle the registration before any event is fired at it.
        AppHarness.idle();
        return id;
    }

    private boolean touch(int action, float y) {
        // Every touch lands at x 160; only y matters to the routing under test.
        return app.touch(action, 160, y);
    }

    // Fails with the whole reply as the message when success is false. Otherwise returns the data
    // object, which optJSONObject gives as null when it is absent.
    private static JSONObject ok(JSONObject r) {
        assertTrue(r.toString(), r.optBoolean("success"));
        return r.optJSONObject("data");
    }

    private static String err(JSONObject r) {
        assertFalse(r.toString(), r.optBoolean("success"));
        return r.optJSONObject("error").optString("message");
    }

    @Test
    public void initializeTakesTheKeyRejectsBlankAndReusesMapKit() {
        // A call with no apiKey at all is rejected, and createMap refuses until initialize has
        // succeeded.
        assertEquals("MapKit API key is missing or invalid", err(call("initialize")));
        assertEquals("MapKit not initialized. Call initialize() first.", err(call("createMap")));
        // A key padded with spaces is accepted. Afterwards initialize with no key still succeeds
        // because MapKit is already set up.
        ok(call("initialize", "apiKey", " key "));
        assertNotNull(MapKitFactory.getInstance());
        ok(call("initialize"));
        // MapKit set up elsewhere without the flag: setApiKey asserts and the instance is reused.
        ReflectionHelpers.setField(plugin, "isMapKitInitialized", false);
        ok(call("initialize", "apiKey", "other"));
        // With no map, each map-dependent call names its own missing piece: the map, the map or
        // router, or the SearchManager.
        assertEquals("Map not initialized", err(call("addPolyline", "points", "[[1,2],[3,4]]")));
        assertEquals("Map or router not initialized", err(call("buildRoute", "fromLatitude", 1, "fromLongitude", 2, "toLatitude", 3, "toLongitude", 4)));
        assertEquals("SearchManager not initialized", err(call("suggestAddresses", "query", "lenin")));
    }

    @Test
    public void createMapWaitsForLayoutPutsTheMapUnderTheWebViewAndReplacesIt() {
        ok(call("initialize", "apiKey", "k"));
        ViewGroup parent = (ViewGroup) web.getParent();
        // Laying the parent out at zero size keeps createMap from finishing. The loop idles up to
        // 2000 times and stops early only if a map appears, and the asserts below show none did
        // and no reply was sent.
        parent.layout(0, 0, 0, 0);
        String id = send("createMap", "latitude", 55.0, "longitude", 37.0, "zoom", 12);
        for (int i = 0; i < 2000 && map() == null; i++) AppHarness.idle();
        assertNull(AppHarness.reply(id));
        assertFalse(parent.getChildAt(0) instanceof MapView);
        // A fresh layout pass lets the pending createMap complete.
        parent.requestLayout();
        ok(AppHarness.await(id));

        MapView first = map();
        // The map goes in at index 0, beneath everything, while the WebView stays the last child
        // and so draws on top.
        assertSame(first, parent.getChildAt(0));
        assertEquals(parent.getChildCount() - 1, parent.indexOfChild(web));
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) first.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);
        // The WebView and up to five ancestors must have no background, or they would cover the
        // map drawn beneath them.
        assertNull(web.getBackground());
        assertEquals(0, shadowOf(web).getBackgroundColor());
        ViewParent level = parent;
        for (int i = 0; i < 5 && level instanceof ViewGroup; i++, level = level.getParent()) assertNull(((View) level).getBackground());
        // mapZoneEndYPx defaults to 0.6 × the display height in pixels.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels * 0.6f,
                (float) ReflectionHelpers.getField(plugin, "mapZoneEndYPx"), 0.01f);
        com.yandex.mapkit.map.Map m = first.getMapWindow().getMap();
        assertEquals(55.0, m.getCameraPosition().getTarget().getLatitude(), 0);
        assertEquals(12f, m.getCameraPosition().getZoom(), 0);
        // The plugin's own collection is the first child of the map's root collection, so markers
        // and lines it adds live inside it.
        assertSame(objects(), m.getMapObjects().children.get(0));
        assertTrue(first.started && MapKitFactory.getInstance().started && first.isClickable());

        // A second createMap stops the first map, detaches it from the parent and puts the new map
        // at index 0.
        createMap();
        assertNotSame(first, map());
        assertFalse(first.started);
        assertNull(first.getParent());
        assertSame(map(), parent.getChildAt(0));
    }

    @Test
    public void touchRoutingSendsTheMapZoneToTheMapAndTapsBecomeMapTap() {
        // A call with no config at all is rejected even before a map exists.
        assertEquals("Missing touch routing config", err(call("setTouchRoutingConfig")));
        createMap();
        String taps = listen("mapTap");
        // Default: the map zone ends at 60% of the 470 px screen, 282 px.
        MapView map = map();
        // A true result means the touch went to the map. A down and up at the map's vertical
        // centre become a mapTap event carrying the camera target 55, 37.
        assertTrue(touch(MotionEvent.ACTION_DOWN, map.getHeight() / 2f));
        assertTrue(touch(MotionEvent.ACTION_UP, map.getHeight() / 2f));
        AppHarness.idle();
        JSONObject tap = AppHarness.reply(taps).optJSONObject("data");
        assertEquals(55.0, tap.optDouble("latitude"), 1e-6);
        assertEquals(37.0, tap.optDouble("longitude"), 1e-6);
        // y 300 is past the 282 px end of the zone. After that down, even a move inside the zone
        // is not routed.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 300));
        assertFalse(touch(MotionEvent.ACTION_MOVE, 100));

        // The start bound is inclusive and the end exclusive: 119 and 200 fall outside the 120 to
        // 200 zone, and 120 falls inside.
        ok(call("setTouchRoutingConfig", "mapZoneStartY", 120, "mapZoneEndY", 200));
        assertFalse(touch(MotionEvent.ACTION_DOWN, 119));
        assertTrue(touch(MotionEvent.ACTION_DOWN, 120));
        assertFalse(touch(MotionEvent.ACTION_DOWN, 200));
        ok(call("setTouchRoutingConfig", "uiZoneStartY", 400));
        // After uiZoneStartY 400, a down at 399 goes to the map even though it lies outside the
        // 120 to 200 zone set just before, and 400 does not.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 399));
        assertFalse(touch(MotionEvent.ACTION_DOWN, 400));
        // A zone of 2 px or less leaves the map unclickable.
        ok(call("setTouchRoutingConfig", "mapZoneStartY", 100, "mapZoneEndY", 102));
        assertFalse(map.isClickable());
        // The map keeps its full height; only its clickability changes.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, map.getLayoutParams().height);
    }

    @Test
    public void moveCameraKeepsTheZoomAndNeedsCoordinates() {
        // A missing longitude is rejected before the missing map is reported.
        assertEquals("Latitude and longitude are required", err(call("moveCamera", "latitude", 1.0)));
        createMap();
        // Without a zoom the camera keeps the 12 set by createMap.
        ok(call("moveCamera", "latitude", 48.0, "longitude", 37.8));
        CameraPosition c = map().getMapWindow().getMap().getCameraPosition();
        assertEquals(48.0, c.getTarget().getLatitude(), 0);
        assertEquals(12f, c.getZoom(), 0);
        // An explicit zoom replaces it, and animated false still moves the camera.
        ok(call("moveCamera", "latitude", 47.0, "longitude", 37.5, "zoom", 15, "animated", false));
        c = map().getMapWindow().getMap().getCameraPosition();
        assertEquals(37.5, c.getTarget().getLongitude(), 0);
        assertEquals(15f, c.getZoom(), 0);
    }

    @Test
    public void markersTakeTheirTypesStyleAndAreReplacedRemovedAndCleared() {
        assertEquals("Map not initialized", err(call("addMarker", "id", "a", "latitude", 1.0, "longitude", 2.0)));
        createMap();
        // With the map present, a missing longitude gives the combined ID, latitude and longitude
        // message.
        assertEquals("ID, latitude and longitude are required", err(call("addMarker", "id", "a", "latitude", 1.0)));
        assertEquals("d", ok(call("addMarker", "id", "d", "latitude", 48.0, "longitude", 37.8, "type", "driver", "rotation", 90)).optString("id"));
        // Reusing id d replaces the driver marker, so five adds leave four objects, with the
        // waiting d first.
        ok(call("addMarker", "id", "d", "latitude", 48.1, "longitude", 37.8, "type", "waiting", "rotation", 45));
        ok(call("addMarker", "id", "p", "latitude", 48.2, "longitude", 37.8, "type", "pickup", "rotation", 30));
        ok(call("addMarker", "id", "u", "latitude", 48.3, "longitude", 37.8, "type", "user"));
        ok(call("addMarker", "id", "x", "latitude", 48.4, "longitude", 37.8, "type", "unknown"));
        List<MapObject> all = objects().children;
        assertEquals(4, all.size());
        PlacemarkMapObject waiting = (PlacemarkMapObject) all.get(0), pickup = (PlacemarkMapObject) all.get(1);
        PlacemarkMapObject user = (PlacemarkMapObject) all.get(2), other = (PlacemarkMapObject) all.get(3);
        assertEquals(48.1, waiting.geometry.getLatitude(), 0);
        assertEquals(45f, waiting.direction, 0);
        // The type picks the z-index: waiting 16, pickup and unknown 20, user 22, driver 15. The
        // waiting icon is anchored at its centre (y 0.5), the pickup icon at its bottom edge (y
        // 1).
        assertEquals(16f, waiting.iconStyle.zIndex, 0);
        assertEquals(0.5f, waiting.iconStyle.anchor.y, 0);
        // The pickup marker ignores the rotation 30 sent with it.
        assertEquals(0f, pickup.direction, 0);
        assertEquals(1f, pickup.iconStyle.anchor.y, 0);
        assertEquals(20f, pickup.iconStyle.zIndex, 0);
        // Pickup and unknown icons differ in height, 168 px against 140 px.
        assertEquals(168, pickup.icon.bitmap.getHeight());
        assertEquals(22f, user.iconStyle.zIndex, 0);
        assertEquals(140, other.icon.bitmap.getHeight());
        assertEquals(20f, other.iconStyle.zIndex, 0);
        // Re-adding d removes the waiting marker and appends a driver, so the list becomes p, u,
        // x, d, with the driver at index 3.
        ok(call("addMarker", "id", "d", "latitude", 48.0, "longitude", 37.8, "type", "driver", "rotation", 90));
        assertEquals(15f, ((PlacemarkMapObject) all.get(3)).iconStyle.zIndex, 0);

        ok(call("removeMarker", "id", "p"));
        // Removing an unknown id succeeds; only a missing id fails.
        ok(call("removeMarker", "id", "none"));
        assertEquals("Marker ID is required", err(call("removeMarker")));
        // After p is removed, u, x and d remain.
        assertEquals(3, all.size());
        ok(call("clearMarkers"));
        assertTrue(all.isEmpty());
    }

    @Test
    public void polylinesAndTheRouteAreDrawnAndRemovedTogether() {
        createMap();
        assertEquals("Points are required", err(call("addPolyline")));
        assertEquals("At least 2 points are required", err(call("addPolyline", "points", "[[1,2]]")));
        // A line sent without an id gets the id polyline.
        assertEquals("polyline", ok(call("addPolyline", "points", "[[1,2],[3,4]]")).optString("id"));
        ok(call("addPolyline", "id", "a", "points", "[[1,2],[3,4]]"));
        // Re-adding id a replaces that line, so two lines remain: a with 3 points, red, width 3
        // and z-index 10.
        ok(call("addPolyline", "id", "a", "points", "[[5,6],[7,8],[9,10]]", "color", "#FF0000", "width", 3));
        List<MapObject> all = objects().children;
        assertEquals(2, all.size());
        PolylineMapObject a = (PolylineMapObject) all.get(1);
        assertEquals(3, a.geometry.getPoints().size());
        assertEquals(Color.RED, a.strokeColor);
        assertEquals(3f, a.strokeWidth, 0);
        assertEquals(10f, a.zIndex, 0);

        assertEquals("All coordinates are required", err(call("buildRoute", "fromLatitude", 48.0, "fromLongitude", 37.8, "toLatitude", 48.1)));
        JSONObject route = ok(call("buildRoute", "fromLatitude", 48.0, "fromLongitude", 37.8, "toLatitude", 48.1, "toLongitude", 37.8));
        // The distance matches 0.1° of latitude, about 11119.5 m. The duration is that distance at
        // 40 km/h: 11119.5 / 11.11 m/s ≈ 1000.8 s.
        assertEquals(11119.5, route.optDouble("distance"), 0.5);
        assertEquals(11119.5 / (40 / 3.6), route.optDouble("duration"), 0.5);
        // The points come back as a JSON string of [lat, lon] pairs, one pair per end of the
        // route.
        assertEquals("[[48,37.8],[48.1,37.8]]", route.optString("points"));
        // The route adds two polylines: a 12 px outline at z-index 9 beneath an 8 px line in
        // #FFD600.
        assertEquals(4, all.size());
        PolylineMapObject outline = (PolylineMapObject) all.get(2), line = (PolylineMapObject) all.get(3);
        assertEquals(12f, outline.strokeWidth, 0);
        assertEquals(9f, outline.zIndex, 0);
        assertEquals(8f, line.strokeWidth, 0);
        assertEquals(Color.parseColor("#FFD600"), line.strokeColor);
        // A second route replaces both of its lines, so the count stays at four.
        ok(call("buildRoute", "fromLatitude", 48.0, "fromLongitude", 37.8, "toLatitude", 48.2, "toLongitude", 37.8));
        assertEquals(4, all.size());
        // The stand-in router refuses a point off the globe with "no route ...", which maps to its own message.
        assertEquals("\u0420\u045a\u0420\u00b0\u0421\u0402\u0421\u20ac\u0421\u0402\u0421\u0453\u0421\u201a \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405. \u0420\u045f\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u040a\u0421\u201a\u0420\u00b5 \u0421\u201a\u0420\u0455\u0421\u2021\u0420\u0454\u0420\u0451 \u0420\u0455\u0421\u201a\u0420\u0457\u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0451 \u0420\u0405\u0420\u00b0\u0420\u00b7\u0420\u0405\u0420\u00b0\u0421\u2021\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f",
                err(call("buildRoute", "fromLatitude", 95.0, "fromLongitude", 37.8, "toLatitude", 48.1, "toLongitude", 37.8)));

        ok(call("addMarker", "id", "m", "latitude", 48.0, "longitude", 37.8));
        // removeRoute drops every polyline, the separately added ones too. Only the marker added
        // just before survives.
        ok(call("removeRoute"));
        assertEquals(1, all.size());
        assertTrue(all.get(0) instanceof PlacemarkMapObject);
    }

    @Test
    public void suggestWidensItsWindowsMergesWithoutRepeatsAndKeepsOnlyTheNewestQuery() throws Exception {
        createMap();
        // A one-letter query is refused.
        assertEquals("Query is too short", err(call("suggestAddresses", "query", "l")));
        // Near Gorlovka: the narrow window finds it first, the wider ones add Donetsk and Makeevka, the world the rest.
        String results = ok(call("suggestAddresses", "query", "Lenina", "latitude", 48.3, "longitude", 38.05)).optString("results");
        JSONArray found = new JSONArray(results);
        List<String> places = new ArrayList<>();
        for (int i = 0; i < found.length(); i++) places.add(found.getJSONObject(i).getString("subtitle"));
        // Results keep the order in which the widening windows found them, so the place nearest
        // the given point comes first.
        assertEquals(Arrays.asList("Gorlovka", "Donetsk", "Donetsk", "Makeevka", "Rostov-na-Donu", "Lugansk"), places);
        assertEquals(48.3006, found.getJSONObject(0).getDouble("lat"), 0);

        // Two queries are sent back to back without waiting for either.
        String older = send("suggestAddresses", "query", "Lenina");
        String newer = send("suggestAddresses", "query", "Nevskiy");
        // Polls in 1 ms steps, for up to about 5 s, until the counter reaches 3: one step for the
        // earlier call and one for each queued query.
        for (int i = 0; i < 5000 && YandexMapKitPlugin.getSuggestRequestCounter(plugin).get() < 3; i++) LockSupport.parkNanos(1_000_000);
        assertEquals("[{\"title\":\"Nevskiy prospekt\",\"subtitle\":\"Sankt-Peterburg\",\"lat\":59.9343,\"lon\":30.3351}]",
                ok(AppHarness.await(newer)).optString("results"));
        // Once the newer query has taken the counter, the older one is rejected rather than
        // answered.
        assertEquals("Superseded by a newer query", err(AppHarness.await(older)));

        // An error moves on to the next window; on the last one it rejects.
        PluginCall call = new PluginCall(app.handler(), "YandexMapKit", "s1", "suggestAddresses", new JSObject());
        List<BoundingBox> windows = Arrays.asList(new BoundingBox(new Point(0, 0), new Point(1, 1)), new BoundingBox(new Point(-90, -180), new Point(90, 180)));
        // A runner answering call s1 over two windows, a narrow box and then the whole world.
        PassRunner runner = new PassRunner(plugin, new JSONArray(), call, 3, windows, 7, "nevskiy", null, new HashSet<String>(), 5);
        new PassListener(runner, 0).onError(new com.yandex.runtime.Error("timeout"));
        // An error on the first window moves the runner to pass 1 instead of rejecting.
        assertEquals(1, runner.pass);
        new PassListener(runner, 1).onError(new com.yandex.runtime.Error("timeout"));
        assertEquals("Suggest error: timeout", err(AppHarness.await("s1")));
    }

    @Test
    public void userLocationAsksThePermissionAndSendsEachFix() {
        createMap();
        // While the permission is not granted, enableUserLocation asks for it and stays pending.
        String denied = send("enableUserLocation");
        for (int i = 0; i < 2000 && shadowOf(app.activity).getLastRequestedPermission() == null; i++) AppHarness.idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // A denial makes the pending call fail.
        app.answerPermissions(false);
        assertEquals("Location permission denied", err(AppHarness.await(denied)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission granted but no fix received yet, getCurrentLocation fails.
        assertEquals("Location not available yet", err(call("getCurrentLocation")));
        String updates = listen("locationUpdate");
        ok(call("enableUserLocation"));
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.01);
        fix.setLongitude(37.8);
        fix.setAccuracy(7);
        fix.setElapsedRealtimeNanos(1);
        // The simulated fix reaches the plugin as a locationUpdate event with its latitude and
        // accuracy, and becomes the current location.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
        AppHarness.idle();
        JSONObject update = AppHarness.reply(updates).optJSONObject("data");
        assertEquals(48.01, update.optDouble("latitude"), 0);
        assertEquals(7, update.optDouble("accuracy"), 0);
        assertEquals(37.8, ok(call("getCurrentLocation")).optDouble("longitude"), 0);
    }

    @Test
    public void hideShowViewportAndDestroy() {
        // With no map, setMapViewport still resolves, but its data carries success false.
        assertFalse(ok(call("setMapViewport", "fullscreen", true)).optBoolean("success"));
        createMap();
        MapView map = map();
        // Hiding sets the map to GONE and the WebView's background to white; showing sets it back
        // to 0.
        ok(call("hideMap"));
        assertEquals(View.GONE, map.getVisibility());
        assertEquals(Color.WHITE, shadowOf(web).getBackgroundColor());
        ok(call("showMap"));
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(0, shadowOf(web).getBackgroundColor());

        // Unless fullscreen is set, all four of left, top, width and height are needed.
        assertEquals("left, top, width and height are required when fullscreen=false", err(call("setMapViewport", "left", 1, "top", 2, "width", 3)));
        // Values are rounded (10.4 to 10, 20.6 to 21), a width of 0 becomes 1, and the box is
        // placed with START|TOP gravity.
        assertTrue(ok(call("setMapViewport", "left", 10.4, "top", 20.6, "width", 0, "height", 100)).optBoolean("success"));
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) map.getLayoutParams();
        assertEquals(Arrays.asList(10, 21, 1, 100, android.view.Gravity.START | android.view.Gravity.TOP), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height, lp.gravity));
        // fullscreen restores zero margins and -1, MATCH_PARENT, for both sizes.
        ok(call("setMapViewport", "fullscreen", true));
        assertEquals(Arrays.asList(0, 0, -1, -1), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));

        // destroy detaches the map, stops both the map and MapKit and clears the map's input
        // listeners. Afterwards setMapViewport again finds no map.
        ok(call("destroy"));
        assertNull(map.getParent());
        assertFalse(map.started || MapKitFactory.getInstance().started);
        assertTrue(map.getMapWindow().getMap().inputListeners.isEmpty());
        assertFalse(ok(call("setMapViewport", "fullscreen", true)).optBoolean("success"));
    }

    // The runnables that libraries beside the plugin post run the same code as the plugin's own lambdas.
    @Test
    public void runnablesRunThePluginsOwnSteps() throws Exception {
        createMap();
        List<String> ids = new ArrayList<>();
        int[] n = {0};
        // Each runnable gets a fresh call id r1, r2 and so on, recorded in ids so every reply can
        // be awaited at the end.
        java.util.function.Supplier<PluginCall> next = () -> {
            ids.add("r" + ++n[0]);
            return new PluginCall(app.handler(), "YandexMapKit", "r" + n[0], "m", new JSObject());
        };
        List<MapObject> all = objects().children;
        // Marker arguments add marker a with direction 10 at index 0.
        new YandexMapKitArgsRunnable(plugin, "a", 48.0, 37.8, "driver", 10f, next.get()).run();
        assertEquals(10f, ((PlacemarkMapObject) all.get(0)).direction, 0);
        new YandexMapKitCallRunnable(plugin, "l", "[[1,2],[3,4]]", next.get(), "#FF0000", 4f).run();
        assertEquals(4f, ((PolylineMapObject) all.get(1)).strokeWidth, 0);
        // Route arguments from 48, 37.8 to 48.1, 37.8 add the route's two lines.
        new YandexMapKitCallRunnable(plugin, 48.0, 37.8, 48.1, 37.8, next.get()).run();
        // Camera arguments move to 1, 2 at zoom 16 without animation.
        new YandexMapKitCallRunnable(plugin, 16f, false, 1.0, 2.0, next.get()).run();
        assertEquals(16f, map().getMapWindow().getMap().getCameraPosition().getZoom(), 0);
        // Viewport arguments with fullscreen false set a 70 px wide box at 5, 6.
        new YandexMapKitArgsRunnable(plugin, next.get(), false, 5.0, 6.0, 70.0, 80.0).run();
        assertEquals(70, map().getLayoutParams().width);
        // Action code 1 leaves the map GONE and code 4 makes it VISIBLE again.
        new YandexMapKitActionRunnable(plugin, next.get(), 1).run();
        assertEquals(View.GONE, map().getVisibility());
        new YandexMapKitActionRunnable(plugin, next.get(), 4).run();
        assertEquals(View.VISIBLE, map().getVisibility());
        AppHarness.idle();
        // After idling, marker a, line l and the route's two lines are present.
        assertEquals(4, all.size());
        new YandexMapKitActionRunnable(plugin, next.get(), 5).run();
        // Codes 5 and 0 run together leave the collection empty.
        new YandexMapKitActionRunnable(plugin, next.get(), 0).run();
        assertTrue(all.isEmpty());
        // A 2 px zone; DispatchRunnable with 2 must then leave the map's first child unclickable.
        ReflectionHelpers.setField(plugin, "mapZoneEndYPx", 102f);
        ReflectionHelpers.setField(plugin, "mapZoneStartYPx", 100f);
        new DispatchRunnable(2, plugin).run();
        assertFalse(((ViewGroup) map()).getChildAt(0).isClickable());
        // Code 6 leaves the map itself unclickable.
        new YandexMapKitActionRunnable(plugin, next.get(), 6).run();
        assertFalse(map().isClickable());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With both location permissions granted, code 2 creates the plugin's location manager.
        new YandexMapKitActionRunnable(plugin, next.get(), 2).run();
        assertNotNull(ReflectionHelpers.getField(plugin, "locationManager"));
        MapView old = map();
        // Code 3 swaps in a new map, and code 7 below leaves none.
        new YandexMapKitActionRunnable(plugin, next.get(), 3).run();
        assertNotSame(old, map());
        AppHarness.idle();
        new YandexMapKitActionRunnable(plugin, next.get(), 7).run();
        assertNull(map());

        // A real query first puts the counter at a current value. Each runner below is given that
        // value, as a newest query would be.
        ok(call("suggestAddresses", "query", "Nevskiy"));
        List<BoundingBox> world = Collections.singletonList(new BoundingBox(new Point(-90, -180), new Point(90, 180)));
        int current = YandexMapKitPlugin.getSuggestRequestCounter(plugin).get();
        for (int kind = 0; kind < 3; kind++) {
            PassRunner runner = new PassRunner(plugin, new JSONArray(), next.get(), current, world, 7, "nevskiy", null, new HashSet<String>(), 5);
            // Kinds 0 and 1 go through SuggestRetryRunnable and kind 2 through DispatchRunnable
            // with 0. Each must resolve its own call successfully.
            if (kind < 2) new SuggestRetryRunnable(new PassListener(runner, 0), kind).run();
            else new DispatchRunnable(0, runner).run();
        }
        for (String id : ids) {
            JSONObject r = AppHarness.await(id);
            assertTrue(id + " " + r, r.optBoolean("success"));
        }
        // The last runner searched only the world window for nevskiy and returns a single result.
        assertEquals(1, new JSONArray(AppHarness.reply(ids.get(ids.size() - 1)).getJSONObject("data").getString("results")).length());
    }
}
