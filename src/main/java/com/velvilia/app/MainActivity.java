/*
 * Runs the app's Capacitor bridge screen. On creation it initializes MapKit once from a manifest
 * metadata key, registers four plugins, makes the window draw edge to edge on a dark background,
 * creates a high-importance notification channel, activates AppMetrica once and hides the system
 * bars. Two static flags carry the one-time initialization state across activity instances, and
 * the MapKit flag also gates forwarding of start and stop to MapKit. Immersive mode is reapplied
 * on focus gain, on leaving picture-in-picture and after every resume. The back button is handed
 * to the web layer as a DOM event instead of closing the screen.
 */
package com.velvilia.app;

import display.CutoutLayout;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.getcapacitor.BridgeActivity;
import com.velvilia.app.plugins.AppMetricaPlugin;
import com.velvilia.app.plugins.PipModePlugin;
import com.velvilia.app.plugins.TripMeterPlugin;
import com.velvilia.app.plugins.YandexMapKitPlugin;
import com.yandex.mapkit.MapKitFactory;

import insets.InsetsController;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import app.holder.TaggedHolder;

import callback.MergedCallback;

import androidx.core.view.ViewCompat;
import view.InsetsControllerLegacy;
import view.InsetsControllerApi30;
import view.InsetsControllerApi35;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends BridgeActivity {

    /**
     * Static, so it outlives the activity for the whole process; it is set only after MapKit
     * initialization succeeds, and onStart/onStop skip MapKit entirely while it is false.
     */
    public static boolean mapKitInitialized = false;
    /**
     * Set right after the first activation so later onCreate calls on recreated activities do not
     * activate AppMetrica again.
     */
    public static boolean appMetricaInitialized = false;

    /**
     * Picks a controller by running SDK: 35 and up, 30 to 34, or the legacy path below 30, all
     * wrapping the same decor view holder. Bars are hidden with the swipe-to-show-transiently
     * behavior, and false is passed to both light-bar setters.
     */
    public final void enableImmersiveMode() {
        View decorView = getWindow().getDecorView();
        InsetsController windowInsetsController;
        Window window = getWindow();

        TaggedHolder keyboardController = new TaggedHolder(decorView);

        int runningSdk = Build.VERSION.SDK_INT;

        // Полноэкранный режим
        if (runningSdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            windowInsetsController =  new InsetsControllerApi35(window, keyboardController);
        } else if (runningSdk >= Build.VERSION_CODES.R) {
            windowInsetsController =  new InsetsControllerApi30(window, keyboardController);
        } else {
            windowInsetsController =  new InsetsControllerLegacy(window, keyboardController);
        }

        windowInsetsController.hideSystemBars(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        windowInsetsController.applyBarsBehavior();
        windowInsetsController.setLightStatusBars(false);
        windowInsetsController.setLightNavigationBars(false);
        Log.d("MainActivity", "Immersive mode enabled");
    }

    @Override
    public void onBackPressed() {
        // While a bridge with a WebView exists, back only dispatches a window event and returns,
        // so the activity is never finished by back here; the default handling runs only without a
        // WebView.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('td:show-exit-dialog'));",
                null
            );
            return;
        }

        super.onBackPressed();
    }

    /**
     * Plugin registration and window setup come before super.onCreate, because Capacitor builds
     * the bridge from the already registered plugins inside that call.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (!MainActivity.mapKitInitialized) {
        String apiKey = "";

        try {
            // A missing metadata bundle or key leaves apiKey empty, and a lookup failure is only
            // logged, so both cases end in the missing-key branch below.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                apiKey = appInfo.metaData.getString("com.yandex.mobile.maps.apikey", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MainActivity", "Unable to read app metadata: " + e.getMessage());
        }

        // A whitespace-only key counts as missing. If initialize throws, the flag stays false, so
        // the next onCreate tries again.
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            try {
                MapKitFactory.setApiKey(apiKey);
                MapKitFactory.initialize(this);
                MainActivity.mapKitInitialized = true;
                // Tells the map plugin that MapKit was already initialized from here.
                YandexMapKitPlugin.markExternalMapKitInitialized();
                Log.d("MainActivity", "MapKit initialized successfully");
            } catch (Exception e) {
                Log.e("MainActivity", "Failed to initialize MapKit: " + e.getMessage());
            }
        } else {
            Log.e("MainActivity", "YANDEX_MAPKIT_API_KEY is missing. Set it via manifest placeholder.");
            }
        }

        registerPlugin(YandexMapKitPlugin.class);
        registerPlugin(PipModePlugin.class);
        registerPlugin(TripMeterPlugin.class);
        registerPlugin(AppMetricaPlugin.class);

        // Content is laid out under the status and navigation bars, which are made transparent.
        // The #171717 color on the window and decor view is what shows behind them and behind the
        // WebView, which is made transparent further down.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.parseColor("#171717")));
        getWindow().getDecorView().setBackgroundColor(android.graphics.Color.parseColor("#171717"));
        // Display cutouts exist only from API 28, so the cutout layout is applied only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CutoutLayout.apply(getWindow().getAttributes());
        }
        super.onCreate(savedInstanceState);

        // Runs on every onCreate; creating a channel with an existing ID does not reset the
        // importance or sound the user already has.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    "taxi_notifications_v2",
                    "Уведомления «Маршрут»",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Заказы, сообщения и события поездок");
            channel.enableVibration(true);
            channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new android.media.AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            );
            manager.createNotificationChannel(channel);
        }

        // Uses the application context so the SDK does not hold on to this activity, and
        // explicitly disables location tracking.
        if (!MainActivity.appMetricaInitialized) {
            // Инициализируем AppMetrica 1 раз
            // Автоматическое определение местоположения выключено явно.
            AppMetricaConfig config = AppMetricaConfig
                    .newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                    .withLocationTracking(false)
                    .build();
            AppMetrica.activate(getApplicationContext(), config);
            MainActivity.appMetricaInitialized = true;
            Log.i("MainActivity", "AppMetrica initialized without automatic location tracking");
        }

        // Runs after super.onCreate, once the bridge has set up the window content.
        enableImmersiveMode();

        // Any exception from reading or hiding the action bar is ignored, so a theme without one
        // does not break startup.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            } catch (Exception ignorable) {}


            // Применяем window insets к корневому view окна
            if (getBridge() != null && getBridge().getWebView() != null) {
            // A transparent WebView lets the dark window background show through while the page is
            // loading.
            android.webkit.WebView webView = getBridge().getWebView();

            // Прозрачный фон WebView
            webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            
            // Кодировка текста по умолчанию — UTF-8
            if (webView.getSettings() != null) {
                webView.getSettings().setDefaultTextEncodingName("UTF-8");
            }

            View rootView = getWindow().getDecorView();

            // The insets listener goes on the decor view, so insets are handled once for the whole
            // window.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, new MergedCallback(10, this));
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Only a gain of focus triggers it; losing focus leaves the bars as they are.
            enableImmersiveMode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwarded only when MapKit was initialized, so a missing key never leads to MapKit
        // calls. onStart calls MapKit after super, and onStop calls it before super.
        if (MainActivity.mapKitInitialized) {
            MapKitFactory.getInstance().onStart();
        }
    }

    @Override
    public void onStop() {
        if (MainActivity.mapKitInitialized) {
            MapKitFactory.getInstance().onStop();
        }
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        // The plugin decides whether to enter picture-in-picture before the default leave-hint
        // handling runs.
        PipModePlugin.enterPipOnLeaveHintIfNeeded(this);
        super.onUserLeaveHint();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Only leaving picture-in-picture reapplies immersive mode; entering it changes nothing
        // here.
        if (!isInPictureInPictureMode) {
            // При выходе из PIP возвращаем полноэкранный режим
            enableImmersiveMode();
        }
    }

    @Override
    public void onPostResume() {
        // Runs after every resume, including ones that do not change focus.
        super.onPostResume();
        // Убеждаемся, что полноэкранный режим активен
        enableImmersiveMode();
    }

}
