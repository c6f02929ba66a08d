/*
 * Lets the user pick a tag, either from a grid loaded from the server or by typing one, and
 * returns it to the caller as a TagInfo under "Intent_tag" with RESULT_OK. onCreate lays out the
 * views, attaches the listeners and then starts the request. The response replaces tagList, feeds
 * the adapter and shows the grid section only when tags came back. The done button stays disabled
 * until the input holds text.
 */
package com.tortelix.mcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.TagListAdapter;
import com.tortelix.mcloud.bean.TagInfo;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelectTagActivity extends BaseActivity {
    private EditText tagInput;
    /**
     * Starts empty so the adapter has a list before the request returns; a successful response
     * replaces it with the parsed list.
     */
    private List<TagInfo> tagList = new ArrayList<>();
    private GridView tagGrid;
    private LinearLayout tagListLayout;
    private TagListAdapter tagAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tag);
        initContentViews();
        initListeners();
        loadTags();
    }

    private void initContentViews() {
        // tvTitle, ivLeft and ivRight are not declared here and come from BaseActivity.
        tvTitle.setText(R.string.selecttag_title);
        ivLeft.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.title_done_selector);
        // Starts disabled; the text watcher enables it once the input holds any text.
        ivRight.setEnabled(false);
        ivRight.setVisibility(View.VISIBLE);
        tagGrid = this.findViewById(R.id.tag_grid);
        tagInput = this.findViewById(R.id.taginput);
        tagListLayout = findViewById(R.id.tagList_layout);

        tagAdapter = new TagListAdapter(context, tagList);
        tagGrid.setAdapter(tagAdapter);
    }

    private void loadTags(){
        // The same timestamp is sent and signed into the token with userId.
        final Long timestamp = AppUtils.getCurrentTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", "" + userId);
        params.put("timestamp", "" + timestamp);
        params.put("token", SignUtils.signWithUserSecret(userId, timestamp));

        HttpUtils.post(context, "MCGetTag.ashx", params, new RequestCallback() {
            @Override
            public void onResponse(String response) {
                String des = "";
                int resultCode = -999;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing code counts as 1 (success); -999 remains only if parsing the
                    // response throws before this line.
                    resultCode = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");

                    if(resultCode > 0) {
                        // Only a positive code loads tags. The "result" array replaces the field,
                        // and the grid is shown only when it has at least one tag.
                        tagList = JSON.parseArray(jsonObject.optString("result"),TagInfo.class);
                        if(tagList.size() > 0){
                            tagListLayout.setVisibility(View.VISIBLE);
                            tagAdapter.setData(tagList);
                        }
                        else{
                            tagListLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The server's description is shown whether the call succeeded or not.
                if(!TextUtils.isEmpty(des)){
                    ToastUtils.show(des);
                }
                if (resultCode == -999) {
                    ToastUtils.show(R.string.sys_dataerror);
                }
            }
        });
    }

    private void initListeners() {
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This checks the raw text, while the done handler trims it, so input of only
                // spaces enables the button but returns nothing when tapped.
                if (!TextUtils.isEmpty(s.toString())) {
                    ivRight.setEnabled(true);
                } else {
                    ivRight.setEnabled(false);
                }
            }
        });

        ivLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        ivRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before use, so "  work " comes back as "work".
                String tag = tagInput.getText().toString().trim();
                if(!TextUtils.isEmpty(tag)) {
                    Intent it = new Intent();
                    it.putExtra("Intent_tag", new TagInfo(tag));
                    setResult(Activity.RESULT_OK, it);
                    finish();
                }
            }
        });

        tagGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent();
                // Builds a new TagInfo from the tapped tag's text, the same shape the typed path
                // returns.
                it.putExtra("Intent_tag", new TagInfo(tagAdapter.getData().get(position).getTag()));
                setResult(Activity.RESULT_OK, it);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) finishes the screen without setting a result;
        // super still runs for default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
