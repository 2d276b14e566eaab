package com.elvovia.ad.internal;

/**
 * Codes sent to the page as {"errorCode": n} and to the server in error beacons.
 */
public enum ErrorCode {
    NETWORK_ERROR(1),
    NO_AD(2),
    STORAGE_ERROR(3),
    WEBVIEW_INVALID_REQUEST(4),
    WEBVIEW_INVALID_RESPONSE(5),
    ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE(6),
    ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE(7),
    ENUM_UNKNOWN_BEACON_TYPE(8);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
