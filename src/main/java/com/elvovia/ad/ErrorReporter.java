/*
 * Logs any failure passed in as a warning with its stack trace, under the controller's tag.
 */
package com.elvovia.ad;

import android.util.Log;

public class ErrorReporter {
    public static void report(Throwable t) {
        Log.w(AdWebViewController.TAG, t);
    }
}
