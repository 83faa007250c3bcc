package app.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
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
    private static void layout(LayoutChangeListener l, View v, int oldLeft, int oldRight, int right) {
        l.onLayoutChange(v, 0, 0, right, 100, oldLeft, 0, oldRight, 100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void carouselRefreshesKeylinesAfterResizeOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        int[] layouts = {0};
        CarouselLayoutManager carousel = new CarouselLayoutManager() {
            @Override public void requestLayout() { layouts[0]++; }
        };
        layouts[0] = 0;
        LayoutChangeListener listener = new LayoutChangeListener(0, carousel);
        layout(listener, view, 20, 120, 100); // pure move
        assertEquals(0, layouts[0]);
        layout(listener, view, 0, 100, 150);
        assertEquals(1, layouts[0]);
    }

    @Test
    public void replayRecapturesTrackedViewAfterResizeOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        View older = new View(activity), tracked = new View(activity);
        List<View> captured = new ArrayList<>();
        d0_2 recorder = new d0_2() {
            @Override public void h(View view) { captured.add(view); }
        };
        recorder.g.add(new WeakReference<>(older));
        recorder.g.add(new WeakReference<>(tracked));
        LayoutChangeListener listener = new LayoutChangeListener(1, recorder);
        layout(listener, tracked, 20, 120, 100); // pure move
        layout(listener, older, 0, 100, 150); // not the view tracked last
        assertEquals(List.of(), captured);
        layout(listener, tracked, 0, 100, 150);
        assertEquals(List.of(tracked), captured);
    }
}
