package com.elvovia.ad.internal.context;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CachedResource;

import java.util.Map;

/**
 * A loaded ad with its cached files, registered under an instance id while the page shows it.
 */
public class AdInstance {

    public final Ad ad;
    public final Map<AdResource, CachedResource> resourceCache;

    public AdInstance(Ad ad, Map<AdResource, CachedResource> resourceCache) {
        this.ad = ad;
        this.resourceCache = resourceCache;
    }
}
