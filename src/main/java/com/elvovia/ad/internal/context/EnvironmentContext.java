/*
 * Device entries plus the SDK config, which UrlBuilder.buildAdRequest turns into the ad request's
 * query.
 */
package com.elvovia.ad.internal.context;

import java.util.Map;

public class EnvironmentContext {

    public final Map<String, String> environment;
    public final String config;

    public EnvironmentContext(Map<String, String> environment, String config) {
        this.environment = environment;
        this.config = config;
    }
}
