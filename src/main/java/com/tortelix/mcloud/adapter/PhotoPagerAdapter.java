/*
 * Pages through an array of image URLs full screen, one PhotoView per page. Glide loads each image
 * at screen size, and a spinner shows until the load ends. A page may show a save button: once all
 * storage permissions are granted, it downloads the original image on a background thread, copies
 * it into AppConfig.PICTURE_DIR and announces it to the media scanner. A confirmed single tap on
 * any photo finishes the hosting activity. Pages are the inflated views themselves and are added
 * to and removed from the ViewPager directly.
 */
package com.tortelix.mcloud.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.FileUtils;
import com.tortelix.mcloud.util.PermissionConstants;
import com.tortelix.mcloud.util.PermissionHelper;
import com.tortelix.mcloud.view.photoview.PhotoView;
import com.tortelix.mcloud.view.photoview.PhotoViewAttacher;
import com.hjq.toast.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gyf.immersionbar.ImmersionBar;

import java.io.File;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter implements PhotoViewAttacher.OnViewTapListener {

	private LayoutInflater inflater;
	private String[] images;
	private Activity activity;
	/**
	 * When false, the save button stays hidden after loading.
	 */
	private boolean showSaveButton;

	public PhotoPagerAdapter(String[] images, Activity activity, boolean showSaveButton) {
		this.images = images;
		this.activity = activity;
		this.showSaveButton = showSaveButton;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		View view = inflater.inflate(R.layout.l_pager_item_photo, container, false);
		PhotoView image = view.findViewById(R.id.fullIv);
		final ProgressBar spinner = view.findViewById(R.id.loadingIv);
		final ImageView saveIv = view.findViewById(R.id.saveIv);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) saveIv.getLayoutParams();
		// Lifts the save button by the navigation bar's height so that bar does not cover it.
		params.bottomMargin = ImmersionBar.getNavigationBarHeight(activity);
		spinner.setVisibility(View.VISIBLE);
		// Once the activity is finishing, nothing loads, and the spinner stays visible.
		if (!activity.isFinishing()) {
			Glide.with(activity).load(images[position]).override(AppUtils.getScreenWidth(activity), AppUtils.getScreenHeight(activity)).dontAnimate().fitCenter().listener(new RequestListener<String, GlideDrawable>() {

				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					spinner.setVisibility(View.GONE);
					if (showSaveButton) {
						saveIv.setVisibility(View.VISIBLE);
					}
					// Returning false in both callbacks lets Glide still put the image, or its
					// failure state, into the view. The listener only hides the spinner and
					// reveals the save button, so the button appears even after a failed load.
					return false;
				}

				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					spinner.setVisibility(View.GONE);
					if (showSaveButton) {
						saveIv.setVisibility(View.VISIBLE);
					}
					return false;
				}
			}).into(image);
		}
		((ViewPager) container).addView(view, 0);
		saveIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PermissionHelper.requestPermissions(activity, PermissionConstants.storagePermissions, new PermissionHelper.PermissionResultListener() {

					@Override
					public void onGranted(List<String> grantedPermission, boolean isAllGranted) {
						// A storage permission still denied saves nothing; its dialog is shown.
						if (!isAllGranted) {
							return;
						}
						final ProgressDialog pd = AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.saving), false);
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									// downloadOnly(...).get() blocks until the original-size file
									// is in Glide's cache, which is why this runs on a new thread
									// rather than the UI thread.
									File imageFile = Glide.with(activity).load(images[position]).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
									String imageName = images[position];
									// The saved name is "medical_" plus the text after the last
									// slash, so ".../img/2a.jpg" becomes "medical_2a.jpg". A URL
									// without a slash keeps its whole text, because lastIndexOf
									// returns -1.
									imageName = "medical_" + imageName.substring(imageName.lastIndexOf("/") + 1);
									final String savePath = AppConfig.PICTURE_DIR + imageName;
									final boolean result = FileUtils.copyFile(imageFile.getAbsolutePath(), savePath);
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											if (result) {
												ToastUtils.show(R.string.notice_saved_photo_picture_success);
												// The broadcast asks the media scanner to index the
												// new file so gallery apps can list it.
												activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));
											} else {
												ToastUtils.show(R.string.notice_saved_photo_picture_fail);
											}
										}
									});
								} catch (Exception e) {
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ToastUtils.show(R.string.notice_saved_photo_picture_fail);
										}
									});
									e.printStackTrace();
								}

								// This is reached after either branch, so the progress dialog is
								// dismissed on success and on failure.
								AppUtils.dismissDialogSafely(pd, activity);
							}
						}).start();
					}

					@Override
					public void onDenied(List<String> deniedPermission, boolean isAllDenied) {
					}
				});
			}
		});
		image.setOnSingleTapConfirmed(this);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so the key matches only its own
		// view.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager keeps no adapter state across recreation.
		return null;
	}

	@Override
	public void finishUpdate(View container) {
	}

	// ---------------------- PhotoViewAttacher.OnViewTapListener ----------------------
	@Override
	public void onViewTap() {
		activity.finish();
	}

}
