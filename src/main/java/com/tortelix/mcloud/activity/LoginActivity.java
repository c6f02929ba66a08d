/*
 * Collects a phone number and password, posts them signed to the login endpoint, and on a positive
 * code stores the user and opens MainActivity. As the user types, the phone field inserts spaces
 * after the third and eighth characters. The login click strips those spaces again before the
 * request. The title arrow sends a synthetic back key to the inherited onKeyDown. The register
 * link opens RegisterActivity with registration type 1.
 */
package com.tortelix.mcloud.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.DigestUtils;
import com.tortelix.mcloud.util.EncodeUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.lzy.okgo.request.base.Request;

public class LoginActivity extends BaseActivity {
    private EditText phoneEdit, pwdEdit;
    private Button loginButton;
    private TextView registerLink;
    /**
     * Both are empty until the login click sets them, just before doLogin reads them.
     */
    private String phone = "", password = "";

    private ProgressDialog progressDialog = null;

    private void initContentViews() {
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.login);

        phoneEdit = findViewById(R.id.phoneEdit);
        pwdEdit = findViewById(R.id.pwdEdit);
        loginButton = findViewById(R.id.loginButton);
        registerLink = findViewById(R.id.registerLink);
    }

    private void doLogin() {
        // One millisecond timestamp is both sent as a parameter and fed into the signature, so the
        // two must come from this single value.
        long timestamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();

        params.put("timestamp", timestamp + "");
        params.put("phone", EncodeUtils.encode(phone));
        params.put("pwd", DigestUtils.digest(password));

        // The token signs user id 0, the timestamp, the raw phone and the password digest. The
        // phone parameter is encoded separately, so the signature covers the unencoded value.
        params.put("token", SignUtils.signWithUserSecret(0L, timestamp, phone, DigestUtils.digest(password)));

        HttpUtils.post(context, "MCValiUser.ashx", params, new RequestCallback() {

            @Override
            public void onStart(Request request) {
                super.onStart(request);
                // The dialog is shown when the request starts, and onResponse dismisses it first
                // thing.
                progressDialog = AppUtils.showProgressDialogById(context, R.string.loginCheckInfo, false);
            }

            @Override
            public void onResponse(String response) {
                try {
                    AppUtils.dismissDialogSafely(progressDialog, LoginActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // code stays -999 only when the response is not a JSON object; only then does the
                // generic failure toast appear. If "code" is absent, optInt yields 1, which counts
                // as success.
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");

                    // Only a positive code counts as success. Zero or negative codes skip this
                    // block and just show des.
                    if (code > 0) {
                        UserInfo userInfo = JSON.parseObject(jsonObject.optString("result"), UserInfo.class);
                        AppUtils.saveUserInfo(context, userInfo);

                        // userId is assigned from the saved user before sendUpdateStat runs.
                        userId = userInfo.getUserID();
                        sendUpdateStat("2");

                        // RESULT_OK lets a caller that started this screen for result see the
                        // login finished; LoginOrRegisterActivity waits on request 104.
                        setResult(RESULT_OK);
                        Intent intent = new Intent(context, MainActivity.class);
                        startActivity(intent);

                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The server's des text is shown whether the login succeeded or not.
                if (!TextUtils.isEmpty(des)) {
                    ToastUtils.show(des);
                }

                if (code == -999) {
                    ToastUtils.show(R.string.login_failure);
                }

            }
        });

    }

    private void bindListeners() {

        ivLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }

        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                //添加
                if (count == 1) {
                    if (charSequence.length() == 4) {
                        String s = charSequence.subSequence(0, 3) + " ";
                        phoneEdit.setText(s + charSequence.charAt(3));
                        phoneEdit.setSelection(5);
                    }

                    if (charSequence.length() == 9) {
                        String s = charSequence.subSequence(0, 8) + " ";
                        phoneEdit.setText(s + charSequence.charAt(8));
                        phoneEdit.setSelection(10);
                    }
                } else if (count == 0) {
                    //删除
                    if (charSequence.length() == 4) {
                        phoneEdit.setText(charSequence.subSequence(0, charSequence.length() - 1));
                        phoneEdit.setSelection(3);
                    }
                    if (charSequence.length() == 9) {
                        phoneEdit.setText(charSequence.subSequence(0, charSequence.length() - 1));
                        phoneEdit.setSelection(8);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The spaces the formatter inserted are removed, so the request and signature
                // carry the number without them.
                phone = phoneEdit.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(phone.trim())) {
                    ToastUtils.show(R.string.inputPhone);
                    return;
                }

                // The password is sent exactly as typed; trim is used only to reject an
                // all-whitespace value.
                password = pwdEdit.getText().toString();
                if (TextUtils.isEmpty(password.trim())) {
                    ToastUtils.show(R.string.inputPwd);
                    return;
                }

                doLogin();
            }

        });

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RegisterActivity.class);
                intent.putExtra("intent_registertype", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initContentViews();
        bindListeners();
    }

}
