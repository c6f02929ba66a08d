/*
 * Shows the launch screen and decides where the app goes next. onCreate loads whether the
 * agreement was accepted, finishes at once if the package signature check fails, and then
 * initialises OpenUdid. Without prior agreement, it shows a non-cancelable dialog whose agree
 * button saves the flag and starts the jump. Decline closes the app screen. The jump waits 1000 ms
 * and then opens MainActivity for a logged-in user (userId > 0) or the login/register screen
 * otherwise. exitActivity removes the pending jump.
 */
package com.tortelix.mcloud.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.openudid.OpenUdid;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.SignatureVerifier;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.commonsdk.UMConfigure;

/**
 * 打开应用，显示启动页
 */
public class StartAppActivity extends BaseActivity {
    private Handler handler;
    private Runnable jumpRunnable;

    //是否已经同意了用户协议和隐私政策
    private boolean agreed;

    private void startDelayedJump() {
        // The SDK is initialised only on this path, that is, after agreement.
        UMConfigure.init(context, 1, "");

        handler = new Handler();
        jumpRunnable = new Runnable() {

            @Override
            public void run() {
                //延迟打开主界面
                Intent intent = new Intent();
                // Chosen when the runnable runs, not when it is posted.
                if (userId > 0) {
                    intent.setClass(context, MainActivity.class);
                } else {
                    intent.setClass(context, LoginOrRegisterActivity.class);
                }
                startActivity(intent);
                StartAppActivity.this.finish();
            }
        };
        //延时跳转
        handler.postDelayed(jumpRunnable, 1000);
    }

    private void setupViews() {
    }

    private void showAgreementDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        // The custom layout supplies the agreement text and the agree and decline buttons.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.agreement_dialog_layout, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        Dialog dialog = builder.create();

        TextView agreeTextView = dialogView.findViewById(R.id.agree_sure);
        TextView disagreeTextView = dialogView.findViewById(R.id.agree_cancel);
        TextView agreeContent = dialogView.findViewById(R.id.agree_content);

        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(getResources().getString(R.string.start_agreement_text));

        ClickableSpan privacyClickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("intent_url", "http://rules.example/rule_ys.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
                ds.setColor(context.getResources().getColor(R.color.red_text_color));
            }
        };

        ClickableSpan userClickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("intent_url", "http://rules.example/rule_yh.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
                ds.setColor(context.getResources().getColor(R.color.red_text_color));
            }
        };

        // Both spans are counted back from the end of the text, so they move if the tail of
        // start_agreement_text changes. The second span ends at length-27, one character before
        // the first span starts at length-26.
        spannableString.setSpan(privacyClickSpan, spannableString.length() - 26, spannableString.length() - 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(userClickSpan, spannableString.length() - 33, spannableString.length() - 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        agreeContent.setMovementMethod(LinkMovementMethod.getInstance());

        agreeContent.setText(spannableString);

        agreeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreed = true;
                // Saved with commit, so the next launch reads true in onCreate and skips the
                // dialog.
                settingPrefs.edit().putBoolean("key_is_agreement", agreed).commit();
                dialog.dismiss();
                startDelayedJump();
            }
        });

        disagreeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                StartAppActivity.this.finish();
            }
        });

        dialog.show();
    }

    @Override
    protected ImmersionBar createImmersionBar() {
        return super.createImmersionBar().statusBarColor(R.color.bottom_btn_bg);
    }

    @Override
    public void exitActivity() {
        super.exitActivity();
        // Stops a pending jump from opening the next screen after this one exits.
        handler.removeCallbacks(jumpRunnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        agreed = settingPrefs.getBoolean("key_is_agreement", false);
        setupViews();


        // The check runs before anything else is initialised; when it fails, the screen finishes
        // with no dialog and no jump.
        boolean signedByApp = SignatureVerifier.isSignedByApp(this, getPackageName());
        if (!signedByApp) {
            finish();
            return;
        }

        OpenUdid.init(this);

        if (!agreed) {
            showAgreementDialog();
        } else {
            startDelayedJump();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
