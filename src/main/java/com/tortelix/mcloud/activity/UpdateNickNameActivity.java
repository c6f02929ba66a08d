/*
 * Edits the customer name and hands it back to the caller. onCreate reads the current name from
 * "intent_name" and expects it to be present, because setupViews places the cursor by its length.
 * Confirm trims the text, rejects empty input with a toast, and otherwise finishes with RESULT_OK
 * and the trimmed name under the same "intent_name" key.
 */
package com.tortelix.mcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tortelix.mcloud.R;
import com.hjq.toast.ToastUtils;

/**
 * 更新用户名显示界面
 */
public class UpdateNickNameActivity extends BaseActivity {
    private EditText nameEdit;
    private Button confirmButton;
    private String nickName;

    void setupViews() {
        nameEdit = findViewById(R.id.name);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.customer_name);
        confirmButton = findViewById(R.id.modifyname_next);
        nameEdit.setText(nickName);
        // Puts the cursor after the existing text, e.g. index 5 for a five-character name.
        nameEdit.setSelection(nickName.length());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickName = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(nickName)) {
                    ToastUtils.show(R.string.input_customer_name);
                    // Clears input that held only whitespace, so the field ends up empty as well.
                    nameEdit.setText("");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("intent_name", nickName);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ivLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setupViews, which passes no context of its own but relies on this field
        // through the base class.
        this.context = UpdateNickNameActivity.this;
        setContentView(R.layout.modify_name);
        nickName = getIntent().getStringExtra("intent_name");
        setupViews();
    }
}
