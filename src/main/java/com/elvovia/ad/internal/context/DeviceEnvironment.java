/*
 * Describes the running app and device for ad requests, read afresh on each call.
 */
package com.elvovia.ad.internal.context;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceEnvironment {

    public final Context context;

    public DeviceEnvironment(Context context) {
        this.context = context;
    }

    /** The app and device that an ad request is made from. */
    public Map<String, String> current() {
        // LinkedHashMap keeps insertion order, so ad requests list pkg, os and model in that
        // order.
        Map<String, String> environment = new LinkedHashMap<>();
        environment.put("pkg", context.getPackageName());
        environment.put("os", Build.VERSION.RELEASE);
        environment.put("model", Build.MODEL);
        return environment;
    }
}
