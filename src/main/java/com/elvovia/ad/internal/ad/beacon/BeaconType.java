/*
 * Maps the page's beacon numbers to beacon kinds and rejects numbers that have no kind.
 */
package com.elvovia.ad.internal.ad.beacon;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.CodedException;

/**
 * The "t" field of a REQUEST_BEACON message.
 */
public enum BeaconType {
    IMPRESSION(1),
    VIMP(2),
    VIEW_THROUGH(3),
    CLICK(4),
    REDIRECT(5);

    public final int value;

    BeaconType(int value) {
        this.value = value;
    }

    public static BeaconType fromInt(int value) throws CodedException {
        for (BeaconType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Unknown numbers throw instead of yielding null; e.g. 99 gives the message
        // ENUM_UNKNOWN_BEACON_TYPE: 99.
        throw new CodedException(ErrorCode.ENUM_UNKNOWN_BEACON_TYPE, value);
    }
}
