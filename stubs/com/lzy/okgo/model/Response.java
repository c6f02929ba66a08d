package com.lzy.okgo.model;

/**
 * Stand-in for OkGo's Response (OkGo is not served here): the body and the HTTP status of an
 * answer; a transport failure has status -1 and a null body.
 */
public class Response<T> {

    /**
     * Failures keep no exception here, unlike OkGo's getException().
     */
    private final int code;
    private final T body;

    public Response(int code, T body) {
        this.code = code;
        this.body = body;
    }

    /** The body. */
    public T body() {
        return body;
    }

    /** The HTTP status. */
    public int code() {
        return code;
    }
}
