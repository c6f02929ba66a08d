/*
 * Full-screen pager that previews the images passed in intent_images, starting at intent_position,
 * with a page counter and a delete button. currentIndex follows the visible page and is shared by
 * the page listener, the counter and the delete dialog. After a deletion, the back key or a single
 * tap on an image returns the shortened list in the original extras. Deleting the last image
 * returns the empty list at once and finishes.
 */
package com.tortelix.mcloud.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.bean.PicInfo;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.view.photoview.PhotoView;
import com.tortelix.mcloud.view.photoview.PhotoViewAttacher;
import com.tortelix.mcloud.view.viewpagerindicator.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PreviewImagePagerActivity extends BaseActivity {
	private ImageView deleteButton;
	private TextView counterView;
	private HackyViewPager viewPager;

	/**
	 * The incoming extras are reused for the result, so any other extras the caller sent go back
	 * with the edited list.
	 */
	private Bundle extras;
	private ImagePagerAdapter adapter;
	private ArrayList<PicInfo> images;

	private int currentIndex = 0;
	/**
	 * Set only when a deletion leaves at least one image. It decides whether onKeyDown sets a
	 * result.
	 */
	private boolean imagesChanged = false;

	private void showDeleteDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(
				context);
		builder.setTitle(R.string.delete_ok_cancel_title);
		builder.setMessage(getResources().getString(
				R.string.delete_reocrd_confirm));
		builder.setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
						// After the removal the index steps back one, so the pager shows the
						// previous image, and updateCounter turns -1 into 0. For example, deleting
						// index 2 of 4 leaves index 1 and the counter reads "2/3".
						images.remove(currentIndex);
						currentIndex--;
						updateCounter();
						// When the list is empty, this path sets RESULT_OK itself and finishes
						// without touching imagesChanged.
						if (images.size() == 0) {
							adapter.notifyDataSetChanged();
							extras.putParcelableArrayList("intent_images", images);
							Intent intent = new Intent();
							intent.putExtras(extras);
							setResult(RESULT_OK, intent);
							finish();
							
							return;
						}
						
						imagesChanged = true;
						// PagerAdapter reports existing pages as unchanged by default, so a new
						// adapter is set to rebuild every page from the shortened list.
						adapter = new ImagePagerAdapter(images, PreviewImagePagerActivity.this);
						viewPager.setAdapter(adapter);
						viewPager.setCurrentItem(currentIndex);
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Shows the index plus one over the total. For example, index 4 of 7 reads "5/7". A negative
	 * index becomes 0 first, and at index 0 the counter is hidden when there are zero or one
	 * images.
	 */
	private void updateCounter() {
		if (currentIndex <= 0) {
			currentIndex = 0;
			if (images.size() <= 1) {
				counterView.setVisibility(View.GONE);
			} else {
				counterView.setVisibility(View.VISIBLE);
				counterView.setText("1/" + images.size());
			}
		} else {
			counterView.setText((currentIndex + 1) + "/" + images.size());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_preview_image_pager);

		deleteButton = findViewById(R.id.delete);
		counterView = findViewById(R.id.counter);
		
		extras = getIntent().getExtras();
		images = extras.getParcelableArrayList("intent_images");
		int pagerPosition = extras.getInt("intent_position", 0);

		viewPager = findViewById(R.id.pager);
		adapter = new ImagePagerAdapter(images, PreviewImagePagerActivity.this);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(pagerPosition);

		currentIndex = pagerPosition;
		// Called directly because the page listener is attached afterwards and does not see the
		// first setCurrentItem.
		updateCounter();

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				updateCounter();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event closes the screen, not key repeats. A result is set only after
		// a deletion, otherwise the caller gets the default result.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (imagesChanged) {
				extras.putParcelableArrayList("intent_images", images);
				Intent intent = new Intent();
				intent.putExtras(extras);
				setResult(RESULT_OK, intent);
			}
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	class ImagePagerAdapter extends PagerAdapter implements PhotoViewAttacher.OnViewTapListener {

		private List<PicInfo> images;
		private LayoutInflater inflater;

		public ImagePagerAdapter(List<PicInfo> images, Context context) {
			this.images = images;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View imageLayout = inflater.inflate(R.layout.pager_image_item, container, false);
			PhotoView imageView = imageLayout.findViewById(R.id.image);
			
			if (!isFinishing()) {
				// Load the full-size image instead of the "_320" thumbnail, limited to the screen size
				Glide.with(context)
				.load(images.get(position).getPath().replace("_320", ""))
				.override(AppUtils.getScreenWidth(context), AppUtils.getScreenHeight(context))
				.dontAnimate()
				.fitCenter()
				.into(imageView);
			}
			
			((ViewPager) container).addView(imageLayout, 0);
			
			// A single tap on any page ends up in onViewTap below.
			imageView.setOnSingleTapConfirmed(this);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page is the root view that instantiateItem returns, and destroyItem removes that
			// same view.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void onViewTap() {
			// Closes the preview on a single tap, as the back key does, with its result.
			onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}
}
