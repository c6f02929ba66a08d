/*
 * Collects a report against a person or news item from four toggleable reasons, a free-text
 * summary and an optional photo taken from the album or the camera, then posts them to the server.
 * On submit the chosen photo is decoded first. If there is one, it is compressed to JPEG and
 * uploaded through the Qiniu UploadManager, and the report is sent only after that upload
 * succeeds, carrying the returned key. Otherwise the report goes out straight away with an empty
 * key. The progress dialog opened on submit is shared state, closed either by a failed upload or
 * by the report response. Picking a photo runs through a popup, a permission request and a child
 * activity whose result, handled in onActivityResult, sets photoPath and the preview.
 */
package com.tortelix.mcloud.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.application.MyApplication;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.BitmapUtils;
import com.tortelix.mcloud.util.EncodeUtils;
import com.tortelix.mcloud.util.FileUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.PermissionConstants;
import com.tortelix.mcloud.util.PermissionHelper;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.dialog.AvatarPopupWindow;
import com.hjq.toast.ToastUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ReportUserActivity extends BaseActivity {

    /**
     * Read from intent extras and 0 when an extra is absent; both are sent unchanged as personid
     * and newsid.
     */
    private int personId, newsId;
    private ImageView item1Check, item2Check, item3Check, item4Check, photoView, clearButton;
    /**
     * Each flag holds only 0 or 1, flipped by its row's click listener, and is sent as the item1
     * to item4 parameters.
     */
    private int item1Checked, item2Checked, item3Checked, item4Checked;
    private TextView ruleText;
    /**
     * All three start as empty strings in onCreate; photoKey stays empty unless an upload
     * succeeds, so a report without a photo sends an empty key parameter.
     */
    private String summaryText, photoPath, photoKey;
    private EditText summaryEdit;
    private LinearLayout item1Layout, item2Layout, item3Layout, item4Layout;
    private LinearLayout summaryLayout;
    private RelativeLayout photoLayout;
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on every tap of the photo row and kept here so the picker listener can dismiss it
     * before acting.
     */
    private AvatarPopupWindow photoPopup;

    private UploadManager uploadManager;
    /**
     * Assigned at the end of initListeners, after the photo row's listener is attached; that
     * listener reads the field only when tapped, by which time it is set.
     */
    private View.OnClickListener pickerClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user);

        // Defined starting values, so submitting with nothing touched still sends 0 for every
        // reason and empty strings for summary and key.
        item1Checked = 0;
        item2Checked = 0;
        item3Checked = 0;
        item4Checked = 0;
        summaryText = "";
        photoPath = "";
        photoKey = "";

        // Uses the extra names exactly as the caller supplies them.
        personId = this.getIntent().getIntExtra("intent_pesonid", 0);
        newsId = this.getIntent().getIntExtra("intent_newsid", 0);

        // Created once and reused for every photo upload from this screen.
        uploadManager = AppUtils.newUploadManager(this);

        initContentViews();
        initListeners();
    }

    private void initContentViews() {
        // ivLeft, tvTitle and tvFeedback are not declared here, so they come from BaseActivity;
        // the right-hand title text doubles as the submit button.
        ivLeft = this.findViewById(R.id.imagebnt_left);// 后退按钮
        tvTitle = this.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.report_title);
        tvFeedback = this.findViewById(R.id.tv_right);// 提交按钮
        ivLeft.setVisibility(View.VISIBLE);
        tvFeedback.setText(R.string.report_submit);

        tvFeedback.setVisibility(View.VISIBLE);
        item1Layout = findViewById(R.id.item1_layout);
        item2Layout = findViewById(R.id.item2_layout);
        item3Layout = findViewById(R.id.item3_layout);
        item4Layout = findViewById(R.id.item4_layout);
        summaryLayout = findViewById(R.id.summary_layout);
        photoLayout = findViewById(R.id.photo_layout);

        item1Check = findViewById(R.id.item1_check);
        item2Check = findViewById(R.id.item2_check);
        item3Check = findViewById(R.id.item3_check);
        item4Check = findViewById(R.id.item4_check);
        clearButton = findViewById(R.id.summary_clear);
        photoView = findViewById(R.id.photo);
        summaryEdit = findViewById(R.id.summary_edit);

        ruleText = findViewById(R.id.rule_text);
    }

    private void initListeners() {
        ivLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a synthetic back key press and routes it through onKeyDown, so the back
                // arrow behaves the same as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        item1Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: 0 becomes 1 with the active check image, and 1 becomes 0 with the plain
                // one; the other three rows repeat this with their own flag and icon.
                if(item1Checked == 0){
                    item1Checked =1;
                    item1Check.setImageResource(R.drawable.res_img_check_active);
                }
                else{
                    item1Checked =0;
                    item1Check.setImageResource(R.drawable.res_img_check);
                }
            }
        });

        item2Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item2Checked == 0){
                    item2Checked =1;
                    item2Check.setImageResource(R.drawable.res_img_check_active);
                }
                else{
                    item2Checked =0;
                    item2Check.setImageResource(R.drawable.res_img_check);
                }
            }
        });

        item3Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item3Checked == 0){
                    item3Checked =1;
                    item3Check.setImageResource(R.drawable.res_img_check_active);
                }
                else{
                    item3Checked =0;
                    item3Check.setImageResource(R.drawable.res_img_check);
                }
            }
        });

        item4Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item4Checked == 0){
                    item4Checked =1;
                    item4Check.setImageResource(R.drawable.res_img_check_active);
                }
                else{
                    item4Checked =0;
                    item4Check.setImageResource(R.drawable.res_img_check);
                }
            }
        });

        summaryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus in touch mode is enabled before focus is requested, so a tap anywhere in
                // the summary row moves the cursor into the edit box and opens the keyboard.
                summaryEdit.setFocusableInTouchMode(true);
                summaryEdit.requestFocus();
                AppUtils.showKeyboardDelayed(summaryEdit);
            }
        });

        summaryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the summary has text; INVISIBLE rather than
                // GONE keeps its layout space, so the row does not shift.
                if(s.length() > 0){
                    clearButton.setVisibility(View.VISIBLE);
                }
                else{
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text also fires onTextChanged, which hides the button; the explicit
                // hide gives the same result.
                summaryEdit.setText("");
                clearButton.setVisibility(View.INVISIBLE);
            }
        });

        tvFeedback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The summary is read only at submit time; submitReport later encodes this
                // snapshot.
                summaryText = summaryEdit.getText().toString();
                // Opened before any network work. Each path that ends the submit must close it:
                // the upload failure branch below, or the response handler in submitReport.
                progressDialog = AppUtils.showProgressDialog(context, context.getResources().getString(R.string.progressdialog_reporting), false);
                // Decoding doubles as the photo check. A null bitmap means there is nothing to
                // upload, so the report is sent directly with photoKey as it currently stands.
                Bitmap photoBitmap = BitmapUtils.decodeSampledBitmap(photoPath);
                if(photoBitmap == null){
                    submitReport();
                }else{
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG quality comes from AppUtils.getPicPress, so the bytes uploaded are a
                    // recompressed copy, not the original file.
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, AppUtils.getPicPress(MyApplication.getInstance().getApplicationContext()), baos);
                    // The object name is a nonce for userId plus ".jpg", and the upload token
                    // comes from SignUtils.getShortenedSetting. The handler runs when the upload
                    // finishes, and on success the key it receives becomes photoKey before the
                    // report is sent.
                    uploadManager.put(baos.toByteArray(), SignUtils.createNonce(userId) + ".jpg", SignUtils.getShortenedSetting(context), new UpCompletionHandler() {
                        public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                            if (info.isOK()) {
                                photoKey = key;
                                submitReport();
                            }else{
                                // On a failed upload the error text is shown and the dialog
                                // closed, but no report is sent, so the user can tap submit again.
                                ToastUtils.show(info.error);
                                try{
                                    AppUtils.dismissDialogSafely(progressDialog, ReportUserActivity.this);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, null);
                }
            }
        });

        photoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(ReportUserActivity.this);
                // Opens the current photo on its own in the image pager, at position 0, with
                // downloading turned off.
                Intent intent = new Intent(context, GestureImagePagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("intent_position", 0);
                bundle.putBoolean("intent_isdownload", false);
                bundle.putStringArray("intent_images", new String[]{photoPath});
                intent.putExtras(bundle);
                ReportUserActivity.this.startActivity(intent);
            }
        });

        ruleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(ReportUserActivity.this);
                // Shows the reporting rules page in the in-app web view under a localized title.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("intent_title", getResources().getString(R.string.web_reportuser));
                intent.putExtra("intent_url", "http://rules.example/rule_yh.html");
                startActivity(intent);
            }
        });

        photoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(ReportUserActivity.this);
                // A new popup is made on each tap, and pickerClickListener handles both the album
                // and the camera choice.
                photoPopup = new AvatarPopupWindow(context, pickerClickListener);
                photoPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        pickerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the permission request, so it is gone even if
                // permission is refused.
                if (photoPopup != null) {
                    photoPopup.dismiss();
                }
                // Album and camera each request their own permission set, and the result callback
                // forwards to the matching handler below.
                switch (v.getId()) {
                    case R.id.album_linear:
                        PermissionHelper.requestPermissions(ReportUserActivity.this, PermissionConstants.storagePermissions, new PermissionHelper.PermissionResultListener() {
                            @Override
                            public void onGranted(List<String> allowList, boolean isAllGranted) {
                                onAlbumGranted(allowList,isAllGranted);
                            }
                        });
                        break;
                    case R.id.camera_linear:
                        PermissionHelper.requestPermissions(ReportUserActivity.this, PermissionConstants.cameraPermissions, new PermissionHelper.PermissionResultListener() {
                            @Override
                            public void onGranted(List<String> allowList, boolean isAllGranted) {
                                onCameraGranted(allowList,isAllGranted);
                            }
                        });
                        break;
                }
            }

            /**
             * 从相册选取
             */
            public void onAlbumGranted(List<String> allowList, boolean isAllGranted) {
                // A storage permission still denied keeps the album closed; its dialog is shown.
                if (!isAllGranted) {
                    return;
                }
                // Request code 101 is matched in onActivityResult, which reads the chosen path
                // from the "intent_image" extra.
                Intent it = new Intent(context, AlbumImageFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("intent_isselectpic", true);
                it.putExtras(bundle);
                startActivityForResult(it, 101);
            }

            /**
             * 拍照
             */
            public void onCameraGranted(List<String> allowList, boolean isAllGranted) {
                // Makes sure the cache directory exists before the camera app is asked to write
                // into it.
                File file = new File(AppConfig.IMAGE_CACHE_DIR);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The fixed name Report.jpg is reused on every capture. onActivityResult rebuilds
                // the same path for request 102, so the two must stay in step.
                file = new File(file,"Report.jpg");
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT set, the camera app writes the full image to this uri rather
                // than returning it in the result intent.
                it.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(context,file));
                startActivityForResult(it, 102);
            }
        };
    }

    /**
     * 提交不当内容举报
     */
    private void submitReport() {
        // The same timestamp is both sent and signed into the token together with userId.
        final Long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", "" + userId);
        params.put("timestamp", "" + timestamp);
        params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
        params.put("personid", "" + personId);
        params.put("newsid", "" + newsId);
        params.put("item1", "" + item1Checked);
        params.put("item2", "" + item2Checked);
        params.put("item3", "" + item3Checked);
        params.put("item4", "" + item4Checked);
        params.put("summary", EncodeUtils.encode(summaryText));
        // Holds the uploaded key, or the empty string from onCreate when no photo went up.
        params.put("key", photoKey);

        HttpUtils.post(context, "MCUserReport.ashx", params, new RequestCallback() {
            @Override
            public void onResponse(String response) {
                // The dialog is closed first, so it goes away whatever the response contains.
                AppUtils.dismissDialogSafely(progressDialog, ReportUserActivity.this);
                String des = "";
                // -999 survives only when the response fails to parse as JSON; a parsed object
                // without a code field defaults to 1 and counts as success.
                int resultCode = -999;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    resultCode = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A positive code shows the server's description in a dialog that closes the
                // screen; if that description is empty, nothing is shown and the screen stays
                // open. Otherwise -999 gives the generic data error and any other code shows the
                // description as a toast.
                if (resultCode > 0) {
                    if (!TextUtils.isEmpty(des)) {
                        showResultDialog(des);
                    }
                } else {
                    if (resultCode == -999) {
                        ToastUtils.show(R.string.sys_dataerror);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            ToastUtils.show(des);
                        }
                    }
                }
            }
        });
    }

    private void showResultDialog(String msg){
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        builder.setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming the result also finishes the activity, returning to the
                        // previous screen.
                        ReportUserActivity.this.finish();
                    }
                });
        builder.create().show();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave photoPath and the preview unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 101){
                if (data != null && data.getExtras() != null) {
                    // The album returns the path in its extras; a result without extras is ignored
                    // and the old photo is kept.
                    photoPath = data.getExtras().getString("intent_image");
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(photoPath);
                    photoView.setImageBitmap(bitmap);
                    photoView.setVisibility(View.VISIBLE);
                }
            }else if(requestCode == 102){
                // Must name the same file that onCameraGranted passed to the camera.
                photoPath = AppConfig.IMAGE_CACHE_DIR + "Report.jpg";
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(photoPath);
                photoView.setImageBitmap(bitmap);
                photoView.setVisibility(View.VISIBLE);

                //更新相册
                MediaScannerConnection.scanFile(context, new String[] {photoPath}, null, null);
            }
        }
    }
}
