package com.elvovia.ad.internal.adselector;

public class AdSelector {

    public final AdFinder finder;
    /** The SDK config (the app id) that the finder is given. */
    public final String finderConfig;
    public final AdPreparer preparer;

    public AdSelector(AdFinder finder, String finderConfig, AdPreparer preparer) {
        this.finder = finder;
        this.finderConfig = finderConfig;
        this.preparer = preparer;
    }
}
