/*
 * Drives one phone-verification screen for four flows, chosen by the intent's register type:
 * registration, password reset, phone binding and phone unbinding. onCreate reads the type and
 * phone, then initContentViews adapts the title and password field and setListeners wires the
 * buttons. The send-code button posts an SMS request and, on success, starts a countdown that
 * keeps the button disabled until it finishes. The submit button copies the phone, code and
 * password fields into shared fields, checks them, and calls registerUser, retrievePassword or
 * bindMobile. Each request shows a progress dialog from onStart and closes it in onResponse.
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
import com.tortelix.mcloud.openudid.OpenUdid;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.CountdownTimer;
import com.tortelix.mcloud.util.DigestUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.hjq.toast.ToastUtils;

import com.lzy.okgo.request.base.Request;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private static long countdownSeconds = 60; // 重新发送倒计时的秒数
    /**
     * Obtained in initContentViews and given its listener in setListeners; sendSmsCode starts it
     * only after the server accepts a send.
     */
    private CountdownTimer countDownManager;
    private int registerType; // 注册类型：0-注册 1-重置密码 2-绑定手机 3-解绑手机
    private EditText phoneInput; // 手机号码
    private EditText codeInput; // 验证码
    private EditText pwdInput; // 密码
    private Button submitButton;
    private TextView sendCodeView; // 发送验证码
    private TextView tipView;
    /**
     * Filled from the inputs on each click so the request builders read the latest values; phone
     * is replaced in onCreate by the intent extra, which is null when the caller passes none.
     */
    private String phone = "", code = "", password = "";
    /**
     * Assigned in each request's onStart and dismissed at the top of the matching onResponse, so
     * only one dialog is tracked at a time.
     */
    private ProgressDialog progressDialog = null;

    /**
     * 发送验证码请求
     */
    private void sendSmsCode() {
        // The same millisecond timestamp goes both into the params and into the signed token, so
        // the two always match.
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        OpenUdid.getOpenUdid();
        params.put("timestamp", "" + currentTime);
        params.put("phone", phone);
        params.put("token", SignUtils.signWithPrefix(phone, currentTime, OpenUdid.getOpenUdid()));

        // Only a password reset asks for otype 1; registration, binding and unbinding all send
        // otype 0.
        if (registerType == 1) {
            params.put("otype", "1");
        } else {
            params.put("otype", "0");
        }
        // Disabled before the request so repeated taps cannot send twice; it is re-enabled here
        // only on failure, otherwise the countdown's onFinish re-enables it.
        sendCodeView.setEnabled(false);
        HttpUtils.post(context, "MCSetMobileCode.ashx", params, new RequestCallback() {
            @Override
            public void onResponse(String ret) {
                // -999 survives only if the reply is not valid JSON; a JSON reply without an
                // integer "code" counts as 1, which is treated as success.
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObj = new JSONObject(ret);
                    code = jsonObj.optInt("code", 1);
                    des = jsonObj.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!"".equals(des)) {
                    ToastUtils.show(des);
                }

                if (code > 0) {
                    countDownManager.startCountdown(countdownSeconds);
                } else {
                    sendCodeView.setEnabled(true);
                }
            }
        });
    }

    /**
     * 绑定手机
     */
    private void bindMobile() {
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        String openUDID = OpenUdid.getOpenUdid();
        params.put("timestamp", "" + currentTime);
        params.put("phone", phone);
        // userId is the field inherited from BaseActivity, so binding needs a signed-in user.
        params.put("userid", "" + this.userId);
        // Binding and unbinding share this request; for types 2 and 3 the password field is hidden
        // and never read, so password keeps whatever value it already held.
        params.put("token", SignUtils.signWithUserSecret(0L, currentTime, phone, openUDID));
        params.put("code", code);
        params.put("pwd", DigestUtils.md5(password));

        HttpUtils.post(context, "HMBindMobile.ashx", params, new RequestCallback() {
            @Override
            public void onStart(Request request) {
                super.onStart(request);
                progressDialog = AppUtils.showProgressDialog(context, context.getResources().getString(R.string.tip_submitting_request), false);
            }

            @Override
            public void onResponse(String ret) {
                // Dismissal is wrapped in its own try so a failure there cannot stop the reply
                // from being handled.
                try {
                    AppUtils.dismissDialogSafely(progressDialog, RegisterActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObj = new JSONObject(ret);
                    code = jsonObj.optInt("code", 1);
                    des = jsonObj.optString("des");

                    // On success the phone goes back to the caller as intent_phonenum with
                    // RESULT_OK before the screen closes.
                    if (code > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("intent_phonenum", phone);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(des)) {
                    ToastUtils.show(des);
                }
                // This toast appears only when the reply could not be parsed; any des text from
                // the server is shown first.
                if (code == -999) {
                    ToastUtils.show(R.string.no_network);
                }
            }
        });
    }

    private void initContentViews() {
        // Must run before setListeners, which registers the tick listener on this instance.
        countDownManager = CountdownTimer.getInstance();
        ivLeft.setVisibility(View.VISIBLE);

        phoneInput = findViewById(R.id.input_phone);
        codeInput = findViewById(R.id.input_code);
        pwdInput = findViewById(R.id.input_pwd);
        submitButton = findViewById(R.id.btn_confirm);
        sendCodeView = findViewById(R.id.btn_sendcode);
        tipView = findViewById(R.id.tv_tip);

        // Types 2 and 3 hide the password field; setListeners skips the password check for them to
        // match.
        if (registerType == 1) {
            pwdInput.setHint(R.string.hint_input_new_password);
            tvTitle.setText(R.string.retrieve_psw);
        } else if (registerType == 0) {
            pwdInput.setHint(R.string.hint_input_password);
            tvTitle.setText(R.string.btn_register);
        } else if (registerType == 2) {
            pwdInput.setVisibility(View.GONE);
            tvTitle.setText(R.string.bind_phone);
        } else if (registerType == 3) {
            pwdInput.setVisibility(View.GONE);
            tvTitle.setText(R.string.unbind_phone);
            // phone here is the intent extra read in onCreate, since no input has been read yet.
            tipView.setText(getResources().getString(R.string.tip_unbind_phone, phone));
            tipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 重置密码
     */
    private void retrievePassword() {
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        OpenUdid.getOpenUdid();
        params.put("timestamp", "" + currentTime);
        params.put("phone", phone);
        // Unlike registration and binding, the reset token signs the code and the hashed password
        // instead of the device ID.
        params.put("token", SignUtils.signWithUserSecret(0L, currentTime, phone, code, DigestUtils.md5(password)));
        params.put("code", code);
        params.put("pwd", DigestUtils.md5(password));

        HttpUtils.post(context, "MCUserPwdGet.ashx", params, new RequestCallback() {
            @Override
            public void onStart(Request request) {
                super.onStart(request);
                progressDialog = AppUtils.showProgressDialog(context, getResources().getString(R.string.tip_submitting_request), false);
            }

            @Override
            public void onResponse(String ret) {
                try {
                    AppUtils.dismissDialogSafely(progressDialog, RegisterActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObj = new JSONObject(ret);
                    code = jsonObj.optInt("code", 1);
                    des = jsonObj.optString("des");

                    // Only success closes the screen; on failure it stays open so the user can
                    // correct the code or password.
                    if (code > 0) {
                        // 重置成功，关闭当前界面
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(des)) {
                    ToastUtils.show(des);
                }
                if (code == -999) {
                    ToastUtils.show(R.string.no_network);
                }
            }
        });
    }

    private void setListeners() {
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a synthetic back-key press to onKeyDown, so the title bar's back icon
                // gets the same handling as a hardware back press in this activity.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // count is the number of characters just inserted; count 1 means one typed
                // character and count 0 means a pure deletion. A full setText reports the whole
                // new length as count, so the rewrites below do not re-enter these branches.
                if (count == 1) {
                    // Typing the fourth digit, e.g. "1381", becomes "138 1" with the cursor at 5,
                    // after the inserted space.
                    if (s.length() == 4) {
                        phoneInput.setText(s.subSequence(0, 3) + " " + s.charAt(3));
                        phoneInput.setSelection(5);
                    }
                    // Typing a character that makes the length 9, e.g. "138 12345", becomes "138
                    // 1234 5" with the cursor at 10, giving the 3-4-4 grouping.
                    if (s.length() == 9) {
                        phoneInput.setText(s.subSequence(0, 8) + " " + s.charAt(8));
                        phoneInput.setSelection(10);
                    }
                } else if (count == 0) {
                    // After a deletion leaves a trailing space, e.g. "138 ", the space is dropped
                    // to give "138" with the cursor at 3; length 9 does the same for the second
                    // space.
                    if (s.length() == 4) {
                        phoneInput.setText(s.subSequence(0, s.length() - 1));
                        phoneInput.setSelection(3);
                    }
                    if (s.length() == 9) {
                        phoneInput.setText(s.subSequence(0, s.length() - 1));
                        phoneInput.setSelection(8);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces added by the formatter are stripped so the server receives bare digits.
                phone = phoneInput.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(phone.trim())) {
                    ToastUtils.show(R.string.tip_input_mobile);
                    return;
                }

                // Focus moves to the code field before the request so the user can type the code
                // as soon as it arrives.
                codeInput.requestFocus();
                AppUtils.showKeyboardDelayed(codeInput);
                sendSmsCode();
            }
        });

        // 确定按钮点击事件监听
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(phone.trim())) {
                    ToastUtils.show(R.string.tip_input_mobile);
                    return;
                }

                // The code is only checked for being non-blank; its format is left to the server.
                code = codeInput.getText().toString();
                if (TextUtils.isEmpty(code.trim())) {
                    ToastUtils.show(R.string.tip_input_verification_code);
                    return;
                }

                // Only registration and reset take a password, and it must be at least 6
                // characters after trimming, e.g. "12345 " is rejected because it trims to 5.
                if (registerType == 0 || registerType == 1) {
                    password = pwdInput.getText().toString();
                    if (TextUtils.isEmpty(password.trim())) {
                        ToastUtils.show(R.string.tip_input_password);
                        return;
                    }
                    if (password.trim().length() < 6) {
                        ToastUtils.show(R.string.tip_password_length);
                        return;
                    }
                }

                // Types outside 0 to 3 pass validation but call no request.
                if (registerType == 0) {
                    // 调用注册接口
                    registerUser();
                } else if (registerType == 1) {
                    // 重置密码
                    retrievePassword();
                } else if (registerType == 2 || registerType == 3) {
                    // 绑定或解绑手机
                    bindMobile();
                }
            }
        });

        countDownManager.setListener(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(final long secondsUntilFinished) {
                // View updates are posted with runOnUiThread so they run on the main thread
                // whichever thread delivers the tick.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The label shows the remaining seconds, e.g. the resend label followed by
                        // "(42)", and re-disables the button on every tick.
                        sendCodeView.setText(getResources().getString(R.string.label_resend) + "(" + secondsUntilFinished + ")");
                        sendCodeView.setEnabled(false);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The plain label and re-enabled button let the user request another code.
                        sendCodeView.setText(getResources().getString(R.string.label_resend));
                        sendCodeView.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * 注册用户
     */
    private void registerUser() {
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        String openudid = OpenUdid.getOpenUdid();
        params.put("timestamp", "" + currentTime);
        params.put("phone", phone);
        // The registration token signs the phone with the device ID from OpenUdid.
        params.put("token", SignUtils.signWithUserSecret(0L, currentTime, phone, openudid));
        params.put("code", code);
        params.put("pwd", DigestUtils.md5(password));

        HttpUtils.post(context, "MCRegister.ashx", params, new RequestCallback() {
            @Override
            public void onStart(Request request) {
                super.onStart(request);
                progressDialog = AppUtils.showProgressDialog(context, context.getResources().getString(R.string.tip_registering), false);
            }

            @Override
            public void onResponse(String ret) {
                try {
                    AppUtils.dismissDialogSafely(progressDialog, RegisterActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObj = new JSONObject(ret);
                    code = jsonObj.optInt("code", 1);
                    des = jsonObj.optString("des");

                    if (code > 0) {
                        // The "result" object is mapped to UserInfo and saved before userId is
                        // updated; any exception in this block is caught, leaving the screen open
                        // with only the des toast.
                        UserInfo userInfo = JSON.parseObject(jsonObj.optString("result"), UserInfo.class);

                        AppUtils.saveUserInfo(context, userInfo);
                        userId = userInfo.getUserID();

                        // sendUpdateStat is called with "1" once the new userId has been set.
                        sendUpdateStat("1");
                        setResult(RESULT_OK);

                        // Success opens MainActivity and closes this screen, so the user lands
                        // signed in rather than returning to the caller.
                        Intent intent = new Intent(context, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(des)) {
                    ToastUtils.show(des);
                }
                if (code == -999) {
                    ToastUtils.show(R.string.no_network);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // A missing type defaults to 0, which is registration.
        registerType = getIntent().getIntExtra("intent_registertype", 0);
        phone = getIntent().getStringExtra("intent_phonenum");

        // Views must exist before setListeners attaches handlers to them.
        initContentViews();
        setListeners();
    }
}
