/*
 * Checks that LayoutChangeListener reacts to a real change of width and ignores a view that only
 * moves. Kind 0 wraps a CarouselLayoutManager and is counted through setCarouselAlignment. Kind 1
 * wraps a d0_2 and is counted through its overridden h. The carousel test drives real layout
 * passes through an attached RecyclerView, while the recorder test calls onLayoutChange directly
 * through the layout helper.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.carousel.CarouselLayoutManager;
import io.sentry.android.replay.d0_2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutChangeListenerTest {
    /**
     * Reports a change whose new left is 0 and whose height stays 100, then runs the main looper
     * so any work the listener posted has run. For example, old 20..120 to new 0..100 keeps the
     * width at 100.
     */
    private static void layout(LayoutChangeListener l, View v, int oldLeft, int oldRight, int right) {
        l.onLayoutChange(v, 0, 0, right, 100, oldLeft, 0, oldRight, 100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void carouselRefreshesKeylinesAfterResizeOnly() {
        // The activity is set up so the RecyclerView is attached and really laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] aligned = {0};
        CarouselLayoutManager carousel = new CarouselLayoutManager() {
            @Override public void setCarouselAlignment(int alignment) {
                aligned[0]++;
                super.setCarouselAlignment(alignment);
            }
        };
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(carousel);
        recycler.addOnLayoutChangeListener(new LayoutChangeListener(0, carousel));
        FrameLayout root = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        root.addView(recycler, params);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // The first layout may already have set the alignment, so the count starts from zero only
        // after it.
        aligned[0] = 0;
        params.leftMargin = 20; // pure move
        recycler.setLayoutParams(params);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, recycler.getLeft());
        // A 20 px shift keeps the width at 100, so no alignment refresh happens.
        assertEquals(0, aligned[0]);
        params.width = 150;
        recycler.setLayoutParams(params);
        shadowOf(Looper.getMainLooper()).idle();
        // Widening from 100 to 150 triggers exactly one refresh.
        assertEquals(1, aligned[0]);
    }

    @Test
    public void replayRecapturesTrackedViewAfterResizeOnly() {
        // The activity is never set up; the views stay detached and the listener is driven by
        // hand.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        View older = new View(activity), tracked = new View(activity);
        List<View> captured = new ArrayList<>();
        d0_2 recorder = new d0_2() {
            @Override public void h(View view) { captured.add(view); }
        };
        // Two weak references are added, with tracked as the last entry.
        recorder.g.add(new WeakReference<>(older));
        recorder.g.add(new WeakReference<>(tracked));
        LayoutChangeListener listener = new LayoutChangeListener(1, recorder);
        layout(listener, tracked, 20, 120, 100); // pure move
        layout(listener, older, 0, 100, 150); // not the view tracked last
        assertEquals(List.of(), captured);
        layout(listener, tracked, 0, 100, 150);
        // Only the resize of the last tracked view is captured, and it is captured once.
        assertEquals(List.of(tracked), captured);
    }
}
