package com.tortelix.mcloud.util;

import b.d.a.k.c.d_2;

public abstract  class RequestCallback {

    /**
     * Empty default, so subclasses need only implement onResponse.
     */
    public void onStart(d_2 response){

    }

    public abstract void onResponse(String response);
}
