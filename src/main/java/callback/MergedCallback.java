/*
 * Window-insets listener that passes each insets object to the view's default handling and returns
 * what that handling gives back. It keeps mode and target as public fields.
 */
package callback;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window-insets listener picked by mode. Mode 10 (MainActivity's decor view) lets the root view
 * apply the window insets itself, so the edge-to-edge content keeps them.
 */
public final class MergedCallback implements OnApplyWindowInsetsListener {
    public final int mode;
    public final Object target;

    public MergedCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Neither mode nor target is read here, so every mode gets the same default dispatch.
        return ViewCompat.onApplyWindowInsets(view, insets);
    }
}
