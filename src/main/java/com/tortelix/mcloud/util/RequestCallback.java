/*
 * onStart is optional; onResponse gets the reply body, or "" after an error.
 */
package com.tortelix.mcloud.util;

import com.lzy.okgo.request.base.Request;

public abstract  class RequestCallback {

    public void onStart(Request request){

    }

    public abstract void onResponse(String response);
}
