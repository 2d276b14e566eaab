package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdContext;

/**
 * A failure reported to the server; ad is null when no ad was found.
 */
public class ErrorBeacon {

    public final Ad ad;
    public final AdContext context;
    public final ErrorInfo error;
    public final String message;
    public final long its;

    public ErrorBeacon(Ad ad, AdContext context, ErrorInfo error, String message, long its) {
        this.ad = ad;
        this.context = context;
        this.error = error;
        this.message = message;
        this.its = its;
    }
}
