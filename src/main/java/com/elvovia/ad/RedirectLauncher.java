/*
 * Starts an activity for a prepared intent from the interceptor's context, and keeps the ad and
 * beacon it came from alongside.
 */
package com.elvovia.ad;

import android.content.Intent;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.beacon.Beacon;

/**
 * Posted to the main looper for a REDIRECT beacon: opens the beacon URL's intent.
 */
public class RedirectLauncher extends SafeRunnable {

    public final AdWebViewController.WebViewRequestInterceptorImpl interceptor;
    public final Ad ad;
    public final Intent intent;
    public final Beacon beacon;

    public RedirectLauncher(AdWebViewController.WebViewRequestInterceptorImpl interceptor, Ad ad,
                            Intent intent, Beacon beacon) {
        this.interceptor = interceptor;
        this.ad = ad;
        this.intent = intent;
        this.beacon = beacon;
    }

    @Override
    public void safeRun() {
        // A failed start, such as no activity matching the intent, is caught by SafeRunnable.run
        // and logged rather than thrown into the looper.
        interceptor.context.startActivity(intent);
    }
}
