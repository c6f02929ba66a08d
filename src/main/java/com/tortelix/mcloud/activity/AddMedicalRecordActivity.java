/*
 * Screen for creating a new medical record or editing an existing one: patient, date, summary,
 * diagnosis, remark, tags and pictures. onCreate reads the mode from the intent (0 new, 1 edit),
 * binds views and listeners, then fills defaults or the passed record. Child screens hand their
 * results back through onActivityResult: patient 114, album or preview 101, camera 102, tag 115.
 * Tapping release copies the picture list into a queue and calls uploadNextPic once per picture.
 * Server pictures reuse their key, and local ones are compressed and uploaded. The comma-joined
 * keys are then posted by submitRecord to the add or edit endpoint.
 */
package com.tortelix.mcloud.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.ScaledImageAdapter;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.application.MyApplication;
import com.tortelix.mcloud.bean.MedicalRecordInfo;
import com.tortelix.mcloud.bean.PicInfo;
import com.tortelix.mcloud.bean.TagInfo;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.BitmapUtils;
import com.tortelix.mcloud.util.EncodeUtils;
import com.tortelix.mcloud.util.FileUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.PermissionConstants;
import com.tortelix.mcloud.util.PermissionHelper;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.HorizontalListView;
import com.tortelix.mcloud.view.dialog.AvatarPopupWindow;
import com.tortelix.mcloud.view.dialog.TextEditDialog;
import com.tortelix.mcloud.view.wheel.DatePickerPopup;
import com.hjq.toast.ToastUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 新增病历记录,修改病历记录
 */
@SuppressLint({"NewApi", "ClickableViewAccessibility", "Wakelock"})
public class AddMedicalRecordActivity extends BaseActivity {
	/**
	 * 照相
	 */
	private String cameraImagePath = "";
	/**
	 * 明细类型 新增0或编辑1
	 */
	private int type;
	/**
	 * 话题ID
	 */
	private int topicId;
	/**
	 * 摘要
	 */
	private String summary = "";
	/**
	 * 诊断
	 */
	private String diagnose = "";
	/**
	 * 日期
	 */
	private String date = "";
	/**
	 * 备注
	 */
	private String remark = "";

	/**
	 * 配图
	 */
	private ArrayList<String> picPaths = new ArrayList<String>();
	// Kept in step with picPaths: each PicInfo carries the path plus an origin flag (0 on server,
	// 1 local file), while picPaths holds only the paths the adapter shows; initDefaults and
	// results 101 and 102 update both lists together.
	private ArrayList<PicInfo> picInfos = new ArrayList<PicInfo>();

	/** 摘要*/
	private TextView summaryView;
	/** 诊断*/
	private TextView diagnoseView;
	/** 备注*/
	private TextView remarkView;

	/** 年*/
	private int year = 0;
	/** 月*/
	private int month = 0;
	/** 日*/
	private int day = 0;
	// Built once in initDatePicker; its callback writes year, month, day and the date string
	// together.
	private DatePickerPopup datePicker;
	private HorizontalScrollView tagScrollView;
	private TextView dateView;
	private ImageView addPicButton;
	private HorizontalListView picListView;
	private RelativeLayout dateLayout;
	private RelativeLayout patientLayout;
	private LinearLayout summaryLayout;
	private LinearLayout diagnoseLayout;
	private LinearLayout remarkLayout;
	private ImageView diagnoseClearIcon;
	private ImageView summaryClearIcon;
	private ImageView remarkClearIcon;
	private LinearLayout tagAddLayout;
	// Recreated on every tap of the add-picture button; picOptionsListener dismisses it before
	// asking for permissions.
	private AvatarPopupWindow picPopup;
	/***标签*/
	private ArrayList<TagInfo> tags = new ArrayList<TagInfo>();
	// Holds one child view per entry in tags, in the same order; result 115 relies on this when it
	// removes a view by the tag's list index.
	private LinearLayout tagContainer;
	/**
	 * 成员id
	 */
	private int memberId;
	private TextView memberNameView;
	// Stays empty until a patient is chosen or an edited record supplies one; it is sent encoded
	// as membername.
	private String memberName = "";
	private ScaledImageAdapter picAdapter;
	// Assigned inside bindListeners; the add-picture button only reads it on a later tap, by which
	// time it is set.
	private View.OnClickListener picOptionsListener;
	// Created at the end of onCreate and used only by uploadNextPic.
	private UploadManager uploadManager;
	// Recreated on each release tap and filled by uploadNextPic; a comma is written only while
	// more pictures remain, so two pictures give "k1,k2" with no trailing comma.
	private StringBuffer picKeysBuffer;
	private StringBuffer picHeightsBuffer;
	private StringBuffer picWidthsBuffer;
	// Shown when release is tapped; closed by the server response or by a failed upload.
	private ProgressDialog progressDialog;
	// Queue copied from picInfos at release time; uploadNextPic takes entries from the front, so
	// the displayed list is not consumed.
	private ArrayList<PicInfo> pendingPics;
	// Bundle last built for the preview screen; result 101 falls back to it when no intent comes
	// back.
	private Bundle picExtras;
	// Set by a tag view's click and read by the remove-tag dialog's OK button.
	private TagInfo selectedTag;
	private ScrollView scrollView;

	/**
	 * 提交病历记录
	 * */
	private void submitRecord() {
		// The token is signed from the user id and this timestamp; both are sent so they can be
		// checked together.
		Long timestamp = AppUtils.getCurrentTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId + ""); // userid
		params.put("timestamp", timestamp + ""); // 时间戳
		params.put("token", SignUtils.signWithUserSecret(userId, timestamp)); // token
		// Free-text fields pass through EncodeUtils, while date goes as built, in year-month-day
		// form without zero padding when set by the picker.
		params.put("summary", EncodeUtils.encode(summary));
		params.put("diagnose", EncodeUtils.encode(diagnose));
		params.put("remark", EncodeUtils.encode(remark));
		params.put("date", date);
		params.put("memberid", memberId + "");
		params.put("membername", EncodeUtils.encode(memberName));
		// picKeysBuffer is non-null here because submitRecord is reached only from the release
		// flow, which creates the buffer before anything else.
		params.put("key2", picKeysBuffer.toString()); // 图片key值(多个图片用逗号隔开)
		// Tags fill tag1 to tag3 in list order; absent slots are simply left out of the request.
		if (tags.size()>0) {
			params.put("tag1", tags.get(0).getTag());
		}
		if (tags.size()>1) {
			params.put("tag2", tags.get(1).getTag());
		}
		if (tags.size()>2) {
			params.put("tag3", tags.get(2).getTag());
		}
		String url = "";
		// Edit mode posts to the edit endpoint and adds topicid only when positive, so a record
		// loaded without an id (still 0) is sent without it.
		if (type==1) {
			url = "MCEditTopic.ashx";
			if (topicId>0) {
				params.put("topicid", topicId+""); // topicID
			}
		}else{
			url = "MCAddTopic.ashx";
		}
		HttpUtils.post(context, url, params, new RequestCallback() {

					@Override
					public void onResponse(String response) {
						try {
							// Closed before the response is parsed, so the dialog goes away
							// whatever the outcome.
							AppUtils.dismissDialogSafely(progressDialog, AddMedicalRecordActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// -999 survives only when the body is not valid JSON; a JSON body without
						// "code" defaults to 1 and counts as success.
						int code = -999;
						String msg = "";
						try {
							JSONObject object = new JSONObject(response);
							code = object.optInt("code", 1);
							msg = object.optString("des");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Any positive code sets RESULT_OK and finishes; edit mode also returns
						// the topic id. A zero or negative code leaves the screen open for another
						// try.
						if (code > 0) {
							Intent in = new Intent();
							if (type==0) {//0新增1修改
								setResult(Activity.RESULT_OK, in);
							}else if (type==1){
								in.putExtra("Intent_topicid", topicId);
								setResult(Activity.RESULT_OK, in);
							}
							finish();
						}
						// The server's "des" text is shown on both success and failure.
						if (!TextUtils.isEmpty(msg)) {
							ToastUtils.show(msg);
						}
						if (code == -999) {
							ToastUtils.show(R.string.server_num_null);
						}
					}
				});
	}

	/**
	 * 退出前提示框
	 * */
	private void showExitConfirm() {
		// OK discards the entries and finishes; cancel only closes the dialog and keeps the
		// screen.
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setMessage(getResources().getString(R.string.cancel_release));
		builder.setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Must run first in onCreate, since every later init step uses the views looked up here; it
	// also shows the release button and back arrow in the title bar.
	private void initContentViews() {
		tvTitle.setText(R.string.title_add_medical_record);
		tvFeedback.setText(R.string.release);
		tvFeedback.setVisibility(View.VISIBLE);
		ivLeft.setVisibility(View.VISIBLE);
		scrollView = findViewById(R.id.medical_record_scrollview);
		summaryView = findViewById(R.id.medical_record_summary);
		diagnoseView = findViewById(R.id.medical_record_diagnose);
		remarkView = findViewById(R.id.medical_record_remark);
		addPicButton = findViewById(R.id.add_pic_btn);
		picListView = findViewById(R.id.pics_container);
		picListView.setVisibility(View.VISIBLE);
		dateLayout = findViewById(R.id.release_date);
		patientLayout = findViewById(R.id.release_patient);
		diagnoseLayout = findViewById(R.id.medical_record_diagnose_layout);
		summaryLayout = findViewById(R.id.medical_record_summary_layout);
		remarkLayout = findViewById(R.id.medical_record_remark_layout);
		memberNameView = findViewById(R.id.medical_record_member_name);
		dateView = findViewById(R.id.date_tv);
		summaryClearIcon = findViewById(R.id.medical_record_summary_cancel);
		diagnoseClearIcon = findViewById(R.id.medical_record_diagnose_cancel);
		remarkClearIcon = findViewById(R.id.medical_record_remark_cancel);
		tagAddLayout = findViewById(R.id.medical_record_tag_add_layout);
		tagContainer = findViewById(R.id.medical_record_tag_container);
		tagScrollView = findViewById(R.id.medical_record_tag_scrollview);
	}

	/**
	 * 创建标签view
	 */
	private View createTagView(final TagInfo tag){
		// Inflated with no parent; the caller adds it to tagContainer.
		View tagView = LayoutInflater.from(context).inflate(R.layout.medical_record_adapter, null);
		TextView tagTv = tagView.findViewById(R.id.medical_record_adapter_tag);
		tagTv.setText(tag.getTag());
		// Tapping the tag text records which tag was chosen, so the shared remove dialog knows
		// what to delete.
		tagTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedTag = tag;
				showRemoveTagDialog();	
			}
		});
		return tagView;
	}
	
	/**
	 * 初始化附件图片列表
	 */
	private void initPicList() {
		// Starts with no data; initDefaults and the picture results supply paths through setData.
		picAdapter = new ScaledImageAdapter(context, null);
		picListView.setAdapter(picAdapter);
	}

	/**
	 * 初始化日历
	 * */
	private void initDatePicker() {
		// Month arrives as passed back by the picker and goes straight into the date string and
		// label, so the picker and the other code must agree on a 1-based month.
		datePicker = new DatePickerPopup(this, new DatePickerPopup.OnDateSetListener() {
			@Override
			public void onDateSet(int y, int m, int d) {
				day = d;
				month = m;
				year = y;
				date = year +"-"+month+"-"+day;
				dateView.setText(getResources().getString(R.string.date, year, month, day));
			}
		});
	}

	/**
	 * 初始化默认数据
	 */
	private void initDefaults() {
		// Defaults to today; Calendar.MONTH is zero-based, so 1 is added to match the 1-based
		// month used elsewhere.
		year = Calendar.getInstance().get(Calendar.YEAR);
		month = Calendar.getInstance().get(Calendar.MONTH)+1;
		day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		
		if (type==0) {
			// A new record starts with release disabled; updateSaveState enables it once any field
			// has content.
			tvFeedback.setEnabled(false);
			date = year +"-"+month+"-"+day;
			dateView.setText(getResources().getString(R.string.date, year, month, day));
		}else if (type == 1) {
			Intent intent = getIntent();
			// When the record extra is missing, nothing is loaded and the fields keep today's date
			// and empty values.
			MedicalRecordInfo medicalRecord = intent.getParcelableExtra("Intent_medical_record");
			if (medicalRecord!=null) {
				topicId = medicalRecord.getTopicID();
				memberId = medicalRecord.getMemberID();
				memberName = medicalRecord.getMemberName();
				memberNameView.setText(memberName);
				String[] pics = medicalRecord.getPics();
				if (!(pics==null)&&pics.length>0) {
					for (int i = 0; i < pics.length; i++) {
						// 0: 已在服务器上的图片
						picInfos.add(new PicInfo(pics[i], 0));
						picPaths.add(pics[i]);
					}
					picAdapter.setData(picPaths);
				}
				// The record's date string is kept as sent; it is parsed only to seed the picker
				// and label, and on a parse failure those keep today's values while date keeps the
				// record's string.
				date = medicalRecord.getTime();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				Date time = null;
				try {
					time = df.parse(date);
				} catch (Exception e) {
				}
				if (time!=null) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(time);
					year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH)+1;
					day = calendar.get(Calendar.DAY_OF_MONTH);
					dateView.setText(getResources().getString(R.string.date, year, month, day));
				}
				// Each non-empty tag is added to both tags and tagContainer in order, keeping list
				// index and view index equal.
				if (!TextUtils.isEmpty(medicalRecord.getTag1())) {
					TagInfo tagInfo1 = new TagInfo(medicalRecord.getTag1());
					tags.add(tagInfo1);
					View tag1view = createTagView(tagInfo1);
					tagContainer.addView(tag1view);
				}
				if (!TextUtils.isEmpty(medicalRecord.getTag2())) {
					TagInfo tagInfo2 = new TagInfo(medicalRecord.getTag2());
					tags.add(tagInfo2);
					View tag2view = createTagView(tagInfo2);
					tagContainer.addView(tag2view);
				}
				if (!TextUtils.isEmpty(medicalRecord.getTag3())) {
					TagInfo tagInfo3 = new TagInfo(medicalRecord.getTag3());
					tags.add(tagInfo3);
					View tag3view = createTagView(tagInfo3);
					tagContainer.addView(tag3view);
				}
				// Setting these texts fires the watchers bound earlier, which call updateSaveState
				// for the loaded record.
				remarkView.setText(medicalRecord.getRemark());
				summaryView.setText(medicalRecord.getSummary());
				diagnoseView.setText(medicalRecord.getDiagnose());
			}
		}
	}

	/**
	 * 更新发布按钮的状态
	 * */
	private void updateSaveState() {
		// Refreshes the three text fields, then disables release only when nothing at all is
		// entered: no patient, tag, picture, summary, diagnosis or remark.
		summary = summaryView.getText().toString();
		diagnose = diagnoseView.getText().toString();
		remark = remarkView.getText().toString();
		if (!(memberId>0) && tags.size()<=0 && picInfos.size() <=0
				&& TextUtils.isEmpty(summary) && TextUtils.isEmpty(diagnose)
				&& TextUtils.isEmpty(remark)) {
			tvFeedback.setEnabled(false);
		} else {
			tvFeedback.setEnabled(true);
		}
	}

	/**
	 * 绑定事件监听
	 */
	private void bindListeners() {
		// After every change the release state is recomputed and the clear icon's visibility
		// follows whether the text is empty.
		summaryView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState();
				if (TextUtils.isEmpty(s)) {
					summaryClearIcon.setVisibility(View.VISIBLE);
				}else {
					summaryClearIcon.setVisibility(View.GONE);
				}
			}
		});
		//摘要
		summaryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditDialog textEditDialog = new TextEditDialog();
				summary = summaryView.getText().toString();
				textEditDialog.setup(
						context,
						context.getResources().getString(R.string.medical_record_summary),
						summary, new TextEditDialog.OnTextSavedListener() {

							@Override
							public void onTextSaved(String text) {
								summaryView.setText(text);
							}
						});
				textEditDialog.show(getSupportFragmentManager(), "summary");
			}
		});
		diagnoseView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState();
				if (TextUtils.isEmpty(s)) {
					diagnoseClearIcon.setVisibility(View.VISIBLE);
				}else {
					diagnoseClearIcon.setVisibility(View.GONE);
				}
			}
		});
		//诊断
		diagnoseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditDialog textEditDialog = new TextEditDialog();
				diagnose = diagnoseView.getText().toString();
				textEditDialog.setup(
						context,
						context.getResources().getString(R.string.medical_record_diagnose),
						diagnose, new TextEditDialog.OnTextSavedListener() {

							@Override
							public void onTextSaved(String text) {
								diagnoseView.setText(text);
							}
						});
				textEditDialog.show(getSupportFragmentManager(), "diagnose");
			}
		});
		remarkView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState();
				if (TextUtils.isEmpty(s)) {
					remarkClearIcon.setVisibility(View.VISIBLE);
				}else {
					remarkClearIcon.setVisibility(View.GONE);
				}
			}
		});
		//备注
		remarkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditDialog textEditDialog = new TextEditDialog();
				remark = remarkView.getText().toString();
				textEditDialog.setup(
						context,
						context.getResources().getString(R.string.medical_record_remark),
						remark, new TextEditDialog.OnTextSavedListener() {

							@Override
							public void onTextSaved(String text) {
								remarkView.setText(text);
							}
						});
				textEditDialog.show(getSupportFragmentManager(), "remark");
			}
		});
		// Patient picker opened with intent_type 1; the chosen id and name come back under request
		// 114.
		patientLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,PatientListActivity.class);
				intent.putExtra("intent_type",1);
				startActivityForResult(intent, 114);
			}
		});
		addPicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btnView) {
				// Limit counted from what the adapter shows: twelve or more pictures block the
				// popup and show a toast instead.
				if (picAdapter.getCount() >= 12) {
					ToastUtils.show(context.getResources().getString(R.string.max_pic_count,
							12));
					return;
				}
				AppUtils.hideKeyboard(AddMedicalRecordActivity.this);
				picPopup = new AvatarPopupWindow(AddMedicalRecordActivity.this,
						picOptionsListener);
				picPopup.showAtLocation(btnView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Preview uses request 101, the same as the album, so both results go
						// through one branch that replaces picInfos.
						Intent intent = new Intent(context,PreviewImagePagerActivity.class);
						picExtras = new Bundle();
						picExtras.putInt("intent_position", position);
						picExtras.putParcelableArrayList("intent_images",picInfos);
						intent.putExtras(picExtras);
						startActivityForResult(intent, 101);
					}
				});
		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow feeds a synthetic back key into onKeyDown, so it gets the same
				// exit confirmation.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(keyEvent.getKeyCode(), keyEvent);
			}
		});
		tagAddLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker opens only while fewer than three tags are set, matching the three
				// tag slots in the request.
				if (tags.size()>=3) {
					ToastUtils.show(R.string.tag_add);
				}else {
					Intent intent = new Intent(context,SelectTagActivity.class);
					startActivityForResult(intent, 115);
				}
				
			}
		});		
		dateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Seeds the picker with the current fields, so it reopens on the last chosen or
				// loaded date.
				datePicker.setDate(year, month, day);
				datePicker.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		
		//图片提示框点击事件
		picOptionsListener = new View.OnClickListener() {
			// Passes the limit of twelve and the current picInfos so the album can show what is
			// already chosen; the result comes back as request 101.
			private void openAlbum(List<String> permissionsGranted, boolean isAllGranted) {
				// A storage permission still denied keeps the album closed; its dialog is shown.
				if (!isAllGranted) {
					return;
				}
				Intent intent = new Intent(context,AlbumImageFileActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("intentpiccount", 12);
				bundle.putParcelableArrayList("intent_images", picInfos);
				intent.putExtras(bundle);
				startActivityForResult(intent, 101);
			}

			// Ensures the cache directory exists and picks a random file name; cameraImagePath
			// keeps that path so result 102 can add the captured file.
			private void openCamera(List<String> permissionsGranted, boolean isAllGranted) {
				File imageCacheDirFile = new File(AppConfig.IMAGE_CACHE_DIR);
				if (!imageCacheDirFile.exists()) {
					imageCacheDirFile.mkdirs();
				}
				String fileName = UUID.randomUUID().toString()+".png";
				cameraImagePath = AppConfig.IMAGE_CACHE_DIR + fileName;
				File out = new File(cameraImagePath);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(context, out));
				startActivityForResult(intent, 102);
			}

			@Override
			public void onClick(View v) {
				// The popup is closed before the permission request, whichever option was tapped.
				if (picPopup!=null) {
					picPopup.dismiss();
				}
				switch (v.getId()) {
				case R.id.camera_linear:
					PermissionHelper.requestPermissions(AddMedicalRecordActivity.this, PermissionConstants.cameraPermissions,
							(permissionsGranted, isAllGranted) -> openCamera(permissionsGranted, isAllGranted));
					break;
				case R.id.album_linear:
					PermissionHelper.requestPermissions(AddMedicalRecordActivity.this, PermissionConstants.storagePermissions,
							(permissionsGranted, isAllGranted) -> openAlbum(permissionsGranted, isAllGranted));
					break;

				default:
					break;
				}
			}
		};
		tvFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes a snapshot of the texts and shows progress. It copies picInfos into a
				// fresh queue and resets all three buffers, so a second tap after a failed upload
				// starts from scratch.
				summary = summaryView.getText().toString();
				diagnose = diagnoseView.getText().toString();
				remark = remarkView.getText().toString();
				progressDialog = AppUtils.showProgressDialog(context, getString(R.string.handle), false);
				pendingPics = new ArrayList<>();
				pendingPics.addAll(picInfos);
				picKeysBuffer = new StringBuffer();
				picHeightsBuffer = new StringBuffer();
				picWidthsBuffer = new StringBuffer();
				// With no pictures the record is posted at once; otherwise the upload chain ends
				// by calling submitRecord.
				if (pendingPics.size() > 0) {
					uploadNextPic();
				} else {
					submitRecord();
				}
			}
		});
	}

	/**
	 * 提醒删除标签
	 */
	private void showRemoveTagDialog() {
		// OK removes selectedTag through List.remove(Object), which matches by equals, then
		// rebuilds every tag view from tags so the list and container stay in the same order.
		AlertDialog.Builder builder = AppUtils
				.createAlertDialogBuilder(context);
		builder.setMessage(R.string.remove_tag)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								tags.remove(selectedTag);
								tagContainer.removeAllViews();
								for (TagInfo tag :tags) {
									View tagView = createTagView(tag);
									tagContainer.addView(tagView);
								}
								updateSaveState();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/*** 上传一张图片*/
	private void uploadNextPic() {
		// Needs a non-empty queue; each caller checks this first. It handles one picture per call
		// and recurses, directly or from the upload callback, until the queue is empty.
		final PicInfo picInfo = pendingPics.remove(0);
		// 0: 已在服务器上的图片,直接使用其key
		if (picInfo.getUrlOrFile() == 0) {
			if (pendingPics.size() > 0) {
				// Server pictures reuse their path as the key with "_320" removed, for example
				// "abc_320.jpg" becomes "abc.jpg"; nothing is uploaded for them.
				picKeysBuffer.append(picInfo.getPath().replace("_320", "")).append(",");
				uploadNextPic();
			} else {
				picKeysBuffer.append(picInfo.getPath().replace("_320", ""));
				submitRecord();
			}
			return;
		}
		// Local pictures are scaled to the app's picture size and compressed to JPEG at the app's
		// quality before upload.
		final Bitmap bitmap = BitmapUtils.loadScaledBitmap(picInfo.getPath(),
				AppUtils.getPicSize(MyApplication.getInstance()
						.getApplicationContext()));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(
				Bitmap.CompressFormat.JPEG,
				AppUtils.getPicPress(MyApplication.getInstance()
						.getApplicationContext()), stream);
		byte[] imageData = stream.toByteArray();
		// Uploads the bytes under a nonce-based name ending in ".jpg"; the key returned in the
		// callback is what gets recorded.
		uploadManager.put(imageData, SignUtils.createNonce(userId) + ".jpg",
				SignUtils.getShortenedSetting(context),
				new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject res) {
						// On success the key and the bitmap's size are appended, with a comma only
						// while more remain, then the chain continues or submits.
						if (info.isOK()) {
							if (pendingPics.size() > 0) {
								picKeysBuffer.append(key).append(",");
								picWidthsBuffer.append(bitmap.getWidth())
										.append(",");
								picHeightsBuffer.append(bitmap.getHeight())
										.append(",");
								uploadNextPic();
							} else {
								picKeysBuffer.append(key);
								picWidthsBuffer.append(bitmap.getWidth());
								picHeightsBuffer.append(bitmap.getHeight());
								submitRecord();
							}
						} else {
							// On failure the error is shown and the progress dialog closed; the
							// chain stops with partly filled buffers, which the next release tap
							// rebuilds.
							ToastUtils.show(info.error);
							try {
								AppUtils.dismissDialogSafely(progressDialog, AddMedicalRecordActivity.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, null);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled child screen leaves every field as it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 114:
					if (data!=null) {
						// Extra keys are spelled exactly as the patient list returns them; a
						// missing id reads as 0, which updateSaveState treats as no patient.
						memberId = data.getIntExtra("Intent_memerid", 0);
						memberName = data.getStringExtra("Intent_memername");
						memberNameView.setText(memberName);
						updateSaveState();
					}
					break;
				case 101:
					// Without returned data, the last preview bundle is used; a missing list
					// becomes empty, and picPaths is rebuilt from scratch to match.
					if (data != null) {
						picExtras = data.getExtras();
					}
					if (picExtras != null) {
						picInfos = picExtras.getParcelableArrayList("intent_images");
					}
					if (null == picInfos) {
						picInfos = new ArrayList<>();
					}
					picPaths.clear();
					for (PicInfo image : picInfos) {
						picPaths.add(image.getPath());
					}
					picAdapter.setData(picPaths);
					updateSaveState();
					break;
				case 102:
					// 1: 本地拍摄的图片
					picInfos.add(new PicInfo(cameraImagePath, 1));
					picPaths.add(cameraImagePath);
					picAdapter.setData(picPaths);
					updateSaveState();
					break;
					case 115:
					if (data!=null) {
						// A tag with the same text is removed from both the list and the container
						// at the same index, then re-added at the end, so picking A with [A, B]
						// gives [B, A].
						TagInfo selectedTag = data.getParcelableExtra("Intent_tag");
						for (int i = 0; i < tags.size(); i++) {
							if (tags.get(i).getTag().equals(selectedTag.getTag())) {
								tagContainer.removeViewAt(i);
								tags.remove(i);
								break;
							}
						}
						tags.add(selectedTag);
						View selected = createTagView(tags.get(tags.size() - 1));
						tagContainer.addView(selected);
						updateSaveState();
						// Posted so the scroll runs after the new tag view is laid out, bringing
						// it into view.
						tagScrollView.post(new Runnable() {
							@Override
							public void run() {
								tagScrollView.fullScroll(View.FOCUS_RIGHT);
							}
						});
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_record);
		// A missing extra defaults to 0, new-record mode.
		type = getIntent().getIntExtra("intent_type", 0);
		initContentViews();
		initDatePicker();
		initPicList();
		bindListeners();
		// Must run after initPicList, because the edit branch calls picAdapter.setData. It must
		// also run after bindListeners, because setting the text fields here fires
		// afterTextChanged and updateSaveState, which enables release for a loaded record.
		initDefaults();
		// Needed only once release is tapped, so it can be created after the screen is set up.
		uploadManager = AppUtils.newUploadManager(context);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back press. A new record with any content asks for confirmation,
		// while edit mode and an empty new record finish at once; the key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			summary = summaryView.getText().toString();
			diagnose = diagnoseView.getText().toString();
			remark = remarkView.getText().toString();
			if (type==0 && (memberId>0 || tags.size()>0 ||  picInfos.size()>0 || !TextUtils.isEmpty(summary) || !TextUtils.isEmpty(diagnose) || !TextUtils.isEmpty(remark))) {
				showExitConfirm();
			}else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
