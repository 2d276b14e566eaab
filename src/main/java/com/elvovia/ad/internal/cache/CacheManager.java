package com.elvovia.ad.internal.cache;

import android.net.Uri;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state fetched from the ad server (media config and candidate ads) and caches ad
 * resources as files in its folder.
 */
public class CacheManager {

    public static class State {
        /** Null until the state is first fetched. */
        public final MediaConfig mediaConfig;
        public final List<Ad> ads;

        public State(MediaConfig mediaConfig, List<Ad> ads) {
            this.mediaConfig = mediaConfig;
            this.ads = ads;
        }
    }

    public final File dir;
    public final HttpClient client;
    private volatile State state = new State(null, Collections.<Ad>emptyList());

    public CacheManager(File dir, HttpClient client) {
        this.dir = dir;
        this.client = client;
    }

    public State getState() {
        return state;
    }

    /**
     * Fetches the ad request URL. Its JSON answer holds "webViewMediaIds" and "ads", each ad with
     * "id", "sl" (its slot) and "resources" (URLs).
     */
    public Result update(String adRequestUrl) throws JSONException {
        Result result = client.request(adRequestUrl, "GET", null);
        if (!result.success) {
            return result;
        }
        JSONObject json = new JSONObject(((HttpResponse) result.value).bodyText);
        List<String> mediaIds = new ArrayList<>();
        JSONArray mediaIdArray = json.getJSONArray("webViewMediaIds");
        for (int i = 0; i < mediaIdArray.length(); i++) {
            mediaIds.add(mediaIdArray.getString(i));
        }
        List<Ad> ads = new ArrayList<>();
        JSONArray adArray = json.getJSONArray("ads");
        for (int i = 0; i < adArray.length(); i++) {
            JSONObject adJson = adArray.getJSONObject(i);
            List<AdResource> resources = new ArrayList<>();
            JSONArray urls = adJson.getJSONArray("resources");
            for (int j = 0; j < urls.length(); j++) {
                resources.add(new AdResource(urls.getString(j)));
            }
            ads.add(new Ad(adJson.getString("id"), adJson.getString("sl"), adJson.toString(), resources));
        }
        state = new State(new MediaConfig(mediaIds), ads);
        return Result.success(state);
    }

    /** Downloads the resource into a file of the folder; the file name keeps the URL's. */
    public Result fetch(AdResource resource) {
        Result result = client.request(resource.url, "GET", null);
        if (!result.success) {
            return result;
        }
        File file = new File(dir, Integer.toHexString(resource.url.hashCode()) + "_"
                + Uri.parse(resource.url).getLastPathSegment());
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(((HttpResponse) result.value).body);
            out.close();
        } catch (IOException e) {
            return Result.failure(new ErrorInfo(ErrorCode.STORAGE_ERROR));
        }
        return Result.success(new CachedResource(file.getPath()));
    }
}
