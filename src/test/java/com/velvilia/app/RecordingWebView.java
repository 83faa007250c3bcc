package com.velvilia.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app evaluates (replies and events), not only the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> EVALUATED = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        EVALUATED.add(script);
        super.evaluateJavascript(script, callback);
    }
}
