package com.ralralor;

/**
 * The outcome of an SDK call: code 0 is success.
 */
public class Result {
    private final int code;
    private final String message;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
