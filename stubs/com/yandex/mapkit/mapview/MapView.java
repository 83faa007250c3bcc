// Stand-in for Yandex MapKit's MapView (not served here): a plain ViewGroup holding the SurfaceView
// the map renders into. It takes every touch itself; a touch that goes up where it went down is a
// tap on the map.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.yandex.mapkit.map.MapWindow;

public class MapView extends ViewGroup {
    private final MapWindow mapWindow = new MapWindow();
    private final int touchSlop;
    private float downX;
    private float downY;
    public boolean started;

    public MapView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addView(new SurfaceView(context));
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public void onStart() {
        // onStart and onStop only flip this flag in this stub; MapKit's MapView starts and stops
        // its rendering with them.
        started = true;
    }

    public void onStop() {
        started = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
            && Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
            mapWindow.getMap().tap(event.getX(), event.getY(), getWidth(), getHeight());
        }
        return true;
    }
}
