package com.elvovia.ad.internal.context;

import com.elvovia.ad.FiveAdFormat;

/**
 * The slot and format that an ad or beacon is for.
 */
public class AdContext {

    public final String slotId;
    public final FiveAdFormat adFormat;
    public final boolean isTest;
    public final boolean isWebView;

    public AdContext(String slotId, FiveAdFormat adFormat, boolean isTest, boolean isWebView) {
        this.slotId = slotId;
        this.adFormat = adFormat;
        this.isTest = isTest;
        this.isWebView = isWebView;
    }
}
