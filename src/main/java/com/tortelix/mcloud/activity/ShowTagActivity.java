/*
 * Lists tags for the user to pick one and returns the chosen tag to the caller. initList binds an
 * initially empty adapter, setListeners wires the back arrow and item clicks, and loadTags fetches
 * the tags with a signed request and refills the adapter. A tap finishes the screen with RESULT_OK
 * and the TagInfo under "Intent_tag".
 */
package com.tortelix.mcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.TagChipAdapter;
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

/**
 * 显示标签界面，可以直接选择标签，返回所选标签
 */
public class ShowTagActivity extends BaseActivity {
    private ListView tagListView;
    /**
     * Replaced by the parsed server list on a successful reply; starts empty so the adapter has
     * data before the reply arrives.
     */
    private List<TagInfo> tags = new ArrayList<TagInfo>();
    private TagChipAdapter tagAdapter;

    private void initList() {
        tvTitle.setText(R.string.tag_show_title);
        ivLeft.setVisibility(View.VISIBLE);
        tagListView = findViewById(R.id.tag_list);
        tagAdapter = new TagChipAdapter(context, tags);
        tagListView.setAdapter(tagAdapter);
    }

    /**
     * 加载所有的标签信息
     */
    private void loadTags() {
        Long timestamp = AppUtils.getCurrentTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId + "");
        params.put("timestamp", timestamp + "");

        // The token is derived from the user id and the same timestamp sent in the request, so
        // both values must go together.
        params.put("token", SignUtils.signWithUserSecret(userId, timestamp));

        HttpUtils.post(context, "MCGetTag.ashx", params, new RequestCallback() {

            @Override
            public void onResponse(String response) {
                // -999 stays, or is set, when the reply or its tag list cannot be parsed; that case
                // triggers the network toast. A reply with no "code" defaults to 1 and is treated as success.
                int resultCode = -999;
                String code_des = "";
                try {
                    JSONObject jobj = new JSONObject(response);
                    resultCode = jobj.optInt("code", 1);
                    code_des = jobj.optString("des");

                    // For a positive code, the result array becomes the list. One extra entry
                    // named from the customer_more_tag_name string is added at the end, so the
                    // list has at least one item whenever parsing succeeds.
                    if (resultCode > 0) {
                        tags = JSON.parseArray(jobj.optString("result"), TagInfo.class);
                        String name = getResources().getString(R.string.customer_more_tag_name);
                        tags.add(new TagInfo(name));
                        if (tags.size() > 0) {
                            tagAdapter.updateData(tags);
                        }
                    }
                } catch (Exception e) {
                    // A success whose tag list is missing or unreadable counts as a failed reply.
                    resultCode = -999;
                    e.printStackTrace();
                }

                // Any "des" text from the server is shown, on success as well as on failure.
                if (!TextUtils.isEmpty(code_des)) {
                    ToastUtils.show(code_des);
                }

                //网络访问异常的提示
                if (resultCode == -999) {
                    ToastUtils.show(R.string.network_because);
                }
            }
        });
    }

    /**
     * 监听事件
     */
    private void setListeners() {
        //返回事件
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);
            }
        });

        //列表选择事件
        tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the adapter's data, which holds the loaded list, including the extra
                // last entry.
                TagInfo info = tagAdapter.getData().get(position);
                Intent intent = new Intent();
                intent.putExtra("Intent_tag", info);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showtag_list);
        initList();
        setListeners();
        loadTags();
    }
}
