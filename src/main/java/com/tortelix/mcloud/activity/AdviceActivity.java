/*
 * Sends user feedback, or, when the intent extra "intent_type" is 1, a fixed read-only account
 * appeal, to the server, and shows what the server answers. onCreate reads the mode into type.
 * initAdviceViews builds the screen for that mode, and setListeners wires the "complete" button.
 * On click, the button copies the edit texts into content and phone, then calls submitAdvice
 * directly (feedback) or after showConfirmDialog (appeal). The server reply goes to
 * showResultDialog, whose confirm button either logs the user out and opens the login screen
 * (appeal) or returns RESULT_OK (feedback).
 */
package com.tortelix.mcloud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.MyApplication;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.EncodeUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class AdviceActivity extends BaseActivity {
    private LinearLayout phoneLayout; //电话布局部分
    private EditText contentEdit;
    private EditText phoneEdit;
    private TextView tipView;

    /**
     * Read once in onCreate and checked again in the click handler, the response handler and the
     * result dialog, so every branch sees the same mode.
     */
    private int type = 0; //0代表意见反馈，1代表账号违规→申述
    /**
     * Filled from the edit texts only at click time, so submitAdvice sends what was on screen when
     * the user pressed the button.
     */
    private String content = "";
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        type = getIntent().getIntExtra("intent_type",0);
        // Views must be set up before setListeners attaches watchers to them. In appeal mode this
        // order also means the prefilled setText does not fire the watcher.
        initAdviceViews();
        setListeners();
    }

    /**
     * 提交意见
     */
    private void submitAdvice() {
        // The token is signed from the user id and this millisecond timestamp, and both are sent,
        // so the server receives exactly the values that were signed.
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId + "");
        params.put("timestamp", timestamp + "");
        params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
        params.put("content", EncodeUtils.encode(content));
        params.put("phone", phone);
        HttpUtils.post(context, "MCAddUserAdvice.ashx", params, new RequestCallback(){

            @Override
            public void onResponse(String result) {
                // -999 is a sentinel that survives only if the reply cannot be parsed as JSON. A
                // reply that parses but has no "code" defaults to 1 and is treated as success.
                int code = -999;
                String des = "";
                try{
                    JSONObject obj = new JSONObject(result);
                    code = obj.optInt("code", 1);
                    des = obj.optString("des");
                } catch (Exception e){
                    e.printStackTrace();
                }

                // Positive code: an appeal always shows the fixed success text, while feedback
                // shows a dialog only when the server sent a non-empty des. Zero or other negative
                // codes just toast des, if there is one.
                if (code > 0) {
                    if(type == 1) {
                        showResultDialog(getResources().getString(R.string.apply_commit_success));
                    } else if (!TextUtils.isEmpty(des)) {
                        showResultDialog(des);
                    }
                } else if (code == -999) {
                    ToastUtils.show(R.string.exception_request);
                } else if (!TextUtils.isEmpty(des)) {
                    ToastUtils.show(des);
                }
            }

        });
    }


    /**
     * 初始化界面
     */
    private void initAdviceViews() {
        ivLeft.setVisibility(View.VISIBLE);
        tvFeedback.setText(R.string.common_complete);
        tvFeedback.setVisibility(View.VISIBLE);

        phoneLayout = findViewById(R.id.layout_phone);
        contentEdit = findViewById(R.id.et_content);
        phoneEdit = findViewById(R.id.et_phone);
        tipView = findViewById(R.id.tv_tip);

        // In appeal mode the content is prefilled, so the button is enabled at once. Removing
        // focusability and the key listener makes the text read-only while it stays visible. In
        // feedback mode the button starts disabled until the watcher sees text.
        if(type == 1) {
            phoneLayout.setVisibility(View.GONE);
            tipView.setVisibility(View.VISIBLE);
            tvFeedback.setEnabled(true);
            tvTitle.setText(R.string.account_apply_title);
            contentEdit.setText(R.string.account_apply_appeal);
            contentEdit.setFocusable(false);
            contentEdit.setFocusableInTouchMode(false);
            contentEdit.setKeyListener(null);
        } else {
            phoneLayout.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.GONE);
            tvFeedback.setEnabled(false);
            tvTitle.setText(R.string.user_feedback);
            contentEdit.setHint(R.string.leave_comment_hint);
        }
    }

    private void setListeners() {
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or cleared text disables the button, so blank feedback cannot be submitted
                // by a click.
                if(!TextUtils.isEmpty(s.toString())) {
                    tvFeedback.setEnabled(true);
                } else {
                    tvFeedback.setEnabled(false);
                }
            }

        });
        tvFeedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                content = contentEdit.getText().toString();
                phone = phoneEdit.getText().toString();
                if(type == 1) {
                    showConfirmDialog();
                } else {
                    submitAdvice();
                }
            }

        });

        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the on-screen back arrow through onKeyDown so that it behaves like the
                // hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 
                        KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }

        });
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        // Not cancelable, so the user must pick confirm or cancel. Only confirm sends the appeal.
        builder.setMessage(R.string.account_commit_sure)
            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    submitAdvice();
                    
                }
            }).setNegativeButton(R.string.common_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
    }
    
    private void showResultDialog(String result) {
        // Hides the keyboard so it does not stay over the modal result dialog.
        AppUtils.hideKeyboard(context);
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        builder.setMessage(result)
            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    
                    dialog.dismiss();
                    // After an accepted appeal the session is ended and any MainActivity instance
                    // is closed before the login screen opens, so the user does not return to the
                    // logged-in screens.
                    if(type == 1) {
                        MyApplication.getInstance().logout();
                        if(MainActivity.getInstance() != null) {
                            MainActivity.getInstance().finish();
                        }
                        Intent intent = new Intent(context,LoginOrRegisterActivity.class);
                        startActivity(intent);
                    } else {
                        setResult(Activity.RESULT_OK);
                    }

                    finish();
                }
            }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
