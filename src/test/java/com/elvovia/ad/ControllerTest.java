package com.elvovia.ad;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A controller made by AdWebViewController.start against the stand-in, with a WebView of an
 * Activity set up by it.
 */
public abstract class ControllerTest {

    @Rule
    public final StandIn standIn;
    public final String serverUrl;
    public Application app;
    public AdWebViewController controller;
    public WebView webView;
    /**
     * Counted by the listener passed to start, once per onImpression call.
     */
    public int impressions;

    protected ControllerTest(String folder, String serverUrl) {
        this.standIn = new StandIn(folder);
        this.serverUrl = serverUrl;
    }

    @Before
    public void startController() {
        app = RuntimeEnvironment.getApplication();
        controller = AdWebViewController.start(app, "test-app", serverUrl, new AdViewListener() {
            @Override
            public void onImpression() {
                impressions++;
            }
        });
        webView = Robolectric.buildActivity(Page.Activity.class).setup().get().webView;
        controller.setupInterceptor(webView, true);
    }

    public static String bridge(String message) throws Exception {
        return "https://page.example/_/_fivewv_/_" + URLEncoder.encode(message, "UTF-8");
    }

    public String send(String url) throws Exception {
        return new String(Page.body(Page.send(webView, url)), "UTF-8");
    }

    public void awaitState() throws InterruptedException {
        // Polls every 100 ms and fails after 200 tries, about 20 s, if the controller's state
        // still has no mediaConfig.
        for (int i = 0; controller.cacheManager.getState().mediaConfig == null; i++) {
            assertTrue("no state from the stand-in", i < 200);
            Thread.sleep(100);
        }
    }

    /** REQUEST_AD for slot-a, once the state has landed. */
    public JSONObject requestAd() throws Exception {
        awaitState();
        return new JSONObject(send(bridge("{\"_\":2,\"af\":1,\"sl\":\"slot-a\"}")));
    }
}
