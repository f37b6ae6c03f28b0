/*
 * Creates its WebView in code instead of from a layout, so the view has no id and is the content
 * view's only child; the page loads during onCreate.
 */
package com.quavotec.cooperTest;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

/**
 * Shows the app's privacy policy from res/raw/privacy_policy.html.
 */
public class WebViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_res/raw/privacy_policy.html");
    }
}
