/*
 * Drives the system bars on API 30 to 34 through the window's platform WindowInsetsController. The
 * behavior requested on hide is stored, then applied separately by applyBarsBehavior. Each
 * light-bar setter clears the matching legacy decor flag before setting the controller's
 * appearance bit.
 */
package view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import app.holder.TaggedHolder;
import insets.InsetsController;

/** API 30-34: the platform WindowInsetsController of the window. */
public class InsetsControllerApi30 extends InsetsController {
    public InsetsControllerApi30(Window window, TaggedHolder keyboard) {
        super(window, keyboard);
    }

    @Override
    public void hideSystemBars(int behavior) {
        // Only stored here, so a caller needs applyBarsBehavior as well for the behavior to reach
        // the controller.
        this.behavior = behavior;
        window.getInsetsController().hide(WindowInsets.Type.systemBars());
    }

    @Override
    public void applyBarsBehavior() {
        window.getInsetsController().setSystemBarsBehavior(behavior);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        // Runs first, so the decor flag is gone before the appearance is set.
        clearLegacyFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setAppearance(light, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        clearLegacyFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setAppearance(light, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    private void setAppearance(boolean light, int mask) {
        // Passing mask as the second argument limits the change to that one bit: light sets it,
        // and 0 clears it, leaving the other appearance bits alone.
        window.getInsetsController().setSystemBarsAppearance(light ? mask : 0, mask);
    }

    /** Before API 35 a light-bar flag left on the decor view by older code would override the appearance. */
    protected void clearLegacyFlag(int flag) {
        View decor = window.getDecorView();
        // Clears only the given bit of the decor view's visibility flags and keeps the rest.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~flag);
    }
}
