package com.lzy.okgo;

import com.lzy.okgo.request.base.Request;

/**
 * Stand-in for OkGo's entry class (OkGo is not served here): the two request factories the app
 * calls. Requests are sent for real by {@link Request#execute}.
 */
public class OkGo {

    /** A form POST request to url. */
    public static Request<String, ?> post(String url) {
        // OkGo returns a PostRequest; this stub, a plain Request.
        return new Request<>("POST", url);
    }

    /** A GET request to url. */
    public static Request<String, ?> get(String url) {
        return new Request<>("GET", url);
    }
}
