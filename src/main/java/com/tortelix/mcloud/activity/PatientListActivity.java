/*
 * Lists the user's members sorted by their getSpy key, with a search box in the list header and a
 * letter index beside the list for jumping. intent_type picks the mode: in 0 a tap opens the
 * member's detail screen, and in 1 it returns the member's id and name to the caller and finishes.
 * The add screen and the detail screen both come back under request code 114, after which the list
 * either drops the tapped row or reloads. The static needRefresh flag lets a pick-mode instance
 * make a browsing instance reload in its next onResume.
 */
package com.tortelix.mcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.MemberAdapter;
import com.tortelix.mcloud.bean.MemberInfo;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.MyLetterView;
import com.hjq.toast.ToastUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PatientListActivity extends BaseActivity {
	/**
	 * 0 browses and 1 picks. It is read from intent_type in onCreate before initContentViews,
	 * which uses it to show or hide the back arrow.
	 */
	private int pickMode;
	private View headerView;
	private EditText searchInput;
	private ImageButton clearButton;
	private MyLetterView letterView;
	private TextView letterHint;
	private ListView listView;
	private MemberAdapter adapter;
	/**
	 * Replaced by each load; the adapter is created while it is still null.
	 */
	private List<MemberInfo> members;
	/**
	 * Adapter index of the last tapped row, already corrected for the header. onActivityResult
	 * removes the row at this index.
	 */
	private int selectedPosition;
	
	/**
	 * Static so it is visible across instances: pick mode sets it, and the browsing instance
	 * clears it in onResume before reloading.
	 */
	public static boolean needRefresh;

	private void initContentViews() {
		tvTitle.setText(R.string.patient_list_title);
		
		ivRight.setImageResource(R.drawable.ic_person_add_green);
		ivRight.setVisibility(View.VISIBLE);
		if (pickMode == 1) {
			ivLeft.setVisibility(View.VISIBLE);
		} else {
			ivLeft.setVisibility(View.GONE);
		}

		letterHint = findViewById(R.id.hint);
		listView = findViewById(R.id.patient_list);
		letterView = findViewById(R.id.letterview);
		letterView.setTextView(letterHint);
		
		headerView = LayoutInflater.from(context).inflate(R.layout.patientlist_header, null);
		searchInput = headerView.findViewById(R.id.search_input_et);
		clearButton = headerView.findViewById(R.id.search_clear_btn);
		// The header stays a list position, so position 0 is the header and member rows start at
		// 1.
		listView.addHeaderView(headerView, null, false);
		
		adapter = new MemberAdapter(context, members);
		listView.setAdapter(adapter);
		
		// Shift the letter index below the list header once the header is measured
		headerView.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) letterView.getLayoutParams();
	            params.topMargin = headerView.getMeasuredHeight();
	            letterView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void loadMembers() {
		Long now = AppUtils.getCurrentTime();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", "" + userId);
		params.put("timestamp", "" + now);
		params.put("token", SignUtils.signWithUserSecret(userId, now));
		
		HttpUtils.post(context, "MCGetMemberList.ashx", params, new RequestCallback() {
			
			@Override
			public void onResponse(String result) {
				// -999 stays, or is set, when the response or its member list could not be parsed
				int code = -999;
				String des = "";
				
				try {
					JSONObject json = new JSONObject(result);
					// A reply without "code" counts as success. Only a reply that cannot be parsed
					// gets -999.
					code = json.optInt("code", 1);
					des = json.optString("des");
					if (code > 0) {
						members = JSON.parseArray(json.optString("result"), MemberInfo.class);
						// A success without a member list counts as an unreadable reply.
						if (members == null) {
							code = -999;
						}
					}
				} catch (Exception e) {
					code = -999;
					e.printStackTrace();
				}
				
				if (code > 0) {
					// Sorting happens before setData, so the adapter receives the members in
					// SpyComparator order.
					Collections.sort(members, new SpyComparator());
					adapter.setData(members);
				} else {
					if (!TextUtils.isEmpty(des)) {
						ToastUtils.show(des);
					}
					if (code == -999) {
						ToastUtils.show(R.string.error_unknown);
					}
				}
			}
		});
	}
	
	private void bindListeners() {
		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				PatientListActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		ivRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only checkUserStat's onProceed opens AddMemberActivity. Its result comes back
				// under the same code 114 as the detail screen.
				checkUserStat(new UserStatCallback() {
					@Override
					public void onProceed() {
						Intent intent = new Intent(context, AddMemberActivity.class);
						startActivityForResult(intent, 114);
					}
				});
			}
		});
		
		letterView.setOnTouchingLetterChangedListener(new LetterListViewListener ());
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// Filters with the lower-cased query. Any exception from the filter is ignored
					// so the clear button below still updates.
					adapter.getFilter().filter(s.toString().toLowerCase());
				} catch (Exception e) {
					
				}
				
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(PatientListActivity.this);
				searchInput.getText().clear();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Removes the one header row from the position. For example, a tap on list
				// position 3 picks item 2, and a tap on the header gives -1 and is ignored.
				selectedPosition = position - 1;
				if (selectedPosition < 0) return;
				
				MemberInfo info = adapter.getItems().get(selectedPosition);
				Intent intent = new Intent();
				if (pickMode == 0) {
					intent.setClass(context, MemberDetailActivity.class);
					intent.putExtra("Intent_memerid", info.getMemberID());
					startActivityForResult(intent, 114);
				} else {
					intent.putExtra("Intent_memerid", info.getMemberID());
					intent.putExtra("Intent_memername", info.getMemberName());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 114) {
			int status = 0;
			if (data != null) {
				status = data.getIntExtra("res_code", 0);
			}
			
			// A res_code of 1 removes only the tapped row, without a server call. Any other value,
			// including 0 when the extra is missing, reloads. In pick mode it also sets
			// needRefresh for the browsing screen.
			if (status == 1) {
				adapter.removeItem(selectedPosition);
			} else {
				if (pickMode == 1) {
					needRefresh = true;
				}
				loadMembers();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_list);
		
		pickMode = getIntent().getIntExtra("intent_type", 0);
		
		initContentViews();
		bindListeners();
		
		loadMembers();
	}

	public class SpyComparator implements Comparator<MemberInfo> {
		/**
		 * A "#" key sorts after every other key, and two "#" keys tie. Other keys use
		 * String.compareTo, which is case-sensitive and goes by UTF-16 code unit. For example,
		 * "b", "#", "a" sorts to "a", "b", "#".
		 */
		public int compare(MemberInfo o1, MemberInfo o2) {
			if (o1.getSpy().equals("#") && o2.getSpy().equals("#")) return 0;
			if (o2.getSpy().equals("#")) return -1;
			if (o1.getSpy().equals("#")) return 1;
			return (o1.getSpy().compareTo(o2.getSpy()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pickMode == 0 && needRefresh) {
			needRefresh = false;
			loadMembers();
		}
	}
	
	private class LetterListViewListener implements MyLetterView.OnLetterChangedListener {

		@Override
		public void onLetterChanged(String s) {
			// Only the first character of the touched letter is looked up. -1 means no position
			// was found and the list does not move. Otherwise the header count turns the adapter
			// index into a list position.
			int idx = adapter.getPositionForLetter(s.charAt(0));
			if (idx != -1) {
				listView.setSelection(idx + listView.getHeaderViewsCount());
			}
		}
	}
}
