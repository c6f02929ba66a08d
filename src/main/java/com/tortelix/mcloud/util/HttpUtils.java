package com.tortelix.mcloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.openudid.OpenUdid;

import b.d.a.a_2;
import b.d.a.d.c_2;
import b.d.a.j.e;
import b.d.a.k.c.d_2;

import java.util.Map;

public class HttpUtils {

    public static void post(Context context, String url, Map<String, String> params, RequestCallback callback){
        // Base URL comes from settings with a fixed fallback. url is appended as is, so "login"
        // becomes the base followed by "login".
        String apiBase = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE)
                .getString(AppConfig.SERVER_WEB_KEY, "http://server.example/");
        url = apiBase + url;
        doPost(url, params, callback);
    }

    private static void doPost(String url, Map<String, String> params, RequestCallback callback){
        // Writes into the caller's map, which must be mutable; existing imei or clientid keys are
        // overwritten.
        params.put("imei", OpenUdid.getOpenUdid());
        params.put("clientid", "2");

        d_2 request = a_2.m(url);


        for(String key : params.keySet()){
            // Null or empty values are left out of the request.
            if(!TextUtils.isEmpty(params.get(key))){
                request.params(key, params.get(key));
            }
        }
        LogUtils.logInfo("url",url);
        // Only the parameter names are logged: the values carry the device id and the password hash.
        LogUtils.logInfo("请求参数",request.getParams().keySet().toString());
        request.execute(new c_2() {

            @Override
            public void d() {
                super.d();
            }

            @Override
            public void b(e<String> response) {
                super.b(response);
                LogUtils.logInfo("返回码","error--"+response.b());
                if(callback != null){
                    // This path hands onResponse an empty string, not null.
                    callback.onResponse("");
                }
            }

            @Override
            public void e(d_2<String, ? extends d_2> response) {
                super.e(response);
                if(callback != null){
                    callback.onStart(response);
                }
            }

            @Override
            public void c(e<String> response) {
                LogUtils.logInfo("返回码",""+response.b());
                // Only the reply's length is logged: a login reply carries the account's secret.
                LogUtils.logInfo("postRequest_result", "length " + response.a().length());
                if(callback != null){
                    callback.onResponse(response.a());
                }
            }
        });
    }
}
