/*
 * Lets a signed-in user change or reset their password. The intent extra intent_accountispwd picks
 * the mode. With 1, the old password is taken from the stored user secret and the field is locked;
 * otherwise the user types it and it is digested before sending. The submit click validates the
 * three fields, and then submitPwdChange posts the old value with the digested new password. On
 * success the session is logged out and the login screen is opened.
 */
package com.tortelix.mcloud.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.MyApplication;
import com.tortelix.mcloud.util.DigestUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.lzy.okgo.request.base.Request;

public class ModifyPwdActivity extends BaseActivity
{
	/**
	 * A value of 1 means change mode using the stored secret. Any other value, 0 when the extra is
	 * missing, means reset mode, where the old password is typed.
	 */
	private int accountIsPwd;
	private EditText oldPwdInput;
	private EditText newPwdInput;
	private EditText confirmPwdInput;
	private Button submitButton;

	private String oldPwd;
	private String newPwd;
	private String confirmPwd;

	private ProgressDialog progressDialog = null;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);

		accountIsPwd = getIntent().getIntExtra("intent_accountispwd", 0);

		initContentViews();
		bindListeners();
	}

	private void initContentViews()
	{
		ivLeft.setVisibility(View.VISIBLE);

		oldPwdInput = findViewById(R.id.et_pwd_pwd);
		newPwdInput = findViewById(R.id.et_pwd_new);
		confirmPwdInput = findViewById(R.id.et_pwd_confirm);
		submitButton = findViewById(R.id.btn_submit);

		if (accountIsPwd == 1)
		{
			// Old password comes from the stored secret; the field only shows a placeholder
			tvTitle.setText(R.string.action_modify_pwd);
			// In change mode oldPwd holds the stored secret and is sent exactly as stored.
			oldPwd = userInfoPrefs.getString("key_usersecret", "");
			oldPwdInput.setText("1111111111");
			oldPwdInput.setEnabled(false);
		}
		else
		{
			tvTitle.setText(R.string.action_reset_pwd);
		}
	}

	private void submitPwdChange()
	{
		// Only a typed old password is digested here. The submit handler reloads oldPwd from the
		// field before each call, so it is digested once per submit.
		if (accountIsPwd != 1)
			oldPwd = DigestUtils.digest(oldPwd);

		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId + "");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
		params.put("oldpwd", oldPwd);
		// The new password is always sent digested, never as typed.
		params.put("newpwd", DigestUtils.digest(newPwd));

		HttpUtils.post(context, "MCUserPwdMod.ashx", params, new RequestCallback()
		{
			@Override
			public void onStart(Request request)
			{
				super.onStart(request);
			}

			@Override
			public void onResponse(String result)
			{
				// -999 remains only when the reply fails to parse; a reply with no code reads as
				// 1.
				int code = -999;
				String des = "";

				try
				{
					JSONObject jsonObject = new JSONObject(result);
					code = jsonObject.optInt("code", 1);
					des = jsonObject.optString("des");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					// The server's description is shown for any reply that parsed, whether it
					// succeeded or failed.
					if (!TextUtils.isEmpty(des))
						ToastUtils.show(des);
					if (code > 0)
					{
						// After a change the stored session is cleared, and the user logs in again
						// from the login screen.
						MyApplication.getInstance().logout();
						Intent intent = new Intent(context, LoginOrRegisterActivity.class);
						startActivity(intent);
					}
					else if (code == -999)
					{
						ToastUtils.show(R.string.tip_fail_server);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void bindListeners()
	{
		ivLeft.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// In change mode oldPwd already holds the stored secret, so only reset mode reads
				// the field.
				if (accountIsPwd != 1)
					oldPwd = oldPwdInput.getText().toString();
				if (TextUtils.isEmpty(oldPwd))
				{
					ToastUtils.show(R.string.tip_old_pwd_empty);
				}
				else if (TextUtils.isEmpty(newPwd = newPwdInput.getText().toString()))
				{
					ToastUtils.show(R.string.tip_new_pwd_empty);
				}
				else if (newPwd.trim().length() < 6)
				{
					ToastUtils.show(R.string.tip_password_limit);
				}
				else if (!(newPwd.equals(confirmPwd = confirmPwdInput.getText().toString())))
				{
					ToastUtils.show(R.string.tip_confirm_pwd_diff);
				}
				else
				{
					submitPwdChange();
				}
			}
		});
	}
}
