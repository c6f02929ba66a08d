/*
 * Shows the settings screen: account entries, cache size and clearing, help and policy pages,
 * store rating, sharing, update check and logout. onCreate reads the share texts, phone number and
 * help URL from the launching intent, then setupViews binds the rows and builds the share popup,
 * and setListeners wires each row. Cache size is measured over the same four app directories that
 * clearAllCache deletes. A new phone number comes back through onActivityResult under request code
 * 109. That result updates both the label and the phoneNum field that later clicks pass on.
 */
package com.tortelix.mcloud.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.FileUtils;
import com.tortelix.mcloud.util.PermissionConstants;
import com.tortelix.mcloud.util.PermissionHelper;
import com.tortelix.mcloud.util.UpdateChecker;
import com.tortelix.mcloud.view.dialog.SharePopupWindow;
import com.hjq.toast.ToastUtils;

import java.io.File;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity {
    /**
     * Help page address from the intent; an empty value falls back to a fixed address when the
     * help row is clicked.
     */
    private String helpUrl;
    private String shareTitle;
    private String shareSubject;
    /**
     * Appended to shareSubject in onCreate and also passed to the share popup on its own.
     */
    private String shareUrl;
    /**
     * Current phone number; it is shown on screen, sent to RegisterActivity, and replaced by the
     * value RegisterActivity returns.
     */
    private String phoneNum;
    private String shareTitlePicUrl;
    private RelativeLayout adviceLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout userAgreementLayout;
    private RelativeLayout privacyLayout;
    private RelativeLayout checkUpdateLayout;
    private RelativeLayout logoutLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout modifyPwdLayout;
    private RelativeLayout rateLayout;
    private RelativeLayout phoneLayout;
    private TextView phoneText;
    private TextView cacheSizeText;
    private Dialog progressDialog;
    /**
     * Built once in setupViews from the share fields as onCreate left them, so later field changes
     * do not reach it.
     */
    private SharePopupWindow sharePopup;
    private TextView versionText;

    /**
     * 更新缓存大小显示
     */
    private void updateCacheSize() {
        // 缓存目录
        File filesDir = context.getFilesDir();
        // Sums the internal files and cache directories, and adds the external cache and external
        // files directories only while external storage is mounted. For example, 1,000,000 +
        // 500,000 bytes internal and 200,000 external gives 1,700,000, which formatFileSize turns
        // into the label; a total of 0 leaves the label blank.
        File cacheDir = context.getCacheDir();

        long size = FileUtils.getDirectorySize(filesDir);
        size = size + FileUtils.getDirectorySize(cacheDir);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = context.getExternalCacheDir();
            size = size + FileUtils.getDirectorySize(externalDir);

            File externalfileDir = context.getExternalFilesDir(null);
            size = size + FileUtils.getDirectorySize(externalfileDir);
        }

        String cacheSize = "";
        if (size > 0) {
            cacheSize = FileUtils.formatFileSize(size);
            cacheSizeText.setText(cacheSize);
        } else {
            cacheSizeText.setText("");
        }
    }

    /**
     * 清除缓存
     */
    private void clearAllCache() {
        // Deletes the same four directories that updateCacheSize measures. It runs on a worker
        // thread from showClearCacheDialog, so it must not touch views.
        clearCacheDir(context);
        clearFilesDir(context);
        clearExternalCache(context);
        clearExternalFiles(context);
    }

    private void setupViews() {
        tvTitle.setText(R.string.more_setting);
        ivLeft.setVisibility(View.VISIBLE);

        phoneLayout = findViewById(R.id.phone_layout);
        modifyPwdLayout = findViewById(R.id.modifypwd_layout);
        clearCacheLayout = findViewById(R.id.clearcache_layout);

        helpLayout = findViewById(R.id.help_layout);
        userAgreementLayout = findViewById(R.id.userrule_layout);
        privacyLayout = findViewById(R.id.privacy_layout);
        rateLayout = findViewById(R.id.rate_layout);
        shareLayout = findViewById(R.id.share_layout);
        checkUpdateLayout = findViewById(R.id.checkupdate_layout);
        logoutLayout = findViewById(R.id.logout_layout);
        adviceLayout = findViewById(R.id.advice_layout);

        phoneText = findViewById(R.id.phone);
        cacheSizeText = findViewById(R.id.cache_size);
        versionText = findViewById(R.id.version_text);

        // The label keeps its layout text when no number was passed in.
        if (!TextUtils.isEmpty(phoneNum)) {
            phoneText.setText(phoneNum);
        }

        // 设置版本号
        String versionName = AppUtils.getVersionName(context);
        // Displays the version name prefixed with "V", e.g. "2.3.1" becomes "V2.3.1".
        versionText.setText("V" + versionName);

        // 更新缓存 大小显示
        updateCacheSize();
        // 分享对象
        sharePopup = new SharePopupWindow(context, shareTitle, shareSubject, shareTitlePicUrl, shareUrl);
    }

    /**
     * 设置监听事件
     */
    private void setListeners() {
        // 返回事件
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a synthetic back key-down through onKeyDown, so the toolbar arrow takes
                // the same path as the hardware back key.
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);
            }
        });

        // 修改手机号操作
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RegisterActivity.class);
                // Request code 109 is the one onActivityResult checks to pick up the changed
                // number.
                intent.putExtra("intent_registertype", 3);
                intent.putExtra("intent_phonenum", phoneNum);
                startActivityForResult(intent, 109);
            }
        });

        // 修改密码操作
        modifyPwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ModifyPwdActivity.class);
                startActivity(intent);
            }
        });

        // 清除缓存操作
        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearCacheDialog();
            }
        });

        // 帮助 指南界面
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                if (!TextUtils.isEmpty(helpUrl)) {
                    intent.putExtra("intent_url", helpUrl);
                } else {
                    // Used only when the intent gave no help URL.
                    intent.putExtra("intent_url", "https://help.example/BLhelp.html");
                }
                startActivity(intent);
            }
        });

        // 意见反馈
        adviceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AdviceActivity.class);
                intent.putExtra("intent_type", 0);
                startActivity(intent);
            }
        });

        // 用户协议
        userAgreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("intent_url", "http://rules.example/rule_yh.html");
                startActivity(intent);
            }
        });

        // 隐私政策
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("intent_url", "http://rules.example/rule_ys.html");
                startActivity(intent);
            }
        });
        // 评论
        rateLayout.setOnClickListener(new View.OnClickListener() {
            /**
             * 到应用市场
             */
            @Override
            public void onClick(View v) {
                try {
                    // Opens the store page for this app's own package. With no app able to handle
                    // the market scheme, startActivity throws, and the catch keeps the click from
                    // crashing the screen.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 分享应用
        shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Normally set in setupViews before listeners exist; the check simply skips the
                // click if it is absent.
                if (sharePopup == null) {
                    return;
                }
                // 设置显示的位置
                sharePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        // 版本更新检查
        checkUpdateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new checker is built on every click, so each tap runs its own check.
                UpdateChecker checker = new UpdateChecker(true, context);
                checker.checkUpdate();
            }
        });

        // 退出登录
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    /**
     * 清除缓存弹出窗口
     */
    private void showClearCacheDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        // 设置对话框控件
        builder.setMessage(R.string.message_content_clear_cache);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            /**
             * 点击确定操作
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cache deletion starts only from inside the permission callback. The loading
                // dialog is shown first, the files are deleted off the main thread, and the view
                // work is sent back with runOnUiThread.
                PermissionHelper.requestPermissions(SettingActivity.this, PermissionConstants.storagePermissions, (permissions, all) -> {
                    // 显示系统正在清除缓存操作
                    progressDialog = AppUtils.createLoadingDialog(context, progressDialog);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 清除缓存
                            clearAllCache();
                            // Dismissing the dialog, showing the toast and touching cacheSizeText
                            // must happen on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 取消等待窗口
                                    AppUtils.dismissDialogSafely(progressDialog, SettingActivity.this);
                                    // 提示用户信息
                                    ToastUtils.show(R.string.clear_cache_finish);
                                    // 更新缓存大小显示
                                    cacheSizeText.setText("");
                                }
                            });
                        }
                    }).start();
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            /**
             * 点击取消操作
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 退出登录对话框
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        // 设置对话框控件
        builder.setMessage(R.string.confirm_dialog_logout_message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            /**
             * 点击确定操作
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // commit writes the cleared login preferences at once, before the login screen
                // starts and reads them.
                userInfoPrefs.edit().clear().commit();
                Intent intent = new Intent(context, LoginOrRegisterActivity.class);
                startActivity(intent);
                // Closes the main screen when an instance exists, so back from the login screen
                // does not return to a logged-in UI.
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().finish();
                }
                SettingActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            /**
             * 点击取消操作
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 清除外部缓存文件
     */
    public void clearExternalCache(Context context) {
        // Skipped while external storage is not mounted, matching the check in updateCacheSize.
        // The directory comes from the context argument, but deleteRecursive receives the
        // activity's own context field.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = context.getExternalCacheDir();
            AppUtils.deleteRecursive(externalDir, SettingActivity.this.context);
        }
    }

    /**
     * 清除外部文件
     */
    public void clearExternalFiles(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = context.getExternalFilesDir(null);
            AppUtils.deleteRecursive(externalDir, SettingActivity.this.context);
        }
    }

    /**
     * 清除内部文件
     */
    public void clearFilesDir(Context context) {
        // Deletes the app's internal files directory, the same one updateCacheSize counts.
        File path = context.getFilesDir();
        AppUtils.deleteRecursive(path, SettingActivity.this.context);
    }

    /**
     * 清除内部缓存文件
     */
    public void clearCacheDir(Context context) {
        File path = context.getCacheDir();
        AppUtils.deleteRecursive(path, SettingActivity.this.context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that carries a non-empty number replaces the label; a missing Intent
        // leaves phoneNum unchanged.
        if (requestCode == 109) {
            if (data != null) {
                phoneNum = data.getStringExtra("intent_phonenum");
                if (!TextUtils.isEmpty(phoneNum)) {
                    phoneText.setText(phoneNum);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Called before setupViews and setListeners, which both use tvTitle and ivLeft.
        initViews();

        //分享标题
        shareTitle = getIntent().getStringExtra("ShareTitle");
        //分享内容
        shareSubject = getIntent().getStringExtra("ShareSubject");
        //分享链接
        shareUrl = getIntent().getStringExtra("ShareUrl");
        //分享小图标
        shareTitlePicUrl = getIntent().getStringExtra("ShareTitlePicUrl");
        phoneNum = getIntent().getStringExtra("intent_phonenum");
        helpUrl = getIntent().getStringExtra("intent_url");
        if (!TextUtils.isEmpty(shareSubject)) {
            // Joins the subject and link with two spaces, e.g. "Try it" and "u" become "Try it
            // u". When the subject is empty, a fixed default text is used without the link.
            shareSubject = shareSubject + "  " + shareUrl;
        } else {
            // 默认分享文字
            shareSubject = "病历管家，医生们都在用的手机病历管家";

        }
        // Must come after the share fields are final, because setupViews builds the share popup
        // from them.
        setupViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
