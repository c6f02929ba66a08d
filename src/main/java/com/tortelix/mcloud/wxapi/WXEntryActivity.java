/*
 * Receives the replies the WeChat SDK hands back after a login or share request and routes them by
 * the static mode. In callback mode the raw response goes to the registered RespCallback.
 * Otherwise error codes become toasts and LoginCallback failures, and a successful authorization
 * reply starts a two-step chain: fetchAccessToken trades the code for a token and openid, then
 * fetchUserInfo loads the profile and passes it to onLoginSuccess. Callers must set mode and the
 * callbacks through the static members before the SDK opens this activity, because those values
 * outlive any single instance.
 */
package com.tortelix.mcloud.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.util.AppUtils;
import com.hjq.toast.ToastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static int MODE_LOGIN=1;
    public static int MODE_SHARE=2;
    public static int MODE_CALLBACK=0;
    /**
     * Set by the caller before each request; the default -1 matches no branch, so a success then
     * does nothing and errors only reach onLoginFailed, with no toast.
     */
    public static int mode=-1;
    private IWXAPI api;

    /**
     * getContext is read once in onCreate and only gates token fetching; onLoginSuccess always
     * receives six strings in the order openId, nickname, headImgUrl, sex, province, city.
     */
    public interface LoginCallback{
        public Context getContext();
        public void onLoginSuccess(String... args);
        public void onLoginFailed();
    }

    public interface RespCallback{
        public void onResponse(BaseResp response);
    }

    /**
     * Static, so a callback stays registered across activity instances until a setter replaces it
     * or passes null.
     */
    private static WXEntryActivity.RespCallback respCallback;
    private static WXEntryActivity.LoginCallback loginCallback;

    public static void setRespCallback(WXEntryActivity.RespCallback callback){
        respCallback=callback;
    }
    public static void setLoginCallback(WXEntryActivity.LoginCallback callback){
        loginCallback=callback;
    }

    /**
     * Non-null only when loginCallback was registered before onCreate; without it a successful
     * authorization never fetches a token.
     */
    private Context context;

    // 事先拼装好的后台获取accessToken的地址
    private static String accessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    // 事先拼装好的后台获取用户基本信息的地址
    private static String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if(loginCallback!=null){
            context=loginCallback.getContext();
        }

        // The app id is registered before handleIntent, which dispatches the incoming intent to
        // onReq or onResp with this activity as handler.
        api = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, false);
        api.registerApp(AppConfig.WX_APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls on the newest delivery rather
        // than the one that launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Only the two message commands are dispatched; every other request type is ignored.
        switch (baseReq.getType()) {
            // get message from WeChat
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                handleGetMessage();
                break;
            // show message from WeChat
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                handleShowMessage((ShowMessageFromWX.Req) baseReq);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp response) {

        // Callback mode shows no toast and calls no LoginCallback method, so the receiver must
        // inspect errCode itself.
        if(mode==WXEntryActivity.MODE_CALLBACK){
            if(respCallback!=null){
                respCallback.onResponse(response);
            }
        }else{
            // Stays empty when mode is neither login nor share, which suppresses the toast below.
            String text="";
            switch (response.errCode) {
                case BaseResp.ErrCode.ERR_OK:

                    // Only an authorization reply carries a code; a share's reply has none.
                    if ((mode == WXEntryActivity.MODE_LOGIN || mode == WXEntryActivity.MODE_SHARE)
                            && response instanceof SendAuth.Resp) {
                        if (context != null) {
                            final String code = ((SendAuth.Resp) response).code;
                            // runOnUiThread runs the task at once when already on the main thread,
                            // otherwise it posts it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fetchAccessToken(code);
                                }
                            });
                        }
                    }
                    break;
                // Cancel and deny call onLoginFailed whatever the mode, share included.
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    if (mode == WXEntryActivity.MODE_LOGIN) {
                        text = getResources().getString(R.string.wechat_login_cancel);
                    } else if (mode == WXEntryActivity.MODE_SHARE) {
                        text = getResources().getString(R.string.wechat_share_cancel);
                    }

                    if(loginCallback!=null){
                        loginCallback.onLoginFailed();
                    }
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    if (mode == WXEntryActivity.MODE_LOGIN) {
                        text = getResources().getString(R.string.wechat_login_deny);
                    } else if (mode == WXEntryActivity.MODE_SHARE) {
                        text = getResources().getString(R.string.wechat_share_deny);
                    }

                    if(loginCallback!=null){
                        loginCallback.onLoginFailed();
                    }
                    break;
                // Any other error code reuses the deny messages.
                default:
                    if (mode == WXEntryActivity.MODE_LOGIN) {
                        text = getResources().getString(R.string.wechat_login_deny);
                    } else if (mode == WXEntryActivity.MODE_SHARE) {
                        text = getResources().getString(R.string.wechat_share_deny);
                    }

                    if(loginCallback!=null){
                        loginCallback.onLoginFailed();
                    }
                    break;
            }

            if (!TextUtils.isEmpty(text)) {
                ToastUtils.show(text);
            }
        }
        // Reached on every path, so the activity closes as soon as one response is handled.
        finish();
    }

    private void handleGetMessage() {
    }

    private void handleShowMessage(ShowMessageFromWX.Req req) {
    }

    // 获取AccessToken
    private void fetchAccessToken(String code){
        // Every occurrence of WX_API_DEFAULT is swapped for the value stored under WX_API_KEY in
        // "xml_setting"; when nothing is stored the default replaces itself and the URL is
        // unchanged.
        String accessTokenUrl = buildAccessTokenUrl(code).replace(AppConfig.WX_API_DEFAULT,
                getSharedPreferences("xml_setting", MODE_PRIVATE).getString(AppConfig.WX_API_KEY, AppConfig.WX_API_DEFAULT));
        OkGo.get(accessTokenUrl).execute(new StringCallback(){
            @Override
            public void onSuccess(Response<String> response) {
                AppUtils.dismissAndClear(progressDialog);
                JSONObject jsonObject = null;
                try {
                    // A body that is not valid JSON leaves jsonObject null and takes the failure
                    // branch, just like an errcode reply.
                    jsonObject = new JSONObject(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // WeChat answers a refused code with an error object (errcode, errmsg).
                if (jsonObject != null && !jsonObject.has("errcode")) {
                    // optString returns an empty string for a missing key, so a reply without
                    // openid passes "" onward instead of failing.
                    String openId = jsonObject.optString("openid");
                    String accessToken = jsonObject.optString("access_token");
                    //发起获取用户信息的请求
                    fetchUserInfo(accessToken,openId);
                }else{
                    if (mode == WXEntryActivity.MODE_LOGIN) {
                        ToastUtils.show(R.string.wechat_login_deny);
                    } else if (mode == WXEntryActivity.MODE_SHARE) {
                        ToastUtils.show(R.string.wechat_share_deny);
                    }

                    if(loginCallback!=null){
                        loginCallback.onLoginFailed();
                    }

                    AppUtils.dismissAndClear(progressDialog);
                }
            }
        });
    }

    // 拼接获取AccessToken的地址
    private static String buildAccessTokenUrl(String code) {
        // Replacement is literal and case-sensitive, in this order; a code of "081abc" gives
        // ...&code=081abc&grant_type=authorization_code, and the lowercase "code" inside
        // grant_type is left alone.
        return accessTokenUrl.replace("APPID", AppConfig.WX_APP_ID)
            .replace("SECRET", "YOUR_WX_APP_SECRET").replace("CODE", code);
    }

    // 获取用户基本信息
    private void fetchUserInfo(String accessToken,String openId){
        // Same host rewrite from the stored setting as in fetchAccessToken.
        String userInfoUrl = buildUserInfoUrl(accessToken,openId).replace(AppConfig.WX_API_DEFAULT,
                getSharedPreferences("xml_setting", MODE_PRIVATE).getString(AppConfig.WX_API_KEY, AppConfig.WX_API_DEFAULT));
        OkGo.get(userInfoUrl).execute(new StringCallback(){
            @Override
            public void onSuccess(Response<String> response) {
                AppUtils.dismissAndClear(progressDialog);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonObject != null && !jsonObject.has("errcode")) {
                    String openId = jsonObject.optString("openid");
                    String nickname = jsonObject.optString("nickname");
                    String headImgUrl = jsonObject.optString("headimgurl");
                    // optString turns numeric JSON values into text, so a sex of 1 arrives as "1".
                    String sex = jsonObject.optString("sex");
                    String province = jsonObject.optString("province");
                    String city = jsonObject.optString("city");

                    if(loginCallback!=null){
                        // The only place onLoginSuccess is called; both requests must succeed
                        // first.
                        loginCallback.onLoginSuccess(openId,nickname,headImgUrl,sex,province,city);
                    }
                }else{
                    if (mode == WXEntryActivity.MODE_LOGIN) {
                        ToastUtils.show(R.string.wechat_login_deny);
                    } else if (mode == WXEntryActivity.MODE_SHARE) {
                        ToastUtils.show(R.string.wechat_share_deny);
                    }

                    if(loginCallback!=null){
                        loginCallback.onLoginFailed();
                    }
                }
            }
        });
    }
    // 构建获取用户基本信息的地址
    private static String buildUserInfoUrl(String accessToken,String openId) {
        // Values are inserted as given; token "T1" and openid "O1" yield
        // ...userinfo?access_token=T1&openid=O1.
        return userInfoUrl.replace("ACCESS_TOKEN", accessToken)
                .replace("OPENID", openId);
    }
}
