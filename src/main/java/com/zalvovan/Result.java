/*
 * Holds an immutable SDK call outcome: a code, a message and an HTTP status code, which is 0 when
 * the two-argument constructor is used.
 */
package com.zalvovan;

/**
 * The outcome of an SDK call: code 0 is success.
 */
public class Result {
    private final int code;
    private final String message;
    private final int httpStatusCode;

    public Result(int code, String message) {
        this(code, message, 0);
    }

    public Result(int code, String message, int httpStatusCode) {
        this.code = code;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public boolean isSuccess() {
        // Only the code decides success; the HTTP status code is not consulted.
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", message=" + message + ", httpStatusCode=" + httpStatusCode + "}";
    }
}
