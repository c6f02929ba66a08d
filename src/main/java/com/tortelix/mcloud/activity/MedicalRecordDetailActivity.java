/*
 * Shows one medical record, fetched by the topic id from the intent, and lets the user open its
 * member, edit it or delete it, reporting changes to the caller through setResult. A successful
 * delete sets res_code 1 and finishes. After an edit returns OK, onActivityResult raises
 * needUpdate and reloads. That reload then puts res_code 2 with the fresh record into the result,
 * which the caller receives when this screen closes.
 */
package com.tortelix.mcloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.ImageUrlAdapter;
import com.tortelix.mcloud.bean.MedicalRecordInfo;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.MyGridView;
import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MedicalRecordDetailActivity extends BaseActivity {
	private TextView nameDateView;
	private TextView remarkView;
	private TextView editButton;
	private TextView deleteButton;
	private TextView tagDesView;
	private TextView summaryView;
	private TextView diagnoseView;
	
	private LinearLayout summaryLayout;
	private LinearLayout diagnoseLayout;
	private LinearLayout picsLayout;
	private LinearLayout extraLayout;
	private LinearLayout tagDesLayout;
	
	private MyGridView picGrid;
	private ImageUrlAdapter picAdapter;
	
	/**
	 * Record from the last successful detail reply; null before that.
	 */
	private MedicalRecordInfo info;
	private int topicid;
	/**
	 * Set only after an edit returns OK, so the next successful load also builds the edited-record
	 * result; cleared once used.
	 */
	private boolean needUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medical_record_detail);
		topicid = getIntent().getIntExtra("Intent_topicid", 0);
		
		initContentViews();
		bindListeners();
		loadDetail();
	}
	
	private void deleteTopic() {
		Long timestamp = AppUtils.getCurrentTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId + "");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
		params.put("topicid", topicid + "");
		String url = "MCDelTopic.ashx";
		HttpUtils.post(context, url, params, new RequestCallback() {
			@Override
			public void onResponse(String response) {
				// -999 means the reply was not JSON; a JSON reply without a code field counts as
				// success.
				int code = -999;
				String des = "";
				try {
					JSONObject json = new JSONObject(response);
					code = json.optInt("code", 1);
					des = json.optString("des");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// On success the caller gets res_code 1 and this screen finishes; the toasts below
				// still run.
				if (code > 0) {
					Intent intent = new Intent();
					intent.putExtra("res_code", 1);
					setResult(RESULT_OK, intent);
					finish();
				}
				if (!TextUtils.isEmpty(des)) {
					ToastUtils.show(des);
				}
				if (code == -999) {
					ToastUtils.show(R.string.postal_error);
				}
			}
		});
	}
	
	private void initContentViews() {
		tvTitle.setText(R.string.medical_record);
		
		// tvFeedback serves as the manage button; bindDetail sets it visible once a record is
		// loaded.
		tvFeedback.setText(R.string.manage);
		tvFeedback.setTextColor(getResources().getColor(R.color.red));
		
		ivLeft.setVisibility(View.VISIBLE);
		
		nameDateView = findViewById(R.id.tv_name_date);
		remarkView = findViewById(R.id.tv_remark);
		editButton = findViewById(R.id.tv_edit);
		deleteButton = findViewById(R.id.tv_delete);
		tagDesView = findViewById(R.id.tv_tag_des);
		summaryView = findViewById(R.id.tv_summary);
		diagnoseView = findViewById(R.id.tv_diagnose);
		
		summaryLayout = findViewById(R.id.summary_layout);
		diagnoseLayout = findViewById(R.id.diagnose_layout);
		extraLayout = findViewById(R.id.extra_layout);
		tagDesLayout = findViewById(R.id.tag_des_layout);
		
		picsLayout = findViewById(R.id.pics_layout);
		picGrid = findViewById(R.id.grid_pics);
		// Starts with no data; bindDetail supplies the picture URLs.
		picAdapter = new ImageUrlAdapter(context, null);
		picGrid.setAdapter(picAdapter);
	}
	
	private void loadDetail() {
		Long timestamp = AppUtils.getCurrentTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId + "");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
		params.put("topicid", topicid + "");
		String url = "MCGetTopicDetail.ashx";
		HttpUtils.post(context, url, params, new RequestCallback() {
			@Override
			public void onResponse(String response) {
				int code = -999;
				String des = "";
				try {
					JSONObject json = new JSONObject(response);
					code = json.optInt("code", 1);
					des = json.optString("des");

					if (code > 0) {
						String msg = json.optString("result");
						info = JSON.parseObject(msg, MedicalRecordInfo.class);
						
						// bindDetail runs inside the try, so an exception while binding is caught
						// and the toasts below still run.
						bindDetail();
						
						if(needUpdate) {
							needUpdate = false;
							Intent intent = new Intent();
							intent.putExtra("res_code", 2);
							// A second parse gives an object separate from info, so changing its
							// summary leaves the displayed record as it is.
							MedicalRecordInfo row = JSON.parseObject(msg, MedicalRecordInfo.class);
							// The row summary joins summary, diagnose and remark with no
							// separator; for A, B and C it becomes ABC.
							row.setSummary(row.getSummary() + row.getDiagnose() + row.getRemark());
							intent.putExtra("Intent_medical_record", row);
							// The result stays set and reaches the list when this screen closes,
							// where request 108 replaces the opened row.
							setResult(RESULT_OK, intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!TextUtils.isEmpty(des)) {
					ToastUtils.show(des);
				}
				if (code == -999) {
					ToastUtils.show(R.string.postal_error);
				}
			}
		});
	}
	
	private void bindDetail() {
		if (info != null) {
			tvFeedback.setVisibility(View.VISIBLE);
			String[] pics = info.getPics();
			// Pictures are copied into a list for the adapter; with none, the pictures section is
			// hidden.
			if (pics != null && pics.length > 0) {
				List<String> vals = new ArrayList<String>();
				for (int i = 0; i < pics.length; i++) {
					vals.add(pics[i]);
				}
				picAdapter.setData(vals);
				picsLayout.setVisibility(View.VISIBLE);
			} else {
				picsLayout.setVisibility(View.GONE);
			}
			
			// Each optional text section is shown only when non-empty; otherwise its view or block
			// is hidden.
			if (!TextUtils.isEmpty(info.getRemark())) {
				remarkView.setText(info.getRemark());
				remarkView.setVisibility(View.VISIBLE);
			} else {
				remarkView.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(info.getSummary())) {
				summaryView.setText(info.getSummary());
				summaryLayout.setVisibility(View.VISIBLE);
			} else {
				summaryLayout.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(info.getDiagnose())) {
				diagnoseView.setText(info.getDiagnose());
				diagnoseLayout.setVisibility(View.VISIBLE);
			} else {
				diagnoseLayout.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(info.getTagDes())) {
				tagDesView.setText(info.getTagDes());
				tagDesLayout.setVisibility(View.VISIBLE);
			} else {
				tagDesLayout.setVisibility(View.GONE);
			}
			
			nameDateView.setText(info.getDate() + " " + info.getMemberName());
		}
	}
	
	private void bindListeners() {
		ivLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A synthetic back key-down goes through onKeyDown, the same path as the hardware
				// back key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK );
				MedicalRecordDetailActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		tvFeedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MemberDetailActivity.class);
				// Reads the member id from info, the record bound by the last successful load.
				intent.putExtra("Intent_memerid", info.getMemberID());
				startActivity(intent);
			}
		});
		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddMedicalRecordActivity.class);
				// intent_type 1 and the current record go to the add screen; an OK result comes
				// back as request 112.
				intent.putExtra("intent_type", 1);
				intent.putExtra("Intent_medical_record", info);
				startActivityForResult(intent, 112);
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteConfirm();
			}
		});
		
		picGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(context, GestureImagePagerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("intent_position", position);

				// The pager gets the clicked index and every image URL from the adapter, passed
				// through AppUtils.stripThumbSuffix.
				List<String> listData = picAdapter.getData();
				String[] items = new String[listData.size()];
				items = listData.toArray(items);

				items = AppUtils.stripThumbSuffix(items);
				bundle.putStringArray("intent_images", items);

				i.putExtras(bundle);
				context.startActivity(i);				
			}
		});
	}
	
	private void showDeleteConfirm() {
		AlertDialog.Builder confirm = AppUtils.createAlertDialogBuilder(context);
		confirm.setMessage(R.string.alert_text_delete_service_record).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletion runs only after the positive button is pressed.
						dialog.dismiss();
						deleteTopic();
						return;
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		confirm.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			if (requestCode == 112) {
				// Reloads the edited record and flags it so the reload also sets the res_code 2
				// result.
				needUpdate = true;
				loadDetail();
			}
		}
	}

}
