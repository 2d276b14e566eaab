package com.elvovia.ad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stand-in serves stubs/ itself: the ad server's answer is there under /files, the vendor
 * script and the ads' images are not.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingFilesTest extends ControllerTest {

    public MissingFilesTest() {
        super("stubs", "http://127.0.0.1:8089/files");
    }

    @Test
    public void failedFetchesAnswerTheNetworkError() throws Exception {
        assertEquals("{\"errorCode\":1}", send("https://cdn.adsdk.example/adsbyvendor.js"));
        assertEquals("{\"errorCode\":1}", requestAd().toString());
        standIn.await("GET /files/error?code=1&sl=slot-a&af=1 ");
    }
}
