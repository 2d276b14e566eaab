/*
 * A found ad together with the context it was requested for, carried from AdFinder.find into
 * preparation.
 */
package com.elvovia.ad.internal.context;

import com.elvovia.ad.internal.ad.Ad;

public class SelectedAd {

    public final AdContext context;
    public final Ad ad;

    public SelectedAd(AdContext context, Ad ad) {
        this.context = context;
        this.ad = ad;
    }
}
