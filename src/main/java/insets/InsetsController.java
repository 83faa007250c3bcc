/*
 * Base class for per-SDK system-bar controllers. Subclasses implement hiding the bars, their
 * behaviour and light-bar styling for the window they are given. The window and the keyboard
 * holder are fixed at construction, and behavior is the only state that can change.
 */
package insets;

import android.view.Window;

import app.holder.TaggedHolder;

/**
 * Hides and styles a window's system bars. Subclasses pick the platform API for their SDK level;
 * the holder carries the software-keyboard controller of the window's decor view.
 */
public abstract class InsetsController {
    protected final Window window;
    protected final TaggedHolder keyboard;
    /** The behaviour given to hideSystemBars, applied by applyBarsBehavior. */
    protected int behavior;

    protected InsetsController(Window window, TaggedHolder keyboard) {
        this.window = window;
        this.keyboard = keyboard;
    }

    /** Hides the status and navigation bars; behavior is how swiped-in bars behave afterwards. */
    public abstract void hideSystemBars(int behavior);

    public abstract void applyBarsBehavior();

    public abstract void setLightStatusBars(boolean light);

    public abstract void setLightNavigationBars(boolean light);
}
