/*
 * Shows a paged list of medical records fetched from MCGetTopicList.ashx, filtered by the current
 * tag and search keyword, and limited to one member when the intent carries a member id above
 * zero. Every reload goes through loadRecords, which reads the shared fields tag, mKeyword,
 * pagenum and memberid at call time, so callers set those fields first and then call it. Page 0
 * replaces the list and later pages append to it. Tag chips, the search box, pull-to-refresh,
 * load-more and results from the detail, add and tag-picker screens all feed back into that same
 * path.
 */
package com.tortelix.mcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.MedicalRecordAdapter;
import com.tortelix.mcloud.bean.MedicalRecordInfo;
import com.tortelix.mcloud.bean.TagInfo;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.xlist.XListViewByAutoLoad;
import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the list's refresh and load-more callbacks, which drive pagenum.
 */
public class MedicalRecordActivity extends BaseActivity implements XListViewByAutoLoad.IXListViewListener {
	private HorizontalScrollView tagScroll;
	private LinearLayout tagArea;
	private LinearLayout tagContainer;
	private View headerView;
	private EditText searchEdit;
	private ImageButton clearButton;

	private XListViewByAutoLoad listView;
	private List<MedicalRecordInfo> listData;
	private MedicalRecordAdapter adapter;

	/**
	 * Adapter index of the record last opened, set on item click and used when the detail screen
	 * returns to remove or replace that row.
	 */
	private int selectedPosition;

	/**
	 * Zero means the top-level view with tag picker and add button; a positive id limits the list
	 * to one member and hides both.
	 */
	private int memberid = 0;
	private String membername;
	/**
	 * Zero-based page last requested; load-more increments it before loading, and a failed later
	 * page decrements it again.
	 */
	private int pagenum = 0;
	private List<TagInfo> tagData = new ArrayList<TagInfo>();

	/**
	 * Active tag filter sent with each request; empty means none, but showTags then adopts the
	 * first returned tag.
	 */
	private String tag = "";
	// 搜索关键字
	private String mKeyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medical_record);

		memberid = getIntent().getIntExtra("Intent_memerid", 0);
		membername = getIntent().getStringExtra("Intent_memername");

		initContentViews();
		bindListeners();

		refreshRecords();

		checkUserStat(null);
	}

	private void initContentViews() {
		ivRight.setImageResource(R.drawable.add_icon);

		if (memberid > 0) {
			tvTitle.setText(membername);
			ivLeft.setVisibility(View.VISIBLE);
			ivRight.setVisibility(View.GONE);
			tvSubtitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(R.string.medical_record);
			ivLeft.setVisibility(View.GONE);
			ivRight.setVisibility(View.VISIBLE);
			tvSubtitle.setVisibility(View.VISIBLE);
			// Drops any compound drawable so the subtitle shows only the red all-tabs text.
			tvSubtitle.setCompoundDrawables(null, null, null, null);
			tvSubtitle.setText(R.string.all_tabs);
			tvSubtitle.setTextColor(getResources().getColor(R.color.red));
		}

		tagScroll = findViewById(R.id.tag_scroll);
		tagArea = findViewById(R.id.tag_area);
		tagContainer = findViewById(R.id.container);

		listView = findViewById(R.id.listView);
		listView.setXListViewListener(this);
		// Load-more stays off until a page arrives successfully; loadRecords then turns it on or
		// off for each response.
		listView.setPullLoadEnable(false);

		LayoutInflater inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.medical_record_header, null);

		searchEdit = findViewById(R.id.search);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		clearButton = findViewById(R.id.btnClearSearch);

		adapter = new MedicalRecordAdapter(context, listData);
		listView.setAdapter(adapter);
	}

	private void loadRecords() {
		Long timestamp = AppUtils.getCurrentTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId + "");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
		params.put("tag", tag);
		params.put("pagenum", pagenum + "");
		params.put("key", mKeyword);
		params.put("memberid", memberid + "");
		String url = "MCGetTopicList.ashx";
		// Each reply is handled as the page it asked for.
		final int page = pagenum;
		HttpUtils.post(context, url, params, new RequestCallback() {
			@Override
			public void onResponse(String response) {
				// A refresh or a new search went back to an earlier page meanwhile: this page is no
				// longer wanted, only its load-more state ends.
				if (page > pagenum) {
					listView.stopLoadMore();
					return;
				}
				// -999 marks a reply that could not be parsed as JSON; a JSON reply without a code
				// field counts as code 1, that is, success.
				int code = -999;
				String des = "";
				try {
					JSONObject json = new JSONObject(response);
					code = json.optInt("code", 1);
					des = json.optString("des");
					if (code > 0) {
						String msg = json.optString("result");
						listData = JSON.parseArray(msg, MedicalRecordInfo.class);

						msg = json.optString("tags");
						tagData = JSON.parseArray(msg, TagInfo.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (code > 0) {
					// Page 0 replaces the rows; any later page appends to them.
					if (page == 0) {
						adapter.setData(listData);
						listView.stopRefresh();
					} else {
						adapter.appendData(listData);
						listView.stopLoadMore();
					}
					listView.setPullLoadEnable(true);
					if (tagData != null && tagData.size() > 0) {
						tagArea.setVisibility(View.VISIBLE);
						showTags();
					} else {
						tagArea.setVisibility(View.GONE);
					}
				} else {
					if (!TextUtils.isEmpty(des)) {
						ToastUtils.show(des);
					}
					if (code == -999) {
						ToastUtils.show(R.string.postal_error);
					}
					listView.setPullLoadEnable(false);
					// Example: load-more moved pagenum from 2 to 3 and page 3 failed, so pagenum
					// goes back to 2 and the next load-more asks for page 3 again. Only a failed
					// first page with code 0 clears the list; other failures keep the shown rows.
					if (page > 0) {
						pagenum--;
					} else if (code == 0) {
						adapter.setData(null);
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
		});
	}

	private void bindListeners() {
		ivLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A synthetic back key-down is passed to onKeyDown, so the arrow takes the same
				// path as the hardware back key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				MedicalRecordActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);

			}
		});
		tvSubtitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShowTagActivity.class);
				startActivityForResult(intent, 115);
			}
		});
		ivRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The add screen opens only if checkUserStat calls onProceed; its result comes
				// back as request 113.
				checkUserStat(new UserStatCallback() {

					@Override
					public void onProceed() {
						Intent i = new Intent(context, AddMedicalRecordActivity.class);
						startActivityForResult(i, 113);
					}
				});
			}
		});

		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyword is trimmed and stored before the action is checked. An empty box
				// returns false so the editor handles the action itself, and only the search
				// action reloads from page 0.
				mKeyword = searchEdit.getText().toString().trim();
				if (TextUtils.isEmpty(mKeyword))
					return false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					AppUtils.hideKeyboard(MedicalRecordActivity.this);
					pagenum = 0;
					loadRecords();
					return true;
				}
				return false;

			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing does not search. Only when the box becomes empty, by deleting or through
				// the clear button, is the keyword dropped and page 0 reloaded.
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
					mKeyword = "";
					pagenum = 0;
					loadRecords();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(MedicalRecordActivity.this);
				// Clearing fires onTextChanged with length 0, which performs the reload.
				searchEdit.getText().clear();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is not a record row, so positions shift down by one to index the
				// adapter data; a click on position 0 does nothing.
				selectedPosition = position - 1;
				if (selectedPosition < 0)
					return;
				MedicalRecordInfo info = adapter.getData().get(selectedPosition);
				Intent intent = new Intent(context, MedicalRecordDetailActivity.class);
				intent.putExtra("Intent_topicid", info.getTopicID());
				startActivityForResult(intent, 108);
			}

		});
	}

	private void refreshRecords() {
		// Resets to page 0 and scrolls to the top before loading, which onRefresh does not do.
		listView.setRefreshing(false);
		listView.setPullRefreshEnable(true);

		pagenum = 0;
		listView.setSelection(0);
		loadRecords();
	}

	private void showTags() {
		// Rebuilds every chip from tagData on each successful response, so chip i matches tagData
		// entry i, which the click handler relies on.
		tagContainer.removeAllViews();
		for (int i = 0; i < tagData.size(); i++) {
			View child = LayoutInflater.from(context).inflate(R.layout.tag_item, null);
			final TextView tvTag = child.findViewById(R.id.tv_tag);

			// The chip matching tag is highlighted, or the first chip when there is no tag;
			// assigning tag here makes that first tag the filter for later loads. Example: tags A,
			// B and C with an empty tag give chip A, shown as #A#, and tag becomes A.
			if (tag.equals(tagData.get(i).getTag()) || (TextUtils.isEmpty(tag) && i == 0)) {
				child.setSelected(true);
				tvTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimensionPixelSize(R.dimen.big_text_size));
				tvTag.getPaint().setFakeBoldText(true);
				tvTag.setText("#" + tagData.get(i).getTag() + "#");
				tag = tagData.get(i).getTag();
			} else {
				child.setSelected(false);
				tvTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimensionPixelSize(R.dimen.normal_text_size));
				tvTag.getPaint().setFakeBoldText(false);
				tvTag.setText(tagData.get(i).getTag());
			}

			child.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Chip order equals tagData order, so child i is relabelled with tagData entry
					// i.
					for (int i = 0; i < tagContainer.getChildCount(); i++) {
						final View child = tagContainer.getChildAt(i);
						TextView tv = child.findViewById(R.id.tv_tag);
						if (child != v) {
							child.setSelected(false);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
									.getDimensionPixelSize(R.dimen.normal_text_size));
							tv.getPaint().setFakeBoldText(false);
							tv.setText(tagData.get(i).getTag());
						} else {
							// Clicking the already active chip stops here without reloading.
							if (tag.equals(tagData.get(i).getTag())) {
								break;
							}
							child.setSelected(true);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
									.getDimensionPixelSize(R.dimen.big_text_size));
							tv.getPaint().setFakeBoldText(true);
							tv.setText("#" + tagData.get(i).getTag() + "#");

							tag = tagData.get(i).getTag();
							refreshRecords();

							// 将选中的标签滚动到中间
							tagScroll.post(new Runnable() {
								public void run() {
									int width = child.getMeasuredWidth();
									// Centres the chip: for left 300, width 100 and a 600-wide
									// scroller, 300 + 50 - 300 scrolls to x = 50. Posting defers
									// this to the scroller's message queue.
									int scrollx = child.getLeft() + width / 2 - tagScroll.getMeasuredWidth() / 2;
									tagScroll.smoothScrollTo(scrollx, 0);
								}
							});

						}
					}
				}
			});
			tagContainer.addView(child);
		}
	}

	@Override
	public void onLoadMore() {
		// Moves to the next page before loading; a failed reply decrements it again.
		pagenum++;
		loadRecords();
	}

	@Override
	public void onRefresh() {
		// Load-more stays disabled until page 0 returns successfully.
		listView.setPullLoadEnable(false);
		pagenum = 0;
		loadRecords();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 108:
				// 1：已删除，2：已修改
				if (data != null) {
					int code = data.getIntExtra("res_code", 0);
					if (code == 1) {
						adapter.removeItem(selectedPosition);
					} else if (code == 2) {
						// Result code 2 carries the edited record that replaces the opened row.
						MedicalRecordInfo info = data.getParcelableExtra("Intent_medical_record");
						adapter.updateItem(selectedPosition, info);
					}
				}
				break;
			case 113:
				refreshRecords();
				break;
			case 115:
				if (data != null) {
					TagInfo tag = data.getParcelableExtra("Intent_tag");
					// The picker's other-tabs entry clears the filter and restores the default
					// title, while any other tag becomes the title. The local tag shadows the
					// field, hence this.tag.
					this.tag = tag.getTag();
					if (getResources().getString(R.string.other_tabs).equals(this.tag)) {
						tvTitle.setText(R.string.medical_record);
						this.tag = "";
					} else
						tvTitle.setText(this.tag);
					// Reloads page 0 without scrolling to the top, unlike refreshRecords.
					pagenum = 0;
					loadRecords();
				}
				break;

			default:
				break;
			}
		}
	}
}
