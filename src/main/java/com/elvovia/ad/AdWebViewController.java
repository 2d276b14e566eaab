/*
 * Bridges ad pages running in Android WebViews to the ad SDK. The controller sets up a WebView,
 * starts a main-thread poll that tells the page script whether the view is viewable, and either
 * installs its own WebViewClient or hands back a shared request interceptor. The interceptor
 * answers two kinds of request. One is a single script URL, which it replaces with a fetched
 * variant. The other is a bridge URL carrying a URL-encoded JSON message whose integer type
 * selects a handler for environment data, ad selection, resource files, beacons, pings or
 * releases. An ad request registers an AdInstance under a fresh instance id in a concurrent map,
 * and later resource, beacon and release messages look up that id, so they work only after the ad
 * request that created it and until its release.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elvovia.ad.internal.BeaconReporter;
import com.elvovia.ad.internal.Charsets;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.UrlBuilder;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.adselector.AdFinder;
import com.elvovia.ad.internal.adselector.AdPreparer;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.BeaconMode;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.bgtask.BeaconTask;
import com.elvovia.ad.internal.bgtask.TaskRunner;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdContextFactory;
import com.elvovia.ad.internal.context.AdInstance;
import com.elvovia.ad.internal.context.EnvironmentContext;
import com.elvovia.ad.internal.context.LoadContext;
import com.elvovia.ad.internal.context.SelectedAd;
import com.elvovia.ad.internal.exception.CodedException;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.Result;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the collaborators shared by every WebView it sets up. The interceptor and the ad instance
 * map are created once and reused, so instances registered through one WebView are visible to
 * requests from another.
 */
public class AdWebViewController {

    public static final String TAG = "com.elvovia.ad.AdWebViewController";

    /**
     * Bound to the main looper, so the viewability poll and each of its reposts run on the UI
     * thread, where the WebView and view geometry calls are made.
     */
    public final Handler handler;
    public final Context context;
    public final AdContextFactory contextFactory;
    public final CacheManager cacheManager;
    public final AdSelector adSelector;
    public final BeaconReporter beaconReporter;
    public final AdViewListener viewListener;
    public final UrlBuilder urlBuilder;
    public final HttpClient httpClient;
    public final Logger logger;
    /**
     * Created lazily by the first setupInterceptor call that reaches API 21 or later, then reused
     * by every later call.
     */
    public WebViewRequestInterceptor interceptor = null;
    // key: instanceId. Concurrent, as WebViews send bridge requests on their own threads.
    public final Map<String, AdInstance> adInstances = new ConcurrentHashMap<>();

    public AdWebViewController(Context context, AdContextFactory contextFactory,
                        CacheManager cacheManager, AdSelector adSelector,
                        BeaconReporter beaconReporter, AdViewListener viewListener,
                        UrlBuilder urlBuilder, HttpClient httpClient,
                        Logger logger) {
        this.context = context;
        this.contextFactory = contextFactory;
        this.cacheManager = cacheManager;
        this.adSelector = adSelector;
        this.beaconReporter = beaconReporter;
        this.viewListener = viewListener;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
        this.logger = logger;

        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the real collaborators for the app id and ad server URL, and fetches the
     * ad server's state in the background.
     */
    public static AdWebViewController start(Context context, String appId, String serverUrl,
                                            AdViewListener viewListener) {
        // This HttpClient and UrlBuilder are shared by the cache, the beacon reporter and the
        // controller, so ad fetches, beacons and bridge calls all use the same server URL.
        HttpClient httpClient = new HttpClient();
        final UrlBuilder urlBuilder = new UrlBuilder(serverUrl);
        final AdContextFactory contextFactory = new AdContextFactory(context, appId);
        final CacheManager cacheManager = new CacheManager(context.getCacheDir(), httpClient);
        final Logger logger = new Logger();
        BeaconReporter beaconReporter = new BeaconReporter(new TaskRunner(), urlBuilder, httpClient);
        // The cache refresh runs on the beacon reporter's task runner rather than the caller's
        // thread, so start returns without waiting. A failed Result is only logged.
        beaconReporter.taskRunner.enqueue(new SafeRunnable() {
            @Override
            public void safeRun() throws JSONException {
                Result result = cacheManager.update(urlBuilder.buildAdRequest(new EnvironmentContext(
                        contextFactory.environment.current(), contextFactory.currentConfig())));
                if (!result.success) {
                    logger.log(result.error.getDescription());
                }
            }
        });
        // The finder and the preparer share the CacheManager that the queued update writes to.
        AdSelector adSelector = new AdSelector(new AdFinder(cacheManager),
                contextFactory.currentConfig(), new AdPreparer(cacheManager));
        return new AdWebViewController(context, contextFactory, cacheManager, adSelector,
                beaconReporter, viewListener, urlBuilder, httpClient, logger);
    }

    /**
     * Enables JavaScript and media autoplay, starts the viewability poll, and returns the
     * interceptor through which the caller must route shouldInterceptRequest. It returns null in
     * three cases: a null view, API levels below 21 (checked before the poll starts), and
     * overrideClient, where an AdWebViewClient wrapping the interceptor is installed instead.
     */
    public WebViewRequestInterceptor setupInterceptor(final WebView webView,
                                                               final boolean overrideClient) {
        if (webView == null) {
            return null;
        }

        final WebSettings settings = webView.getSettings();
        //noinspection SetJavaScriptEnabled
        settings.setJavaScriptEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists from API 17, so older devices keep the
        // platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Interception based on WebResourceRequest needs API 21. Below it the settings are
        // applied, but no poll or interceptor is set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;

        if (interceptor == null) {
            interceptor = new WebViewRequestInterceptorImpl(
                    context, contextFactory, cacheManager, adSelector, beaconReporter,
                    viewListener, urlBuilder, httpClient, logger, adInstances);
        }

        // Polls the view's visibility and reports changes to the page script.
        final SafeRunnable poll = new SafeRunnable() {
            // Holds the last state sent to the page and starts false, so nothing is written to the
            // page until the view first becomes viewable.
            private boolean viewable = false;
            @Override
            public void safeRun() {
                final Context context = webView.getContext();
                boolean visible = false;
                if (context != null) {
                    visible = ViewabilityUtil.isVisible(context, webView);
                }
                // This local shadows the field: the field keeps the previous tick's result, while
                // the local holds this tick's area test.
                boolean viewable = false;
                ViewParent parent = webView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup parentViewGroup = (ViewGroup) parent;
                    // Half of the parent's area. Example: a 1000x600 parent gives 300000, so an
                    // 800x400 visible rect (320000) passes, while a 600x500 rect (300000) fails
                    // because the test is strictly greater.
                    int viewableAreaThreshold = parentViewGroup.getWidth() * parentViewGroup.getHeight() / 2;
                    Rect viewableRect = new Rect();
                    int viewableArea = 0;

                    // getGlobalVisibleRect returns false when no part of the view is on screen,
                    // and the non-negative corner checks also leave the area at zero when any edge
                    // has a negative coordinate.
                    if (webView.getGlobalVisibleRect(viewableRect) &&
                            viewableRect.left >= 0 && viewableRect.right >= 0 &&
                            viewableRect.top >= 0 && viewableRect.bottom >= 0) {
                        viewableArea =
                                (viewableRect.right - viewableRect.left) *
                                (viewableRect.bottom - viewableRect.top);

                    }
                    if (viewableArea > viewableAreaThreshold) {
                        viewable = true;
                    }
                }
                // Both the visibility check and the area rule must hold to count as viewable.
                visible = visible && viewable;
                // Only transitions are pushed to the page, so a steady state costs no loadUrl
                // call.
                if (visible && !this.viewable) {
                    webView.loadUrl("javascript:window.five__document_viewable = true;");
                } else if (!visible && this.viewable) {
                    webView.loadUrl("javascript:window.five__document_viewable = false;");
                }

                this.viewable = visible;
                // Re-runs every 200 ms while the view is in a window; attaching it starts it again.
                if (webView.isAttachedToWindow()) {
                    // Once the view is detached no repost happens, and the chain stops until the
                    // attach listener restarts it.
                    handler.postDelayed(this, 200);
                }
            }
        };
        // First run. If the view is not attached yet, it runs once and stops, and the attach
        // listener starts it again later.
        handler.post(poll);
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Removing pending runs first keeps a single poll chain per view, even when a
                // detach and reattach happen before the last repost fires.
                handler.removeCallbacks(poll);
                handler.post(poll);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });

        // The client wraps both this controller and the interceptor, so the caller gets null and
        // has nothing to route.
        if (overrideClient) {
            webView.setWebViewClient(new AdWebViewClient(this, interceptor));
            return null;
        }

        return interceptor;
    }

    /**
     * Handles the requests routed from the WebView. Bad bridge input becomes a JSON body with a
     * numeric errorCode rather than an exception thrown to the WebView.
     */
    public static class WebViewRequestInterceptorImpl implements WebViewRequestInterceptor {

        public final AdContextFactory contextFactory;
        public final CacheManager cacheManager;
        public final BeaconReporter beaconReporter;
        public final Context context;
        public final AdViewListener viewListener;
        public final UrlBuilder urlBuilder;
        public final HttpClient httpClient;
        public final AdSelector adSelector;
        public final Logger logger;
        public final Map<String, AdInstance> adInstances;

        public WebViewRequestInterceptorImpl(Context context, AdContextFactory contextFactory,
                                      CacheManager cacheManager,
                                      AdSelector adSelector,
                                      BeaconReporter beaconReporter,
                                      AdViewListener viewListener,
                                      UrlBuilder urlBuilder,
                                      HttpClient httpClient,
                                      Logger logger,
                                      Map<String, AdInstance> adInstances) {
            this.context = context;
            this.contextFactory = contextFactory;
            this.cacheManager = cacheManager;
            this.adSelector = adSelector;
            this.beaconReporter = beaconReporter;
            this.viewListener = viewListener;
            this.urlBuilder = urlBuilder;
            this.httpClient = httpClient;
            this.logger = logger;
            this.adInstances = adInstances;
        }

        /**
         * Any throw from the string-based handler, on either branch, is reported and answered with
         * null, which lets the WebView load the URL itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            try {
                return shouldInterceptRequest(webView, request.getUrl().toString());
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return null;
            }
        }

        /**
         * Returns null for any URL that is neither the replaced script nor a bridge call, so
         * ordinary page loads go to the network untouched.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String urlStr) {
            // A request for this script is answered with a different script, fetched synchronously
            // on the WebView's request thread. A failed fetch becomes an error JSON body in place
            // of the script.
            if (urlStr.contains("//cdn.adsdk.example/adsbyvendor.js")) {
                Result result = httpClient.request(
                        "https://cdn.adsdk.example/adsbyvendorwv.js",
                        "GET",
                        null);
                if (!result.success) {
                    return createErrorResponse(result.error);
                }
                HttpResponse res = (HttpResponse) result.value;
                byte[] bytes;
                // The raw body is preferred. Text is encoded with the SDK's default charset only
                // when no bytes are present.
                if (res.body != null) {
                    bytes = res.body;
                } else {
                    String str = res.bodyText;
                    if (str != null) {
                        bytes = str.getBytes(Charsets.DEFAULT);
                    } else {
                        bytes = null;
                    }
                }

                return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(bytes));
            } else if (urlStr.contains("_/_fivewv_/_")) {
                // get string part after the url.
                String path = urlStr.substring(urlStr.lastIndexOf('/') + 2);
                // For a URL ending in /_/_fivewv_/_%7B...%7D, the last '/' is the one before
                // '_%7B', so the +2 above skips both '/' and '_' and leaves just the encoded JSON.
                // This relies on URLEncoder having escaped every '/' inside the payload.
                String message;
                try {
                    // A malformed percent escape makes decode throw, which is answered as an
                    // invalid request.
                    message = URLDecoder.decode(path, "UTF-8");
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                    return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }
                JSONObject messageJson;
                try {
                    messageJson = new JSONObject(message);
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                    return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }
                try {
                    // Field "_" holds the message type, matched by its integer value rather than
                    // its ordinal. An unmatched value throws a CodedException, which the outer
                    // catch turns into an invalid-request response.
                    int messageTypeInt = messageJson.getInt("_");
                    WebViewSdkMessageType messageType = null;
                    WebViewSdkMessageType[] values = WebViewSdkMessageType.values();
                    for (int i = 0; i < values.length; ++i) {
                        if (values[i].value == messageTypeInt) {
                            messageType = values[i];
                            break;
                        }
                    }
                    if (messageType == null) {
                        throw new CodedException(ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE, messageTypeInt);
                    }
                    switch (messageType) {
                        case SDK_SPECIFIED: {
                            // Only SDK_SPECIFIED messages carry a second type, in field "__".
                            return handleSdkSpecified(messageJson);
                        }
                        case REQUEST_ENV: {
                            return createEnvResponse();
                        }
                        case REQUEST_AD: {
                            return handleAdRequest(messageJson);
                        }
                        case REQUEST_BEACON: {
                            return handleBeacon(messageJson);
                        }
                        case REQUEST_PING: {
                            // A ping gets a fixed image body rather than JSON.
                            return createPixelResponse();
                        }
                        case RELEASE_AD: {
                            String instanceId;
                            try {
                                instanceId = messageJson.getString("iid");
                            } catch (Throwable t) {
                                ErrorReporter.report(t);
                                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                            }
                            // Removing an unknown or already released id does nothing. Afterwards,
                            // resource and beacon requests for that id fail as invalid.
                            adInstances.remove(instanceId);
                            return createEmptyResponse();
                        }
                        // Log and error messages from the page are acknowledged with an empty body
                        // and otherwise ignored.
                        case LOG: {
                            return createEmptyResponse();
                        }
                        case ERROR: {
                            return createEmptyResponse();
                        }
                        default: {
                            return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                        }
                    }
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                    return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }
            } else {
                return null;
            }

        }

        /**
         * Serves the files of a registered ad instance for resource and preload-image messages.
         * Any other known sub-type gets an empty body, and an unknown sub-type gets an
         * invalid-request error.
         */
        public final WebResourceResponse handleSdkSpecified(JSONObject messageJson) {
            int messageTypeInt;
            WebViewSdkSpecifiedMessageType messageType;
            try {
                messageTypeInt = messageJson.getInt("__");
                messageType = null;
                WebViewSdkSpecifiedMessageType[] values = WebViewSdkSpecifiedMessageType.values();
                for (int i = 0; i < values.length; ++i) {
                    if (values[i].value == messageTypeInt) {
                        messageType = values[i];
                        break;
                    }
                }
                if (messageType == null) {
                    throw new CodedException(ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE, messageTypeInt);
                }
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            switch (messageType) {
                case REQUEST_RESOURCE:
                case PRELOAD_IMAGE: {
                    String instanceId;
                    String localPath;
                    try {
                        instanceId = messageJson.getString("iid");
                        localPath = messageJson.getString("lp");
                    } catch (Throwable t) {
                        ErrorReporter.report(t);
                        return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                    }
                    // The instance id must come from an earlier ad response and must not have been
                    // released since.
                    AdInstance adInstance = adInstances.get(instanceId);
                    if (adInstance == null) {
                        return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                    }
                    if (localPath == null) {
                        return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                    }

                    // only files that belong to the ad's cached resources are served
                    for (AdResource resource : adInstance.ad.resources) {
                        // Resources missing from the instance's cache are skipped. A path is
                        // served only when it equals the local path recorded for one of the ad's
                        // own resources, and any other path gets an invalid-request error even if
                        // the file exists.
                        CachedResource item = adInstance.resourceCache.get(resource);
                        if (item == null) continue;
                        if (localPath.equals(item.getLocalPath())) {

                            WebResourceResponse response;

                            try {
                                // The MIME type comes from the path's extension. For an unknown
                                // extension MimeTypeMap returns null, and the response then
                                // carries no type.
                                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                        MimeTypeMap.getFileExtensionFromUrl(localPath));
                                response = new WebResourceResponse(
                                        mimeType, "binary", new FileInputStream(new File(localPath)));
                            } catch (Throwable t) {
                                // A file that cannot be opened becomes a STORAGE_ERROR body rather
                                // than an invalid-request one.
                                ErrorReporter.report(t);
                                response = createErrorResponse(
                                        new ErrorInfo(ErrorCode.STORAGE_ERROR));
                            }

                            return response;
                        }
                    }

                    return createErrorResponse(
                            new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }
                // Other sub-types fall through to the empty response below.
                default:
            }

            return createEmptyResponse();
        }

        /**
         * Selects an ad for the slot and format named in the message, in three steps that each
         * return a Result: find, prepare, then load into an AdInstance. The first failure is
         * logged, sent as an error beacon, and returned as an error body carrying that failure's
         * code.
         */
        public final WebResourceResponse handleAdRequest(JSONObject messageJson) {

            // read the request
            FiveAdFormat adFormat;
            String slotId;
            try {
                // An integer with no matching format yields null and is rejected in the same way
                // as a missing field.
                adFormat = FiveAdFormat.get(messageJson.getInt("af"));
                if (adFormat == null) {
                    return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            try {
                slotId = messageJson.getString("sl");
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            // handleBeacon builds its context with the same two boolean arguments.
            AdContext acx = contextFactory.createContext(slotId, adFormat, false, true);
            // Each stage runs only if the previous one succeeded, so asRes ends up holding either
            // the first failure or the loaded instance.
            Result selectResult = adSelector.finder.find(acx, adSelector.finderConfig);
            Result asRes;
            if (!selectResult.success) {
                asRes = Result.failure(selectResult.error);
            } else {
                SelectedAd selectedAd = (SelectedAd) selectResult.value;
                Result prepareResult = adSelector.preparer.prepare(selectedAd);
                if (!prepareResult.success) {
                    asRes = Result.failure(prepareResult.error);
                } else {
                    asRes = adSelector.finder.load((LoadContext) prepareResult.value, selectedAd, false);
                }
            }
            if (!asRes.success) {
                logger.log(asRes.error.getDescription());
                ErrorBeacon errorBeacon = new ErrorBeacon(
                        null,
                        acx, asRes.error, null, 0L);
                beaconReporter.reportError(errorBeacon);

                return createErrorResponse(asRes.error);
            }

            AdInstance adInstance = (AdInstance) asRes.value;
            // Appending a random UUID to the ad id keeps ids distinct when the same ad is loaded
            // more than once, so releasing one copy does not drop another.
            String instanceId = adInstance.ad.id + UUID.randomUUID().toString();
            adInstances.put(instanceId, adInstance);

            try {
                JSONObject messageResp = new JSONObject();
                messageResp.put("iid", instanceId);
                // The ad's stored JSON text is parsed back into an object, so it nests in the
                // response rather than appearing as a string.
                messageResp.put("ad", new JSONObject(adInstance.ad.json));
                JSONArray resourceArray = new JSONArray();
                for (AdResource resource : adInstance.ad.resources) {
                    CachedResource item = adInstance.resourceCache.get(resource);
                    // Only cached resources are listed, which matches what handleSdkSpecified will
                    // agree to serve.
                    if (item == null) continue;
                    resourceArray.put(buildAdResource(instanceId, item, resource));
                }
                messageResp.put("rs", resourceArray);

                return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(
                        messageResp.toString().getBytes(Charsets.DEFAULT)));
            } catch (Throwable t) {
                ErrorReporter.report(t);
                // A JSON failure here is reported as an invalid response, distinct from the
                // invalid-request code used for bad input.
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_RESPONSE));
            }
        }

        /**
         * Describes one resource for the page. The key and r.src fields hold the resource's remote
         * URL. The s.src field is a bridge path: when the page loads it, the request comes back
         * through shouldInterceptRequest as an SDK_SPECIFIED REQUEST_RESOURCE message and is
         * served from the cache by handleSdkSpecified.
         */
        public final JSONObject buildAdResource(String instanceId, CachedResource item, AdResource resource)
                throws JSONException {
            JSONObject resourceJson = new JSONObject();
            resourceJson.put("key", resource.url);
            JSONObject s = new JSONObject();
            JSONObject srcJson = new JSONObject();
            srcJson.put("_", WebViewSdkMessageType.SDK_SPECIFIED.value);
            srcJson.put("__", WebViewSdkSpecifiedMessageType.REQUEST_RESOURCE.value);
            srcJson.put("iid", instanceId);
            srcJson.put("lp", item.getLocalPath());
            String src;

            try {
                // URLEncoder turns '/' into %2F, which keeps the marker's final slash as the last
                // one in the URL, as the bridge parser needs.
                src = "/_/_fivewv_/_" + URLEncoder.encode(srcJson.toString(), "UTF-8");
            } catch (Throwable t) {
                // should never happen
                throw new RuntimeException(t);
            }
            s.put("src", src);
            resourceJson.put("s", s);
            JSONObject r = new JSONObject();
            r.put("src", resource.url);
            resourceJson.put("r", r);
            return resourceJson;
        }

        /**
         * Reads every field first and rejects the message at the first missing or mistyped one,
         * then requires the instance id to be registered. Redirects are handed to a new thread.
         * Every other type is queued on the beacon task runner, and impression, VIMP and
         * view-through types also notify the view listener.
         */
        public final WebResourceResponse handleBeacon(JSONObject messageJson) {

            BeaconType beaconType;
            String slotId;
            FiveAdFormat adFormat;
            AdContext acx;
            String instanceId;
            boolean isCv;
            int pt;
            long its;
            try {
                beaconType = BeaconType.fromInt(messageJson.getInt("t"));
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            try {
                slotId = messageJson.getString("sl");
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            try {
                adFormat = FiveAdFormat.get(messageJson.getInt("af"));
                if (adFormat == null) {
                    return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            acx = contextFactory.createContext(slotId, adFormat, false, true);

            try {
                instanceId = messageJson.getString("iid");
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            try {
                // A value of 1 sets isCv, and any other integer clears it; its and pt below are
                // passed unchanged into the Beacon.
                isCv = 1 == messageJson.getInt("v");
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            try {
                its = messageJson.getLong("its");
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            try {
                pt = messageJson.getInt("pt");
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            AdInstance adInstance = adInstances.get(instanceId);
            if (adInstance == null) {
                return createErrorResponse(new ErrorInfo(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            // The empty response is returned without waiting for the thread, so the page does not
            // learn the redirect's outcome.
            if (beaconType == BeaconType.REDIRECT) {
                // The redirect is handled on a dedicated thread.
                Thread redirectThread = new Thread(new SafeRunnable() {
                    @Override
                    public void safeRun() {

                        // actual redirect
                        Ad ad = adInstance.ad;

                        // This beacon's URL becomes the target of the view intent, rather than
                        // being sent by the task runner like other beacons.
                        Beacon beacon = new Beacon(ad, acx, BeaconType.REDIRECT, BeaconMode.NORMAL, isCv, false, pt, its, -1.0);
                        beacon.videoRedirect = false;
                        beacon.reportToJs = false;

                        Uri uri = Uri.parse(urlBuilder.buildBeaconUrl(beacon));

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK is required when an activity is started from a Context that is
                        // not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        RedirectLauncher redirectLauncher = new RedirectLauncher(WebViewRequestInterceptorImpl.this, ad, intent, beacon);
                        // The launcher is posted to the main looper, so its handling of the intent
                        // happens on the UI thread.
                        new Handler(Looper.getMainLooper()).post(redirectLauncher);
                    }

                });
                redirectThread.start();
                return createEmptyResponse();
            }

            Beacon beacon = new Beacon(adInstance.ad, acx, beaconType, BeaconMode.NORMAL, isCv, false, pt, its, -1.0);
            // Sending happens later on the runner, so the bridge response does not wait for the
            // network.
            beaconReporter.taskRunner.enqueue(
                    new BeaconTask(beacon, beaconReporter.urlBuilder, beaconReporter.client));
            if (beaconType == BeaconType.IMPRESSION || beaconType == BeaconType.VIMP || beaconType == BeaconType.VIEW_THROUGH) {
                viewListener.onImpression();
            }

            return createEmptyResponse();
        }

        /**
         * Builds the environment JSON from two parts. The first is the ad request built for the
         * current environment and config. The second is the WebView media ids, sent as an empty
         * array when the cache has no media config or no id list.
         */
        public final WebResourceResponse createEnvResponse() {
            Map<String, Object> envMap = new HashMap<>();
            envMap.put("adRequest", urlBuilder.buildAdRequest(
                    new EnvironmentContext(contextFactory.environment.current(), contextFactory.currentConfig())));
            MediaConfig config = cacheManager.getState().mediaConfig;
            JSONArray mediaIdArray = (config == null || config.webViewMediaIds == null) ?
                    new JSONArray() : new JSONArray(config.webViewMediaIds);
            envMap.put("webViewMediaIds", mediaIdArray);

            JSONObject envJson = new JSONObject(envMap);
            return new WebResourceResponse(
                    "application/json", "UTF-8", new ByteArrayInputStream(
                    envJson.toString().getBytes(Charsets.DEFAULT)));
        }

        /**
         * Returns a fixed byte table served as image/png, so the page can load a ping as an image.
         */
        public final WebResourceResponse createPixelResponse() {
            byte[] responseBytes = new byte[]{
                    (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0D,
                    (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                    (byte) 0x08, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xB5, (byte) 0x1C, (byte) 0x0C, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x0B, (byte) 0x49, (byte) 0x44, (byte) 0x41, (byte) 0x54, (byte) 0x78, (byte) 0x9C, (byte) 0x63, (byte) 0xFA, (byte) 0xCF, (byte) 0x00, (byte) 0x00,
                    (byte) 0x02, (byte) 0x07, (byte) 0x01, (byte) 0x02, (byte) 0x9A, (byte) 0x1C, (byte) 0x31, (byte) 0x71, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44, (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82};

            return new WebResourceResponse("image/png", "binary", new ByteArrayInputStream(responseBytes));
        }

        /**
         * Only the numeric code is sent, not the error's description.
         */
        public final WebResourceResponse createErrorResponse(ErrorInfo error) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("errorCode", error.getCode().toInt());

            JSONObject json = new JSONObject(errorMap);
            return new WebResourceResponse(
                    "application/json", "UTF-8", new ByteArrayInputStream(
                    json.toString().getBytes(Charsets.DEFAULT)));
        }

        /**
         * A zero-byte text body, used to acknowledge messages that need no data back.
         */
        public final WebResourceResponse createEmptyResponse() {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
    }
}
