// Stand-in for Sentry session replay's window recorder (not served here): it tracks the root
// views it records and re-captures one when asked.
package io.sentry.android.replay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class d0_2 {
    /** Root views being recorded, the most recent last. */
    public final List<WeakReference<View>> g = new ArrayList<>();
    private Bitmap frame;

    /** Re-captures the view at its current size. */
    public void h(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
        frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
    }
}
