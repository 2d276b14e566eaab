/*
 * Media ids from the server's webViewMediaIds array, handed to the page in the env answer.
 */
package com.elvovia.ad.internal.media_config;

import java.util.List;

public class MediaConfig {

    public final List<String> webViewMediaIds;

    public MediaConfig(List<String> webViewMediaIds) {
        this.webViewMediaIds = webViewMediaIds;
    }
}
