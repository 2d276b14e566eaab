package com.elvovia.ad;

/**
 * Handed in by the app; told of each impression beacon that the ad page sends.
 */
public interface AdViewListener {
    void onImpression();
}
