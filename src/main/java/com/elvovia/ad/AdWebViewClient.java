/*
 * Adapts a WebView's resource callbacks to a WebViewRequestInterceptor: both overloads forward
 * unchanged, so whatever the interceptor answers goes back to the WebView, including null to let
 * it load normally.
 */
package com.elvovia.ad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Installed by setupInterceptor when overrideClient is set: hands every request to the interceptor.
 */
public class AdWebViewClient extends WebViewClient {

    public final AdWebViewController controller;
    public final WebViewRequestInterceptor interceptor;

    public AdWebViewClient(AdWebViewController controller, WebViewRequestInterceptor interceptor) {
        this.controller = controller;
        this.interceptor = interceptor;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return interceptor.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Older platform versions call this URL-only form, so it forwards as well.
        return interceptor.shouldInterceptRequest(view, url);
    }
}
