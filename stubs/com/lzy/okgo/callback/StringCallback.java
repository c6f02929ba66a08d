package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/**
 * Stand-in for OkGo's string callback (OkGo is not served here). Called on the main thread in
 * this order: onStart, then onSuccess (HTTP 2xx) or onError (any other status or a transport
 * failure), then onFinish.
 */
public abstract class StringCallback {

    /** Start, before the request is sent. */
    public void onStart(Request<String, ? extends Request> request) {
    }

    /** Success: HTTP 2xx. */
    public abstract void onSuccess(Response<String> response);

    /** Error: another status, or a transport failure (status -1, null body). */
    public void onError(Response<String> response) {
    }

    /** Finish, after onSuccess or onError. */
    public void onFinish() {
    }
}
