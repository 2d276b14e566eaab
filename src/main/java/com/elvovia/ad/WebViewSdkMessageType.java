/*
 * Numbers of the page's bridge message types; a number not listed here gets the invalid-request
 * answer, as the test's type 99 shows.
 */
package com.elvovia.ad;

/**
 * The "_" field of a bridge message.
 */
public enum WebViewSdkMessageType {
    REQUEST_ENV(1),
    REQUEST_AD(2),
    REQUEST_BEACON(3),
    REQUEST_PING(4),
    RELEASE_AD(5),
    LOG(6),
    SDK_SPECIFIED(7),
    ERROR(8);

    public final int value;

    WebViewSdkMessageType(int value) {
        this.value = value;
    }
}
