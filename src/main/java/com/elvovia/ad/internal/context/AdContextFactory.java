/*
 * Holds the app id and a DeviceEnvironment built from the app's context, and makes AdContexts for
 * slot requests.
 */
package com.elvovia.ad.internal.context;

import android.content.Context;

import com.elvovia.ad.FiveAdFormat;

public class AdContextFactory {

    public final DeviceEnvironment environment;
    public final String appId;

    public AdContextFactory(Context context, String appId) {
        this.environment = new DeviceEnvironment(context);
        this.appId = appId;
    }

    /** The SDK config: the app id. */
    public String currentConfig() {
        return appId;
    }

    /**
     * Passes values straight through without checks, so a null format reaches the context
     * unchanged.
     */
    public AdContext createContext(String slotId, FiveAdFormat adFormat, boolean isTest,
                                   boolean isWebView) {
        return new AdContext(slotId, adFormat, isTest, isWebView);
    }
}
