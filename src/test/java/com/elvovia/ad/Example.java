package com.elvovia.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example, run under Robolectric by stubs/run-example: an app starts the SDK against the ad
 * server at -Dexample.server and sets up its Activity's WebView; then each URL of the file
 * -Dexample.urls goes to the WebView's client as the WebView would send it, and the answer, any
 * javascript: URL loaded and any intent started are printed. In a URL, {iid} and {src} stand for
 * the last ad answer's iid and first "s.src"; lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdWebViewController controller = AdWebViewController.start(app, "example-app",
                System.getProperty("example.server", "http://127.0.0.1:8089"), new AdViewListener() {
                    @Override
                    public void onImpression() {
                        System.out.println("  the app is told: onImpression()");
                    }
                });
        WebView webView = Robolectric.buildActivity(Page.Activity.class).setup().get().webView;
        controller.setupInterceptor(webView, true);
        for (int i = 0; controller.cacheManager.getState().mediaConfig == null; i++) {
            assertTrue("no state from the ad server", i < 300);
            Thread.sleep(100);
        }

        String iid = "";
        String src = "";
        String loaded = null;
        for (String url : Files.readAllLines(Paths.get(System.getProperty("example.urls", "stubs/urls.txt")))) {
            if (url.isEmpty() || url.startsWith("#")) continue;
            url = url.replace("{iid}", iid).replace("{src}", src);
            System.out.println("> " + url);
            WebResourceResponse answer = Page.send(webView, url);
            if (answer == null) {
                System.out.println("  null: the WebView loads it itself");
            } else {
                byte[] body = Page.body(answer);
                String text = new String(body, "UTF-8");
                System.out.println("  " + answer.getMimeType() + ": "
                        + (answer.getMimeType().startsWith("image/") ? body.length + " bytes" : text));
                if (text.startsWith("{\"iid\"")) {
                    JSONObject json = new JSONObject(text);
                    iid = json.getString("iid");
                    src = json.getJSONArray("rs").getJSONObject(0).getJSONObject("s").getString("src");
                }
            }
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (!Objects.equals(loaded, shadowOf(webView).getLastLoadedUrl())) {
                loaded = shadowOf(webView).getLastLoadedUrl();
                System.out.println("  loaded: " + loaded);
            }
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                System.out.println("  started: " + intent + " " + intent.getDataString());
            }
        }
    }
}
