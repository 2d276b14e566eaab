/*
 * Delivery mode of a beacon; NORMAL is the only one defined.
 */
package com.elvovia.ad.internal.beacon;

public enum BeaconMode {
    NORMAL
}
