package com.elvovia.ad;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;

public class ViewabilityUtil {
    /** True while the screen is on and the view and all its ancestors are shown. */
    public static boolean isVisible(Context context, View view) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive() && view.isShown();
    }
}
