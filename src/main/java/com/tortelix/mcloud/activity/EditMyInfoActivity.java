/*
 * Edit-profile screen that receives the current avatar URL and nickname as extras and saves either
 * one through MCUpdateUser.ashx. A nickname save sends the trimmed, encoded text and closes the
 * screen on success. The avatar path is a chain of results: the popup asks for permissions and
 * starts the camera (102) or the album (101), both lead to the crop screen (107), and its output
 * is decoded into pendingBitmap. That bitmap is compressed, uploaded with the upload manager, and
 * its returned key is sent with updateUserInfo("face", key). The progress dialog opened by
 * uploadFace stays up until the upload fails or updateUserInfo gets its response.
 */
package com.tortelix.mcloud.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EditMyInfoActivity extends BaseActivity {

	private EditText nicknameEdit;

	// 修改昵称
	private RelativeLayout clearLayout;

	private String nickname;
	private ImageView faceImage;

	// 修改头像
	private RelativeLayout faceLayout;
	private AvatarPopupWindow avatarPopup;
	private String face;
	/**
	 * Opened in uploadFace and closed either by an upload failure or by the updateUserInfo
	 * response.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The cropped image: uploadFace compresses it, and faceImage displays it only after the server
	 * accepts the new key.
	 */
	private Bitmap pendingBitmap;
	// 七牛
	private UploadManager uploadManager;

	/**
	 * The save button starts disabled; the nickname field is prefilled with the cursor at the end,
	 * and the avatar shows a placeholder until it loads.
	 */
	private void initEditViews() {
		tvTitle.setText(R.string.edit_user_info_title);
		ivLeft.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.ic_save);
		ivRight.setEnabled(false);
		ivRight.setVisibility(View.VISIBLE);
		faceLayout = findViewById(R.id.face_layout);
		clearLayout = findViewById(R.id.clear_layout);
		this.nicknameEdit = findViewById(R.id.nickname_edit);
		faceImage = findViewById(R.id.face_image);

		this.nicknameEdit.setText(this.nickname);
		this.nicknameEdit.setSelection(this.nicknameEdit.length());
		Glide.with(context).load(this.face).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.ic_default_profile60x60).into(this.faceImage);
	}
	
	private void initListeners() {
		ivLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A synthetic back-key down with repeat count 0 makes BaseActivity.onKeyDown call
				// exitActivity.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		this.nicknameEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Save is enabled only while the field holds text.
				if(!TextUtils.isEmpty(editable.toString())){
					ivRight.setEnabled(true);
				}else{
					ivRight.setEnabled(false);
				}
			}
			
		});
		faceLayout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// A new popup is built on each tap; popupListener dismisses it when a row is
				// chosen.
				avatarPopup = new AvatarPopupWindow(context, popupListener);
				avatarPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		clearLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				AppUtils.showKeyboardDelayed(nicknameEdit);
			}
		});
		ivRight.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The trimmed name is stored and then encoded as value1; on success the response
				// handler finishes the screen.
				nickname = nicknameEdit.getText().toString().trim();
				updateUserInfo("nickname", EncodeUtils.encode(nickname));
			}
		});
	}
	
	/**
	 * Camera goes to onCameraGranted and album to onAlbumGranted. The popup is dismissed before
	 * permissions are asked either way.
	 */
	private View.OnClickListener popupListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (avatarPopup != null) {
				avatarPopup.dismiss();
			}
			// Only the camera and album rows act; any other id just closes the popup.
			int id = v.getId();
			switch (id) {
			case R.id.camera_linear:
				PermissionHelper.requestPermissions(EditMyInfoActivity.this, PermissionConstants.cameraPermissions, (permissions, all) -> onCameraGranted(permissions, all));
				
				break;
			case R.id.album_linear:
				PermissionHelper.requestPermissions(EditMyInfoActivity.this, PermissionConstants.storagePermissions, (permissions, all) -> onAlbumGranted(permissions, all));

				break;
			default:
				break;
			}
		}

		// Writes the capture to the fixed file Camera_head.jpg in the image cache directory,
		// creating the directory if needed; the 102 result reads that same name.
		public void onCameraGranted(List<String> permissions, boolean isAll) {
			File dir = new File(AppConfig.IMAGE_CACHE_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			final File f = new File(dir, "Camera_head.jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(EditMyInfoActivity.this.context, f));
			startActivityForResult(intent, 102);
		}

		public void onAlbumGranted(List<String> permissions, boolean isAll) {
			// A storage permission still denied keeps the album closed; its dialog is shown.
			if (!isAll) {
				return;
			}
			// The album screen opens in picture-selection mode and returns the chosen path under
			// "intent_image" with request code 101.
			Intent intent = new Intent(context,
					AlbumImageFileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("intent_isselectpic", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, 101);
		}
	};

	/**
	 * Needs pendingBitmap to be set, which only the 107 result does. The bitmap becomes JPEG bytes
	 * at the quality from getPicPress and is stored under a per-user nonce name ending in ".jpg".
	 */
	private void uploadFace(){

		progressDialog = AppUtils.showProgressDialog(context, this.getResources().getString(R.string.common_uploading), false);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();  
		int press = AppUtils.getPicPress(context);
		pendingBitmap.compress(Bitmap.CompressFormat.JPEG, press, outputStream); 
		String uploadToken = SignUtils.getShortenedSetting(context);
		
		uploadManager.put(outputStream.toByteArray(), SignUtils.createNonce(userId) + ".jpg", uploadToken,
			new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject response) {
					Log.i("qiniu", key + ", " + info + ", " + response);

					// On success the dialog stays open, because updateUserInfo closes it when the
					// server answers; on failure it is closed here after the error toast.
					if (info.isOK()) {
						updateUserInfo("face", key);
					}else {
						ToastUtils.show(info.error);
						try {
							AppUtils.dismissAndClear(progressDialog);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, 
			null);
	}

	/**
	 * Posts a signed update of one field; only the first three values are sent, as value1 to
	 * value3, so updateUserInfo("face", key) sends value1 alone.
	 */
	private void updateUserInfo(final String key, String... values){
		long tsLong = System.currentTimeMillis();
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("userid", "" + userId);
		params.put("timestamp", "" + tsLong);
		params.put("token", SignUtils.signWithUserSecret(userId, tsLong));
		params.put("key", key);
		int count = values.length;
		if (count > 0) {
			params.put("value1", values[0]);
		}
		if (count > 1) {
			params.put("value2", values[1]);
		}
		if (count > 2) {
			params.put("value3", values[2]);
		}
		HttpUtils.post(context, "MCUpdateUser.ashx", params,new RequestCallback() {
			
			@Override
			public void onResponse(String response) {
				try {
					// The dialog is closed before the response is parsed, whatever the outcome.
					AppUtils.dismissAndClear(progressDialog);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// -999 remains only when the response is not JSON, which shows the unknown-error
				// toast; a JSON answer without a code counts as 1, which means success.
				int code = -999;
				String des = "";
				try {
					JSONObject object = new JSONObject(response);
					code = object.optInt("code", 1);
					des = object.optString("des");
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				try {
					// Any server message is shown, whether the update succeeded or not.
					if (!TextUtils.isEmpty(des)) {
						ToastUtils.show(des);
					}
					if (code > 0) {
						// A saved nickname closes the screen; a saved face swaps in the bitmap
						// that was just uploaded.
						if (key.equals("nickname")) {
							finish();
						}else if (key.equals("face")) {
							faceImage.setImageBitmap(pendingBitmap);
						}
					}else if (code == -999){
						ToastUtils.show(R.string.common_request_unknow_error);
					}
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, which stops the camera, album and crop chain at
		// that step.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 打开相册获取照片返回
			case 101:
				if (data != null) {
					if (data.getExtras() != null) {
						String image = data.getExtras().getString("intent_image");
						//打开图片剪切
						Intent intent = new Intent();
						intent.setClass(context, ImageFilterCropActivity.class);
						intent.putExtra("intent_path", image);
						startActivityForResult(intent, 107);
					} 
				}
				break;
			case 102:
				// The camera returns no data here, so the crop screen is given the fixed capture
				// file instead.
				String path = AppConfig.IMAGE_CACHE_DIR + "Camera_head.jpg";
				//打开图片剪切
				Intent intent = new Intent();
				intent.setClass(context, ImageFilterCropActivity.class);
				intent.putExtra("intent_path", path);
				startActivityForResult(intent, 107);
				break;
			case 107:
				// The crop screen returns its output path under "intent_path"; decoding it feeds
				// uploadFace.
				String filteredPath = data.getStringExtra("intent_path");
				pendingBitmap = BitmapUtils.decodeSampledBitmap(filteredPath);
				uploadFace();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Through BaseActivity this binds tvTitle, ivLeft and ivRight, which initEditViews uses
		// next.
		setContentView(R.layout.activity_edit_user_info);
		
		this.face = getIntent().getStringExtra("intent_face");
		this.nickname = getIntent().getStringExtra("intent_name");
		initEditViews();
		initListeners();

		 // Created at the end of onCreate; only uploadFace uses it, and that runs later from
		 // onActivityResult.
		 uploadManager = AppUtils.newUploadManager(context);
	}
}
