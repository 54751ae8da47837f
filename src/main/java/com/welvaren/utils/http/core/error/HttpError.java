package com.welvaren.utils.http.core.error;

/**
 * A failed request: the HTTP status, or IO_ERROR when no status arrived.
 */
public class HttpError {
    public static final int IO_ERROR = -1;

    private final int code;
    private final String message;

    public HttpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
