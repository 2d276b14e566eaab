package com.elvovia.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewControllerTest extends ControllerTest {

    /**
     * Body of the answer to a malformed or unknown bridge message: error code 4,
     * WEBVIEW_INVALID_REQUEST.
     */
    static final String INVALID_REQUEST = "{\"errorCode\":4}";

    public AdWebViewControllerTest() {
        super("stubs/files", "http://127.0.0.1:8089");
    }

    /**
     * Builds a REQUEST_BEACON (type 3) bridge URL for a banner (af 1) in slot-a with v=1, its=123
     * and pt=2, the values the beacon URL checks expect.
     */
    static String beacon(int type, String iid) throws Exception {
        return bridge("{\"_\":3,\"t\":" + type + ",\"sl\":\"slot-a\",\"af\":1,\"iid\":\"" + iid
                + "\",\"v\":1,\"its\":123,\"pt\":2}");
    }

    /**
     * Advances the main looper's clock so that posted polls run, then returns the last URL loaded
     * into the WebView, which is how the viewable flag reaches the page.
     */
    String loadedAfter(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void setupTurnsScriptsOnAndSharesOneInterceptor() {
        // A null view gets no interceptor.
        assertNull(controller.setupInterceptor(null, false));
        WebView other = new WebView(app);
        WebViewRequestInterceptor interceptor = controller.setupInterceptor(other, false);
        assertNotNull(interceptor);
        assertTrue(other.getSettings().getJavaScriptEnabled());
        assertFalse(other.getSettings().getMediaPlaybackRequiresUserGesture());
        // The second view's interceptor is the same object as the one behind the main view's
        // client, so every view shares one interceptor.
        assertSame(interceptor, ((AdWebViewClient) shadowOf(webView).getWebViewClient()).interceptor);
    }

    @Test
    public void pollTellsThePageWhenTheViewTurnsViewable() {
        // Within 200 ms the first poll reports the attached, shown view as viewable.
        assertEquals("javascript:window.five__document_viewable = true;", loadedAfter(200));
        // Two thirds moved below the parent leave a third of its area visible.
        webView.setTranslationY(webView.getHeight() * 2 / 3);
        // With only a third of its area visible the flag turns false, so the viewable threshold
        // lies above one third.
        assertEquals("javascript:window.five__document_viewable = false;", loadedAfter(400));
        webView.setTranslationY(0);
        assertEquals("javascript:window.five__document_viewable = true;", loadedAfter(400));
        webView.setVisibility(View.INVISIBLE);
        // An invisible view counts as not viewable even at full size and position.
        assertEquals("javascript:window.five__document_viewable = false;", loadedAfter(400));
        // Off the window the poll stops; back on it, it starts again.
        ViewGroup parent = (ViewGroup) webView.getParent();
        parent.removeView(webView);
        loadedAfter(400);
        // No task left on the main looper means the poll did not schedule itself again after the
        // view was detached.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        webView.setVisibility(View.VISIBLE);
        parent.addView(webView);
        // Re-attaching restarts the poll, and its first run within 200 ms reports viewable again.
        assertEquals("javascript:window.five__document_viewable = true;", loadedAfter(200));
    }

    @Test
    public void bridgeAnswersPingLogErrorAndLeavesOtherUrls() throws Exception {
        // REQUEST_PING (4) is answered with an image; bytes 1 to 3 of the PNG file signature spell
        // PNG.
        WebResourceResponse ping = Page.send(webView, bridge("{\"_\":4}"));
        assertEquals("image/png", ping.getMimeType());
        assertEquals("PNG", new String(Page.body(ping), 1, 3, "UTF-8"));
        // LOG (6) and ERROR (8) messages get an empty body.
        assertEquals("", send(bridge("{\"_\":6}")));
        assertEquals("", send(bridge("{\"_\":8}")));
        // A URL outside the bridge path gets null, so the WebView loads it itself.
        assertNull(Page.send(webView, "https://page.example/index.html"));
    }

    @Test
    public void badMessagesAnswerInvalidRequest() throws Exception {
        // An ad is requested first so that the unknown-type beacon carries a registered instance
        // id and fails only on its type.
        String iid = requestAd().getString("iid");
        // Cases in order: a bridge URL whose payload is not JSON, an unknown message type, an
        // unknown SDK_SPECIFIED subtype, an ad request with no format, one with unknown format 9,
        // a release without iid, a beacon of unknown type 99 and a beacon for an unregistered iid.
        String[] urls = {
                "https://page.example/_/_fivewv_/_not-json",
                bridge("{\"_\":99}"),
                bridge("{\"_\":7,\"__\":9}"),
                bridge("{\"_\":2,\"sl\":\"slot-a\"}"),
                bridge("{\"_\":2,\"af\":9,\"sl\":\"slot-a\"}"),
                bridge("{\"_\":5}"),
                beacon(99, iid),
                beacon(1, "no-such-iid"),
        };
        for (String url : urls) {
            // The URL is the assertion message, so a failure names its case.
            assertEquals(url, INVALID_REQUEST, send(url));
        }
        // No rejected message reaches the app's listener, not even the impression beacon for an
        // unknown iid.
        assertEquals(0, impressions);
    }

    @Test
    public void vendorScriptIsSwappedForTheWebViewScript() throws Exception {
        // A request whose URL carries the vendor script as a parameter is answered with the local
        // WebView script file from the stub folder.
        WebResourceResponse script = Page.send(webView, "https://x.example/p?src=//cdn.adsdk.example/adsbyvendor.js");
        assertEquals("text/javascript", script.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/adsbyvendorwv.js")), Page.body(script));
    }

    @Test
    public void envGivesTheAdRequestAndTheServersMediaIds() throws Exception {
        // A second controller, whose server URL points at port 1, answers env before any state
        // arrives, so its webViewMediaIds list is empty.
        AdWebViewController offline = AdWebViewController.start(app, "test-app", "http://127.0.0.1:1", null);
        WebView offlineView = new WebView(app);
        offline.setupInterceptor(offlineView, true);
        JSONObject env = new JSONObject(new String(Page.body(Page.send(offlineView, bridge("{\"_\":1}"))), "UTF-8"));
        // The ad request URL starts with the server URL, the /ad path and the app id, followed by
        // the device entries from DeviceEnvironment.
        assertTrue(env.getString("adRequest").startsWith("http://127.0.0.1:1/ad?app=test-app&pkg="));
        assertEquals(0, env.getJSONArray("webViewMediaIds").length());

        // Once the main controller holds the server state, env lists the server's two media ids.
        awaitState();
        env = new JSONObject(send(bridge("{\"_\":1}")));
        assertEquals("[\"media-1\",\"media-2\"]", env.getJSONArray("webViewMediaIds").toString());
    }

    @Test
    public void adRequestRegistersTheAdAndServesItsCachedFiles() throws Exception {
        JSONObject answer = requestAd();
        String iid = answer.getString("iid");
        // Instance ids begin with the ad id, here ad-a.
        assertTrue(iid.startsWith("ad-a"));
        assertEquals("slot-a", answer.getJSONObject("ad").getString("sl"));
        JSONArray rs = answer.getJSONArray("rs");
        // The ad has two resources. Each rs entry gives a key containing the file's /img/ path and
        // a src path on the page's origin.
        assertEquals(2, rs.length());
        for (int i = 0; i < rs.length(); i++) {
            String key = rs.getJSONObject(i).getString("key");
            // The key's part from /img/ on names the stub file the server sent, which gives the
            // expected bytes.
            byte[] image = Files.readAllBytes(Paths.get("stubs/files", key.substring(key.indexOf("/img/"))));
            String src = rs.getJSONObject(i).getJSONObject("s").getString("src");
            WebResourceResponse file = Page.send(webView, "https://page.example" + src);
            assertEquals("image/png", file.getMimeType());
            assertArrayEquals(image, Page.body(file));

            // The src's last segment, after its slash and one more character, is a URL-encoded
            // JSON message; sent as a PRELOAD_IMAGE (subtype 2) message it returns the same bytes.
            JSONObject preload = new JSONObject(URLDecoder.decode(src.substring(src.lastIndexOf('/') + 2), "UTF-8"));
            assertArrayEquals(image, Page.body(Page.send(webView, bridge(preload.put("__", 2).toString()))));
            // The same message with lp set to another path, /etc/hostname, gets the
            // invalid-request code instead of a file.
            assertEquals(INVALID_REQUEST, send(bridge(preload.put("lp", "/etc/hostname").toString())));
        }

        String src = rs.getJSONObject(0).getJSONObject("s").getString("src");
        // RELEASE_AD (5) with the iid answers empty, and afterwards the ad's file path is refused,
        // so release unregisters the instance.
        assertEquals("", send(bridge("{\"_\":5,\"iid\":\"" + iid + "\"}")));
        assertEquals(INVALID_REQUEST, send("https://page.example" + src));
    }

    @Test
    public void adRequestWithNoAdAnswersItsCodeAndSendsAnErrorBeacon() throws Exception {
        // Waits for the server state so that the lookup runs against the server's ad list.
        awaitState();
        // slot-none matches no ad, so the page gets code 2, NO_AD.
        assertEquals("{\"errorCode\":2}", send(bridge("{\"_\":2,\"af\":1,\"sl\":\"slot-none\"}")));
        // The error beacon is sent in the background with the code, slot and format that
        // buildErrorBeaconUrl puts in its query.
        standIn.await("GET /error?code=2&sl=slot-none&af=1 ");
    }

    @Test
    public void beaconsReachTheServerAndImpressionsTellTheApp() throws Exception {
        String iid = requestAd().getString("iid");
        // An IMPRESSION beacon (type 1) answers empty and calls the app's listener once.
        assertEquals("", send(beacon(1, iid)));
        assertEquals(1, impressions);
        // The trailing space ends the request target, so the whole query must match, in this
        // order.
        standIn.await("GET /beacon?t=1&ad=ad-a&sl=slot-a&af=1&v=1&pt=2&its=123 ");
        // A CLICK beacon (type 4) reaches the server but does not count as an impression.
        assertEquals("", send(beacon(4, iid)));
        standIn.await("GET /beacon?t=4&");
        assertEquals(1, impressions);
    }

    @Test
    public void redirectOpensTheBeaconUrlInsteadOfSendingIt() throws Exception {
        String iid = requestAd().getString("iid");
        // A REDIRECT beacon (type 5) answers empty, and its URL is opened through an intent posted
        // to the main looper.
        assertEquals("", send(beacon(5, iid)));
        Intent intent = null;
        // Tries up to 100 times, 50 ms apart (about five seconds), and idles the main looper each
        // time so that the posted launcher gets to run.
        for (int i = 0; intent == null && i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The flags are exactly FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        // The intent's data is the beacon URL itself.
        assertTrue(intent.getDataString().startsWith("http://127.0.0.1:8089/beacon?t=5&ad=ad-a&"));
        // Beacons go out in order on one background thread, so once this later click has arrived,
        // any request for the redirect would already be in the server's log.
        assertEquals("", send(beacon(4, iid)));
        standIn.await("GET /beacon?t=4&");
        // No request with t=5 reached the server.
        assertFalse(standIn.lines.toString().contains("t=5"));
    }
}
