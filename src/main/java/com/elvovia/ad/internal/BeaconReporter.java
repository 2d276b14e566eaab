package com.elvovia.ad.internal;

import com.elvovia.ad.SafeRunnable;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.bgtask.TaskRunner;
import com.elvovia.ad.internal.http.HttpClient;

/**
 * Sends beacons in the background: taskRunner runs them, context builds their URLs.
 */
public class BeaconReporter {

    public final TaskRunner taskRunner;
    public final UrlBuilder context;
    public final HttpClient client;

    public BeaconReporter(TaskRunner taskRunner, UrlBuilder context, HttpClient client) {
        this.taskRunner = taskRunner;
        this.context = context;
        this.client = client;
    }

    public void reportError(final ErrorBeacon errorBeacon) {
        taskRunner.enqueue(new SafeRunnable() {
            @Override
            public void safeRun() {
                client.request(context.buildErrorBeaconUrl(errorBeacon), "GET", null);
            }
        });
    }
}
