package com.elvovia.ad;

/**
 * The "__" field of an SDK_SPECIFIED bridge message.
 */
public enum WebViewSdkSpecifiedMessageType {
    REQUEST_RESOURCE(1),
    PRELOAD_IMAGE(2);

    public final int value;

    WebViewSdkSpecifiedMessageType(int value) {
        this.value = value;
    }
}
