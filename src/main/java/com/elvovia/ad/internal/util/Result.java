/*
 * Untyped outcome of fetches and selection steps; callers check success and cast value to whatever
 * the producer stored.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.ErrorInfo;

/**
 * A value on success, an error otherwise.
 */
public class Result {

    public final boolean success;
    /**
     * Null on failure; on success it holds, e.g., an HttpResponse from HttpClient or a
     * CachedResource from CacheManager.fetch.
     */
    public final Object value;
    public final ErrorInfo error;

    private Result(boolean success, Object value, ErrorInfo error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static Result success(Object value) {
        return new Result(true, value, null);
    }

    public static Result failure(ErrorInfo error) {
        return new Result(false, null, error);
    }
}
