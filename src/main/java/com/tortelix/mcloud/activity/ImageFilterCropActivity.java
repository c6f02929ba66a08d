/*
 * Loads the image whose path arrives in the "intent_path" extra, shows it scaled in a
 * CropImageView, and lets the user confirm or discard the crop. On confirm, a worker thread writes
 * the crop to a new JPEG and posts to the main-thread handler. The handler returns the new path in
 * the same extra with RESULT_OK and finishes. Back, from the hardware key or the title-bar arrow,
 * opens a discard dialog that finishes with RESULT_CANCELED. A failed or throwing decode also
 * finishes with RESULT_CANCELED before anything is shown.
 */
package com.tortelix.mcloud.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.BitmapUtils;
import com.tortelix.mcloud.view.cropper.CropImageView;
import com.hjq.toast.ToastUtils;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class ImageFilterCropActivity extends BaseActivity {

	private CropImageView cropImageView;
	// Decoded source image; the handler recycles it only after the result is set and finish() is
	// called.
	private Bitmap bitmap;

	// Holds the input path after loadImage; the worker thread then overwrites it with the saved
	// crop's path before the handler reads it.
	private String savedPath;
	private String fileName = "pic.jpg";
	private ProgressDialog progressDialog = null;
	// Created on the main thread, so handleMessage runs there. The worker sends message 0 only
	// after saveBitmap returns, so savedPath is already set.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The confirm click assigns progressDialog before starting the thread, so it is
			// non-null when this message arrives.
			progressDialog.dismiss();

			Intent intent = new Intent();
			intent.putExtra("intent_path", savedPath);
			setResult(RESULT_OK, intent);

			finish();

			if (bitmap != null) {
				bitmap.recycle();
			}
		};
	};

	@SuppressLint("HandlerLeak")
	private void showExitDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setTitle(getResources().getString(R.string.tipTitleLable));
		builder.setMessage(getResources().getString(R.string.tip_discard_alter));
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				setResult(RESULT_CANCELED);

				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	private void initContentViews() {
		ivLeft.setVisibility(View.VISIBLE);
		tvFeedback.setVisibility(View.VISIBLE);
		tvTitle.setText(getResources().getString(R.string.crop));
		tvFeedback.setText(getResources().getString(R.string.confirm));

		cropImageView = findViewById(R.id.cropImageView);
	}

	private void showCropImage(Bitmap bitmap) {
		// The bitmap is scaled to fit 800 by 800, and the same bounds are passed to the view.
		Bitmap scaledBitmap = BitmapUtils.scaleBitmap(this.bitmap, 800, 800);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(scaledBitmap);
		cropImageView.setDrawable(bitmapDrawable, 800, 800);
	}

	private void bindListeners() {
		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routing the arrow through onKeyDown makes both back paths share the discard
				// dialog.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});

		tvFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				progressDialog = AppUtils.showProgressDialog(context, context.getResources().getString(R.string.infoSaving), false);

				new Thread(new Runnable() {

					@SuppressLint("HandlerLeak")
					@Override
					public void run() {
						// The millisecond timestamp gives each save its own name, of the form
						// crop<millis>.jpg.
						fileName = "crop" + System.currentTimeMillis() + ".jpg";

						// getCropImage is called here on the worker thread, not the main thread.
						savedPath = BitmapUtils.saveBitmap(cropImageView.getCropImage(), fileName);

						handler.sendEmptyMessage(0);

					}
				}).start();

			}
		});
	}

	private void loadImage() {
		savedPath = getIntent().getStringExtra("intent_path");

		try {
			bitmap = BitmapUtils.decodeSampledBitmap(savedPath);
			if (bitmap == null) {
				ToastUtils.show(R.string.load_image_failure);

				setResult(RESULT_CANCELED);

				finish();
			} else {
				showCropImage(bitmap);
			}
		} catch (Exception e) {
			ToastUtils.show(R.string.load_image_failure);

			setResult(RESULT_CANCELED);

			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cropimage);

		initContentViews();
		bindListeners();

		// loadImage runs last because it needs cropImageView from initContentViews. It may call finish()
		// on a decode failure or exception.
		loadImage();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 limits the dialog to the first event of a held key. Other keys fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
