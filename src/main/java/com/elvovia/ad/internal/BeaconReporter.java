/*
 * Sends error beacons off the caller's thread by queueing a task that builds the /error URL and
 * requests it with a GET.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.SafeRunnable;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.bgtask.TaskRunner;
import com.elvovia.ad.internal.http.HttpClient;

/**
 * Sends beacons in the background: taskRunner runs them, urlBuilder builds their URLs.
 */
public class BeaconReporter {

    public final TaskRunner taskRunner;
    public final UrlBuilder urlBuilder;
    public final HttpClient client;

    public BeaconReporter(TaskRunner taskRunner, UrlBuilder urlBuilder, HttpClient client) {
        this.taskRunner = taskRunner;
        this.urlBuilder = urlBuilder;
        this.client = client;
    }

    /**
     * Returns at once. The request runs later on the runner's one thread, after anything queued
     * earlier, and its Result is dropped, so failures are not retried.
     */
    public void reportError(final ErrorBeacon errorBeacon) {
        taskRunner.enqueue(new SafeRunnable() {
            @Override
            public void safeRun() {
                client.request(urlBuilder.buildErrorBeaconUrl(errorBeacon), "GET", null);
            }
        });
    }
}
