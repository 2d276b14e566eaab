/*
 * Holds a response body both as raw bytes, which CacheManager writes to files, and as UTF-8 text,
 * which it parses as JSON.
 */
package com.elvovia.ad.internal.http;

import com.elvovia.ad.internal.Charsets;

public class HttpResponse {

    public final byte[] body;
    public final String bodyText;

    public HttpResponse(byte[] body) {
        this.body = body;
        this.bodyText = new String(body, Charsets.DEFAULT);
    }
}
