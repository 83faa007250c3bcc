/*
 * Binds a sheet view to the insets captured when the callback is made; both are final. The
 * dialog's window is attached later through setWindow.
 */
package sheet;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsCompat;

/** The sheet callback bound to the insets it was made for and to the dialog's window. */
public class InsetsCallback {
    public final View bottomSheet;
    public final WindowInsetsCompat insets;
    /**
     * Null until setWindow is called, so getWindow returns null before that.
     */
    private Window window;

    public InsetsCallback(View bottomSheet, WindowInsetsCompat insets) {
        this.bottomSheet = bottomSheet;
        this.insets = insets;
    }

    public Window getWindow() {
        return window;
    }

    public void setWindow(Window window) {
        this.window = window;
    }
}
