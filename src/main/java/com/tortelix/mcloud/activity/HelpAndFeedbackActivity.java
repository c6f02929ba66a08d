/*
 * Web-view screen with two feedback entry points added: the title-bar feedback text opens
 * MyFeedBackActivity, and the feedback_layout row opens AdviceActivity.
 */
package com.tortelix.mcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.tortelix.mcloud.R;

public class HelpAndFeedbackActivity extends WebViewActivity {
	
	private LinearLayout feedbackLayout;

	private void initFeedbackViews(){
		tvFeedback.setText(R.string.feedback_read);
		tvFeedback.setVisibility(View.VISIBLE);
		feedbackLayout = findViewById(R.id.feedback_layout);
		feedbackLayout.setVisibility(View.VISIBLE);
	}
	
	private void bindListeners(){
		tvFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyFeedBackActivity.class);
				startActivity(intent);
			}
		});
		feedbackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AdviceActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate because tvFeedback is bound in BaseActivity's setContentView;
		// initFeedbackViews must also come before bindListeners, which needs feedbackLayout.
		initFeedbackViews();
		bindListeners();
	}
}
