/*
 * Two steps of ad selection: find picks a cached candidate for a slot, and load turns a prepared
 * ad into the AdInstance that is shown; both answer with a Result.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdInstance;
import com.elvovia.ad.internal.context.LoadContext;
import com.elvovia.ad.internal.context.SelectedAd;
import com.elvovia.ad.internal.util.Result;

public class AdFinder {

    public final CacheManager cacheManager;

    public AdFinder(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /** The first cached ad for the context's slot as a SelectedAd, NO_AD when there is none. */
    public Result find(AdContext context, String config) {
        // Reads one state snapshot. Its list stays empty until CacheManager.update succeeds, so
        // find answers NO_AD before then.
        for (Ad ad : cacheManager.getState().ads) {
            // Only the slot is compared, so the server's order picks among several ads for one
            // slot.
            if (ad.slotId.equals(context.slotId)) {
                return Result.success(new SelectedAd(context, ad));
            }
        }
        return Result.failure(new ErrorInfo(ErrorCode.NO_AD));
    }

    /** The AdInstance of a prepared ad. */
    public Result load(LoadContext loadContext, SelectedAd selectedAd, boolean isTest) {
        // Never fails; the resource map from prepare is passed on as is.
        return Result.success(new AdInstance(selectedAd.ad, loadContext.resourceCache));
    }
}
