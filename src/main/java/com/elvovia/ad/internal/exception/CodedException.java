package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.ErrorCode;

/**
 * An error code with the value that caused it, such as an unknown enum value.
 */
public class CodedException extends Exception {

    public final ErrorCode code;

    public CodedException(ErrorCode code, int value) {
        super(code.name() + ": " + value);
        this.code = code;
    }
}
