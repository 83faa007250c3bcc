/*
 * Shadows WebView to log every evaluated script into a static list and to give the view a real
 * size. This lets tests read what the app sent the page, and lets the Capacitor WebView lay out.
 */
package com.velvilia.app;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Keeps every script the app evaluates (replies and events), not only the last one. Robolectric's WebView
 * measures and lays out as 0x0; like a real one, this one fills what its parent offers.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static and shared by every WebView in the process. Tests read its last entry, so scripts
     * left by earlier tests do not matter.
     */
    public static final List<String> EVALUATED = new ArrayList<>();
    @RealObject private WebView real;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        EVALUATED.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void onMeasure(int w, int h) {
        // Takes the size from each MeasureSpec and ignores its mode, so the view fills whatever
        // its parent offers. setMeasuredDimension is protected on View, hence the reflective call.
        ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                ClassParameter.from(int.class, View.MeasureSpec.getSize(w)), ClassParameter.from(int.class, View.MeasureSpec.getSize(h)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Writes the bounds straight into View's fields and always reports a change.
        ReflectionHelpers.setField(real, "mLeft", left);
        ReflectionHelpers.setField(real, "mTop", top);
        ReflectionHelpers.setField(real, "mRight", right);
        ReflectionHelpers.setField(real, "mBottom", bottom);
        return true;
    }
}
