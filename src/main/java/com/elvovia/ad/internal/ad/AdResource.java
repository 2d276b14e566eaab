package com.elvovia.ad.internal.ad;

/**
 * A file that an ad shows, cached before the ad is loaded.
 */
public class AdResource {

    public final String url;

    public AdResource(String url) {
        this.url = url;
    }
}
