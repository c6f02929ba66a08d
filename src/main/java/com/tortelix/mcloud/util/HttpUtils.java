/*
 * Sends form POST requests through OkGo and reports back through RequestCallback. post prefixes
 * the path with the server base saved under AppConfig.SERVER_WEB_KEY in "xml_setting", or with the
 * built-in default. doPost adds the device id and client id, drops empty values and relays start,
 * success and error. An error reaches the callback as an empty string, so callers tell failure
 * from success by an empty body.
 */
package com.tortelix.mcloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.openudid.OpenUdid;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.util.Map;

public class HttpUtils {

    public static void post(Context context, String url, Map<String, String> params, RequestCallback callback){
        String apiBase = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE)
                .getString(AppConfig.SERVER_WEB_KEY, "http://server.example/");
        url = apiBase + url;
        doPost(url, params, callback);
    }

    private static void doPost(String url, Map<String, String> params, RequestCallback callback){
        // These entries are written into the caller's map, so the map must be mutable and keeps
        // them afterwards.
        params.put("imei", OpenUdid.getOpenUdid());
        params.put("clientid", "2");

        Request request = OkGo.post(url);


        for(String key : params.keySet()){
            // Null or empty values are never sent.
            if(!TextUtils.isEmpty(params.get(key))){
                request.params(key, params.get(key));
            }
        }
        LogUtils.logInfo("url",url);
        // Only the parameter names are logged: the values carry the device id and the password hash.
        LogUtils.logInfo("请求参数",request.getParams().keySet().toString());
        request.execute(new StringCallback() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.logInfo("返回码","error--"+response.code());
                if(callback != null){
                    callback.onResponse("");
                }
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                if(callback != null){
                    callback.onStart(request);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.logInfo("返回码",""+response.code());
                // Only the reply's length is logged: a login reply carries the account's secret.
                LogUtils.logInfo("postRequest_result", "length " + response.body().length());
                if(callback != null){
                    callback.onResponse(response.body());
                }
            }
        });
    }
}
