package com.elvovia.ad.internal.ad;

import java.util.List;

/**
 * A candidate ad from the ad server's answer: json is the ad's own JSON text, sent to the page.
 */
public class Ad {

    public final String id;
    public final String slotId;
    public final String json;
    public final List<AdResource> resources;

    public Ad(String id, String slotId, String json, List<AdResource> resources) {
        this.id = id;
        this.slotId = slotId;
        this.json = json;
        this.resources = resources;
    }
}
