/*
 * Performs one beacon send as a background task, with UrlBuilder building the URL and HttpClient
 * making the GET.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.SafeRunnable;
import com.elvovia.ad.internal.UrlBuilder;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.http.HttpClient;

/**
 * Sends one beacon: a GET of its beacon URL.
 */
public class BeaconTask extends SafeRunnable {

    public final Beacon beacon;
    public final UrlBuilder urlBuilder;
    public final HttpClient client;

    public BeaconTask(Beacon beacon, UrlBuilder urlBuilder, HttpClient client) {
        this.beacon = beacon;
        this.urlBuilder = urlBuilder;
        this.client = client;
    }

    @Override
    public void safeRun() {
        // The Result is not checked, so a non-2xx answer or a network failure ends silently.
        client.request(urlBuilder.buildBeaconUrl(beacon), "GET", null);
    }
}
