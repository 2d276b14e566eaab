package com.elvovia.ad;

/**
 * The "af" field of a bridge message.
 */
public enum FiveAdFormat {
    BANNER(1),
    INTERSTITIAL(2),
    VIDEO_REWARD(3);

    public final int value;

    FiveAdFormat(int value) {
        this.value = value;
    }

    /** Null for an unknown value. */
    public static FiveAdFormat get(int value) {
        for (FiveAdFormat format : values()) {
            if (format.value == value) {
                return format;
            }
        }
        return null;
    }
}
