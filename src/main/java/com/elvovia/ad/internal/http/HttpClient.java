/*
 * Makes one blocking HTTP request with HttpURLConnection, reads the whole body into memory and
 * reports the outcome as a Result rather than an exception.
 */
package com.elvovia.ad.internal.http;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.util.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    /**
     * A 2xx answer gives Result.success(HttpResponse); any other status or an I/O failure gives
     * NETWORK_ERROR.
     */
    public Result request(String url, String method, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Integer division groups statuses by hundreds: 204 / 100 is 2 and succeeds, while 304
            // / 100 is 3 and fails.
            if (connection.getResponseCode() / 100 != 2) {
                return Result.failure(new ErrorInfo(ErrorCode.NETWORK_ERROR));
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KiB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return Result.success(new HttpResponse(bytes.toByteArray()));
        } catch (IOException e) {
            return Result.failure(new ErrorInfo(ErrorCode.NETWORK_ERROR));
        } finally {
            // Runs on every exit, including the early non-2xx return, so each connection is
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
