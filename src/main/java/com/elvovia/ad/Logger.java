/*
 * Writes info-level messages to the platform log under the controller's tag.
 */
package com.elvovia.ad;

import android.util.Log;

public class Logger {
    public void log(String message) {
        Log.i(AdWebViewController.TAG, message);
    }
}
