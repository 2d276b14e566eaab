/*
 * Wraps an ErrorCode for Result failures; the description gives name and number, e.g. NO_AD (2).
 */
package com.elvovia.ad.internal;

public class ErrorInfo {

    private final ErrorCode code;

    public ErrorInfo(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getDescription() {
        return code.name() + " (" + code.toInt() + ")";
    }
}
