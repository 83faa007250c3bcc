/*
 * Works the bars before API 30 by toggling bits of the decor view's system-UI visibility. Hiding
 * stores the requested behavior, and applyBarsBehavior turns it into an immersive flag. Each
 * light-bar setter toggles one flag directly.
 */
package view;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import app.holder.TaggedHolder;
import insets.InsetsController;

/** Before API 30: the decor view's system-UI visibility flags. */
@SuppressWarnings("deprecation")
public class InsetsControllerLegacy extends InsetsController {
    public InsetsControllerLegacy(Window window, TaggedHolder keyboard) {
        super(window, keyboard);
    }

    @Override
    public void hideSystemBars(int behavior) {
        this.behavior = behavior;
        // Hides the status and navigation bars in a single visibility update.
        setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
    }

    /** The default shows swiped-in bars until dismissed, the transient one shows them briefly; other values neither. */
    @Override
    public void applyBarsBehavior() {
        // Both immersive flags are cleared first, so switching between behaviors never leaves both
        // set.
        setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, false);
        // For example, BEHAVIOR_DEFAULT leaves only IMMERSIVE set, while an unrecognized value
        // leaves both flags cleared.
        if (behavior == WindowInsetsControllerCompat.BEHAVIOR_DEFAULT) {
            setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE, true);
        } else if (behavior == WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE) {
            setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
        }
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    private void setFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Reads and rewrites the whole flag word. For example, turning LIGHT_STATUS_BAR on while
        // FULLSCREEN is set keeps both bits.
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
