package com.elvovia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The app's and the WebView's side, for the example and the tests: an Activity showing a WebView,
 * and requests handed to the WebView's client as the WebView hands them.
 */
public class Page {

    public static class Activity extends android.app.Activity {
        public WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new WebView(this);
            setContentView(webView);
        }
    }

    public static WebResourceResponse send(WebView webView, final String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    public static byte[] body(WebResourceResponse response) throws IOException {
        return response.getData().readAllBytes();
    }
}
