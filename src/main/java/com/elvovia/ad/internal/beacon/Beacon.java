/*
 * One event of an ad reported by the page: its kind, the slot context and the page's v, pt and its
 * values, which UrlBuilder later turns into a beacon URL.
 */
package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.context.AdContext;

/**
 * One event of a shown ad, sent to the beacon URL.
 */
public class Beacon {

    public final Ad ad;
    public final AdContext context;
    public final BeaconType type;
    public final BeaconMode mode;
    /**
     * Sent as v=1 when true, otherwise as v=0.
     */
    public final boolean isCv;
    public final int pt;
    public final long its;
    /**
     * Not part of the beacon URL.
     */
    public final double progress;
    public boolean videoRedirect;
    /**
     * True for every new beacon, since no constructor parameter sets it.
     */
    public boolean reportToJs = true;

    public Beacon(Ad ad, AdContext context, BeaconType type, BeaconMode mode, boolean isCv,
                  boolean videoRedirect, int pt, long its, double progress) {
        this.ad = ad;
        this.context = context;
        this.type = type;
        this.mode = mode;
        this.isCv = isCv;
        this.videoRedirect = videoRedirect;
        this.pt = pt;
        this.its = its;
        this.progress = progress;
    }
}
