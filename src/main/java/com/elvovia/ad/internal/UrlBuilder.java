/*
 * Builds each server URL by parsing the base URL, appending one path segment and adding query
 * parameters; Uri.Builder encodes every segment and value.
 */
package com.elvovia.ad.internal;

import android.net.Uri;

import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.context.EnvironmentContext;

import java.util.Map;

/**
 * Builds the ad server's URLs (/ad, /beacon, /error) under the server URL, a setting.
 */
public class UrlBuilder {

    public final String serverUrl;

    public UrlBuilder(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * The app id comes first, then each environment entry in the map's own order; for app test-app
     * the URL starts /ad?app=test-app&pkg=.
     */
    public String buildAdRequest(EnvironmentContext environmentContext) {
        Uri.Builder builder = Uri.parse(serverUrl).buildUpon().appendPath("ad")
                .appendQueryParameter("app", environmentContext.config);
        for (Map.Entry<String, String> entry : environmentContext.environment.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    /**
     * Parameters always come in the order t, ad, sl, af, v, pt, its, e.g.
     * /beacon?t=1&ad=ad-a&sl=slot-a&af=1&v=1&pt=2&its=123; a beacon with a null format throws
     * here.
     */
    public String buildBeaconUrl(Beacon beacon) {
        return Uri.parse(serverUrl).buildUpon().appendPath("beacon")
                .appendQueryParameter("t", String.valueOf(beacon.type.value))
                .appendQueryParameter("ad", beacon.ad.id)
                .appendQueryParameter("sl", beacon.context.slotId)
                .appendQueryParameter("af", String.valueOf(beacon.context.adFormat.value))
                .appendQueryParameter("v", beacon.isCv ? "1" : "0")
                .appendQueryParameter("pt", String.valueOf(beacon.pt))
                .appendQueryParameter("its", String.valueOf(beacon.its))
                .build().toString();
    }

    /**
     * Only code, slot and format are sent, e.g. /error?code=2&sl=slot-none&af=1 for NO_AD on a
     * banner slot.
     */
    public String buildErrorBeaconUrl(ErrorBeacon errorBeacon) {
        return Uri.parse(serverUrl).buildUpon().appendPath("error")
                .appendQueryParameter("code", String.valueOf(errorBeacon.error.getCode().toInt()))
                .appendQueryParameter("sl", errorBeacon.context.slotId)
                .appendQueryParameter("af", String.valueOf(errorBeacon.context.adFormat.value))
                .build().toString();
    }
}
